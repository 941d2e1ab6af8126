/*
 * Logs the user into the intranet single sign-on service and copies the returned session cookies
 * into the WebView cookie store. loginW3SSO first checks for a non-blank hwsso_login cookie and an
 * hwssot3 cookie that isCookieExpired accepts. If either is missing, it runs autoLoginW3 on a
 * worker thread. That thread tries the credentials from setCredentials and then the LoginAgent
 * user info, using fetchW3Cookies and then injectW3Cookies. fetchW3Cookies posts a form body
 * through SettingsBSImpl and parses the JSON reply into SSOCookie, and storeCookies fills the
 * shared static cookie fields. One failed credential pair is remembered so that it is not sent
 * again.
 */
package com.huawei.anyoffice.mail.utils;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.bd.SSOCookie;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.sdk.login.LoginAgent;
import com.huawei.anyoffice.sdk.login.LoginParam;
import com.huawei.svn.sdk.webview.SvnWebViewProxy;

import java.net.HttpCookie;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IDeskSSOUtils {
    /**
     * Holds every cookie from the last accepted login response. injectW3Cookies writes all of
     * them, and fetchW3Cookies and clearSSO empty the list.
     */
    private static List<IDeskCookie> sessionCookies = new ArrayList<IDeskCookie>();
    
    private static List<IDeskCookie> cachedCookies = new ArrayList<IDeskCookie>();
    
    //login cookie
    private static IDeskCookie loginCookie = null;

    //t3 cookie
    private static IDeskCookie t3Cookie = null;

    //context
    private static Context context = null;
    
    /**
     * These credentials from setCredentials are tried before the LoginAgent user info. They stay
     * across calls, and clearSSO does not reset them.
     */
    private static String userId = null;
    private static String password = null;
    private static String backupPassword = null;
    
    /**
     * Holds only the most recent failed uid/password pair. Nothing clears it except another
     * failure replacing it.
     */
    private static IDeskSSOLoginResult lastLoginResult = null;  
    
    // address lists handed to the webview proxy as exception lists
    private static String includeAddressList = "";
    private static String excludeAddressList = "";
    
    /**
     * Nothing is stored unless userId is non-empty. A null or empty oatoken or spwd keeps the
     * earlier value. Example: setCredentials("u", "", "p") sets userId to "u", keeps the old
     * password and sets backupPassword to "p".
     */
    public static void setCredentials(String userId, String oatoken, String spwd) {
    	if (null != userId && !"".equalsIgnoreCase(userId)) {
    		IDeskSSOUtils.userId = userId;
	    	if (null != oatoken && oatoken.length() > 0) {
	    		IDeskSSOUtils.password = oatoken;
	    	}
	    	if (null != spwd && spwd.length() > 0) {
	    		IDeskSSOUtils.backupPassword = spwd;
	    	}
    	}
    }

    /**
     * Always returns 0. It stores the context that clearSSO and injectW3Cookies later pass to
     * CookieSyncManager, and it blocks the caller only when no usable cookies are cached.
     */
    public static int loginW3SSO(Context ctx, String info) {
        IDeskSSOUtils.context = ctx;
        if (areW3CookiesAvailable()) {
            L.infoWithTag("IDeskSSOUtils", "w3LoginSSO w3CookiesAvail !");
        } else {
            Thread ssoOperation = new Thread(new Runnable() {

                @Override
                public void run() {
                    autoLoginW3();
                }
            });

            ssoOperation.start();
            try {
            	// The join waits at most 9000 ms, after which the thread is interrupted.
            	// autoLoginW3 never checks the interrupt flag itself, so a login still in progress
            	// may store and inject cookies after loginW3SSO has returned.
            	ssoOperation.join(9000);
            	ssoOperation.interrupt();
            } catch (Exception e) {
                L.logWithLevel(1, "IDeskSSOUtils -> w3LoginSSO Exception.");
            }

            L.infoWithTag("IDeskSSOUtils", "devuser test w3LoginSSO return !");
        }

        return 0;
    }
    
    private static void autoLoginW3() {
        // The do/while(false) lets each break skip the remaining fallbacks, either once a login
        // succeeds or when a precondition fails.
        do {
            if (userId != null) {
                if (password != null) {
                    // The primary password is tried before backupPassword. Either one succeeding
                    // injects the cookies and ends the method.
                    if (fetchW3Cookies(userId, password)) {
                        String url1 = "http://w3.intranet.example";
                        String url2 = "http://3ms.intranet.example";
                        injectW3Cookies(url1, url2);
                        break;
                    }
                }

                if (backupPassword != null) {
                    if (fetchW3Cookies(userId, backupPassword)) {
                        String url1 = "http://w3.intranet.example";
                        String url2 = "http://3ms.intranet.example";
                        injectW3Cookies(url1, url2);
                        break;
                    }
                }
            }

            try {
                L.infoWithTag("IDeskSSOUtils", "w3LoginSSO Enter !");

                // This last fallback uses the credentials held by LoginAgent. Only this part is
                // wrapped in the RuntimeException handler.
                LoginParam.UserInfo oaParam = LoginAgent.getInstance().getUserInfo();
                if (oaParam == null) {
                    L.infoWithTag("IDeskSSOUtils", "w3LoginSSO -> userInfo is null.");
                    break;
                }

                String uid = oaParam.userName;
                String pwd = oaParam.password;

                // An empty user name or password ends the attempt without sending a request.
                if ("".equalsIgnoreCase(uid) || "".equalsIgnoreCase(pwd)) {
                    L.infoWithTag("IDeskSSOUtils", "w3LoginSSO -> userName is null or passWord is null.");
                    break;
                }

                // injectW3Cookies runs whatever this returns. With fewer than two stored cookies
                // it calls clearSSO instead of writing anything.
                fetchW3Cookies(uid, pwd);

                String url1 = "http://w3.intranet.example";
                String url2 = "http://3ms.intranet.example";
                injectW3Cookies(url1, url2);
            } catch (RuntimeException e) {
                L.logWithLevel(1, "IDeskSSOUtils -> w3LoginSSO Exception.");
            }

        } while(false);
    }

    /**
     * Clears only the in-memory cookie state and starts a CookieSyncManager sync with the context
     * saved by loginW3SSO. Cookies already written to CookieManager, the credentials and the
     * failure record are left as they are.
     */
    public static void clearSSO() {
        if (sessionCookies != null) {
            sessionCookies.clear();
        }

        if (loginCookie != null) {
            loginCookie = null;
        }

        if (t3Cookie != null) {
            t3Cookie = null;
        }

        try {
            CookieSyncManager.createInstance(context);
            CookieSyncManager.getInstance().startSync();
        } catch (IllegalStateException e) {
            L.logWithTag(1, "IDeskSSOUtils-->", "w3ClearSSO Exception");
        } catch (Exception e) {
            L.logWithLevel(1, "IDeskSSOUtils -> w3LoginSSOPrepare Exception.");
        }
    }

    /**
     * Returns the inverse of areW3CookiesAvailable and logs when a login is required.
     */
    public static boolean needsW3Login() {
    	boolean needsLogin = false;
        if (areW3CookiesAvailable()) {
        } else {
            L.infoWithTag("IDeskSSOUtils", "w3SSO is not Ready !");
            needsLogin = true;
        }
        return needsLogin;
    }
    
    /**
     * Returns true only when hwsso_login has a non-blank value and hwssot3 has a non-blank value
     * that isCookieExpired does not reject. Any RuntimeException counts as unavailable.
     */
    private static boolean areW3CookiesAvailable() {
        boolean w3CookiesAvail = false;

        if (w3CookiesExist()) {
            try {
		        	if (t3Cookie != null) {
                    String value = t3Cookie.getValue();
                    if (null != value && !"".equals(value.trim())) {
                        if (false == isCookieExpired(value)) {
		
		                    w3CookiesAvail = true;
		            	}
                    }
			}
            } catch (RuntimeException e) {
            	w3CookiesAvail = false;
                L.logWithTag(1, "IDeskSSOUtils-->", "w3CookiesAvail Exception");
            }
        }

        return w3CookiesAvail;
    }

    private static boolean w3CookiesExist() {
        boolean loginExist = false;

        try {
		if (loginCookie != null) {
			String value = loginCookie.getValue();
			if (null != value && !"".equals(value.trim()))
			{
				loginExist = true;
			}
		}
	} catch (RuntimeException e) {
            loginExist = false;
            L.logWithTag(1, "IDeskSSOUtils-->", "w3CookiesExist Exception");
        }

        return loginExist;
    }
    
    /**
     * Returns true only if the reply parses, its errcode is "0" and storeCookies did not mark this
     * pair as failed. The early returns keep the old cookies. Once the request is built, the old
     * cookies are dropped, so any later false leaves no cookies at all.
     */
    private static boolean fetchW3Cookies(String uid, String pwd) {
        L.infoWithTag("IDeskSSOUtils", "w3LoginSSO getW3Cookies Enter!");
        if ("".equalsIgnoreCase(uid) || "".equalsIgnoreCase(pwd)) {
            L.infoWithTag("IDeskSSOUtils", "w3LoginSSO getW3Cookies Invalied param!");
            return false;
        }

        // A pair that failed last time is rejected without a request, until a different pair fails
        // and replaces the record.
        if (isLastLoginFailed(uid, pwd)) {
            return false;
        }

        if (sessionCookies != null) {
            sessionCookies.clear();
        }
        loginCookie = null;
        t3Cookie = null;

        String clientIp = getDeviceIp();
        
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);    
        params.put("password", pwd);
        // These remaining fields are fixed form values sent on every login.
        params.put("verifyCode", "2345");
        params.put("actionFlag", "loginAuthenticate");
        params.put("lang", "zh");
        params.put("loginMethod", "login");
        params.put("loginPageType", "mix");
        params.put("w3mClientIp", clientIp);
        
        // buildQuery URL-encodes the values. Field order follows HashMap iteration, not insertion
        // order.
        String httpBody = buildQuery(params);
        JsonObject json = new JsonObject();
        json.addProperty("url", "http://login.intranet.example/login/login.do");
        json.addProperty("body", httpBody);
        
        // The request is handed over as JSON with "url" and "body" members, and the returned
        // string is parsed as an SSOCookie.
        String getW3Cookies = SettingsBSImpl.getInstance().setW3Cookies(json.toString());
        
        // the response carries session cookies, so only its length is logged
        L.infoWithTag("getW3Cookiesjson is:", "length=" + (getW3Cookies == null ? 0 : getW3Cookies.length()));
        Gson gson = new Gson();
        // Gson returns null for a null or empty reply, which leads to the false branch below.
        SSOCookie cookie = gson.fromJson(getW3Cookies, SSOCookie.class);
       
        if (cookie == null) {
        	L.infoWithTag("IDesdkSSOUtils","SSOCookie is null");
        	return false;
        } else {
        	String errcode = cookie.getErrcode();
        	L.infoWithTag("IDesdkSSOUtils","SSOCookie errcode:" + errcode );
        	if ("0".equals(errcode)) {
        		storeCookies(cookie, uid, pwd);
        		// storeCookies records a failure when login_failLoginCount is nonzero. This second
        		// check therefore discards cookies from a login that came back with errcode "0"
        		// but was still rejected.
        		if (isLastLoginFailed(uid, pwd)) {
        			if (sessionCookies != null) {
        				sessionCookies.clear();
        			}
        			loginCookie = null;
        			t3Cookie = null;
        			return false;
        		}
        	} else {
        		return false;
        	}
       }        
        return true;
    }
    
    /**
     * Each entry in getList() is parsed with HttpCookie.parse, and the resulting cookies are
     * walked from last to first. Every cookie is appended to sessionCookies. An hwsso_login or
     * hwssot3 cookie also replaces the matching field, so the last one matched wins.
     */
    private static void storeCookies(SSOCookie cookie, String uid, String pwd) {
        List<String> sets = cookie.getList();
        
        if (sets.size() > 0) {
        	int cookies = sets.size();
        	for (int k=0;k< cookies; k++) {
                List<HttpCookie> list =  HttpCookie.parse(sets.get(k));  
                if (list.isEmpty()) {
                	continue;
                } else {
	                int count = list.size();
	                int size = count;
	                while (count> 0) {
	                	HttpCookie temp = list.get(count - 1);
	                 	String id = temp.getName();
	                 	String value = temp.getValue();
	                 	String ssodomain = temp.getDomain();
	                 	   	
	          	      IDeskCookie deskCookie = new IDeskCookie();
	          	      deskCookie.setName(id);
	          	      deskCookie.setValue(value);
	          	      deskCookie.setDomain(ssodomain);

	                    if (sessionCookies != null) {
	                        sessionCookies.add(deskCookie);
	                    }
	
	                    // Cookie names are compared case-insensitively.
	                    if (id.equalsIgnoreCase("hwsso_login")) {
	                        loginCookie = deskCookie;
	                        L.infoWithTag("iDeskSSOUtils", "w3LoginSSO Http Response 200! find hwsso_login");
	                    } else if (id.equalsIgnoreCase("hwssot3")) {
	                        t3Cookie = deskCookie;
	                        L.infoWithTag("iDeskSSOUtils", "w3LoginSSO Http Response 200! find hwssot3");
	                    } else if (id.equalsIgnoreCase("login_failLoginCount")) {
	    					// Example: login_failLoginCount=2 records this uid/password pair as
	    					// failed, while a value of "0" leaves the record untouched.
	    					if (!"0".equals(value)) {
	    						//login failed!
	                            recordFailedLogin(uid, pwd);
	    					}
	                    }
	                    count --;
	                } 
	                L.infoWithTag("iDeskSSOUtils", "w3LoginSSO getW3Cookies success, cookies.size=" + size);       
                }
        	
	        }
        }
     }
    
    /**
     * Keys are written as they are, and values go through URLEncoder with the platform default
     * charset. Example: uid "a b" becomes "uid=a+b". The trailing "&" is cut off at the end.
     */
    private static String buildQuery(HashMap<String, String> params) {
    	if (params == null) {
    		return "";
    	}
    	StringBuffer sb = new StringBuffer();
    	Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
    	Map.Entry<String, String> entry;
    	while(it.hasNext()) {
    		entry = it.next();
    		sb.append(entry.getKey()).append("=");
    		sb.append(URLEncoder.encode(entry.getValue()));
    		sb.append("&");
    	}
    	return sb.toString().substring(0, sb.toString().length()-1);
    }
    
    /**
     * Needs at least two session cookies. Each cookie is set as "name=value;domain=d" on both URLs
     * and on a third fixed host. The result is true even if single setCookie calls fail, and it is
     * false after clearSSO runs when there are too few cookies or an exception occurs.
     */
    private static boolean injectW3Cookies(final String url1, final String url2) {
        boolean cookiesAvailable = false;

        L.infoWithTag("IDeskSSOUtils", "setW3Cookies Entered!");

        try {
            if (sessionCookies != null && 1 < sessionCookies.size()) {
                CookieSyncManager.createInstance(context);
                CookieSyncManager.getInstance().startSync();
                CookieManager manager = CookieManager.getInstance();
                manager.setAcceptCookie(true);

                for (IDeskCookie item : sessionCookies) {
                    String value = item.getName() + "=" + item.getValue() + ";domain=" + item.getDomain();

                    try {
                        manager.setCookie(url1, value);
                        manager.setCookie(url2, value);
                        manager.setCookie("w3m.intranet.example", value);
                    } catch (UnsatisfiedLinkError e) {
                        L.logWithTag(1, "IDeskSSOUtils-->", "setW3Cookies UnsatisfiedLinkError");
                    } catch (Exception e) {
                        L.logWithTag(1, "IDeskSSOUtils-->", "setW3Cookies Exceptionr");
                    }
                }
                cookiesAvailable = true;
            } else {
                clearSSO();
                L.infoWithTag("IDeskSSOUtils", "setW3Cookies sessionCookies = null???");
            }
        } catch (IllegalStateException e) {
            clearSSO();
            L.infoWithTag("IDeskSSOUtils", "setW3Cookies IllegalStateException captured!");
        } catch (Exception e) {
            clearSSO();
            L.infoWithTag("IDeskSSOUtils", "setW3Cookies exception captured!");
        }

        L.infoWithTag("IDeskSSOUtils", "setW3Cookies Finish!");
        return cookiesAvailable;
    }

    /**
     * Returns the current epoch milliseconds as a string of base-8 digits, or an empty string if
     * that fails.
     */
    private static String currentOctalTime() {
        String now = "";
        try {
            long current = System.currentTimeMillis();
            now = Long.toOctalString(current);
        } catch (Exception e) {
            L.logWithLevel(1, "IDeskSSOUtils -> get8Time8Zone Exception.");
        }

        return now;
    }

    /**
     * Checks whether the w3 cookie time stamp is expired; an empty or
     * unparsable time stamp counts as expired.
     *
     * @param cookieTime the cookie time stamp
     * @return true if the cookie is expired
     */
    private static boolean isCookieExpired(String cookieTime) {
        if ("".equals(cookieTime.trim())) {
		return true;
        }

        boolean isExpired = false;

        try {
            // If either value fails to parse, including an empty current time, the cookie counts
            // as expired.
            long now = Long.parseLong(currentOctalTime());
            long cookie = Long.parseLong(cookieTime);

            if ((now - cookie) >= Long.parseLong(Long.toOctalString(1500000L))) {
                isExpired = true;
            } else {
                isExpired = false;
            }
        } catch (NumberFormatException ex) {
            L.logWithLevel(1, "IDeskSSOUtils -> w3CookiesExpiry Exception.");
            isExpired = true;
        }

        return isExpired;
    }


    /**
     * The break leaves only the inner loop, so the first non-loopback IPv4 address of a later
     * interface replaces one found on an earlier interface. When no such address is found or an
     * error occurs, the fixed fallback address is returned.
     */
    private static String getDeviceIp() {
        String ip = "10.96.4.88";
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            if (en != null) {
                while (en.hasMoreElements()) {
                    NetworkInterface nif = en.nextElement();
                    Enumeration<InetAddress> inet = nif.getInetAddresses();

                    while (inet.hasMoreElements()) {
                        InetAddress ia = inet.nextElement();
                        if (!ia.isLoopbackAddress() && (ia instanceof Inet4Address)) {
                            ip = ia.getHostAddress();
                            break;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            L.logWithTag(1, "IDeskSSOUtils-->", "getDeviceIp SocketException");
        } catch (Exception e) {
            L.logWithTag(1, "IDeskSSOUtils-->", "getDeviceIp Exception");
        }

        return ip;
    }
    
    /**
     * A pair matches only when both values are non-null and the record says "failed" with uid in
     * its token field and password in its server field, the fields recordFailedLogin writes.
     */
    private static boolean isLastLoginFailed(String uid, String pwd) {
    	return uid != null && pwd != null &&
    			lastLoginResult != null &&
    			uid.equals(lastLoginResult.getLoginToken()) &&
    			pwd.equals(lastLoginResult.getLoginServer()) &&
    			"failed".equals(lastLoginResult.getLoginAccount());    	
    }

    private static void recordFailedLogin(String uid, String pwd) {
        lastLoginResult = new IDeskSSOLoginResult();
        lastLoginResult.setLoginAccount("failed");
        lastLoginResult.setLoginToken(uid);
        lastLoginResult.setLoginServer(pwd);
    }

    public static void setIncludeAddressList(String includeList) {
    	includeAddressList = includeList;
    }
    
    public static void setExcludeAddressList(String excludeeList) {
    	excludeAddressList = excludeeList;
    }
    
    /**
     * true marks the include list and false the exclude list. An empty or null list is not sent at
     * all, so emptying a list here does not clear it in the proxy.
     */
    public static void applyExceptionAddressList() {
    	L.infoWithTag("IDeskSSOUtils", "setExceptionAddressList enter.");
    	if (!TextUtils.isEmpty(includeAddressList)) {
    		SvnWebViewProxy.getInstance().setExceptionAddressList(true, includeAddressList);
    	}
    	if (!TextUtils.isEmpty(excludeAddressList)) {
    		SvnWebViewProxy.getInstance().setExceptionAddressList(false, excludeAddressList);
    	}
    	
    }
    
}
