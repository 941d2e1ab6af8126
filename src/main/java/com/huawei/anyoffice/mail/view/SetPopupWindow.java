/*
 * Popup menu of navigation entries shown from an anchor view. It inflates the menu once, hides
 * entries by entry type and application settings, refreshes the account header on each
 * showAsDropDown, and routes each click to a goto method. Most goto methods share one sequence:
 * mark the mail fragment for refresh when opened from the mail view, start the target, dismiss the
 * popup, send a tracking event. Entries that open another package first check it is installed and
 * show a toast if not, and after a launch through its launch intent notify observers that the user
 * left the app.
 */
package com.huawei.anyoffice.mail.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.AboutActivity;
import com.huawei.anyoffice.mail.activity.CalendarMonthActivity;
import com.huawei.anyoffice.mail.activity.ContactMainActivity;
import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.activity.SettingsMainActivity;
import com.huawei.anyoffice.mail.activity.SuperActivity;
import com.huawei.anyoffice.mail.fragment.MailMainFragment;
import com.huawei.anyoffice.mail.observer.MyObservable;
import com.huawei.anyoffice.mail.utils.AccountUtil;
import com.huawei.anyoffice.mail.utils.AppUtil;
import com.huawei.anyoffice.mail.utils.TrackerSendUtil;
import com.huawei.anyoffice.mail.widget.Widget;

public class SetPopupWindow extends PopupWindow implements View.OnClickListener {

	private Context context;
	private LayoutInflater inflater;
	private View contentView;

	private ImageView headImg;
	private TextView headImgText;

	private TextView nameText;
	private TextView numberText;

	private View setHeadImgView;
	private LinearLayout emailItem;
	private LinearLayout contactItem;
	private LinearLayout calendarItem;
	private LinearLayout settingsItem; 
	private LinearLayout anyOfficeItem;
	private LinearLayout fileManagerItem;
	private LinearLayout thirdPartItem;
	private LinearLayout aboutItem;

	// entry identify, 0: mail view, 1: calendar view, 2: contact view
	private int entryType;
	private AnyMailApplication app;
	/**
	 * Views are built once here and reused on every show.
	 */
	public SetPopupWindow(Context context, LayoutInflater inflater, int identify) {
		super();
		this.context = context;
		this.inflater = inflater;
		this.entryType = identify;
		app = (AnyMailApplication) this.context.getApplicationContext(); 
		initViews();
	}


	private void initViews() {
		contentView = inflater.inflate(R.layout.moreset_pop, null);

		headImg = (ImageView) contentView.findViewById(R.id.head_img);
		headImgText = (TextView) contentView.findViewById(R.id.head_img_tv);
		nameText = (TextView) contentView.findViewById(R.id.name);
		numberText = (TextView) contentView.findViewById(R.id.number);
		setHeadImgView = contentView.findViewById(R.id.set_head_img);
		setHeadImgView.setOnClickListener(this);

		emailItem = (LinearLayout) contentView.findViewById(R.id.email);
		emailItem.setOnClickListener(this);
		// The entry for the screen the menu was opened from is hidden, using the entryType codes
		// above.
		if(entryType == 0){
			emailItem.setVisibility(View.GONE);
		}

		calendarItem = (LinearLayout) contentView.findViewById(R.id.calendar);
		calendarItem.setOnClickListener(this);
		if(1==entryType){
			calendarItem.setVisibility(View.GONE);
		}

		contactItem =(LinearLayout) contentView.findViewById(R.id.contact);
		contactItem.setOnClickListener(this);
		if(2==entryType){
			contactItem.setVisibility(View.GONE);
		}

		// When this AppUtil flag is on, calendar and contact are hidden whatever the entry type.
		if(AppUtil.getInstance().isFlagEnabled(context)){
			calendarItem.setVisibility(View.GONE);
			contactItem.setVisibility(View.GONE);
		}
		
		settingsItem =(LinearLayout)contentView.findViewById(R.id.set);
		settingsItem.setOnClickListener(this);
		
		anyOfficeItem = (LinearLayout)contentView.findViewById(R.id.anyoffice);
		TextView anyOfficeTv =  (TextView)anyOfficeItem.findViewById(R.id.anyoffice_tv);
		anyOfficeTv.setText(SuperActivity.getApplicationName());
		// isAnyOfficeHidden decides from the application theme name.
		if(isAnyOfficeHidden()){  
			anyOfficeItem.setVisibility(View.GONE);
		}
		anyOfficeItem.setOnClickListener(this);
		
		fileManagerItem = (LinearLayout)contentView.findViewById(R.id.fileManager);
		fileManagerItem.setOnClickListener(this);
		
		thirdPartItem = (LinearLayout)contentView.findViewById(R.id.thirdpart_app);
		thirdPartItem.setOnClickListener(this);
		// The third-party entry stays visible only when app.getUnreadCount() returns "1"; a null
		// result also hides it.
		if(!"1".equals(app.getUnreadCount())){  
			thirdPartItem.setVisibility(View.GONE);
		}
		
		aboutItem = (LinearLayout)contentView.findViewById(R.id.about);
		aboutItem.setOnClickListener(this);
		
		setContentView(contentView);
		// Wrap-content sizing matches the natural size that measureWidth reports.
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	}



