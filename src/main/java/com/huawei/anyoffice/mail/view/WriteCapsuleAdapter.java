/*
 * Supplies contact suggestions to the WriteCapsule recipient field as a filterable list adapter.
 * Filtering runs on the Filter worker thread: the typed text is kept as sourceConstraint, may be
 * converted to pinyin for the search, and is looked up in the local contact buffer. A buffer hit
 * is published directly. A miss publishes an empty result tagged with the typed text and schedules
 * a remote group query one second later on a Timer thread, whose reply reaches the handler as
 * message 3. Both publishResults and the handler drop results whose tag no longer equals
 * sourceConstraint, so only the latest input fills contacts and drives the footer or contact row
 * layout.
 */
package com.huawei.anyoffice.mail.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.BasicBD;
import com.huawei.anyoffice.mail.bd.ContactBD;
import com.huawei.anyoffice.mail.bd.FilterContactsBD;
import com.huawei.anyoffice.mail.bd.ListBD;
import com.huawei.anyoffice.mail.bs.ContactBS;
import com.huawei.anyoffice.mail.bs.impl.ContactBSImpl;
import com.huawei.anyoffice.mail.utils.MailJNIBridge;
import com.huawei.anyoffice.mail.utils.PinYinUtil;
import com.huawei.anyoffice.mail.utils.TrackerSendUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class WriteCapsuleAdapter extends BaseAdapter implements Filterable {
    /**
     * currentConstraint is the string actually searched (pinyin form when Chinese search is
     * enabled); sourceConstraint is the text as typed and is the key that every result is compared
     * against to discard stale replies.
     */
    private String currentConstraint = "";
    private String sourceConstraint = "";
    /**
     * Backing list for the adapter; cleared and refilled in publishResults, replaced wholesale by
     * the handler when remote results arrive.
     */
    private List<BasicBD> contacts = new ArrayList<BasicBD>();

    private ArrayFilter filter;

    /**
     * Set when filtering starts and used in publishResults to report the elapsed milliseconds to
     * the tracker.
     */
    private long filterStartTime = 0;

    /**
     * getViewTypeCount returns this, so the ListView keeps separate recycled views for contact
     * rows (type 0) and the footer row (type 1).
     */
    private int viewTypeCount = 2;
    private int contactViewType = 0;
    private int footerViewType = 1;
    /**
     * Set true in publishResults when a matching result is empty and false whenever contacts
     * arrive; getItemViewType applies it to every position.
     */
    private Boolean showFooter;

    /**
     * Delay in milliseconds between a local buffer miss and the remote query.
     */
    private long remoteTimeout = 1000;

    /**
     * Each local miss cancels the previous timer and creates a new one, so quick typing leaves
     * only the newest query pending unless an older one has already fired.
     */
    private Timer remoteTimer;
    private TimerTask remoteTimerTask;

    private Context context;

    private WriteCapsule capsule;

    private ContactBS contactBS;

    /**
     * The capsule is needed for the completion hint and for string resources in filtering; the
     * one-argument constructor leaves it null.
     */
    public WriteCapsuleAdapter(Context context, WriteCapsule capsule) {
        this(context);
        this.capsule = capsule;
    }

    public WriteCapsuleAdapter(Context context) {
        super();
        this.context = context;
        this.contactBS = ContactBSImpl.getInstance();
    }
    
    /**
     * 
     * Create handler to send msg for show more hint
     * 
     */
    public Handler handler = new Handler() {
        // Message 1 carries a completion hint string; message 3 carries remote contacts plus the
        // typed text they were requested for. Created without a Looper argument, so it runs on the
        // thread that built the adapter.
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                String hint = (String) msg.obj;
                updateCompletionHint(hint);
                break;
            case 3:
                Bundle remoteContactData = msg.getData();
                String sourceFilterStr = remoteContactData.getString("sourceFilterStr");
                // Stale-reply guard: if "li" was queried but the user has since typed "lin", the
                // reply tagged "li" is only logged and the list is left alone.
                if (!TextUtils.isEmpty(sourceFilterStr) && !TextUtils.isEmpty(sourceConstraint)) {
                    if (sourceFilterStr.equals(sourceConstraint)) {
                        Object obj = msg.obj;
                        
                        // A null or non-ArrayList payload becomes an empty list, so the loading
                        // row is removed instead of staying visible.
                        if (null == msg.obj) {
                            contacts = new ArrayList<BasicBD>();
                        }else if (obj instanceof ArrayList<?>){
                            contacts = (ArrayList<BasicBD>)obj;
                        } else {
                            contacts = new ArrayList<BasicBD>();
                        }
                        // Remote results are always shown as contact rows, and the loading hint is
                        // cleared.
                        showFooter = false;
                        notifyDataSetChanged();
                        updateCompletionHint("");
                    } else {
                        L.infoWithTag("UI_CONTACT", "WriteCapsuleAdapter -> setHintHandler"
                                + " handleMessage sourceFilterStr and sourceConstraint is not equal");
                    }
                } else {
                    L.infoWithTag("UI_CONTACT", "WriteCapsuleAdapter -> setHintHandler"
                            + " handleMessage sourceFilterStr or sourceConstraint is null or empty");
                }
                break;

            default:
                break;
            }
        }

       
    };
    
    private void updateCompletionHint(String hint){
        // The hint is only shown when the network flag is 1; otherwise it is blanked.
        if (MailJNIBridge.getInstance((AnyMailApplication) context.getApplicationContext()).getNetworkFlag() == 1) {
            this.capsule.setCompletionHint(hint);
        } else {
            this.capsule.setCompletionHint("");
        }
    }

    
    /***********************************************************
     * @Method:     getRemoteContactList
     *
     * @Description:  从通讯录服务请求联系人信息
     *************************************************************/
    public void getRemoteContactList(String filterStr, String sourceFilterStr) {
        L.logWithTag(Log.DEBUG, "WriteCapsuleAdapter", "WriteCapsuleAdapter getRemoteContactList.");
        // Returns without posting, so no handler update follows and any loading row already shown
        // stays.
        if (TextUtils.isEmpty(filterStr)) {
            L.logWithTag(Log.DEBUG, "UI_CONTACT", "WriteCapsuleAdapter -> getRemoteContactList"
                    + " filterStr is empty or null");
            return;
        }

        ListBD remoteResultListBD = contactBS.queryContactGroups(filterStr);
        Map map = new HashMap();
        
        map.put("errorCode", remoteResultListBD.getErrorCode());
        TrackerSendUtil.getInstance().sendTracker("searchRemoteContact", "AnyMail", "filterStr:" + filterStr, map);
        
        // send msg to update or clear old list
        Message hintMsg = handler.obtainMessage(3);

        // An empty result still posts an empty list so the handler replaces the loading
        // placeholder.
        if (remoteResultListBD.getCount() > 0) {
            hintMsg.obj = remoteResultListBD.getItems();
        } else {
            hintMsg.obj = new ArrayList<BasicBD>();
        }

        Bundle bundle = new Bundle();
        // Carries the typed text so the handler can compare it with the newest sourceConstraint.
        bundle.putString("sourceFilterStr", sourceFilterStr);
        hintMsg.setData(bundle);
        handler.sendMessage(hintMsg);
    }

    public String getCurrentConstraint() {
        return currentConstraint;
    }

    public String getSourceConstraint() {
        return sourceConstraint;
    }

    @Override
    public Filter getFilter() {
        // One filter instance is created lazily and reused for all queries.
        if (filter == null) {
            filter = new ArrayFilter();
        }
        return filter;
    }

    private class ArrayFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            filterStartTime = System.currentTimeMillis();
            L.infoWithTag("UI_CONTACT", "ArrayFilter -> performFiltering"
                    + " currentThread thread id = " + Thread.currentThread().getId() + " constraint = "
                    + constraint);
            FilterResults result = null;
            if (!TextUtils.isEmpty(constraint)) {
                result = new FilterResults();
                // Both fields start as the typed text; only currentConstraint may be replaced by
                // its pinyin form.
                sourceConstraint = constraint.toString();
                currentConstraint = constraint.toString();
                if ("1".equals(WriteCapsule.getContactCNSearchEnable())) {
                    currentConstraint = PinYinUtil.getInstance().toPinyin(currentConstraint);
                    constraint = currentConstraint;
                }

                // Conversion can yield an empty string; the result then carries an empty tag, so
                // publishResults clears the list and logs instead of adding anything.
                if (TextUtils.isEmpty(constraint)) {
                    L.infoWithTag("UI_CONTACT", "ArrayFilter -> performFiltering constraint is"
                            + " null or empty");
                    FilterContactsBD results = new FilterContactsBD();
                    results.setFilterStr("");
                    results.setFilterContacts(new ArrayList<BasicBD>());
                    result.values = results;
                    result.count = 0;
                } else {
                    L.logWithTag(Log.DEBUG, "WriteCapsuleAdapter", "ArrayFilter -> performFiltering"
                            + " currentConstraint = " + currentConstraint + " sourceConstraint = "
                            + sourceConstraint);
                    L.logWithTag(Log.DEBUG, "WriteCapsuleAdapter", "WriteCapsuleAdapter getAssociateContacts start.");
                    // The pinyin form is used for searching while the typed form tags the result.
                    queryAssociateContacts(result, currentConstraint, sourceConstraint);
                }

            }
            return result;
        }

        /**
         * 
         * Caption				:联系人查询<BR>
         * Description			:先从buffer db中查找，如果查不到，调用联系人组搜索接口进行搜索。<BR>
         */
        private void queryAssociateContacts(FilterResults result, String filterStr,
                String sourceFilterStr) {
            // Delegates to the buffer-then-remote lookup.
            getBufferOrRemoteContacts(result, filterStr, sourceFilterStr);
        }

        /**
         * Fills result from the local buffer, or fills it empty and starts the remote timer.
         */
        private void getBufferOrRemoteContacts(FilterResults result, String filterStr,
                String sourceFilterStr) {
            FilterContactsBD results = new FilterContactsBD();
            // Searched with the possibly pinyin-converted string.
            ListBD bufferListBD = contactBS.queryContacts(filterStr);
            if (bufferListBD.getCount() > 0) {
                L.infoWithTag("UI_CONTACT", "WriteCapsuleAdapter getBufferOrRemoteContacts buffer"
                        + " contact thread id " + Thread.currentThread().getId());
                results.setFilterStr(sourceFilterStr);
                results.setFilterContacts(bufferListBD.getItems());
               
                String userCode = ((AnyMailApplication)context.getApplicationContext()).getUserCode();
                // For user code "1", entries whose email contains "@notesmail" are dropped and
                // count comes from the filtered list, so 5 buffer hits with 2 such entries give
                // count 3.
                if ("1".equals(userCode)) {
                    FilterContactsBD filterContactsFiltered = filterNotesAddress(results);
                    result.values = filterContactsFiltered;
                    result.count = filterContactsFiltered.getFilterContacts().size();
                    
                }else {
                    result.values = results;
                    result.count = bufferListBD.getCount();
                }

                //send msg to update footer hint
                sendHintMessage(capsule.getResources().getString(R.string.mail_reply_loadmore));
                
            } else {
                /* 从本地DB中无法获取相关的联系人，这是启动remote timer检查timer不为空则cancel这个timer，
                 * 然后重新new一个timer并且启动
                 */
                results.setFilterStr(sourceFilterStr);
                // Empty list but tagged with the typed text, so publishResults shows the loading
                // row while the remote query waits.
                results.setFilterContacts(new ArrayList<BasicBD>());
                result.values = results;
                result.count = 0;
                startGetRemoteTimer(filterStr, sourceFilterStr);
            }
        }

        /**
         * 过滤换算设备返回的联系人结果中的notes邮箱
         * 
         * @param filterContacts
         */
        @SuppressWarnings("unchecked")
        private FilterContactsBD filterNotesAddress(FilterContactsBD filterContacts) {

            L.infoWithTag("UI_CONTACT", "filter notes address begin");
            // 过滤notes邮箱开始
            FilterContactsBD filterContactsFiltered = new FilterContactsBD();
            List<BasicBD> filteredBasicDBs = new ArrayList<BasicBD>();
            
            // Each item is cast to ContactBD; entries are kept in their original order unless
            // their email contains "@notesmail".
            for (ContactBD contactsBD : (List<ContactBD>) (List) filterContacts.getFilterContacts()) {
                if (-1 == contactsBD.getEmail().indexOf("@notesmail")) {
                    filteredBasicDBs.add(contactsBD);
                }
            }
            filterContactsFiltered.setFilterStr(filterContacts.getFilterStr());
            filterContactsFiltered.setFilterContacts(filteredBasicDBs);
            L.infoWithTag("UI_CONTACT", "filter notes address end");
            return filterContactsFiltered;

        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results != null) {

                // The list is emptied before any check, so a stale or untagged result still leaves
                // an empty list on screen.
                if (contacts == null) {
                    L.infoWithTag("UI_CONTACT", "ArrayFilter -> publishResults mObjects"
                            + " is null");
                    contacts = new ArrayList<BasicBD>();
                } else {
                    contacts.clear();
                }

                FilterContactsBD filterContactsBD = (FilterContactsBD) results.values;
                if (filterContactsBD != null) {

                    String sourceFilterStr = filterContactsBD.getFilterStr();
                    // Same stale-result guard as the handler: a result tagged with older input is
                    // not added.
                    if (!TextUtils.isEmpty(sourceFilterStr) && !TextUtils.isEmpty(sourceConstraint)) {
                        if (sourceFilterStr.equals(sourceConstraint)) {
                            List<BasicBD> filterContacts = filterContactsBD.getFilterContacts();
                            // An empty match switches to footer mode: one placeholder ContactBD
                            // whose email is the loading text is added, and the same text is
                            // posted as the completion hint.
                            if (filterContacts == null || filterContacts.size() == 0) {
                                L.infoWithTag("UI_CONTACT", "ArrayFilter ->"
                                        + " publishResults filterContacts is null or"
                                        + " filterContacts size is zero");
                                
                                showFooter = true;
                                // The FilterContactsBD wrapper only holds the one-item list before
                                // it is copied into contacts.
                                FilterContactsBD fcBD = new FilterContactsBD();
                                List<BasicBD> l = new ArrayList<BasicBD>();
                                ContactBD contactbd = new ContactBD();
                                contactbd.setEmail(capsule.getResources().getString(R.string.foot_loading));
                                l.add(contactbd);
                                fcBD.setFilterContacts(l);
                                List<BasicBD> filterContacts1 = fcBD.getFilterContacts();
                                contacts.addAll(filterContacts1);
                                
                                sendHintMessage(capsule.getResources().getString(R.string.foot_loading));
                            } else {
                                showFooter = false;
                                contacts.addAll(filterContacts);
                            }
                        } else {
                            L.infoWithTag("UI_CONTACT", "ArrayFilter -> publishResults"
                                    + " sourceFilterStr and sourceConstraint is not equal");
                        }
                    } else {
                        L.infoWithTag("UI_CONTACT", "ArrayFilter ->"
                                + " publishResults sourceFilterStr or sourceConstraint is null");
                    }

                } else {
                    L.infoWithTag("UI_CONTACT", "ArrayFilter ->"
                            + " publishResults filterContactsBD is null");
                }
                
                // Called for every non-null result, including stale ones, because the list was
                // already cleared.
                notifyDataSetChanged();

                Map<String, String> map = new HashMap<String, String>();
                
                // Elapsed time from the start of performFiltering to publishing.
                map.put("getAssociateContactsTimeToken", String.valueOf(System.currentTimeMillis()-filterStartTime));
                TrackerSendUtil.getInstance().sendTracker("getAssociateContacts", "AnyMail", "constraint:" + sourceConstraint, map);
            }
            
        }
    }
    
    /** 
     * 获取联征卡的size
     * @return
     */
    public int getCount() {
        // In footer mode this is 1, counting the loading placeholder.
        return contacts.size();
    }
    
    /** 
     * 根据item的position得到对应的item
     * @param position
     * @return
     */
    public Object getItem(int position) {
        return contacts.get(position);
    }
    
    /** 
     * 根据item的position得到item的id
     * @param position
     * @return
     */
    public long getItemId(int position) {
        // Position doubles as the id; ids are not stable across filter runs.
        return position;
    }

    /** 
     * 通过该方法获取该view，用于绑定到listview中
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // Contact rows reuse convertView through a ViewHolder; footer rows are inflated fresh and
        // get no data bound.
        View view = null;
        LayoutInflater inflater = LayoutInflater.from(context);
        int type = getItemViewType(position);

        L.logWithTag(Log.DEBUG, "WriteCapsuleAdapter", "getView type = "+type);
        
        if (type == contactViewType) {

        	ViewHolder holder;
            if (convertView == null) {
            	view = inflater.inflate(R.layout.hybrid_bufferitem,
                        null);
                holder = new ViewHolder();
                holder.nameAndNumber = (TextView) view.findViewById(R.id.name_and_number);
                holder.email = (TextView) view.findViewById(R.id.email);
                holder.department = (TextView) view.findViewById(R.id.department);
                view.setTag(holder);
            } else {
            	view = convertView;
                holder = (ViewHolder) convertView.getTag();
            }
            
            // Every item is cast to ContactBD, including the placeholder, though in footer mode
            // this branch is not reached.
            ContactBD contactBD = (ContactBD) contacts.get(position);
            String names = contactBD.getName();
            if(TextUtils.isEmpty(names)){
                names = (TextUtils.isEmpty(contactBD.getEmail())) ? ""
                                                                  : ((contactBD.getEmail().contains("@")) && (0 != contactBD.getEmail()
                                                                                                                            .indexOf("@"))) ? contactBD.getEmail()
                                                                                                                                                       .substring(0,
                                                                                                                                                                  contactBD.getEmail()
                                                                                                                                                                           .indexOf("@"))
                                                                                                                                                                                             : contactBD.getEmail();
            }
            
            // Display text is the name, a space, and the contact's number.
            String name = names + " "
                    + contactBD.getNumber();
            
            holder.nameAndNumber.setText(name);
            holder.email.setText(contactBD.getEmail());
            String org = contactBD.getDepartment();
            
            // 在【写信联想】界面显示部门信息
            holder.department.setText(org);

        } else {

            // The footer layout is static, so the placeholder item's text is not bound into it.
            view = inflater.inflate(
                    R.layout.hybrid_bufferitem1, null);
        }

        return view;
    }
    
    /** 
     * 获取view 的显示类型(用于显示"getmoreinfo"的footer或联征卡)
     */
    public int getItemViewType(int position) {
        // Every row takes the same type, so the list shows either all contacts or only the footer.
        if (showFooter) {
            return footerViewType;
        } else {
            return contactViewType;
        }
    }
    
    /** 
     * 获取view 的显示类型的数量（目前只有两种，一种footer和一种联征卡）
     */
    public int getViewTypeCount() {
        return viewTypeCount;
    }


    private static class ViewHolder {
        TextView nameAndNumber;
        TextView email;
        TextView department;
    }
    
    /***********************************************************
     * @Method:     sendHintMessage
     *	
     * @Parameters:
     * @Description: 更新footer显示"get more info"
     *************************************************************/
    private void sendHintMessage(String message) {
        // Message 1 is handled by updateCompletionHint on the handler's thread.
        Message msg = handler.obtainMessage(1);
        msg.obj = message;
        handler.sendMessage(msg);
    }
    
    
    
    /** 
     * 对外提供该联征卡中的内容，主要用于获取选选中的联系人的内容
     * @return
     */
    public List<BasicBD> getContacts() {
        // Returns the live backing list, which later filtering clears and refills.
        return contacts;
    }
    
    private void startGetRemoteTimer(final String filterStr, final String sourceFilterStr) {

        // Cancels any pending query first, so only this latest input triggers a remote lookup.
        cancelGetRemoteTimer();
        L.logWithTag(Log.DEBUG, "WriteCapsuleAdapter", "WriteCapsuleAdapter -> startGetRemoteTimer start");
        remoteTimer = new Timer();
        remoteTimerTask = new TimerTask() {
            @Override
            public void run() {
                L.logWithTag(Log.DEBUG, "WriteCapsuleAdapter", "WriteCapsuleAdapter ->  startGetRemoteTimer timeOut");
                getRemoteContactList(filterStr, sourceFilterStr);
            }
        };
        // One-shot run after remoteTimeout milliseconds.
        remoteTimer.schedule(remoteTimerTask, remoteTimeout);
    }
    
    /**
     * Cancelling drops a task that has not run yet; a task already running finishes, and its reply
     * is filtered by the stale-tag check.
     */
    private void cancelGetRemoteTimer() {
        if (remoteTimer != null) {
            L.logWithTag(Log.DEBUG, "WriteCapsuleAdapter", "WriteCapsuleAdapter -> cancelGetRemoteTimer");
            remoteTimer.cancel();
            remoteTimer = null;
        }
    }
}
