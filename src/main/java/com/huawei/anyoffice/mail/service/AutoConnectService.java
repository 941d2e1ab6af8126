/*
 * Runs the silent startup of the mail app in a background thread: SDK init, pushing the current
 * network state, native init, loading settings, waiting for a network, gateway login with the
 * stored user name and password, then fetching the app policy. The thread holds the lock shared
 * with LoginManager, reports each result back to LoginManager, and stops as soon as LoginManager
 * says native init is done. Only the first start command that follows a process kill or carries
 * startflag compatibility launches it. The service also listens for screen on and off, and on
 * destroy asks BootReceiver to start it again.
 */
package com.huawei.anyoffice.mail.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.bd.Constant;
import com.huawei.anyoffice.mail.bd.GatewayAccessInfoBD;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.utils.LoginManager;
import com.huawei.anyoffice.mail.utils.MailJNIBridge;
import com.huawei.anyoffice.mail.utils.MailUtil;
import com.huawei.anyoffice.sdk.keyspace.KeySpace;
import com.huawei.anyoffice.sdk.login.LoginAgent;
import com.huawei.anyoffice.sdk.login.LoginParam;
import com.huawei.anyoffice.sdk.network.NetStatusUtils;

/**
 * 自动建链服务类
 * <p>
 * 
 */
public class AutoConnectService extends Service{

	/**
	 * Registered with the JNI bridge before it starts.
	 */
	private Thread connectThread;
	private MailJNIBridge jniBridge;
	private AnyMailApplication application;
	private BroadcastReceiver receiver;
	/**
	 * Results of each step are kept across loop passes so a step that already succeeded (true, or
	 * 0 for the int results) is skipped when the loop retries; -1 means not yet succeeded.
	 */
	private boolean sdkInitSuccess = false;
	private int nativeInitResult = -1;
	private int gatewayLoginResult = -1;
	/**
	 * Last policy text fetched; the policy is fetched again only while its errorCode value is not
	 * 0.
	 */
	private String lastPolicyCode = "";

	/**
	 * Lock object obtained from LoginManager; the worker holds it for the whole sequence, and
	 * lock.wait releases it while pausing.
	 */
	private Object lock;
	/**
	 * Set after the first handled start command; later start commands only log.
	 */
	private boolean alive = false;
	
	@Override
	public void onCreate() {
		L.infoWithTag("UI_START", "AutoConnectService -> onCreate start sdk version is " + Build.VERSION.SDK_INT);
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_SCREEN_OFF);
		iFilter.addAction(Intent.ACTION_SCREEN_ON);
		receiver = new ScreenBroadcast();
		// Registered here and unregistered in onDestroy; the two must stay paired.
		this.registerReceiver(receiver, iFilter);
		
		lock = LoginManager.getInstance().getLock();
		