	@Override
	public void showAsDropDown(View anchor, int xoff, int yoff) {
		// Account image, name and number are filled on every show, so changes appear the next time
		// the menu opens.
		AccountUtil.getInstance().initAccountSet(context, headImg, nameText, numberText, headImgText); 
		super.showAsDropDown(anchor, xoff, yoff);
	}

	public int measureWidth() {
		// measure(0, 0) passes two UNSPECIFIED specs, so this returns the content's natural width
		// and works before the popup has been shown.
		contentView.measure(0, 0);
		return contentView.getMeasuredWidth();
	}

	@Override
	public void onClick(View v) {
		// Ids match those registered in initViews; clicks on other views are ignored.
		switch (v.getId()) {
		case R.id.email:
			gotoMail();
			break;
		case R.id.set_head_img:
			gotoSetHeadImg();
			break;
		case R.id.calendar:
			gotoCalendar();
			break;
		case R.id.contact:
			gotoContact();
			break;
		case R.id.anyoffice:
			gotoAnyOffice();
			break;
		case R.id.fileManager:
			gotoFileManager();
			break;
		case R.id.thirdpart_app:
			gotoThirdPartApp();
			break;
		case R.id.set:
			gotoSettings();
			break;
		case R.id.about:
			gotoAbout();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Go to setting account set
	 */
	private void gotoSetHeadImg(){
		L.logTagged("SetPopupWindow-->","onClick toSetHeadImg");
		closeMailFragmentIfNeeded();
		Intent intent = new Intent(context, SettingsMainActivity.class);
		// The setAccount extra is the only difference from the intent gotoSettings starts.
		intent.putExtra("setAccount", true);
		context.startActivity(intent);
		dismissIfShowing();
		TrackerSendUtil.getInstance().sendTracker("setHeadImg", "AnyMail", 
				"Click userHeadImgBtn in menmView, get into accountView", null);
	}
	
	/**
	 * Go to mail page 
	 */
	private void gotoMail(){
		L.logTagged("SetPopupWindow-->","onClick toMail");
		closeMailFragmentIfNeeded();
		Intent intent = new Intent(context, MailMainActivity.class);
		context.startActivity(intent);
		dismissIfShowing();
		TrackerSendUtil.getInstance().sendTracker("toMail", "AnyMail", 
				"Click mailBtn in menmView, get into mailListView", null);
	}
	
	/**
	 * Go to calendar page
	 */
	private void gotoCalendar(){
		L.logTagged("SetPopupWindow-->","onClick toContact");
		closeMailFragmentIfNeeded();
		Intent intent = new Intent(context, CalendarMonthActivity.class);
		context.startActivity(intent);
		dismissIfShowing();
		TrackerSendUtil.getInstance().sendTracker("toContact", "AnyMail", 
				"Click contactBtn in menmView, get into contactListView", null);
	}
	private void gotoContact(){
		L.logTagged("SetPopupWindow-->","onClick toContact");
		closeMailFragmentIfNeeded();
		Intent intent = new Intent(context, ContactMainActivity.class);
		context.startActivity(intent);
		dismissIfShowing();
		TrackerSendUtil.getInstance().sendTracker("toContact", "AnyMail", 
				"Click contactBtn in menmView, get into contactListView", null);
	}
	
	/**
	 * Go to settings
	 */
	private void gotoSettings(){
		L.logTagged("UI_CALENDAR","SetPopupWindow-->onClick toSetting");
		closeMailFragmentIfNeeded();
		Intent intent = new Intent(context, SettingsMainActivity.class);
		context.startActivity(intent);
		dismissIfShowing();
		TrackerSendUtil.getInstance().sendTracker("toSettings", "AnyMail", 
				"Click settingBtn in menmView, get into settingView", null);
	}
	
	/**
	 * Go to AnyOffice
	 */
	private void gotoAnyOffice(){
		// The package name comes from SuperActivity; the tracker event is sent whether or not a
		// launch happened.
		if (isPackageInstalled(SuperActivity.getmPackageName())) {
			L.logTagged("UI_CALENDAR","SetPopupWindow-->onClick toAnyOffice");
			closeMailFragmentIfNeeded();
			if (launchApp(SuperActivity.getmPackageName())) {
				dismissIfShowing();
				MyObservable.getInstance().notifyLeaveApp();
			}
		} else {
			showNotInstalledToast(context, SuperActivity.getmPackageName());
		}
		TrackerSendUtil.getInstance().sendTracker("toAnyOffice", "AnyMail", 
				"Click anyOfficeBtn in menmView, enter AnyOffice", null);
	}
	
	/**
	 * Go to AnyOffice file manager
	 */
	private void gotoFileManager(){
		if (isPackageInstalled(SuperActivity.getmPackageName())) {
			L.logTagged("SetPopupWindow-->","onClick toFileManager");
			closeMailFragmentIfNeeded();
			Intent intent = new Intent ();
			intent.setType("*/*");
			intent.setAction("android.intent.action_hw.FILEMANAGER");
			intent.putExtra("targetActivity", "fileManager");
			try{
				context.startActivity(intent);
				dismissIfShowing();
			}
			catch(ActivityNotFoundException e){
				L.infoWithTag("SetPopupWindow-->","FileManager is not find");
				if (launchApp(SuperActivity.getmPackageName())) {
					dismissIfShowing();
					MyObservable.getInstance().notifyLeaveApp();
				}
			} 
			catch(SecurityException e){
				L.logWithTag(1,"SetPopupWindow-->",
						"FileManager AnyOffice SecurityException");
				if (launchApp(SuperActivity.getmPackageName())) {
					dismissIfShowing();
					MyObservable.getInstance().notifyLeaveApp();
				}
			}
		} else {
			showNotInstalledToast(context, SuperActivity.getmPackageName());
		}
		TrackerSendUtil.getInstance().sendTracker("toFileManager", "AnyMail", 
				"Click fileManagerBtn in menmView, enter AnyOffice FileManager", null);	
	}
	
	/**
	 * Go to the configured third part APP
	 */
	public void gotoThirdPartApp(){
		// Extension mechanism, user can open other third part App.
		String packageName =app.getDraftId();
		// The package name is read from app.getDraftId(); a null or empty value is logged and
		// reported with a toast. This method sends no tracker event.
		if(!TextUtils.isEmpty(packageName)){
			// While call 3rd party application ,should judge whether the application is installed
			if(isPackageInstalled(packageName)){
				L.logTagged("SetPopupWindow-->","MailMainFragment -> to third part app");
				closeMailFragmentIfNeeded();
				if (launchApp(packageName)) {
					dismissIfShowing();
					MyObservable.getInstance().notifyLeaveApp();
				}
			}else {
				showNotInstalledToast(context,packageName);
			}
		}else {
			L.logWithTag(1, "SetPopupWindow-->", "app package name not specified");
			showNotInstalledToast(context,"");
		}
	}
	
	/**
	 * Go to about page
	 */
	private void gotoAbout(){
		L.logTagged("UI_CALENDAR","SetPopupWindow-->go to about");
		closeMailFragmentIfNeeded();
		Intent intent = new Intent(context, AboutActivity.class);
		context.startActivity(intent);
		dismissIfShowing();
		TrackerSendUtil.getInstance().sendTracker("toAbout", "AnyMail", 
				"Click aboutBtn in menmView, get into aboutView", null);
	}
	
	private void closeMailFragmentIfNeeded(){
		// Only when opened from the mail view (entryType 0) does leaving mark MailMainFragment for
		// a refresh.
		if(entryType== 0){
			MailMainFragment.markRefreshNeeded();
		}
	}
	
	private void dismissIfShowing(){
		// Calls on paths where the popup is not showing do nothing.
		if(isShowing()){
			dismiss();
		}
	}
	
	private boolean isPackageInstalled(String package_name) {  
		boolean isInstalled = true;  
		try {  
			// A NameNotFoundException means not installed; any other outcome counts as installed.
			context.getPackageManager().getApplicationInfo(package_name,  
					PackageManager.GET_META_DATA);  
		} catch (PackageManager.NameNotFoundException e) {  
			L.logWithTag(1, "SetPopupWindow-->", package_name + " not installed");  
			isInstalled = false;  
		}  
		return isInstalled;  
	}  

	private void showNotInstalledToast(Context context, String packageName) {
		Widget w = new Widget(context);
		// Formats the application_not_installed string with the package name and shows it as a
		// short toast through Widget.
		String toastContent = String.format(this.context.getResources()
				.getString(R.string.application_not_installed), packageName);
		w.showToast(toastContent, Toast.LENGTH_SHORT);
	}

	/**
	 * Returns false when the package has no launch activity; the caller then stays in the app.
	 */
	private boolean launchApp(String pkgName) {
		Intent intent = context.getPackageManager()
				.getLaunchIntentForPackage(pkgName);
		if (intent == null) {
			L.logWithTag(1, "SetPopupWindow-->", pkgName + " has no launch activity");
			return false;
		}
		// startActivity is not guarded here, so its exceptions reach the caller.
		context.startActivity(intent);
		return true;
	}
	
	private boolean isAnyOfficeHidden() {
		// Hidden only when the theme name is exactly "0"; a null or empty name keeps the entry
		// visible.
		return !TextUtils.isEmpty(AnyMailApplication.getThemeName())
				&& AnyMailApplication.getThemeName().equals("0");
	}
}
