package com.huawei.anyoffice.mail.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.ContactMainActivity;
import com.huawei.anyoffice.mail.activity.ContactSearchActivity;
import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.bd.ContactBD;
import com.huawei.anyoffice.mail.bd.ListBD;
import com.huawei.anyoffice.mail.bd.SearchContactBD;
import com.huawei.anyoffice.mail.bs.impl.ContactBSImpl;
import com.huawei.anyoffice.mail.bs.impl.ContactComparator;
import com.huawei.anyoffice.mail.utils.ContactUtils;
import com.huawei.anyoffice.mail.utils.HeadImageUtil;
import com.huawei.anyoffice.mail.utils.ParseJsonUtil;
import com.huawei.anyoffice.mail.utils.PinYinUtil;
import com.huawei.anyoffice.mail.utils.SearchUtils;
import com.huawei.anyoffice.mail.utils.TrackerSendUtil;
import com.huawei.anyoffice.mail.view.WriteCapsule;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * List adapter for contacts that also filters them and indexes them by letter. A section number is
 * the character code of a row's letter, 'A' to 'Z' or '#'.
 */
public class ContactSortAdapter extends BaseAdapter implements Filterable, SectionIndexer
{
    private String logTag = "ContactSortAdapter - > ";

    private Context context = null;

    private List<ContactBD> contacts = null;

    private ListBD remoteResult;

    private SearchContactBD searchContactResult;

    private LayoutInflater inflater;

    private int mode;

    private Handler handler;

