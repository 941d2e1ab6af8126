/*
 * Singleton contact service that turns ContactBD, SearchBD and DisplayContactBD objects into JSON
 * for ContactDAO, and turns the DAO's JSON replies back into ContactBD lists. The constructor
 * loads a field-name map and a sub-field pattern map from a bundled properties resource, plus a
 * department list from a text file; the two maps then drive every conversion. Outgoing JSON goes
 * through convertSubFields and then convertFieldNames with direction "1", which maps local names
 * to server names and wraps values in commas. Incoming JSON goes through the same pair with
 * direction "0". The sub-field step must come first each way, because it looks a field up under
 * the name that the rename step is about to change. Parsed contacts get a sort key from
 * buildPinyin, which ContactComparator orders by.
 */
package com.huawei.anyoffice.mail.bs.impl;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.bd.BasicBD;
import com.huawei.anyoffice.mail.bd.ContactBD;
import com.huawei.anyoffice.mail.bd.DisplayContactBD;
import com.huawei.anyoffice.mail.bd.ListBD;
import com.huawei.anyoffice.mail.bd.SearchBD;
import com.huawei.anyoffice.mail.bs.ContactBS;
import com.huawei.anyoffice.mail.dao.ContactDAO;
import com.huawei.anyoffice.mail.dao.DAOFactory;
import com.huawei.anyoffice.mail.dao.impl.ContactDAOImpl;
import com.huawei.anyoffice.mail.utils.ContactUtils;
import com.huawei.anyoffice.mail.utils.PinYinUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContactBSImpl implements ContactBS
{

    /**
     * Created lazily by getInstance, so the constructor runs only once; map loading and the
     * first-run check therefore happen only once.
     */
    private static ContactBSImpl instance;

    /**
     * Maps a local field name to its server field name. For a properties value of the form
     * "server|pattern", only the text before the first '|' is kept here.
     */
    private Map<String, String> fieldNameMap = new HashMap<String, String>();
    
    /**
     * Maps a local field name to the text after the first '|' in its properties value. It is used
     * as a regex when reading a server value, and as a marker for comma wrapping when writing one.
     */
    private Map<String, String> subFieldMap = new HashMap<String, String>();
    
    /**
     * Holds the non-empty lines of Department.txt in file order.
     */
    private ArrayList<String> departments = new ArrayList<String>();
    
    private ContactDAO contactDao;

    private ContactBSImpl()
    {
        // 私有构造,保证ContactBSImpl类的唯一性
        contactDao = (ContactDAO) (DAOFactory.getInstance()).getDAO(ContactDAOImpl.class);
        // Loaded eagerly in the constructor so that every public method sees filled maps.
        loadContactMap();
    }

    /**
     * Synchronized so that two threads cannot both see null and each build an instance that
     * reloads the resources.
     */
    public synchronized static ContactBSImpl getInstance()
    {
        if (null == instance)
        {
            instance = new ContactBSImpl();
        }

        return instance;
    }

    private void loadContactMap()
    {
        // 准备数据
        fieldNameMap.clear();
        subFieldMap.clear();
        departments.clear();
        InputStream is = null;
        Properties props = new Properties();
        try
        {

            is = this.getClass().getResourceAsStream("/assets/custom/ContactMap.properties");
            props.load(is);
        }
        catch (IOException e)
        {
            L.logWithLevel(1,
                    "ContactBSImpl - > ContactMap IOException happened");
        }
        finally
        {
            if (null != is)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    L.logWithLevel(1, "contactBSImpl IOException");
                }
            }
        }
        // Properties iterates in hash order, not file order, so the order in which
        // convertFieldNames applies renames does not follow the file.
        for (Map.Entry<Object, Object> entry : props.entrySet())
        {
            String key = entry.getKey().toString();
            String value = entry.getValue().toString();
            // After the first run, any mapping whose server value contains jobTitle is dropped.
            // That field is then neither renamed nor sub-field converted for the rest of the
            // session.
            if (!AnyMailApplication.isFirstRunFlag() && value.contains("jobTitle"))
            {
                continue;
            }
            // For example, "dept=org|[^,]+" gives dept->org in fieldNameMap and dept->[^,]+ in
            // subFieldMap. Only the first '|' splits the value, so any later '|' stays in the
            // pattern.
            if (value.indexOf('|') >= 0)
            {
                fieldNameMap.put(key, value.substring(0, value.indexOf('|')));
                subFieldMap.put(key, value.substring(value.indexOf('|') + 1));
            }
            else
            {
                fieldNameMap.put(key, value);
            }
        }
        BufferedReader in = null;
        InputStreamReader inputStreamReader = null;
        try
        {
            is = this.getClass().getResourceAsStream("/assets/custom/Department.txt");
            inputStreamReader = new InputStreamReader(is, "UTF-8");
            in = new BufferedReader(inputStreamReader);
            String line = null;
            while (null != (line = in.readLine()))
            {
                // Blank lines are skipped, so they never appear as empty departments.
                if (!TextUtils.isEmpty(line))
                {
                    departments.add(line);
                }
            }
        }
        catch (IOException e)
        {
            L.logWithLevel(1,
                    "ContactBSImpl - >Department IOException happened");
        }
        finally
        {
            // Each stream is closed in its own try, so a failure on one still lets the others
            // close.
            if (null != is)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    L.logWithLevel(1,
                            "contactBSImpl initContactMap is.close IOException");
                }
            }
            if (null != in)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    L.logWithLevel(1,
                            "contactBSImpl initContactMap in.close IOException");
                }
            }
            if (null != inputStreamReader)
            {
                try
                {
                    inputStreamReader.close();
                }
                catch (IOException e)
                {
                    L.logWithLevel(1,
                            "contactBSImpl initContactMap inputStreamReader.close IOException");
                }
            }
        }
    }

    /** Whether a local field is sent under the server name displayName. */
    public boolean mapsDisplayName()
    {
        // Checks every mapping, including those that convertFieldNames skips after the first run.
        for (String serverName : fieldNameMap.values())
        {
            if ("displayName".equalsIgnoreCase(serverName))
            {
                return true;
            }
        }
        return false;
    }

    public String addContact(ContactBD cd)
    {
        Gson g = new Gson();
        String contactJson = g.toJson(cd);
        // Wrapping runs before renaming because convertSubFields finds the value under its local
        // key, and convertFieldNames then replaces that key.
        String wrappedJson = convertSubFields(contactJson, "1");
        String serverJson = convertFieldNames(wrappedJson, "1");

        return contactDao.addContact(serverJson);
    }

    public String editContact(ContactBD cd)
    {
        Gson g = new Gson();
        String contactJson = g.toJson(cd);
        String wrappedJson = convertSubFields(contactJson, "1");
        String serverJson = convertFieldNames(wrappedJson, "1");

        return contactDao.editContact(serverJson);
    }

    public String deleteContact(String ids)
    {
        JsonObject jo = new JsonObject();
        // The ids are sent as a single string under "ids", and only the reply's errorCode is
        // returned.
        jo.addProperty("ids", ids);
        String s = contactDao.delContact(jo.toString());

        // 准备通知类
        Gson g = new Gson();
        BasicBD bd = g.fromJson(s, BasicBD.class);
        return bd.getErrorCode();
    }

    public ListBD getLocalContacts(SearchBD sbd)
    {
        L.infoWithTag("UI_CONTACT", "ContactBSImpl -> getLocalContacts start");
        // 准备数据
        Gson g = new Gson();
        String str = g.toJson(sbd);
        // Search criteria only have their names mapped; sub-field wrapping is not applied to
        // queries.
        str = convertFieldNames(str, "1");
        String str2 = contactDao.getLocalContacts(str);
        ListBD lbd = parseContactList(str2);
        L.infoWithTag("UI_CONTACT", "ContactBSImpl -> getLocalContacts end");
        return lbd;
    }

    public ListBD getUnSyncContacts()
    {
        L.infoWithTag("UI_CONTACT", "ContactBSImpl -> getUnSyncContacts start");
        String str = contactDao.getUnSyncContacts();
        ListBD lbd = parseContactList(str);
        L.infoWithTag("UI_CONTACT", "ContactBSImpl -> getUnSyncContacts end");
        return lbd;
    }

    public String setContactSyncStatus(String ids)
    {
        JsonObject jo = new JsonObject();
        jo.addProperty("ids", ids);
        String s = contactDao.setContactSyncStatus(jo.toString());
        // 准备通知类
        Gson g = new Gson();
        BasicBD bd = g.fromJson(s, BasicBD.class);
        return bd.getErrorCode();
    }

    public ListBD getNoDisplayNameContacts()
    {
        String str = contactDao.getNoDisplayNameContactList();
        return parseContactList(str);
    }

    public String updateDisplayNames(ArrayList<DisplayContactBD> cdBD)
    {
        String str = contactDao.updateDisplayNameList(toItemsJson(cdBD));
        // 准备通知类
        Gson g = new Gson();
        BasicBD bd = g.fromJson(str, BasicBD.class);
        return bd.getErrorCode();
    }

    /**
     * Builds {"items":[...]} with one object per entry. Each entry is serialized by Gson and
     * reparsed by org.json so it nests as an object rather than as an escaped string. An empty
     * list gives {"items":[]}, and any JSONException discards the whole result and returns the
     * empty string.
     */
    public String toItemsJson(List<DisplayContactBD> list)
    {
        String str = "";
        JSONObject jo = new JSONObject();
        JSONArray ja = new JSONArray();
        try
        {
            for (DisplayContactBD dcb : list)
            {
                Gson g = new Gson();
                String s = g.toJson(dcb);
                JSONObject obj = new JSONObject(s);
                ja.put(obj);
            }
            jo.put("items", ja);
            str = jo.toString();
        }
        catch (JSONException e)
        {
            str = "";
        }
        return str;
    }

    @Override
    public ListBD queryContacts(String cond)
    {

        // 准备数据
        JsonObject j = new JsonObject();

        // When cond is null it is left out of the request entirely.
        if (null != cond)
        {
            j.addProperty("cond", cond);
        }

        // The sort field is sent under the server's name for department. It falls back to the
        // literal "department" when that field is unmapped or mapped to an empty name.
        String keyName = fieldNameMap.get("department");
        if (TextUtils.isEmpty(keyName))
        {
            keyName = "department";
        }
        j.addProperty("sortField", keyName);
        String str = contactDao.getLocalAndBufferContacts(j.toString());
        return parseContactList(str);
    }

    @Override
    public ListBD queryContactGroups(String cond)
    {

        // 准备数据
        JsonObject j = new JsonObject();

        j.addProperty("cond", cond);
        String keyName = fieldNameMap.get("department");
        if (TextUtils.isEmpty(keyName))
        {
            keyName = "department";
        }
        j.addProperty("sortField", keyName);
        // Builds the same request shape as queryContacts but sends it to the remote lookup instead
        // of the local and buffered one.
        String str = contactDao.getRemoteContacts(j.toString());
        return parseContactList(str);
    }

    public ContactBD getRemoteContactByEmail(String email)
    {
        Gson g = new Gson();

        JsonObject j = new JsonObject();
        j.addProperty("emailAddress1", email);
        String jsonData = j.toString();
        // The lookup key is renamed to the server's email field before sending. The reply is
        // mapped back with sub-fields first, then names.
        jsonData = convertFieldNames(jsonData, "1");
        String str = contactDao.getRemoteContact(jsonData);
        str = convertSubFields(str, "0");
        str = convertFieldNames(str, "0");
        ContactBD contactBD = g.fromJson(str, ContactBD.class);
        if (null == contactBD)
        {
            L.infoWithTag("SyncContact", "contactBD is null.");
            contactBD = new ContactBD();
            contactBD.setEmail(email);
            String name = buildPinyin(contactBD);
            contactBD.setName(name);
            contactBD.setPingyin(name);
            contactBD.setAsciiName(name);
            contactBD.setNumber("");
            contactBD.setErrorCode("0");
        }
        else
        {
            L.infoWithTag("SyncContact", "contactBD is not null.");
            contactBD.setPingyin(buildPinyin(contactBD));
        }
        return contactBD;
    }

    public ArrayList<String> getDepartments()
    {
        // Returns the internal list itself, so any change a caller makes to it affects later
        // calls.
        return departments;
    }

    /**
     * Direction "0" finds each sub-field by its server name, allows whitespace after the colon,
     * and keeps only the part of the value that the stored pattern matches. Any other direction
     * finds the field by its local name in compact JSON and wraps the value in commas. Only the
     * first match is looked for per field, but String.replace then rewrites every identical
     * key-value text in the string. An empty subFieldMap returns the input unchanged.
     */
    public String convertSubFields(String str, String direction)
    {
        if (!subFieldMap.isEmpty())
        {
            if ("0".equals(direction))
            {
                for (Map.Entry<String, String> entry : subFieldMap.entrySet())
                {
                    Pattern pattern = Pattern.compile("\"" + fieldNameMap.get(entry.getKey())
                            + "\":[\\s]*\"[^\"]*\"");
                    Matcher matcher = pattern.matcher(str);
                    if (matcher.find())
                    {
                        String temp = matcher.group(0);
                        str = str.replace(temp, extractMatchedValue(temp, entry.getValue()));
                    }
                }
            }
            else
            {
                for (Map.Entry<String, String> entry : subFieldMap.entrySet())
                {
                    Pattern pattern = Pattern.compile("\"" + entry.getKey() + "\":\"[^\"]*\"");
                    Matcher matcher = pattern.matcher(str);
                    if (matcher.find())
                    {
                        String temp = matcher.group(0);
                        str = str.replace(temp, wrapValueWithSeparators(temp, entry.getValue()));
                    }
                }
            }
        }
        return str;
    }

    /**
     * The result always has a comma on each side of the value, whatever separatorStr holds. For
     * example, "dept":"Sales" becomes "dept":",Sales,", and an empty value becomes ",,".
     */
    private String wrapValueWithSeparators(String str, String separatorStr)
    {
        Pattern pattern = Pattern.compile("\"[^\"]*\"");
        Matcher matcher = pattern.matcher(str);
        // This first find consumes the quoted key, so the next find lands on the quoted value.
        matcher.find();
        if (matcher.find())
        {
            String temp = matcher.group();
            Pattern pid = Pattern.compile("[^\"]+");
            Matcher midr = pid.matcher(temp);

            String repstr = "";
            if (!temp.equals("\"\""))
            {
                if (midr.find())
                {
                    repstr = midr.group(0);
                }
                String subcopy = separatorStr.replace(separatorStr, "," + repstr + ",");
                repstr = temp.replace(repstr, subcopy);
            }
            else
            {
                repstr = "\",,\"";
            }
            str = str.replace(temp, repstr);
        }
        return str;

    }

    /**
     * Applies fieldName as a regex to the value's text and keeps the first match, trimmed, or an
     * empty string when nothing matches. With the pattern [^,]+, "org":",Sales," becomes
     * "org":"Sales". An empty value "" has no text to match and is left as is.
     */
    private String extractMatchedValue(String str, String fieldName)
    {
        Pattern pattern = Pattern.compile("\"[^\"]*\"");
        Matcher matcher = pattern.matcher(str);
        matcher.find();
        if (matcher.find())
        {
            String temp = matcher.group();
            Pattern pid = Pattern.compile("[^\"]+");
            Matcher midr = pid.matcher(temp);
            String repstr = "";
            if (midr.find())
            {
                repstr = midr.group(0);
                Pattern fpid = Pattern.compile(fieldName);
                Matcher fmidr = fpid.matcher(repstr);
                if (fmidr.find())
                {
                    repstr = fmidr.group();
                }
                else
                {
                    repstr = "";
                }
            }
            str = str.replace(temp, "\"" + repstr.trim() + "\"");
        }
        return str;
    }

    /**
     * Direction "0" turns server names into local keys, and any other direction does the reverse.
     * A name is matched only between quotes with a JSON delimiter on each side, and $1/$2 keep
     * those delimiters. With name->cn, {"name":"x"} becomes {"cn":"x"} outbound. After the first
     * run, mappings to displayName in any case are skipped in both directions.
     */
    @SuppressWarnings("StringConcatenationInLoop")
    public String convertFieldNames(String str, String direction)
    {
        if (!fieldNameMap.isEmpty())
        {
            if ("0".equals(direction))
            {
                for (Map.Entry<String, String> entry : fieldNameMap.entrySet())
                {
                    if (AnyMailApplication.isFirstRunFlag()
                            || !"displayName".toUpperCase(Locale.US).equals(
                                    entry.getValue().toUpperCase(Locale.US)))
                    {
                        // The inbound pattern accepts a wider set of neighbouring characters,
                        // including whitespace, so replies with spaces around separators still
                        // match.
                        str = str.replaceAll("([{|,|:|\\s*]\")" + entry.getValue() + "(\"[}|,|:|\\s*])", "$1"
                                + entry.getKey() + "$2");
                    }
                }
            }
            else
            {
                for (Map.Entry<String, String> entry : fieldNameMap.entrySet())
                {
                    if (AnyMailApplication.isFirstRunFlag()
                            || !"displayName".toUpperCase(Locale.US).equals(
                                    entry.getValue().toUpperCase(Locale.US)))
                    {
                        str = str.replaceAll("([{,:]\")" + entry.getKey() + "(\"[,:}])", "$1"
                                + entry.getValue() + "$2");
                    }
                }

                // After renaming, the first string field named giveName is removed from outgoing
                // JSON, together with one comma that follows it.
                str = removeField(str, "giveName");
            }
        }
        return str;
    }

    private String removeField(String paramStr, String paramFieldName)
    {
        String str = paramStr;
        // The field must hold a quoted string value; a field with a number, object or null value
        // is not matched.
        Pattern pattern = Pattern.compile("\"" + paramFieldName + "\":\"[^\"]*\"[,]{0,1}");
        Matcher matcher = pattern.matcher(str);
        if (matcher.find())
        {
            String temp = matcher.group(0);
            str = str.replace(temp, "");
        }
        return str;
    }

    /**
     * Empty input gives a ListBD with nothing set. Otherwise errorCode and count are copied as
     * sent; count defaults to 0 and is not checked against the number of items. Each non-null item
     * is converted to local names, given a display name from ContactUtils if its name is empty,
     * and given a pinyin sort key. A JSON or Gson parse error returns whatever was set so far,
     * without items.
     */
    private ListBD parseContactList(String str)
    {
        L.infoWithTag("UI_CONTACT", "ContactBSImpl -> getContactListFromJson start");

        Gson g = new Gson();
        ListBD retval = new ListBD();
        // if the json string is null or empty, return the retval
        if (TextUtils.isEmpty(str))
        {
            L.infoWithTag("UI_CONTACT",
                    "ContactBSImpl -> getContactListFromJson jsonStr is null or empty");
            return retval;
        }

        List<BasicBD> result = new ArrayList<BasicBD>();
        try
        {
            JSONObject resultb = new JSONObject(str);
            String str1 = resultb.optString("errorCode");
            retval.setErrorCode(str1);
            int count = resultb.optInt("count");
            retval.setCount(count);
            L.infoWithTag("UI_CONTACT", "ContactBSImpl -> getContactListFromJson errorCode = "
                    + str1 + " count = " + count);

            JSONArray resultrd = resultb.optJSONArray("items");
            if (resultrd != null)
            {
                for (int i = 0; i < resultrd.length(); i++)
                {
                    JSONObject jsonObj = (JSONObject) resultrd.opt(i);
                    if (jsonObj == null)
                    {
                        L.infoWithTag("UI_CONTACT",
                                "ContactBSImpl -> getContactListFromJson jsonObj is null");
                        continue;
                    }

                    String str3 = jsonObj.toString();
                    str3 = convertSubFields(str3, "0");
                    str3 = convertFieldNames(str3, "0");
                    ContactBD cb = g.fromJson(str3, ContactBD.class);
                    if (TextUtils.isEmpty(cb.getName()))
                    {
                        cb.setName(ContactUtils.getInstance().getContactDisplayName(cb));
                    }
                    cb.setPingyin(buildPinyin(cb));
                    result.add(cb);

                }

            }

            retval.setItems(result);
        }
        catch (JSONException e)
        {
            L.infoWithTag("UI_CONTACT",
                    "ContactBSImpl -> getContactListFromJson throw JSONException");
            return retval;
        }
        catch (JsonSyntaxException e)
        {
            L.infoWithTag("UI_CONTACT",
                    "ContactBSImpl -> getContactListFromJson throw JsonSyntaxException");
            return retval;
        }

        L.infoWithTag("UI_CONTACT", "ContactBSImpl -> getContactListFromJson end");
        return retval;
    }

    /**
     * Takes the sort key from the first non-empty of these: the name converted by PinYinUtil, the
     * ascii name, or the part of the email before '@'. An '@' at the first position keeps the
     * whole email, and a contact with none of these gets an empty string.
     */
    private String buildPinyin(ContactBD cb)
    {
        PinYinUtil pu = new PinYinUtil();
        String py = "";
        if (!TextUtils.isEmpty(cb.getName()))
        {
            py = pu.toPinyin(cb.getName());
        }
        else if (!TextUtils.isEmpty(cb.getAsciiName()))
        {
            py = cb.getAsciiName();
        }
        else if (!TextUtils.isEmpty(cb.getEmail()))
        {
            py = cb.getEmail();
            int atidx = py.indexOf('@');
            if (atidx > 0)
            {
                py = py.substring(0, atidx);
            }

        }
        return py;
    }

    public String syncLocalContacts()
    {
        return contactDao.syncLocalContact();
    }

    public ContactBD getLocalOrBufferContact(String type, String email)
    {
        JsonObject jsonData = new JsonObject();
        jsonData.addProperty("type", type);
        jsonData.addProperty("emailAddress1", email);
        // The request uses the local key emailAddress1 directly, with no field-name conversion;
        // only the reply is mapped back to local names.
        String str = contactDao.getLocalOrBufferContact(jsonData.toString());
        str = convertSubFields(str, "0");
        str = convertFieldNames(str, "0");
        Gson g = new Gson();
        ContactBD contactBD = g.fromJson(str, ContactBD.class);
        contactBD.setPingyin(buildPinyin(contactBD));
        return contactBD;
    }

    public String clearUIDisplayName()
    {
        return contactDao.clearUIDiplayName();
    }
}
