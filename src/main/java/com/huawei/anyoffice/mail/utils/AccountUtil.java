/*
 * Fills an account header (avatar, name, number and a one-letter placeholder) for the current mail
 * user and works out which contact record stands for that user. initAccountSet prefers the contact
 * held by MailMainActivity; otherwise it builds one from the mail server settings and the contact
 * buffer, and in both cases it hands the contact to showContactInfo. getSyncContact runs a lookup
 * chain through the in-memory contact list, the buffer and a remote query. Its remote step stores
 * its error code in the static lastErrorCode, which getLastErrorCode returns. The class also finds
 * feedback log zips on external storage, checks whether Wi-Fi and the native network flag allow
 * uploading, and renders an even number of strings as a flat JSON object.
 */
package com.huawei.anyoffice.mail.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.bd.ContactBD;
import com.huawei.anyoffice.mail.bd.SettingsMailServerBD;
import com.huawei.anyoffice.mail.bs.impl.ContactBSImpl;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class AccountUtil
{
    /** Instance of AccountUtil. */
    private static AccountUtil instance = null;

    /**
     * Error code of the latest remote contact query. It starts as "0" and only fetchRemoteContact
     * overwrites it, so it keeps its old value whenever getSyncContact returns without a remote
     * call.
     */
    private static String lastErrorCode = "0";

    /**
     * Singleton mode, and return an AccountUtil instance.
     * 
     * @return AccountUtil instance.
     */
    public static synchronized AccountUtil getInstance()
    {
        /** if AccountUtil is null, create a new AccountUtil instance */
        if (null == instance)
        {
            // Created lazily on first use; the method is synchronized so concurrent first calls
            // end up sharing one instance.
            instance = new AccountUtil();
        }
        return instance;
    }

    /**
     * <p>
     * Shows name, number and avatar of the current account.
     * </p>
     * 
     * @param ctx
     *            context
     * @param contactHead
     *            view for the avatar
     * @param tvName
     *            view for the name
     * @param tvNumber
     *            view for the number
     * @param tvForThreePointName
     *            view for the first letter of the name
     */
    public void initAccountSet(final Context ctx, final ImageView contactHead,
            final TextView tvName, final TextView tvNumber, final TextView tvForThreePointName)
    {
        L.logMethodStart();
        ContactBD syncContact = MailMainActivity.getCurrentContact();
        // An empty email on the current contact means no synced contact is available yet, so the
        // header is built from local settings instead.
        final boolean emailIsEmpty = TextUtils.isEmpty(syncContact.getEmail());
        L.infoWithTag("UI_START", "AccountUtil -> initAccountSet emailIsEmpty = "
                + emailIsEmpty);

        if (emailIsEmpty)
        {
            ContactBD c = buildLocalContact();
            showContactInfo(ctx, c, contactHead, tvName, tvNumber, tvForThreePointName);
        }
        else
        {
            // A synced contact without an icon path gets one copied from the buffered contact with
            // the same email, if that record has one; the current contact object itself is
            // modified.
            if (TextUtils.isEmpty(syncContact.getIcon()))
            {
                loadContactIcon(syncContact); 
            }
            showContactInfo(ctx, syncContact, contactHead, tvName, tvNumber, tvForThreePointName);
        }
        L.logMethodEnd();
    }    

    /**
     * Prefers the buffered contact for the configured mail address. When the buffer lookup fails,
     * a fresh contact is assembled from the server settings' user name and address and the icon
     * stored in the common settings.
     */
    private ContactBD buildLocalContact()
    {
        SettingsBSImpl bs = SettingsBSImpl.getInstance();
        SettingsMailServerBD smsBD = bs.getMailServerSettings();
        String emailAddress = smsBD.getMailAddress();
        ContactBD bufferContact = findBufferContact(emailAddress);
        if (bufferContact == null)
        {
            bufferContact = new ContactBD();
            bufferContact.setName(smsBD.getUserName());
            bufferContact.setEmail(emailAddress);
            bufferContact.setIcon(bs.getCommonSettings().getIcon());
        }
        return bufferContact;
    }

    /**
     * Returns the contact that represents the logged-in user, and a current contact with an email
     * is returned directly. Otherwise, with from equal to 1, the lookup tries the in-memory
     * contact list, then the buffer, then a remote query, and stops at the first hit. Any other
     * from value goes straight to the remote query. Missing server settings or an empty configured
     * address fall back to the current contact unchanged. Being synchronized, concurrent callers
     * run these lookups one at a time.
     */
    public synchronized ContactBD getSyncContact(final int from)
    {
        L.logMethodStart();

        ContactBD syncContact = null;
        if (!TextUtils.isEmpty(MailMainActivity.getCurrentContact().getEmail()))
        {
            syncContact = MailMainActivity.getCurrentContact();
        }
        else
        {
            SettingsBSImpl bs = SettingsBSImpl.getInstance();
            SettingsMailServerBD smsBD = bs.getMailServerSettings();
            if (null != smsBD)
            {
                String mailAddress = smsBD.getMailAddress();
                if (!TextUtils.isEmpty(mailAddress))
                {
                    L.infoWithTag("SyncContact", "from = " + from);
                    if (from == 1)
                    {
                        syncContact = findLocalContact(mailAddress);
                        if (syncContact == null)
                        {
                            syncContact = findBufferContact(mailAddress);
                            if (syncContact == null)
                            {
                                syncContact = fetchRemoteContact(mailAddress, smsBD.getUserName());
                            }
                        }
                    }
                    else
                    {
                        syncContact = fetchRemoteContact(mailAddress, smsBD
                                .getUserName());
                    }                    
                }
                else
                {
                    L.logWithLevel(1, "mailAddress is null.");
                    syncContact = MailMainActivity.getCurrentContact();
                }
            }
            else
            {
                L.logWithLevel(1, "smsBD is null.");
                syncContact = MailMainActivity.getCurrentContact();
            }
        }
        return syncContact;
    }

    private ContactBD findLocalContact(String mailAddress)
    {
        ContactBD syncContact = null;
        // Linear scan over MailMainActivity's contact list that compares emails exactly, so case
        // matters, and keeps the first match; null means no entry matched.
        int len = MailMainActivity.getContactList().size();
        for (int i = 0; i < len; i++)
        {
            ContactBD contact = MailMainActivity.getContactList().get(i);
            if (contact.getEmail().equals(mailAddress))
            {
                syncContact = contact;
                break;
            }
        }
        if (syncContact == null)
        {
            L.infoWithTag("SyncContact", "local contact not exist");
        }
        
        return syncContact;
    }
    
    private ContactBD findBufferContact(String mailAddress)
    {
        ContactBD syncContact = null;
        // Only a result whose error code is "0" is accepted; any other code makes this return null
        // so the caller moves on to the next source.
        ContactBD bufferContact = ContactBSImpl.getInstance().getLocalOrBufferContact("-2", mailAddress);
        L.infoWithTag("SyncContact", "buffer contact errorCode = " + bufferContact.getErrorCode());
        if (bufferContact.getErrorCode().equals("0"))
        {
            syncContact = bufferContact;
        }
        return syncContact;
    }
    
    private ContactBD fetchRemoteContact(String mailAddress, String userName)
    {
        ContactBD syncContact = null;
        ContactBD refreshedContact = ContactBSImpl.getInstance().getRemoteContactByEmail(mailAddress);
        // Recorded before the success check so getLastErrorCode reports the outcome of this query
        // whether it failed or not.
        lastErrorCode = refreshedContact.getErrorCode();
        L.infoWithTag("SyncContact", "getRemoteContact errorCode = " + lastErrorCode);
        if (refreshedContact.getErrorCode().equals("0"))
        {
            // When the remote record has no icon but the current contact does, the current icon is
            // carried over so the avatar survives the refresh.
            String icon = MailMainActivity.getCurrentContact().getIcon();
            if (!TextUtils.isEmpty(icon) && TextUtils.isEmpty(refreshedContact.getIcon()))
            {
                refreshedContact.setIcon(icon);
            }
            syncContact = refreshedContact;
        }
        else
        {
            // On failure the shared current contact is returned, with its name replaced by the
            // configured user name so the header still has a name to show.
            MailMainActivity.getCurrentContact().setName(userName);
            syncContact = MailMainActivity.getCurrentContact();
        }
        
        return syncContact;
    }
    
    private void loadContactIcon(ContactBD contact)
    {
        String email = contact.getEmail();
        if (!TextUtils.isEmpty(email))
        {
            ContactBD bufferContact1 = ContactBSImpl.getInstance().getLocalOrBufferContact("-2", email);
            String icon = bufferContact1.getIcon();
            if (!TextUtils.isEmpty(icon))
            {
                contact.setIcon(icon);
            }
        }
    }
    
    /**
     * Uses the contact name, or, if that is empty, the email cut before its first @. For example,
     * an email whose @ sits at index 4 yields its first four characters, while an email that
     * starts with @ or has none is used whole.
     */
    private String getDisplayName(ContactBD contact)
    {
        String name = contact.getName();
        if (TextUtils.isEmpty(name))
        {
            name = contact.getEmail();
            if (name.contains("@") && name.indexOf("@") != 0)
            {
                name = name.substring(0, name.indexOf("@"));
            }
        }
        return name;
    }
    
    private void showContactInfo(Context ctx,
            ContactBD contact,
            ImageView contactHead, TextView tvName,
            TextView tvNumber, TextView tvForThreePointName)
    {
        // set name
        String name = getDisplayName(contact);
        if (!TextUtils.isEmpty(name))
        {
            tvName.setText(name);
        }
        else
        {
            tvName.setText("");
        }

        // set number
        String number = contact.getNumber();
        if (!TextUtils.isEmpty(number))
        {
            tvNumber.setText(number);
        }
        else
        {
            tvNumber.setText("");
        }

        // set photo
        String icon = contact.getIcon();
        // The stored icon path is used only if the file still exists. Otherwise a background
        // chosen from the name is shown together with a one-letter label, and the label view is
        // hidden or shown to match.
        if (!TextUtils.isEmpty(icon) && new File(icon).exists())
        {
            contactHead.setImageBitmap(HeadImageUtil.getInstance()
                    .loadCircleBitmap(contact.getIcon()));
            tvForThreePointName.setVisibility(View.GONE);
        }
        else
        {
            int headBg = HeadImageUtil.getInstance().getRandomDrawable(name);
            contactHead.setImageResource(headBg);
            if (!TextUtils.isEmpty(name.trim()))
            {
                String captailize = name.substring(0, 1);
                try
                {
                    // A first character that encodes to a single UTF-8 byte is ASCII and is
                    // uppercased with a fixed locale; multi-byte characters such as CJK letters
                    // are kept as they are.
                    if (captailize.getBytes("UTF-8").length <= 1)
                    {
                        captailize = captailize.toUpperCase(Locale.US);
                    }
                }
                catch (UnsupportedEncodingException e)
                {
                    L.logWithLevel(1, "AccountUtil -> setAccountInfoInThreePoint "
                            + "UnsupportedEncodingException");
                }
                tvForThreePointName.setText(captailize);
            }
            else
            {
                tvForThreePointName.setText("");
            }
            tvForThreePointName.setVisibility(View.VISIBLE);
        }
    }

    /**
     * get connect error code.
     * 
     * @return lastErrorCode
     */
    public static String getLastErrorCode()
    {
        L.logMethodStart();
        L.logMethodEnd();
        return lastErrorCode;
    }
    
    /**
     * get the next log file path
     * 
     * @return next log zip path
     */
    public static String getNextLogZipFilePath()
    {
        // Looks in the AnyMail folder under the /mnt/sdcard mount point.
        return getNextLogZipFilePath(File.separator + "mnt" + File.separator + "sdcard"
                + File.separator + "AnyMail");
    }

    /**
     * @param rootDir the folder to look in (the feedback zips wait in <sdcard>/AnyMail/logToWebsite)
     * @return the first zip in it
     */
    public static String getNextLogZipFilePath(String rootDir)
    {

        // Returns null when the folder is missing, cannot be listed or is empty. Otherwise it
        // returns the canonical path of the first entry ending in .zip, in listing order, or, when
        // none does, the folder's own absolute path. A non-null result therefore does not by
        // itself mean a zip was found.
        File rootFile = new File(rootDir);

        String fullFilePath = null;
        boolean rootDirCond = !rootFile.exists();
        
        if (rootDirCond)
        {
            L.infoWithTag("AccountUtil", "getNextLogZipFilePath:zipRootDir=null or not "
                    + "exists");
        }
        else
        {
            File[] fileArr = rootFile.listFiles();
            if (fileArr == null)
            {
                L.infoWithTag("AccountUtil", "fileArr null");
            }
            else
            {
                final int len = fileArr.length;
                if (len == 0)
                {
                    L.infoWithTag("AccountUtil", "getNextLogZipFilePath:len == 0");
                }
                else
                {
                    for (int i = 0; i < len; i++)
                    {
                        try
                        {
                            fullFilePath = fileArr[i].getCanonicalPath();
                            if (fullFilePath.endsWith(".zip"))
                            {
                                break;
                            }
                            else
                            {
                                // Reset for non-zip entries so only a matching path survives the
                                // loop; an IOException leaves the value as it was.
                                fullFilePath = null;
                            }
                        }
                        catch (IOException e)
                        {
                            L.logWithLevel(1, "getNextLogZipFilePath IOException");
                        }
                    }
                    if (null == fullFilePath)
                    {
                        fullFilePath = rootFile.getAbsolutePath();
                    }
                }
            }
        }
        return fullFilePath;
    }
    
    /**
     * to determine whether Wi-Fi is available, the native network flag is set
     * and a log path exists
     * @return true for ready
     */
    public boolean isNetworkReady(Context context)
    {
        // Ready means an active network that is available and of Wi-Fi type, a native network flag
        // of 1 from MailJNIBridge, and a non-null result from getNextLogZipFilePath. That last
        // check needs the log folder to exist and hold at least one entry. The checks
        // short-circuit left to right, so the native bridge and the file system are consulted only
        // once Wi-Fi is confirmed.
        ConnectivityManager mConnectMgr = (ConnectivityManager)context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfos = mConnectMgr.getActiveNetworkInfo();
        boolean isNetWorkAvailable = true;
        if (null == mNetworkInfos)
        {
            isNetWorkAvailable = false;
        }
        else
        {
            isNetWorkAvailable = mNetworkInfos.isAvailable()
                    && mNetworkInfos.getType() == ConnectivityManager.TYPE_WIFI
                    && MailJNIBridge.getInstance((AnyMailApplication) context.getApplicationContext())
                            .getNetworkFlag() == 1
                    && getNextLogZipFilePath() != null;
        }
        return isNetWorkAvailable;
    }
    
    /**
     * Treats the arguments as alternating keys and values and writes them as a flat JSON object of
     * strings. For example, ("a", "1", "b", "2") first builds {"a":"1","b":"2",}. An odd number of
     * arguments goes through a local exception that is caught at once and turns into a null
     * return.
     */
    public static String toJsonString(String... contents) {
    	/*
         * 定义异常 
         */
    	
        class JsonParamException extends Exception{
			private static final long serialVersionUID = 120L;

			public JsonParamException(String message){
                super(message);
            }
        }
        
        try {
            /*
             * 校验传递过来的参数是否合法
             */
            if (contents.length%2!=0){
            	L.infoWithTag("AccountUtil", "str2Json fail\uff01");
                throw new JsonParamException("This method need params with EVEN counts");
            }
        } catch (JsonParamException e) {
        	L.infoWithTag("AccountUtil", "str2Json MyException");
            return null;
        }
 
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        for (int i = 0; i < contents.length; i++) {
            if (i%2==0){
                sb.append("\""+contents[i]+"\":");
            }else {
                sb.append("\""+contents[i]+"\",");
            }
        }
        sb.append("}");
        // Deletes the span from the last comma up to the closing brace, which is just the trailing
        // comma after the final value, giving {"a":"1","b":"2"} in the example above.
        sb.replace(sb.lastIndexOf(","), sb.lastIndexOf("}"), "");//把最后一个逗号去掉
        
        return sb.toString();
    }

}
