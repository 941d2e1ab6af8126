/*
 * Exports a ContactBD into the Android contacts provider. exportContact rejects a contact with an
 * empty name, deletes raw contacts that have the same display name and first email, then writes
 * the new contact in one applyBatch. In that batch, the first operation inserts an empty raw
 * contact, and every later data row takes its raw_contact_id from that operation by back-reference
 * to index 0. Phone strings are split into separate numbers with regular expressions, and the icon
 * file is decoded and re-encoded as PNG bytes. The single instance uses a static ContentResolver
 * taken from the Context first passed to getInstance.
 */
package com.huawei.anyoffice.mail.bs.impl;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.bd.ContactBD;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 保存联系人信息到联系人库
 * 
 */
public class ContactExport
{
    /**
     * 联系人库操作
     */
    private static ContentResolver contentResolver = null;
    
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ContactExport instance = null;
    
    /**
     * Static and public, so a call here replaces the resolver that the singleton uses for every
     * later query, delete and batch.
     */
    public static void setContentResolver(ContentResolver contentResolver)
    {
        ContactExport.contentResolver = contentResolver;
    }
    
    /**
     * Synchronized so that concurrent first calls create only one instance; the context passed on
     * any later call is ignored.
     */
    public static synchronized ContactExport getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new ContactExport(context);
        }
        return instance;
        
    }
    
    private ContactExport(Context context)
    {
        // Stores the resolver in the static field, so it outlives this constructor call.
        setContentResolver(context.getContentResolver());
    }
    
    /**
     * Export contact to system.
     * 
     * @param contact contact
     * @return isSuccess
     */
    public boolean exportContact(ContactBD contact)
    {
        // Stays false when the name is empty or when deletion or insertion throws; otherwise it
        // takes insertContact's result.
        boolean isSuccess = false;
        
        try
        {
            if (TextUtils.isEmpty(contact.getName()))
            {
                L.info("contact name is empty.");
                return isSuccess;
            }
            // Must run before insertion, or the contact just inserted would match on name and
            // email and be deleted too. A re-export therefore replaces a matching contact instead
            // of duplicating it.
            deleteExistingContact(contact);
            
            isSuccess = insertContact(contact);
        }
        catch (Exception e)
        {
            // If deleteExistingContact throws, insertion is skipped and the method returns false.
            // Batch failures are caught inside insertContact and never reach this point.
            L.logWithLevel(1,
                "ContactExport - > Exception happened when export contact");
        }
        
        return isSuccess;
    }
    
    /**
     * Insert phones into contentProvider
     */
    private void addPhoneNumbers(ContactBD contact, Map<String, Object> values,
        ArrayList<ContentProviderOperation> operations, int type)
    {
        // Any type other than 1, 2 or 3 leaves this empty, so only the fallback row with an empty
        // data1 is queued.
        String phoneNumbers = "";
        if (type == 2)
        {
            phoneNumbers = contact.getMobilePhone();
        }
        else if (type == 1)
        {
            phoneNumbers = contact.getHomePhone();
        }
        else if (type == 3)
        {
            phoneNumbers = contact.getBusinessPhone();
        }
        
        // 从字符串中提取电话号码
        ArrayList<String> extractPhoneNumbers = extractPhoneNumbers(phoneNumbers, type);
        int numberLength = extractPhoneNumbers.size();
        // The map is shared with insertContact, so it is cleared to stop keys from the previous
        // row, such as data5, from carrying into this phone row.
        values.clear();
        values.put(
            "mimetype", "vnd.android.cursor.item/phone_v2");
        // data2 holds the phone type: 2 for mobile, 1 for home, 3 for work, matching
        // ContactsContract phone type constants.
        values.put("data2", type);
        // 当电话号码一个都没有提取出来的时候，作下处理，直接将原始的电话信息填到数据库里
        if (numberLength == 0)
        {
            // An empty string is still stored, because addContentValues drops a row only for null
            // values.
            values.put("data1", phoneNumbers);
            addContentValues(operations, values);
        }
        // 当提取出来的电话号码长度不为0时，将提取出来的电话号码插入到联系人库里
        else
        {
            // Each extracted number becomes its own row. The builder copies the current values
            // when they are added, so overwriting data1 on the next pass does not change rows
            // already queued.
            for (int x = 0; x < numberLength; x++)
            {
                values.put(
                    "data1", extractPhoneNumbers.get(x));
                addContentValues(operations, values);
            }
        }
    }
    
    /**
     * 往联系人数据库中插入联系人
     * 
     * @param contact
     */
    private boolean insertContact(ContactBD contact)
    {
        // Becomes false only if the batch returns no results or throws.
        boolean isSuccess = true;
        // 这种批量写入的方式很方便，当批量操作一个涉及到跨两张表的情况下，必须要指定字段的索引值，否则得不到_id的值
        ArrayList<ContentProviderOperation> operations =
            new ArrayList<ContentProviderOperation>();
        // 向RawContacts.CONTENT_URI添加空数据，来获取id
        ContentProviderOperation.Builder builder =
            ContentProviderOperation
                .newInsert(ContactsContract.RawContacts.CONTENT_URI);
        // Null account name and type insert the raw contact without an account.
        builder.withValue("account_name", null);
        builder.withValue("account_type", null);
        builder.withValue("aggregation_mode",
            ContactsContract.RawContacts.AGGREGATION_MODE_DEFAULT);
        // This operation must stay at index 0, because addContentValues back-references index 0
        // for every data row.
        operations.add(builder.build());
        
        // 添加姓名操作
        // insert into data values(加了builder.withValueBackReference的字段名，withValueBackReference("字段名"，对应operations集合的索引值))
        Map<String, Object> values = new HashMap<String, Object>();
        values.clear();
        values.put(
            "mimetype", "vnd.android.cursor.item/name");
        // For the name mimetype, data1 is the display name column.
        values.put("data1", contact.getName());
        addContentValues(operations, values);
        
        // 插入手机号码
        addPhoneNumbers(contact, values, operations, 2);
        // 插入家庭电话号码
        addPhoneNumbers(contact, values, operations, 1);
        // 插入单位电话号码
        addPhoneNumbers(contact, values, operations, 3);
        
        // 插入邮箱
        values.clear();
        values.put(
            "mimetype", "vnd.android.cursor.item/email_v2");
        values.put("data2", 2);
        // A null email makes addContentValues drop the whole email row; the 2 in data2 is the work
        // email type.
        values.put("data1", contact.getEmail());
        addContentValues(operations, values);
        
        // 插入部门
        values.clear();
        values.put("mimetype",
            "vnd.android.cursor.item/organization");
        values.put(
            "data2", 1);
        // The department goes into both data1 (company) and data5 (department); data2 value 1 is
        // the work organization type.
        values.put("data1", contact.getDepartment());
        values.put("data5", contact.getDepartment());// 说明信息
        addContentValues(operations, values);
        
        // 插入地址
        values.clear();
        values.put("mimetype",
            "vnd.android.cursor.item/postal-address_v2");
        values.put("data2", 2);
        // data4 is the street column of the postal row; data2 value 2 marks it as a work address.
        values.put("data4", contact.getAddress());// 地址信息
        addContentValues(operations, values);
        
        // 插入头像
        values.clear();
        values.put(
            "mimetype", "vnd.android.cursor.item/photo");
        // loadIconBytes returns a zero-length array rather than null, so the photo row is queued
        // even when there is no icon.
        values.put(
            "data15", loadIconBytes(contact.getIcon()));
        addContentValues(operations, values);
        
        // 执行批量写入操作，并返回结果，true表示成功，false表示失败
        try
        {
            // All queued operations run in one batch. Back-references only resolve inside the same
            // batch, which is why the raw contact and its data rows are submitted together.
            ContentProviderResult[] contentProviderResults =
                contentResolver.applyBatch(
                    ContactsContract.AUTHORITY, operations);
            // applyBatch returns one result per operation, so an empty array means nothing was
            // written.
            if (contentProviderResults.length <= 0)
            {
                isSuccess = false;
            }
        }
        catch (RemoteException e)
        {
            // A failed call to the contacts provider is logged and reported as false.
            L.logWithLevel(1,
                "ContactExport - > RemoteException happened when applyBatch");
            isSuccess = false;
        }
        catch (OperationApplicationException e)
        {
            // A rejected operation is logged and reported as false.
            L
                .logWithLevel(1,
                "ContactExport - > OperationApplicationException happened when applyBatch");
            isSuccess = false;
        }
        return isSuccess;
    }
    
    /**
     * 插入一条联系人数据，任一值为空时不插入
     * @param operations 批量插入所需要的集合
     * @param values 包含联系人信息相关键值对
     * 
     */
    private void addContentValues(ArrayList<ContentProviderOperation> operations,
        Map<String, Object> values)
    {
        // 添加到联系人库联系人的ID
        ContentProviderOperation.Builder builder =
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        // 关联第一条操作插入的RawContact的ID
        builder.withValueBackReference("raw_contact_id", 0);
        // If any value in the map is null, the method returns before building, so the whole row is
        // dropped without logging. HashMap iteration order does not matter for that outcome.
        for (Map.Entry<String, Object> entry : values.entrySet())
        {
            if (entry.getValue() == null)
            {
                return;
            }
            else
            {
                builder.withValue(entry.getKey(), entry.getValue());
            }
        }
        // Reached only when every value is non-null.
        operations.add(builder.build());
    }

    /**
     * 从联系人库中删除姓名和邮箱都相同的已有联系人
     * @param contact
     */
    private void deleteExistingContact(ContactBD contact) 
    {
        // The matching logMethodEnd runs only when the outer cursor is non-null and the loop ends
        // normally.
        L.logMethodStart();
        
        // 通过姓名查询RawContacts库，获取联系人id
        Cursor rawContacts =
            contentResolver.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{"_id"},
                "display_name=?",
                new String[]{contact.getName()}, null);
        // A null cursor means nothing is deleted and the export goes on to insertion.
        if (rawContacts != null)
        {
            while (rawContacts.moveToNext())
            {
                // The raw contact _id is used both to look up its emails and as the delete key.
                String contactId =
                    rawContacts.getString(rawContacts
                        .getColumnIndex("_id"));
                
                // 获取这个contactId下的邮箱
                Cursor rawContactItems =
                    contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        new String[]{"data1"},
                        "raw_contact_id=?",
                        new String[]{String.valueOf(contactId)}, null);
                // A null email cursor ends the search early, so later raw contacts with the same
                // name are not checked.
                if (rawContactItems == null)
                {
                    rawContacts.close();
                    return;
                }
                // 比对两者的邮箱，如果邮箱一样，就是要查找的数据
                if (rawContactItems.moveToNext())
                {
                    // Only the first email row is compared. A raw contact with no email rows is
                    // kept, even when the exported contact has no email.
                    int rawEmailColumnIdx =
                        rawContactItems.getColumnIndex("data1");
                    String rawEmailColumn = rawContactItems.getString(rawEmailColumnIdx);
                    // Compares null-safely, so the exported contact's email may be null here.
                    if (TextUtils.equals(contact.getEmail(), rawEmailColumn))
                    {
                        // 删除联系人数据库
                        contentResolver.delete(
                            ContactsContract.RawContacts.CONTENT_URI,
                            "_id=?",
                            new String[]{contactId});
                    }
                }
                // Closed on every pass so that one cursor per raw contact is not left open.
                rawContactItems.close();
            }
            // Closed only after every raw contact with that name has been checked.
            rawContacts.close();
            L.logMethodEnd();
        }
    }

    /**
     * 从字符串中提取电话号码
     * @param number
     * 
     */
    public ArrayList<String> extractPhoneNumbers(String number, int type)
    {
        // Type 2 (mobile) uses digit-group patterns with optional dashes; other types use an
        // optional "+digits" part, an optional parenthesized code, then a digit run that may
        // contain dashes, spaces or dots.
        String regExp;
        if (type == 2)
        {
            regExp =
                "(((\\d{5}|\\d{4})(-| )|((\\+)?(\\d{3}|\\d{2})(-| )?))?(\\d{5}|\\d{4}|\\d{3}"
                    + "|\\d{2}|\\d{1})?-?(\\d{8}|\\d{7}|\\d{6}|\\d{5})-?(\\d{4}|\\d{3}|\\d{2}|\\d{1})?)";
        }
        else
        {
            // For example, "12345678 / 87654321" yields "12345678" and then "87654321". The
            // separator run backtracks to end on a digit, and the "/" is not part of the class, so
            // it splits the two numbers.
            regExp =
                "(\\+[0-9]+[\\- \\.]*)?"
                    + "(\\([0-9]+\\)[\\- \\.]*)?"
                    + "([0-9][0-9\\- \\.]+[0-9])";
        }

        // The pattern is compiled anew on every call.
        Pattern pattern = Pattern.compile(regExp);
        ArrayList<String> result = new ArrayList<String>();
        Matcher matcher = pattern.matcher(number);
        // find returns matches that do not overlap, from left to right, so the list keeps the
        // order of the input.
        while (matcher.find())
        {
            result.add(matcher.group());
        }
        
        int size = result.size();
        if (size >= 1)
        {
            for (int i = 0; i < size; i++)
            {
                String phoneNumber = result.get(i);
                result.set(i, phoneNumber.substring(0, phoneNumber.length()));
            }
        }
        
        // An empty list tells addPhoneNumbers to store the raw string instead.
        return result;
    }
    
    /**
    * 从字符串中提取号码
    * @param number
    * 
    */
    public ArrayList<String> extractNumbers(String number)
    {
        // Uses the same expression as the mobile branch of extractPhoneNumbers.
        String regExp =
            "(((\\d{5}|\\d{4})(-| )|((\\+)?(\\d{3}|\\d{2})(-| )?))?(\\d{5}|\\d{4}|\\d{3}|\\d{2}|\\d{1})?-?"
                + "(\\d{8}|\\d{7}|\\d{6}|\\d{5})-?(\\d{4}|\\d{3}|\\d{2}|\\d{1})?)";
        
        Pattern pattern = Pattern.compile(regExp);
        ArrayList<String> result = new ArrayList<String>();
        Matcher matcher = pattern.matcher(number);
        while (matcher.find())
        {
            result.add(matcher.group());
        }
        
        int size = result.size();
        if (size >= 1)
        {
            for (int i = 0; i < size; i++)
            {
                String phoneNumber = result.get(i);
                result.set(i, phoneNumber.substring(0, phoneNumber.length()));
            }
        }
        
        // Returns an empty list when nothing matches.
        return result;
            
    }

    /**
     * @param icon
     * @return iconBytes
     */
    private byte[] loadIconBytes(String icon)
    {
        byte[] iconBytes;
        // The icon is a file path. An empty path gives a zero-length array, never null, so the
        // photo row is not dropped.
        if (TextUtils.isEmpty(icon))
        {
            iconBytes = new byte[0];
        }
        else
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // decodeFile returns null when the file is missing or cannot be decoded, and that case
            // also yields an empty array.
            Bitmap bitMap = BitmapFactory.decodeFile(icon);
            if (bitMap == null)
            {
                iconBytes = new byte[0];
            }
            else
            {
                try
                {
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    bitMap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    iconBytes = baos.toByteArray();
                    baos.close();
                }
                catch (IOException e)
                {
                    // On failure the empty array is used, and the photo row still goes into the
                    // batch.
                    L.logWithLevel(1,
                        "ContactExport - > IOException happened when compress bitmap");
                    iconBytes = new byte[0];
                }
            }
        }
        return iconBytes;
    }
}