		super.onCreate();
		L.infoWithTag("UI_START", "AutoConnectService -> onCreate end");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		L.infoWithTag("UI_START", "AutoConnectService -> onDestroy start");
		unregisterReceiver(receiver);
		alive = false;
		// BootReceiver handles AUTOCONNECT_DESTROY by starting this service again with startflag
		// compatibility; the broadcast requires receivers to hold the REGISTER_BROADCAST
		// permission.
		Intent intent = new Intent(this,BootReceiver.class);
		intent.setAction("com.huawei.anyoffice.mail.AUTOCONNECT_DESTROY");
		this.getBaseContext().sendBroadcast(intent, "com.huawei.anyoffice.mail.REGISTER_BROADCAST");
		super.onDestroy();
		L.infoWithTag("UI_START", "AutoConnectService -> onDestroy end");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		L.infoWithTag("UI_START",
				"AutoConnectService -> onStartCommand intent:"
						+ (intent == null ? null : intent.toString()));
		// A live service ignores repeat starts, so at most one worker is launched per service
		// instance.
		if (alive){
			L.infoWithTag("UI_START", "AutoConnectService -> onStartCommand isAlive = " + alive);
		}else{
			boolean needInit = false;
			// A null intent means the system restarted the sticky service after killing it; an
			// empty intent replaces it so the super call gets a non-null one.
			if (intent == null){
				// intent 为 null 表示服务被系统杀死后重启
				L.infoWithTag("UI_START", "AutoConnectService -> onStartCommand restart by kill process");
				intent = new Intent();
				needInit = true;
			}
			else {
				L.infoWithTag("UI_START", "AutoConnectService -> onStartCommand start by other scene");
				Bundle bundle = intent.getExtras();
				// BootReceiver sets startflag compatibility on every start it sends, so those
				// starts also launch the worker.
				if (null != bundle && null != bundle.getString("startflag")
						&& bundle.getString("startflag").equals("compatibility")) {
					L.infoWithTag("UI_START", "AutoConnectService -> quitApp needInit");
					needInit = true;
				}
			}
			
			L.infoWithTag("UI_START", "AutoConnectService -> onStartCommand needInit = " + needInit);
			if (needInit){
			
				connectThread = new Thread(new Runnable() {
	
							@Override
							public void run() {
								L.infoWithTag("UI_START", "AutoConnectService -> onStartCommand run createTunnelThread");
								try {
									synchronized (lock){
										application = (AnyMailApplication)getApplication();
										jniBridge = application.getJniBridge(); 
										L.logWithTag(3,"UI_START", "AutoConnectService -> onStartCommand createTunnelThread get lock mSdkInitResult = " + sdkInitSuccess);
										// Each pass re-checks native init done, so another login
										// path finishing first ends the loop; continue after a
										// wait retries from the top with cached results.
										while (!LoginManager.getInstance().isNativeInitDone()){
											
											if (!sdkInitSuccess){
												sdkInitSuccess = jniBridge.sdkInit();
												// 补静默登陆的登陆结果到LoginManager
												LoginManager.getInstance().setSdkInitResult(sdkInitSuccess);
											}
											L.logWithTag(3,"UI_START", "AutoConnectService -> onStartCommand mSdkInitResult = " + sdkInitSuccess);
											
											// SDK init failure ends the worker without retry.
											if (!sdkInitSuccess){
												L.infoWithTag("UI_START", "AutoConnectService -> onStartCommand sdkInit failed");
												break;
											}
											
											//设置网络类型到SDK
											if (NetStatusUtils.isNetworkAvailable()) {
												L.infoWithTag("UI_START","AutoConnectService -> onStartCommand network avaliable");
												jniBridge.addMessageCodeIntoList(Constant.NET_WORK_ONLINE);
												application.getJniBridge().getNetworkStatusHandler().sendEmptyMessage(Constant.NET_WORK_ONLINE);
												MailJNIBridge.getInstance(application).setNetworkFlag(Constant.NET_WORK_ONLINE);
											} else {
												L.infoWithTag("UI_START","AutoConnectService -> onStartCommand network inavaliable");
												jniBridge.addMessageCodeIntoList(Constant.NET_WORK_OFFLINE);
												application.getJniBridge().getNetworkStatusHandler().sendEmptyMessage(Constant.NET_WORK_OFFLINE);
												MailJNIBridge.getInstance(application).setNetworkFlag(Constant.NET_WORK_OFFLINE);
											}
											// SDK:LoginAgent (setDisplayVersion)
											LoginAgent.getInstance().setDisplayVersion(jniBridge.getCurrentVerisonName());
																				
											L.infoWithTag("UI_START", "AutoConnectService -> onStartCommand mNativeInitResult = " + nativeInitResult);
											// Native init runs with the device id only until it
											// returns 0; a nonzero result ends the worker.
											if (nativeInitResult != 0){
												nativeInitResult = LoginManager.getInstance().doNativeInitSync(KeySpace.getDeviceID(), true);
												// 补静默登陆的登陆结果到LoginManager
												LoginManager.getInstance().setNativeInitResult(nativeInitResult);
											}
													
											if (nativeInitResult != 0){
												L.infoWithTag("UI_START", "AutoConnectService -> onStartCommand nativeInit failed");
												break;
											}
											
											// Settings are read only after native init succeeded,
											// then used for the log level and server port values.
											jniBridge.getAllNativeSettings();
			
											jniBridge.setOldAccessInfo();
													
											// 调session log level
											AnyMailApplication.setUserLevel(SettingsBSImpl.getInstance().getCommonSettings().getLogLevelEn());
											AnyMailApplication.setServerPort(SettingsBSImpl.getInstance().getMailServerSettings().getRememberPwdFlag());
			
											// Waits in one-second steps, releasing the lock each
											// time, until a network is available or another path
											// completes native init.
											while (!NetStatusUtils.isNetworkAvailable() && !LoginManager.getInstance().isNativeInitDone()){
												lock.wait(1000);
											}
			
											if (LoginManager.getInstance().isNativeInitDone()){
												break;
											}
			
											// User name and password are copied only when
											// non-null, so null fields keep the
											// LoginParam.UserInfo defaults.
											GatewayAccessInfoBD bd = jniBridge.getUserInfo();
			
											// SDK:LoginParam(UserInfo)
								            final LoginParam loginParam = new LoginParam();
								            
								            LoginParam.UserInfo userInfo = loginParam.new UserInfo();
								            String tmp = bd.getUserName();
								            if (tmp != null){
									            userInfo.userName = tmp;
								            }
								            tmp = bd.getPassword();
								            if (tmp != null){
												userInfo.password = tmp;
								            }				            
								
								            loginParam.setUserInfo(userInfo);
		
										
											// 如gatewayLoginResult等于0(登录网关成功)，则不需要用不同的密码在登录一次 
											L.logWithTag(3,"UI_START", "AutoConnectService -> onStartCommand first mGatewayLoginResult = " + gatewayLoginResult);
											// Login is skipped once an earlier pass got 0, so a
											// policy retry does not log in again.
											if (gatewayLoginResult != 0){
												// SDK:LoginManager(doGatewayLogin)
												gatewayLoginResult = LoginManager.getInstance().doGatewayLogin(loginParam, "anymail", true);
												// 补静默登陆的登陆结果到LoginManager
												LoginManager.getInstance().setGatewayLoginResult(gatewayLoginResult);
											}
											L.logWithTag(3,"UI_START", "AutoConnectService -> onStartCommand second mGatewayLoginResult = " + gatewayLoginResult);
		
											if (gatewayLoginResult == 0) {
												// 1 获得邮件协议类型
												String oldMailProtocol = SettingsBSImpl.getInstance()
														.getGatewayPolicySettings()
														.getMailProtocol();
												
												// 2 获取策略更新邮件协议
												// SDK:LoginManager(fetchAppPolicy)
										
												String errorCode = LoginManager.getInstance()
														.getValueFromPolicy("errorCode",
																lastPolicyCode);
												if (!errorCode.equals("0")) {
													lastPolicyCode = LoginManager.getInstance().fetchAppPolicy();
													// 补静默登陆的登陆结果到LoginManager
													LoginManager.getInstance().setAppPolicy(lastPolicyCode);
												}

												// 3 策略获取成功时比较邮件协议
												errorCode = LoginManager.getInstance()
														.getValueFromPolicy("errorCode",
																lastPolicyCode);
												if (errorCode.equals("0")) {
													// 如果登录正常，获取好策略信息
													String isEmlEnable = LoginManager.getInstance()
															.getValueFromPolicy("mailEn",
																	lastPolicyCode);
													// Further work happens only when the policy has
													// mailEn 1 and its mailProtocol equals the stored
													// one; otherwise the pass ends with the break below.
													if (isEmlEnable.equals("1")) {
														// 判断邮箱是否可用
														// 获取最新策略邮件协议
														String newMailProtocol = LoginManager
																.getInstance()
																.getValueFromPolicy(
																		"mailProtocol",
																		lastPolicyCode);
														L.logWithTag(3,"UI_START","AutoConnectService -> onStartCommand oldMailProtocal = " + oldMailProtocol + " newMailProtocol = "+ newMailProtocol);
														if (newMailProtocol.equals(oldMailProtocol)) {
															//如果邮件协议本次版本周期没有更改,获取欢迎页图片并保存本地
															int screenDpi = MailUtil.getInstance().getScreenDpi(application);
															L.infoWithTag("WelcomePage","AutoConnectService -> onStartCommand screenDpi = " + screenDpi);
															// A dpi of 0 skips the welcome picture download;
															// settings are reloaded either way within this
															// branch.
															if (0 != screenDpi){
																MailUtil.getInstance().downloadWelcomePic(application, screenDpi, true);
															}
															jniBridge.getAllNativeSettings();
															L.infoWithTag("UI_START","AutoConnectService -> onStartCommand doGatewayPolicyGet successful");
														}
													}
												} else if (!Thread.interrupted()){
													L.infoWithTag("UI_START","AutoConnectService -> onStartCommand getPolicy failed try 2s later");
													lock.wait(2000);
													continue;
												} 
											}else if (gatewayLoginResult != -1002 && gatewayLoginResult != -5 && !Thread.interrupted()){
												L.infoWithTag("UI_START","AutoConnectService -> onStartCommand loginGateway failed try 2s later");
												lock.wait(2000);
												continue;
											} 
											// 尝试成功或者用户中止，跳出循环
											break;
										}
									}
								} catch (InterruptedException e) {
									// An interrupt during a wait ends the worker; leaving the
									// synchronized block releases the lock.
									L.logWithLevel(1,"AutoConnectService -> onStartCommand throw InterruptedException");
								}
							}
	
				});
				((AnyMailApplication)getApplication()).getJniBridge().setAutoConnectThread(connectThread);
				connectThread.start();
			}
			
			// Set even when no worker was started, so a service started without the flag never
			// launches one until destroyed.
			alive = true;
			
			super.onStartCommand(intent, flags, startId);
			
		}
		// START_STICKY makes the system restart the service with a null intent after a kill, which
		// is the case that launches the worker.
		return START_STICKY;
	}
	
}
