/*
 * Keeps the app's settings in memory as four typed objects, each read by Gson from the single JSON
 * string the settings DAO returns, and passes save and clear requests on to the DAO. Most save
 * methods serialize their input to JSON, call the DAO, parse the reply into BasicBD, and update
 * the matching cached object only when the error code is "0". They return that error code as a
 * string. Loading also sets the log level and exits the app when the gateway mail protocol is "1"
 * and the native library has not loaded. The single instance is created lazily and loads settings
 * in its constructor.
 */
package com.huawei.anyoffice.mail.bs.impl;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.activity.SuperActivity;
import com.huawei.anyoffice.mail.bd.BasicBD;
import com.huawei.anyoffice.mail.bd.KeyValueBD;
import com.huawei.anyoffice.mail.bd.SettingsCfgBD;
import com.huawei.anyoffice.mail.bd.SettingsCommonBD;
import com.huawei.anyoffice.mail.bd.SettingsGatewayBD;
import com.huawei.anyoffice.mail.bd.SettingsGatewayPolicyBD;
import com.huawei.anyoffice.mail.bd.SettingsMailServerBD;
import com.huawei.anyoffice.mail.bs.SettingsBS;
import com.huawei.anyoffice.mail.dao.DAOFactory;
import com.huawei.anyoffice.mail.dao.SettingsDAO;
import com.huawei.anyoffice.mail.dao.impl.SettingsDAOImpl;
import com.huawei.anyoffice.mail.utils.AppUtil;
import com.huawei.anyoffice.mail.utils.ParseJsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsBSImpl implements SettingsBS
{
    /**
     * Field initializers run before the constructor body, so the DAO is ready when the constructor
     * calls loadSettings.
     */
    private SettingsDAO settingsDAO =
        (SettingsDAO)(DAOFactory.getInstance().getDAO(SettingsDAOImpl.class));
    
    /**
     * 单例 SettingsBSImpl
     */
    private static SettingsBSImpl instance = null;
    
    /**
     * Only a placeholder until loadSettings, called from the constructor, replaces it with the
     * deserialized object.
     */
    private SettingsCommonBD commonSettings = new SettingsCommonBD();
    
    private SettingsMailServerBD mailServerSettings = new SettingsMailServerBD();
    
    private SettingsGatewayPolicyBD gatewayPolicySettings =
        new SettingsGatewayPolicyBD();
    
    private SettingsGatewayBD gatewaySettings = new SettingsGatewayBD();
    
    /**
     * Synchronized so that concurrent first calls create one instance and read the settings only
     * once.
     */
    public static synchronized SettingsBSImpl getInstance()
    {
        if (instance == null)
        {
            instance = new SettingsBSImpl();
        }
        return instance;
    }
    
    private SettingsBSImpl()
    {
        // The first getInstance call therefore reads the DAO, sets the log level and may exit the
        // app.
        loadSettings();
    }
    
    /**
     * 获取配置信息
     */
    public String loadSettings()
    {
        // The same JSON is parsed four times; each class takes the fields it declares, and Gson
        // ignores the rest.
        Gson gson = new Gson();
        // 从DAO层获取相应的配置起信息json字符串
        String settingsJson = settingsDAO.getAllSettings();
        // 对经DAL层获取的配置项进行反序列化
        commonSettings = gson.fromJson(settingsJson, SettingsCommonBD.class);
        mailServerSettings =
            gson.fromJson(settingsJson, SettingsMailServerBD.class);
        gatewayPolicySettings =
            gson.fromJson(settingsJson, SettingsGatewayPolicyBD.class);
        gatewaySettings =
            gson.fromJson(settingsJson, SettingsGatewayBD.class);
        
        //将从DAL获取的选项配置，赋予全局性配置字段
        if (commonSettings.getLogLevelEn().equals("0"))
        {
            // The log level becomes 3 when the flag is "0", and 4 for any other value.
            L.setLevel(3);
        }
        else
        {
            L.setLevel(4);
        }
        // The null check comes first, so a missing protocol skips the exit instead of throwing.
        if (gatewayPolicySettings.getMailProtocol() != null
            && (!AnyMailApplication.isNativeLibLoaded())
            && (gatewayPolicySettings.getMailProtocol()
                .equals("1")))
        {
            L
                .infoWithTag("UI_START",
                    "SettingsBSImpl -> getAllSettings anymail executes exitApp because of "
                        + "loading etpan_AnyOffice.so fails when the mail's protocol is IMAP");
            // The app exits through the top activity held by SuperActivity.
            AppUtil.getInstance().exitApp(SuperActivity.getmTopActivity());
        }
        
        // Returns the raw JSON, so callers can read fields that none of the four objects declares.
        return settingsJson;
    }

    /**
     * 返回当前的通用配置信息
     */
    public SettingsCommonBD getCommonSettings()
    {
        // This and the other getters return the cached object itself, so a caller's changes alter
        // the shared cached state.
        return commonSettings;
    }

    /**
     * 返回当前邮箱服务器配置情况
     */
    public SettingsMailServerBD getMailServerSettings()
    {
        return mailServerSettings;
    }
    
    /**
     * 返回邮件网关策略配置
     */
    public SettingsGatewayPolicyBD getGatewayPolicySettings()
    {
        return gatewayPolicySettings;
    }

    /**
     * @return 返回网关账户配置项
     */
    public SettingsGatewayBD getGatewaySettings()
    {
        return gatewaySettings;
    }
    
    /**
     * 保存单个配置项
     * @param key 配置项的Key值
     * @param value 配置项的值
     */
    public String saveKeyValue(String key, String value)
    {
        // Wraps one pair in a list so it goes through the same path as a batch save.
        List<KeyValueBD> configs = new ArrayList<KeyValueBD>();
        KeyValueBD keyValue = new KeyValueBD();
        keyValue.setKey(key);
        keyValue.setValue(value);
        configs.add(keyValue);
        return saveSettings(configs);
    }
    
    /**
     * 配置中心配置的保存
     * @param configs 配置列表
     * @return 返回的结果错误码
     */
    public String saveSettings(List<KeyValueBD> configs)
    {
        Gson gson = new Gson();
        SettingsCfgBD cfgBD = new SettingsCfgBD();
        cfgBD.setConfigs(configs);
        // The configs list is serialized inside a SettingsCfgBD wrapper before going to the DAO.
        String resultJson = gson.toJson(cfgBD);
        String jsonResult = settingsDAO.saveMailSettings(resultJson);
        BasicBD bd = gson.fromJson(jsonResult, BasicBD.class);
        // On success only commonSettings is read again from the DAO; the other three cached
        // objects are not refreshed here.
        if (bd.getErrorCode().equals("0"))
        {
            //此处可异常抛出
            String strJson = settingsDAO.getAllSettings();
            commonSettings = gson.fromJson(strJson, SettingsCommonBD.class);
        }
        // The code is returned whether or not the save succeeded.
        return bd.getErrorCode();
    }
    
    /**
     * 保存用户的邮箱配置项
     */
    public String saveMailServerSettings(SettingsMailServerBD mailServerBD)
    {
        Gson gson = new Gson();
        String json = gson.toJson(mailServerBD);
        String jsonResult = settingsDAO.saveMailServerSettings(json);
        BasicBD bd = gson.fromJson(jsonResult, BasicBD.class);
        if (bd.getErrorCode().equals("0"))
        {
            try
            {
                // A clone is cached, so later changes to the caller's object do not reach the
                // cache. If cloning fails, the old cache stays but "0" is still returned.
                mailServerSettings = (SettingsMailServerBD)mailServerBD.clone();
            }
            catch (CloneNotSupportedException e)
            {
                L.logWithTag(1, "SettingsBSImpl",
                    "CloneNotSupportedException");
            }
        }
        return bd.getErrorCode();
    }

    /**
     * 保存用户头像
     * @param icon 头像地址
     */
    public String saveIcon(String icon)
    {
        JsonObject icondata = new JsonObject();
        icondata.addProperty("icon", icon);
        String errorCode = "";
        String setIcon = "";
        try
        {
            // Parsed with org.json. On JSONException, errorCode stays "", so nothing is cached and
            // "" is returned.
            JSONObject resultJason = new JSONObject(settingsDAO.saveIcon(icondata.toString()));
            errorCode = resultJason.optString("errorCode");
            setIcon = resultJason.optString("icon");
        }
        catch (JSONException e)
        {
            L.logWithLevel(1, "SettingsBSImpl saveIcon JSONException error.");
        }
        if (errorCode.equals("0"))
        {
            // The icon string returned by the DAO, not the one passed in, goes into the settings,
            // the current contact and the cache check.
            commonSettings.setIcon(setIcon);
            MailMainActivity.getCurrentContact().setIcon(setIcon);
            
            if (ParseJsonUtil.getCache().containsKey(setIcon))
            {
                // Removes the cached entry for this icon key, so the next lookup misses and loads
                // it again.
                ParseJsonUtil.getCache().remove(setIcon);
            }
        }
        return errorCode;
    }

    /**
     * 保存邮箱是否设置自动登录
     * @param rememberPwd rememberPwd
     */
    public String saveAutoLogin(String rememberPwd)
    {
        JsonObject remember = new JsonObject();
        remember.addProperty("rememberPwdFlag", rememberPwd);
        Gson gson = new Gson();
        String jsonResult = settingsDAO.saveAutoLogin(remember.toString());
        BasicBD bd = gson.fromJson(jsonResult, BasicBD.class);
        if (bd.getErrorCode().equals("0"))
        {
            // On success the same flag is stored in mailServerSettings and also passed to
            // AnyMailApplication.setServerPort.
            mailServerSettings.setRememberPwdFlag(rememberPwd);
            AnyMailApplication.setServerPort(rememberPwd);
        }
        return bd.getErrorCode();
    }
    
    /**
     * 用户退出时候清除数据，用户的相关配置也会清除,设置入口界面会清除
     */
    public String clearSettingsInfo()
    {
        Gson gson = new Gson();
        // None of the cached objects is changed here; they keep their values until loadSettings
        // runs again.
        String jsonResult = settingsDAO.clearSettingsInfo();
        BasicBD bd = gson.fromJson(jsonResult, BasicBD.class);
        return bd.getErrorCode();
    }
    
    /**
     * mail与设置共用本接口 将邮箱第一次登陆的配置写入配置文件中，便于SDK读取默认登录邮箱的类型
     */
    public String setMailCustomConfig(String mailCustomConfig)
    {
        Gson gson = new Gson();
        // The string is passed to the DAO as is, without being wrapped in JSON.
        String jsonResult = settingsDAO.setMailCustomConfig(mailCustomConfig);
        BasicBD bd = gson.fromJson(jsonResult, BasicBD.class);
        return bd.getErrorCode();
    }
    
    /**
     * 保存邮箱以几证登录方式
     */
    public String saveLoginModeType(String loginModeType)
    {
        JsonObject remember = new JsonObject();
        remember.addProperty("loginModeType", loginModeType);
        Gson gson = new Gson();
        String jsonResult = settingsDAO.saveLoginModeType(remember.toString());
        BasicBD bd = gson.fromJson(jsonResult, BasicBD.class);
        if (bd.getErrorCode().equals("0"))
        {
            // Only commonSettings is updated, and only on success.
            commonSettings.setLoginModeType(loginModeType);
        }
        return bd.getErrorCode();
    }
    
    /**
     * 退出时，清除数据库
     */
    public String clearMailDBData()
    {
        Gson gson = new Gson();
        String jsonResult = settingsDAO.clearMailDBData();
        BasicBD bd = gson.fromJson(jsonResult, BasicBD.class);
        return bd.getErrorCode();
    }
    
    /**
     * 更新mail密码
     * @param password
     * @return 错误码
     */
    public String updateMailPassword(String password)
    {
        // The DAO's result is returned directly, without being parsed into BasicBD.
        return settingsDAO.updateMailPWD(password);
    }
    
    /**
     * log信息发送网关
     * @param log java字符串，应当经过转码处理，换行改为换行符;
     * 单双引号等加/前缀。， /前缀为转义符号
     * @return    返回错误码
     */
    public String sendLogToGateway(String log)
    {
        // As with the password update, the DAO's return value goes back to the caller unchanged.
        return settingsDAO.sendLogToGateWay(log);
    }
    
    /**
     * 清楚cache目录
     */
    public String clearCacheData()
    {
        Gson gson = new Gson();
        // Only the DAO call clears anything; no cached setting is touched.
        String jsonResult = settingsDAO.clearCacheData();
        BasicBD bd = gson.fromJson(jsonResult, BasicBD.class);
        return bd.getErrorCode();
    }

    /**
     *  set w3 cookie
     */
    public String setW3Cookies(String cookies)
    {
		// Passes the cookie string to the DAO and returns its result directly.
		return settingsDAO.w3Cookies(cookies);
    }
    
    /**
     * 获取附件缓存大小
     */
    public String getCachedFolderSize()
    {
        // The size is returned as the string the DAO gives.
        return settingsDAO.getCachedFolderSize();
    }
}