    public ContactSortAdapter(Context context, List<ContactBD> contacts, int mode, Handler handler)
    {
        this.context = context;
        this.contacts = contacts;
        this.mode = mode;
        this.handler = handler;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount()
    {
        if (contacts != null)
            return contacts.size();
        else
            return 0;
    }

    @Override
    public Object getItem(int position)
    {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    public void setContacts(List<ContactBD> contacts)
    {
        this.contacts = contacts;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder;
        final ContactBD contact = contacts.get(position);

        if (convertView == null)
        {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.relation_main_list_item, null);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.name);
            viewHolder.topHead = (ImageView) convertView.findViewById(R.id.basic_head);
            viewHolder.circularImg = (ImageView) convertView.findViewById(R.id.defined_head);
            viewHolder.isImportant = (ImageView) convertView.findViewById(R.id.isImportant);
            viewHolder.topWord = (TextView) convertView.findViewById(R.id.first_name);
            viewHolder.departmentText = (TextView) convertView.findViewById(R.id.department);
            viewHolder.numberText = (TextView) convertView.findViewById(R.id.number);
            viewHolder.catalog = (TextView) convertView.findViewById(R.id.category);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            viewHolder.upHead = (ImageView) convertView.findViewById(R.id.up_head);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A letter header shows only on the first row carrying that letter. Headers are correct
        // only if rows with the same letter sit next to each other.
        int section = getSectionForPosition(position);

        // Letter headers appear only in list mode 0. Every other mode hides them, which also
        // clears any header left on a recycled row.
        if (ContactMainActivity.getListMode() == 0)
        {
            if (position == getPositionForSection(section))
            {
                viewHolder.catalog.setVisibility(View.VISIBLE);
                String temp = getSectionLetter(contact.getPingyin());
                viewHolder.catalog.setText(temp);
            }
            else
            {
                viewHolder.catalog.setVisibility(View.GONE);
            }
        }
        else
        {
            viewHolder.catalog.setVisibility(View.GONE);
        }

        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(contact.getIcon()))
        {
            bitmap = ParseJsonUtil.getCache().get(contact.getIcon());

            if (bitmap == null)
            {
                bitmap = HeadImageUtil.getInstance().loadCircleBitmap(contact.getIcon());
                ParseJsonUtil.getCache().put(contact.getIcon(), bitmap);
            }

            // When no picture is available, a contact with neither name nor email gets the default
            // round head. Otherwise the row shows a name-based background with the contact's first
            // character.
            if (bitmap == null)
            {
                if (TextUtils.isEmpty(contact.getName()) && TextUtils.isEmpty(contact.getEmail()))
                {
                    Bitmap source = BitmapFactory.decodeResource(context.getResources(), R.drawable.head);
                    Bitmap ba = HeadImageUtil.getInstance().toCircleBitmap(source);

                    viewHolder.circularImg.setImageBitmap(ba);
                    viewHolder.circularImg.setVisibility(View.VISIBLE);

                    viewHolder.topHead.setVisibility(View.GONE);
                    viewHolder.topWord.setVisibility(View.GONE);
                }
                else
                {
                    viewHolder.topHead.setBackgroundResource(HeadImageUtil.getInstance().getRandomDrawable(contact.getName()));

                    // The drawable for a name is stored only the first time it is seen. Later rows
                    // with the same name keep that first entry.
                    if (!ContactMainActivity.getHeadBgCache().containsKey(contact.getName()))
                    {
                        ContactMainActivity.getHeadBgCache().put(contact.getName(),
                                HeadImageUtil.getInstance().getRandomDrawable(contact.getName()));
                    }
                    viewHolder.topHead.setVisibility(View.VISIBLE);
                    viewHolder.circularImg.setVisibility(View.GONE);
                    String s = getFirstChar(contact);
                    viewHolder.topWord.setText(s);
                    viewHolder.topWord.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                viewHolder.circularImg.setImageBitmap(bitmap);
                viewHolder.circularImg.setVisibility(View.VISIBLE);

                viewHolder.topHead.setVisibility(View.GONE);
                viewHolder.topWord.setVisibility(View.GONE);
            }
        }
        else
        {
            if (TextUtils.isEmpty(contact.getName()) && TextUtils.isEmpty(contact.getEmail()))
            {
                Bitmap source = BitmapFactory.decodeResource(context.getResources(), R.drawable.head);
                Bitmap b = HeadImageUtil.getInstance().toCircleBitmap(source);
                viewHolder.circularImg.setImageBitmap(b);
                viewHolder.circularImg.setVisibility(View.VISIBLE);
                viewHolder.topHead.setVisibility(View.GONE);
                viewHolder.topWord.setVisibility(View.GONE);

            }
            else
            {
                viewHolder.topHead.setBackgroundResource(HeadImageUtil.getInstance().getRandomDrawable(contact.getName()));

                if (!ContactMainActivity.getHeadBgCache().containsKey(contact.getName()))
                {
                    ContactMainActivity.getHeadBgCache().put(contact.getName(),
                            HeadImageUtil.getInstance().getRandomDrawable(contact.getName()));
                }
                viewHolder.topHead.setVisibility(View.VISIBLE);
                viewHolder.circularImg.setVisibility(View.GONE);
                String s = getFirstChar(contact);
                viewHolder.topWord.setText(s);
                viewHolder.topWord.setVisibility(View.VISIBLE);
            }
        }
        // The importance marker is always hidden in this list.
        viewHolder.isImportant.setVisibility(View.GONE);

        String tempName = ContactUtils.getInstance().getContactDisplayName(contact);
        if (!TextUtils.isEmpty(tempName))
        {
            viewHolder.nameText.setText(tempName);
            viewHolder.nameText.setTextColor(Color.BLACK);
        }
        else
        {
            viewHolder.nameText.setText(context.getResources().getString(R.string.no_name));
            viewHolder.nameText.setTextColor(Color.GRAY);
        }

        String number = ContactUtils.getInstance().filterDigitString(contact.getNumber());
        viewHolder.numberText.setText(number);

        viewHolder.departmentText.setText(contact.getDepartment());

        // In mode 1 the checkbox reflects isSelected; only "1" counts as selected. In mode 0 on a
        // non-phone device the row background shows the selection instead. getIsSelected() must
        // not be null in either mode.
        if (mode == 1)
        {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            if (contact.getIsSelected().equals("1"))
            {
                viewHolder.checkBox.setChecked(true);
            }
            else
            {
                viewHolder.checkBox.setChecked(false);
            }

        }
        else if (mode == 0 && !MailMainActivity.isPhone())
        {
            if (contact.getIsSelected().equals("1"))
            {
                convertView.setBackgroundResource(R.color.common_pressed);
                viewHolder.upHead.setBackgroundResource(R.drawable.head_focued);
            }
            else
            {
                convertView.setBackgroundResource(R.drawable.listview_item_selector);
                viewHolder.upHead.setBackgroundResource(R.drawable.icon_above);
            }
        }

        return convertView;
    }

    /**
     * 获取名称(为空时取邮箱)的首字符,单字节字符转为大写
     * 
     * @param contactBD
     * @return
     */
    public String getFirstChar(ContactBD contactBD)
    {
        String firstChar = "";
        // Name and email are trimmed before the emptiness test, so neither may be null. If both
        // are blank after trimming, the result is "".
        if (!TextUtils.isEmpty(contactBD.getName().trim()))
        {
            firstChar = contactBD.getName().trim().substring(0, 1);
            try
            {
                // A single UTF-8 byte means an ASCII character, and only those are upper-cased.
                // For example, "alice" gives "A", while a three-byte CJK character is returned
                // unchanged.
                if (firstChar.getBytes("UTF-8").length <= 1)
                {
                    firstChar = firstChar.toUpperCase(Locale.US);
                }
            }
            catch (UnsupportedEncodingException e)
            {
                L.logWithLevel(1, "ContactSortAdapter -> getFirstChar UnsupportedEncodingException");
            }
        }
        else if (!TextUtils.isEmpty(contactBD.getEmail().trim()))
        {
            firstChar = contactBD.getEmail().trim().substring(0, 1).toUpperCase(Locale.US);
        }
        return firstChar;
    }

    static class ViewHolder
    {
        TextView nameText;// 联系人name
        TextView departmentText;// 联系人Department
        TextView catalog;// 显示ABCD标识的那一个
        CheckBox checkBox;
        ImageView topHead;
        ImageView circularImg;
        ImageView isImportant;
        TextView topWord;
        TextView numberText;
        ImageView upHead;
    }

    /**
     * Maps a pinyin string to its section letter: the upper-cased first character if it is A to Z,
     * otherwise "#". Null or empty input also gives "#". For example, "zhang" gives "Z" and "3com"
     * gives "#".
     */
    private String getSectionLetter(String section)
    {
        String returnSection = "#";
        if (!TextUtils.isEmpty(section) && section.length() >= 1)
        {
            returnSection = section.substring(0, 1).toUpperCase(Locale.US);
            if (returnSection.matches("[A-Z]"))
            {
                return returnSection;
            }
            else
            {
                return "#";
            }
        }

        return returnSection;
    }

    /**
     * 根据分类的首字母获取其第一次出现的位置
     */
    @Override
    public int getPositionForSection(int section)
    {
        // Linear scan that compares against the character code, e.g. section 66 matches the first
        // "B" row. Returns -1 when no row has that letter. Here pinyin is trimmed and must not be
        // null.
        for (int i = 0; i < getCount(); i++)
        {
            String sortStr = contacts.get(i).getPingyin().trim();
            String letter = getSectionLetter(sortStr);
            char firstChar = letter.charAt(0);
            if (firstChar == section)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * 根据ListView的当前位置获取分类的首字母
     */

    @Override
    public int getSectionForPosition(int position)
    {
        return getSectionLetter(contacts.get(position).getPingyin()).charAt(0);
    }

    @Override
    public Object[] getSections()
    {
        // No section objects are exposed. Section numbers are used only as character codes within
        // this class.
        return new Object[0];
    }

    private MyFilter filter;

    @Override
    public Filter getFilter()
    {
        // Created once and reused for every filter request.
        if (filter == null)
        {
            filter = new MyFilter();
        }
        return filter;
    }

    /**
     * performFiltering runs on a Filter worker thread and publishResults on the UI thread. Only
     * publishResults touches the adapter's list and the handler.
     */
    class MyFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence contraint)
        {
            FilterResults results = new FilterResults();
            String prefixString = contraint.toString().trim();
            // A blank query returns the whole contact list unfiltered and skips sorting and
            // department grouping.
            if (TextUtils.isEmpty(prefixString))
            {
                results.values = MailMainActivity.getContactList();
                results.count = MailMainActivity.getContactList().size();
            }
            else
            {
                List<ContactBD> filterList = new ArrayList<ContactBD>();
                // getSearchState picks the source: 0 searches local contacts, 1 queries the
                // server, 2 filters the last remote result by department. Any other value yields
                // an empty list.
                if (ContactSearchActivity.getSearchState() == 0)
                {
                    SearchUtils searchUtils = new SearchUtils(prefixString, MailMainActivity.getContactList());
                    searchContactResult = searchUtils.searchLocalContact();
                    List<ContactBD> searchFilteredList = searchContactResult.getContactBDList();
                    // A search result that is not an ArrayList leaves filterList as the new empty
                    // list.
                    if (searchFilteredList instanceof ArrayList)
                    {
                        filterList = (ArrayList<ContactBD>) searchFilteredList;
                    }
                    TrackerSendUtil.getInstance().sendContactsInBatches(filterList, true);
                }
                else if (ContactSearchActivity.getSearchState() == 1)
                {
                    String pingyinKeyWord = "";
                    // When Chinese contact search is enabled ("1"), the keyword is converted to
                    // pinyin before the server query.
                    if ("1".equals(WriteCapsule.getContactCNSearchEnable()))
                    {
                        pingyinKeyWord = PinYinUtil.getInstance().toPinyin(prefixString);
                    }
                    else
                    {
                        pingyinKeyWord = prefixString;
                    }
                    long time = System.currentTimeMillis();
                    remoteResult = ContactBSImpl.getInstance().queryContactGroups(pingyinKeyWord);
                    String errorcode = remoteResult.getErrorCode().trim();
                    Map<String, String> searchContactData = new HashMap<String, String>();
                    searchContactData.put("errorcode", errorcode);
                    searchContactData.put("searchRemoteTimeToken",
                            String.valueOf(System.currentTimeMillis() - time));
                    TrackerSendUtil.getInstance().sendTracker("searchRemoteContact",
                            "AnyMail", "prefixString:" + contraint, searchContactData);
                    L.logTagged("UI_CONTACT", logTag + "search remoteContact errorcode = " + errorcode);
                    // Error codes "0" and "1003" both count as a successful online search. Any
                    // other code marks the search offline and leaves the list empty.
                    if (errorcode.equals("0") || errorcode.equals("1003"))
                    {
                        ContactSearchActivity.setOnline(true);

                        List<?> contactList = remoteResult.getItems();
                        for (int i = 0; i < contactList.size(); i++)
                        {
                            filterList.add((ContactBD) contactList.get(i));
                        }

                        // Keeps the remote hits so that mode 2 can later filter them by
                        // department.
                        ContactSearchActivity.getFilteredContacts().clear();
                        ContactSearchActivity.getFilteredContacts().addAll(filterList);

                        TrackerSendUtil.getInstance().sendContactsInBatches(filterList, false);
                    }
                    else
                    {
                        ContactSearchActivity.setOnline(false);
                    }
                }
                else if (ContactSearchActivity.getSearchState() == 2)
                {
                    // This cast holds because filterByDepartment always builds an ArrayList.
                    filterList = (ArrayList<ContactBD>) filterByDepartment(prefixString, ContactSearchActivity.getFilteredContacts());
                }

                // The sort runs before grouping, so each department group keeps the comparator's
                // order.
                Collections.sort(filterList, new ContactComparator());

                // Contacts in the current user's department move to the top. For example, sorted
                // [A(x), B(y), C(x)] with department x becomes [A, C, B]. Every contact's
                // department must be non-null.
                String currentDepartment = MailMainActivity.getCurrentContact().getDepartment();
                if (!TextUtils.isEmpty(currentDepartment))
                {
                    List<ContactBD> filterList1 = new ArrayList<ContactBD>();
                    List<ContactBD> filterList2 = new ArrayList<ContactBD>();
                    for (ContactBD contactBD : filterList)
                    {
                        if (contactBD.getDepartment().equals(currentDepartment))
                        {
                            filterList1.add(contactBD);
                        }
                        else
                        {
                            filterList2.add(contactBD);
                        }
                    }
                    // The other contacts are appended first; the same-department group is then
                    // inserted at index 0 in one block.
                    filterList.clear();
                    filterList.addAll(filterList2);
                    filterList.addAll(0, filterList1);
                }
                results.values = filterList;
                results.count = filterList.size();
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence contraint, FilterResults results)
        {
            // 刷新联系组成员
            ContactSearchActivity.getContacts().clear();

            if ((results != null) && (results.values != null))
            {
                ContactSearchActivity.getContacts().addAll((ArrayList<ContactBD>) results.values);
            }
            String key = contraint.toString().trim();
            if (handler != null)
            {
                // Message codes: 1 for a blank query, 0 for a local search, 6 for a remote or
                // department search.
                if (TextUtils.isEmpty(key))
                {
                    handler.sendEmptyMessage(1);
                }
                else
                {
                    if (ContactSearchActivity.getSearchState() == 0)
                    {
                        handler.sendEmptyMessage(0);
                    }
                    else if (ContactSearchActivity.getSearchState() == 1
                            || ContactSearchActivity.getSearchState() == 2)
                    {
                        handler.sendEmptyMessage(6);
                    }
                }
            }
            // A missing result becomes an empty list, so getView and getCount never see null after
            // filtering.
            if (results != null && results.values != null)
            {
                contacts = (List<ContactBD>) results.values;
            }
            else
            {
                contacts = new ArrayList<ContactBD>();
            }

            // An empty result invalidates the list instead of just refreshing it.
            if (results != null && results.count > 0)
            {
                notifyDataSetChanged();
            }
            else
            {
                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Keeps contacts whose trimmed department contains the given text, matched case-sensitively.
     * For example, "Dev" matches "Mobile Dev".
     */
    private List<ContactBD> filterByDepartment(String department, List<ContactBD> contactList)
    {
        List<ContactBD> contactBDList = new ArrayList<ContactBD>();
        contactBDList.clear();
        List<ContactBD> contactBDs = contactList;

        for (int i = 0; i < contactBDs.size(); i++)
        {
            String mDepartment = contactBDs.get(i).getDepartment().trim();
            if (mDepartment.contains(department))
            {
                contactBDList.add(contactList.get(i));
            }
        }

        return contactBDList;
    }
}
