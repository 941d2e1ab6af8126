/*
 * Settings screen for mail and calendar synchronization: it shows the stored values, lets the user
 * change them, and writes each change back through SettingsBSImpl.saveKeyValue, mostly on a
 * short-lived background thread. onCreate reads the arguments and creates the shared picker Widget
 * and JNI bridge. onCreateView then runs initViews, setupSettings and loadSettings in that order,
 * because the later two dereference the view fields the first one fills. The four value pickers
 * share one Widget, each rebuilding its dialog and replacing its listener before showing it.
 * Turning the calendar switch on may request calendar permissions with request code 1, and
 * onRequestPermissionsResult finishes that flow.
 */
package com.huawei.anyoffice.mail.fragment.settings;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.SettingsCommonBD;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.listener.OnButtonClickedListener;
import com.huawei.anyoffice.mail.listener.OnSelectedListener;
import com.huawei.anyoffice.mail.utils.AppUtil;
import com.huawei.anyoffice.mail.utils.CalendarContractUtil;
import com.huawei.anyoffice.mail.utils.MailJNIBridge;
import com.huawei.anyoffice.mail.view.SlidButton;
import com.huawei.anyoffice.mail.widget.Widget;

public class FragmentSync extends Fragment {
	private String alwaysSaveMarkedMail;
	private String mailAutoDownloadNum;
	private String mailSyncDays;
	private String calendarSyncDays;
	private String mailSaveDays;
	private String mailProtocol;
	private SlidButton alwaysSaveSwitch;
	private TextView emlNumText;
	private TextView dayNumText;
	private TextView calendarNumText;
	private LinearLayout emailNumberLayout;
	private LinearLayout dayNumberLayout;
	private LinearLayout generalEmlTimeLayout;
	private LinearLayout calendarNumLayout;
	private TextView generalEmlTimeText;
	private LinearLayout calendarSyncLayout;
	private TextView calendarSyncText;
	private RadioButton flowRadio;
	private RadioButton intelligentRadio;
	private RadioButton normalRadio;
	private RadioButton completeRadio;
	private String[] mailDayOptions;
	private String[] mailNumOptions;
	private String[] generalTimeOptions;
	private String[] calendarDayOptions;
	private String mailNumValue;
	private String daySyncValue;
	private String calendarSyncDaysValue;
	private LinearLayout syncBackLayout;
	private LinearLayout backLayout;
	/**
	 * Stays true unless the arguments carry "isPhoneOrPad"; it is only used to show
	 * syncBackLayout.
	 */
	private boolean isPhone = true; // phone is default version.
	private View rootView;
	private SlidButton calendarSyncSwitch;
	private MailJNIBridge jniBridge;

	private Widget pickerWidget;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		L.infoWithTag("UI_SETTINGS", "FragmentSync -> onCreate start");
		Bundle bundle = getArguments();
		// The containsKey check keeps the phone default when the caller passes no such argument.
		if (bundle != null && bundle.containsKey("isPhoneOrPad")) {
			isPhone = bundle.getBoolean("isPhoneOrPad");
		}
		pickerWidget = new Widget(getActivity());
		jniBridge = MailJNIBridge.getInstance(((AnyMailApplication) getActivity().getApplication()));
		super.onCreate(savedInstanceState);
		L.infoWithTag("UI_SETTINGS", "FragmentSync -> onCreate end");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.settings_synchronization, container, false);
		// Setting a click listener, even a null one, makes the root clickable, so taps on its
		// empty areas are consumed here instead of reaching views behind the fragment.
		rootView.setOnClickListener(null);
		initViews();
		setupSettings();
		loadSettings();
		return rootView;
	}

	private void initViews() {
		syncBackLayout = (LinearLayout) rootView.findViewById(R.id.synch_back);
		backLayout = (LinearLayout) rootView.findViewById(R.id.back);
		emailNumberLayout = (LinearLayout) rootView.findViewById(R.id.getSyncEmailNumber);
		emlNumText = (TextView) rootView.findViewById(R.id.synch_eml_num);
		dayNumberLayout = (LinearLayout) rootView.findViewById(R.id.getSyncDayNumbetr);
		dayNumText = (TextView) rootView.findViewById(R.id.synch_day_num);
		generalEmlTimeLayout = (LinearLayout) rootView.findViewById(R.id.getGeneralEmlTime);
		generalEmlTimeText = (TextView) rootView.findViewById(R.id.general_eml_time);
		calendarNumLayout = (LinearLayout) rootView.findViewById(R.id.getSyncCalendarNum);
		calendarNumText = (TextView) rootView.findViewById(R.id.synch_calendar_num);
		alwaysSaveSwitch = (SlidButton) rootView.findViewById(R.id.id_sBtn_tag_eml);
		calendarSyncSwitch = (SlidButton) rootView.findViewById(R.id.calendar_original_sync);
		calendarSyncLayout = (LinearLayout) rootView.findViewById(R.id.calendar_original_sync_LL);
	}

	private void setupSettings() {
		backLayout.setOnClickListener(settingsClickListener);

		// mailProtocol drives which rows are shown here and in loadSettings; per the code's own
		// comment, "0" is EAS.
		mailProtocol = SettingsBSImpl.getInstance().getGatewayPolicySettings().getMailProtocol();

		// When the server type is "1", the whole group-sync section with its header and bottom
		// line is hidden; otherwise the calendar text is relabelled only for protocol "0", so
		// calendarSyncText stays null in every other case.
		if ("1".equals(SettingsBSImpl.getInstance().getMailServerSettings().getServerType())) {
			((LinearLayout) rootView.findViewById(R.id.id_group_sync)).setVisibility(View.GONE);
			((TextView) rootView.findViewById(R.id.id_group_sync_header)).setVisibility(View.GONE);
			rootView.findViewById(R.id.id_group_sync_bottomLine).setVisibility(View.GONE);
		}else{

			if ("0".equals(mailProtocol)) {// EAS
				calendarSyncText = (TextView) rootView.findViewById(R.id.rb_calenar_original_sync);
				calendarSyncText.setText(R.string.settings_sync_flow_text_EAS);
			}
		}
		if (isPhone) {
			syncBackLayout.setVisibility(View.VISIBLE);
		}

		emailNumberLayout.setOnClickListener(settingsClickListener);
		dayNumberLayout.setOnClickListener(settingsClickListener);
		generalEmlTimeLayout.setOnClickListener(settingsClickListener);
		calendarNumLayout.setOnClickListener(settingsClickListener);

		// A missing value is treated as "0", meaning the switch is off.
		alwaysSaveMarkedMail = SettingsBSImpl.getInstance().getCommonSettings().getAlwaysSaveMarkedMail();
		if (alwaysSaveMarkedMail == null) {
			alwaysSaveMarkedMail = "0";
		}
		alwaysSaveSwitch.setOnChangedListener(new OnChangedListenerImplementation());

		// The calendar sync row is only kept visible when AnyMailApplication.getImei() returns
		// "1".
		if (!"1".equals(AnyMailApplication.getImei())) {
			calendarSyncLayout.setVisibility(View.GONE);
		}
		final CalendarContractUtil calUtil = CalendarContractUtil.getInstance(getActivity().getApplicationContext());
		// The switch starts from the flag stored in CalendarContractUtil.
		calendarSyncSwitch.checked = calUtil.getCalendarSyncFlag();

		AppUtil appUtil = AppUtil.getInstance();
		boolean isAndroidM = appUtil.isAndroidMOrLater();
		L.logWithTag(Log.DEBUG, "FragmentSync-->" , "current android version is 23:" + isAndroidM + ";calendarSyncButton.nowChoose:" + calendarSyncSwitch.checked);
		// On Android M or later, the switch is shown off if either calendar permission is missing,
		// but the stored flag is left unchanged.
		if (isAndroidM && !(getActivity().checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
				&& getActivity().checkSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED)) {
			calendarSyncSwitch.checked = false;
		}
		// init set calendarSyncSwitch state,and set dateRmdMode to 0.
		if (calendarSyncSwitch.checked && "1".equals(AnyMailApplication.getImei())) {
			// This runs after the permission check, so the reminder mode is only moved aside when
			// sync can really be on. A non-zero dateRmdMode is handed to CalendarContractUtil,
			// and the stored value becomes "0". Switching off restores it through getDateRmdMode.
			if (!"0".equals(SettingsBSImpl.getInstance().getCommonSettings().getDateRmdMode())) {
				calUtil.setDateRmdMode(SettingsBSImpl.getInstance().getCommonSettings().getDateRmdMode());
			}
			SettingsBSImpl.getInstance().saveKeyValue("dateRmdMode", "0");
		}
		// Turning the switch on enables sync and exports the calendar at once when it can;
		// otherwise it asks for both permissions and leaves the rest to
		// onRequestPermissionsResult. Turning it off deletes this account's calendars, clears the
		// flag and restores dateRmdMode from CalendarContractUtil, undoing what setupSettings
		// stored.
		calendarSyncSwitch.setOnChangedListener(new SlidButton.OnChangedListener() {

			@Override
			public void onChanged(boolean checkState) {
				CalendarContractUtil calUtil = CalendarContractUtil.getInstance(getActivity().getApplicationContext());
				L.logTagged("UI_SETTINGS", "calendarSyncButton checkState:" + checkState);
				if (checkState) {
					AppUtil appUtil = AppUtil.getInstance();
					boolean isAndroidM = appUtil.isAndroidMOrLater();
					L.logWithTag(Log.DEBUG, "FragmentSync-->" , "current android version is 23:" + isAndroidM);
					if (isAndroidM) {

						if (getActivity().checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
								&& getActivity().checkSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
							calUtil.setSyncFlag(true);
							calUtil.exportCalendar(false);
						} else {
							L.logWithTag(Log.DEBUG, "FragmentSync-->" , "request calerdar permission");
							String[] permission = new String[] { Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR };
							// Request code 1 is the only code onRequestPermissionsResult acts on.
							FragmentSync.this.requestPermissions(permission, 1);
						}
					} else {
						// Before Android M, permissions are granted at install time, so no runtime
						// check is needed.
						calUtil.setSyncFlag(true);
						calUtil.exportCalendar(false);
					}
				} else {
					calUtil.deleteCalendarsByAccName();
					calUtil.setSyncFlag(false);
					SettingsBSImpl.getInstance().saveKeyValue("dateRmdMode", calUtil.getDateRmdMode());
				}

			}
		});

		// The radios are set from storage before their listeners are attached, so the initial load
		// does not trigger a save.
		setupDownloadModeRadios();
	}

	private void loadSettings() {
		// The order of each array must match the index used by the update methods below; for
		// example, a stored mailSyncDays of "7" hits case 7 and shows mailDayOptions[3].
		mailDayOptions = getResources().getStringArray(R.array.mail_day);
		mailNumOptions = getResources().getStringArray(R.array.mail_num);
		generalTimeOptions = getResources().getStringArray(R.array.general_time);
		calendarDayOptions = getResources().getStringArray(R.array.calendar_day);

		SettingsBSImpl settingsBSImpl = SettingsBSImpl.getInstance();
		SettingsCommonBD settings = settingsBSImpl.getCommonSettings();
		alwaysSaveMarkedMail = settings.getAlwaysSaveMarkedMail();
		mailAutoDownloadNum = settings.getMailAutoDownloadNum();
		mailSyncDays = settings.getMailSyncDays();
		calendarSyncDays = settings.getCalendarSyncDays();
		mailSaveDays = settings.getMailSaveDays();
		mailProtocol = settingsBSImpl.getGatewayPolicySettings().getMailProtocol();

		// Only the exact string "1" checks the switch; any other value, including null, leaves it
		// off.
		if ("1".equals(alwaysSaveMarkedMail)) {
			alwaysSaveSwitch.checked = true;
		} else {
			alwaysSaveSwitch.checked = false;
		}
		// Protocol "0" hides the save-time row, the slide layout and the IMAP divider lines. Any
		// other protocol instead hides the EAS divider and the sync-days row, so only one of the
		// two day-based rows is ever visible.
		if ("0".equals(mailProtocol)) {
			generalEmlTimeLayout.setVisibility(View.GONE);
			((LinearLayout) (rootView.findViewById(R.id.sildLayout))).setVisibility(View.GONE);
			rootView.findViewById(R.id.imapLine1).setVisibility(View.GONE);
			rootView.findViewById(R.id.imapLine2).setVisibility(View.GONE);
		} else {
			rootView.findViewById(R.id.easLine).setVisibility(View.GONE);
			dayNumberLayout.setVisibility(View.GONE);
		}

		// The stored counts must be decimal integer strings, because Integer.parseInt throws
		// NumberFormatException on null or other text, which would abort onCreateView.
		switch (Integer.parseInt(mailAutoDownloadNum)) {
		case 0:
			emlNumText.setText(mailNumOptions[0]);
			break;
		// Any count other than 0 is shown as the stored number itself, so "50" shows as "50".
		default:
			emlNumText.setText(mailAutoDownloadNum);
			break;
		}

		updateMailDaysText(Integer.parseInt(mailSyncDays));
		updateGeneralEmlTimeText(Integer.parseInt(mailSaveDays));
		updateCalendarNumText(Integer.parseInt(calendarSyncDays));

	}

	/**
	 * Maps a stored day count to its label: 0, 14, 30, 90 and 180 map to indices 0 to 4. For
	 * example, 90 shows calendarDayOptions[3]. Any other value leaves the text as the layout set
	 * it.
	 */
	private void updateCalendarNumText(int calendarNum) {
		switch (calendarNum) {
		case 0:
			calendarNumText.setText(calendarDayOptions[0]);
			break;
		case 14:
			calendarNumText.setText(calendarDayOptions[1]);
			break;
		case 30:
			calendarNumText.setText(calendarDayOptions[2]);
			break;
		case 90:
			calendarNumText.setText(calendarDayOptions[3]);
			break;
		case 180:
			calendarNumText.setText(calendarDayOptions[4]);
			break;
		}
	}

	/**
	 * Maps a stored value to its label: 0, 1, 3, 7, 14 and 30 map to mailDayOptions indices 0 to
	 * 5. Unlisted values leave the text unchanged.
	 */
	private void updateMailDaysText(int mailDay) {
		switch (mailDay) {
		case 0:
			dayNumText.setText(mailDayOptions[0]);
			break;
		case 1:
			dayNumText.setText(mailDayOptions[1]);
			break;
		case 3:
			dayNumText.setText(mailDayOptions[2]);
			break;
		case 7:
			dayNumText.setText(mailDayOptions[3]);
			break;
		case 14:
			dayNumText.setText(mailDayOptions[4]);
			break;
		case 30:
			dayNumText.setText(mailDayOptions[5]);
			break;
		}
	}

	/**
	 * Maps a stored value to its label: 0, 1, 3, 7, 30 and 90 map to generalTimeOptions indices 0
	 * to 5. For example, 30 shows index 4.
	 */
	private void updateGeneralEmlTimeText(int mailSaveDay) {
		switch (mailSaveDay) {
		case 0:
			generalEmlTimeText.setText(generalTimeOptions[0]);
			break;
		case 1:
			generalEmlTimeText.setText(generalTimeOptions[1]);
			break;
		case 3:
			generalEmlTimeText.setText(generalTimeOptions[2]);
			break;
		case 7:
			generalEmlTimeText.setText(generalTimeOptions[3]);
			break;
		case 30:
			generalEmlTimeText.setText(generalTimeOptions[4]);
			break;
		case 90:
			generalEmlTimeText.setText(generalTimeOptions[5]);
			break;
		}
	}

	/**
	 * Download mode "0" maps to flow, "1" to intelligent, "2" to normal and "3" to complete; any
	 * other value leaves the radios as the layout set them.
	 */
	private void setupDownloadModeRadios() {
		flowRadio = (RadioButton) rootView.findViewById(R.id.rb_flow);
		intelligentRadio = (RadioButton) rootView.findViewById(R.id.rb_intelligent);
		normalRadio = (RadioButton) rootView.findViewById(R.id.rb_normal);
		completeRadio = (RadioButton) rootView.findViewById(R.id.rb_complete);
		SettingsCommonBD commonSettings = SettingsBSImpl.getInstance().getCommonSettings();
		String mailDownloadMode = commonSettings.getMailDownloadMode();

		if ("0".equals(mailDownloadMode)) {
			flowRadio.setChecked(true);
			intelligentRadio.setChecked(false);
			normalRadio.setChecked(false);
			completeRadio.setChecked(false);
		} else if ("1".equals(mailDownloadMode)) {
			flowRadio.setChecked(false);
			intelligentRadio.setChecked(true);
			normalRadio.setChecked(false);
			completeRadio.setChecked(false);
		} else if ("2".equals(mailDownloadMode)) {
			flowRadio.setChecked(false);
			intelligentRadio.setChecked(false);
			normalRadio.setChecked(true);
			completeRadio.setChecked(false);
		} else if ("3".equals(mailDownloadMode)) {
			flowRadio.setChecked(false);
			intelligentRadio.setChecked(false);
			normalRadio.setChecked(false);
			completeRadio.setChecked(true);
		}
		// Each listener unchecks the other three by hand. Those unchecks fire the other listeners
		// with isChecked false, where they do nothing. Re-checking the radio already checked does
		// nothing, because setChecked returns early when the state is unchanged.
		flowRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				L.logTagged("UI_SETTINGS", "FragmentSync -> flow " + isChecked);
				if (isChecked) {
					flowRadio.setChecked(true);
					intelligentRadio.setChecked(false);
					normalRadio.setChecked(false);
					completeRadio.setChecked(false);

					new Thread() {
						public void run() {
							SettingsBSImpl.getInstance().saveKeyValue("mailDownloadMode", "0");
						}
					}.start();
				}
			}
		});
		completeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				L.logTagged("UI_SETTINGS", "FragmentSync -> Complete " + isChecked);
				if (isChecked) {
					flowRadio.setChecked(false);
					intelligentRadio.setChecked(false);
					normalRadio.setChecked(false);
					completeRadio.setChecked(true);
					new Thread() {
						public void run() {
							SettingsBSImpl.getInstance().saveKeyValue("mailDownloadMode", "3");
						}
					}.start();
				}
			}
		});
		normalRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				L.logTagged("UI_SETTINGS", "FragmentSync -> Normal " + isChecked);
				if (isChecked) {
					flowRadio.setChecked(false);
					intelligentRadio.setChecked(false);
					normalRadio.setChecked(true);
					completeRadio.setChecked(false);

					new Thread() {
						public void run() {
							SettingsBSImpl.getInstance().saveKeyValue("mailDownloadMode", "2");
						}
					}.start();
				}
			}
		});
		intelligentRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				L.logTagged("UI_SETTINGS", "FragmentSync -> Intel " + isChecked);
				if (isChecked) {
					flowRadio.setChecked(false);
					intelligentRadio.setChecked(true);
					normalRadio.setChecked(false);
					completeRadio.setChecked(false);

					new Thread() {
						public void run() {
							SettingsBSImpl.getInstance().saveKeyValue("mailDownloadMode", "1");
						}
					}.start();
				}
			}
		});

	}

	// every time sync eml number
	private void showEmailNumberPicker() {
		// pickerWidget is shared by all four pickers, so the listener set last before showDialog
		// decides which key the selection is saved under.
		pickerWidget.buildAlertDialog(getResources().getString(R.string.per_download_messages), mailNumOptions);

		pickerWidget.setOnSelectedListener(new OnSelectedListener() {
			@Override
			public void onSelected(String value, int num) {
				{
					emlNumText.setText(mailNumOptions[num]);
					L.logTagged("UI_SETTINGS", "FragmentSync -> getSynchEmailNumber " + mailNumOptions[num]);
					// The option whose label equals R.string.unlimited is stored as "0"; every
					// other label is stored as-is, so it must be a plain number for loadSettings
					// to parse it later.
					if (mailNumOptions[num].equals(getResources().getString(R.string.unlimited))) {
						mailNumValue = "0";
					} else {
						mailNumValue = mailNumOptions[num];
					}
					new Thread() {
						public void run() {
							SettingsBSImpl.getInstance().saveKeyValue("mailAutoDownloadNum", mailNumValue);
						}
					}.start();
				}
			}
		});
		pickerWidget.showDialog();
	}

	// sync mail days
	private void showDayNumberPicker() {
		pickerWidget.buildAlertDialog(getResources().getString(R.string.Sync_mail), mailDayOptions);

		pickerWidget.setOnSelectedListener(new OnSelectedListener() {
			@Override
			public void onSelected(String value, int num) {
				{
					dayNumText.setText(mailDayOptions[num]);
					L.logTagged("UI_SETTINGS", "FragmentSync -> getSynchDayNumber " + mailDayOptions[num]);
					// Labels are matched against string resources and turned into day counts, for
					// example the R.string.oneweek label becomes "7". A label that matches none of
					// them leaves daySyncValue at its previous value.
					if (mailDayOptions[num].equals(getResources().getString(R.string.unlimited))) {
						daySyncValue = "0";
					} else if (mailDayOptions[num].equals(getResources().getString(R.string.oneday))) {
						daySyncValue = "1";
					} else if (mailDayOptions[num].equals(getResources().getString(R.string.threeday))) {
						daySyncValue = "3";
					} else if (mailDayOptions[num].equals(getResources().getString(R.string.oneweek))) {
						daySyncValue = "7";
					} else if (mailDayOptions[num].equals(getResources().getString(R.string.twoweek))) {
						daySyncValue = "14";
					} else if (mailDayOptions[num].equals(getResources().getString(R.string.onemonth))) {
						daySyncValue = "30";
					}

					new Thread() {
						public void run() {
							SettingsBSImpl.getInstance().saveKeyValue("mailSyncDays", daySyncValue);
						}
					}.start();
				}
			}
		});
		pickerWidget.showDialog();
	}

	private void showCalendarNumberPicker() {
		pickerWidget.buildAlertDialog(getResources().getString(R.string.synchrony_calendar_days), calendarDayOptions);

		pickerWidget.setOnSelectedListener(new OnSelectedListener() {
			@Override
			public void onSelected(String value, int num) {
				{
					calendarNumText.setText(calendarDayOptions[num]);
					L.logTagged("UI_SETTINGS", "FragmentSync -> getSynchCalendarNumber " + calendarDayOptions[num]);

					// Labels map to 14, 30, 90, 180 or 0 days. Unlike the other pickers, this one
					// saves on the calling thread instead of starting a new one.
					if (getResources().getString(R.string.tweek).equals(calendarDayOptions[num])) {
						calendarSyncDaysValue = "14";
					} else if (getResources().getString(R.string.amonth).equals(calendarDayOptions[num])) {
						calendarSyncDaysValue = "30";
					} else if (getResources().getString(R.string.trmonth).equals(calendarDayOptions[num])) {
						calendarSyncDaysValue = "90";
					} else if (getResources().getString(R.string.smonth).equals(calendarDayOptions[num])) {
						calendarSyncDaysValue = "180";
					} else if (getResources().getString(R.string.settings_all).equals(calendarDayOptions[num])) {
						calendarSyncDaysValue = "0";
					}

					SettingsBSImpl.getInstance().saveKeyValue("calendarSyncDays", calendarSyncDaysValue);
				}
			}
		});
		pickerWidget.showDialog();
	}

	// mail save days
	private void getGeneralEmlTime() {
		pickerWidget.buildAlertDialog(getResources().getString(R.string.email_save_time), generalTimeOptions);

		pickerWidget.setOnSelectedListener(new OnSelectedListener() {
			@Override
			public void onSelected(String value, int num) {
				{
					L.logTagged("UI_SETTINGS", "FragmentSync -> getGeneralEmlTime " + generalTimeOptions[num]);
					generalEmlTimeText.setText(generalTimeOptions[num]);
					// Uses the same daySyncValue field as the sync-days picker but saves it under
					// "mailSaveDays"; the three-month label here maps to "90".
					if (generalTimeOptions[num].equals(getResources().getString(R.string.unlimited))) {
						daySyncValue = "0";
					} else if (generalTimeOptions[num].equals(getResources().getString(R.string.oneday))) {
						daySyncValue = "1";
					} else if (generalTimeOptions[num].equals(getResources().getString(R.string.threeday))) {
						daySyncValue = "3";
					} else if (generalTimeOptions[num].equals(getResources().getString(R.string.oneweek))) {
						daySyncValue = "7";
					} else if (generalTimeOptions[num].equals(getResources().getString(R.string.onemonth))) {
						daySyncValue = "30";
					} else if (generalTimeOptions[num].equals(getResources().getString(R.string.threemonth))) {
						daySyncValue = "90";
					}

					new Thread() {
						public void run() {
							SettingsBSImpl.getInstance().saveKeyValue("mailSaveDays", daySyncValue);
						}
					}.start();
				}
			}
		});
		pickerWidget.showDialog();
	}

	/**
	 * Created as the fragment is constructed, so it already exists when setupSettings attaches it
	 * to each row. It dispatches on view id to the matching picker, and the back row pops the
	 * fragment back stack.
	 */
	View.OnClickListener settingsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.getSyncEmailNumber:
				// Email Number
				showEmailNumberPicker();
				break;
			case R.id.getSyncDayNumbetr:
				// day number
				showDayNumberPicker();
				break;
			case R.id.getSyncCalendarNum:
				// Calendar number
				showCalendarNumberPicker();
				break;
			case R.id.getGeneralEmlTime:
				// synch eml Time
				getGeneralEmlTime();
				break;
			case R.id.back:
				getActivity().getFragmentManager().popBackStack();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * A static nested class holds no reference to the fragment. It writes "1" or "0" for
	 * alwaysSaveMarkedMail on a new thread each time the switch changes.
	 */
	private static class OnChangedListenerImplementation implements SlidButton.OnChangedListener {

		@Override
		public void onChanged(boolean checkState) {
			L.logTagged("UI_SETTINGS", "FragmentSync -> alwaysSaveMarkedMail checkState:" + checkState);
			if (checkState) {
				new ThreadExtension().start();
			} else {
				new ThreadExtension2().start();
			}
		}

		private static class ThreadExtension extends Thread {
			public void run() {
				SettingsBSImpl.getInstance().saveKeyValue("alwaysSaveMarkedMail", "1");
			}
		}

		private static class ThreadExtension2 extends Thread {
			public void run() {
				SettingsBSImpl.getInstance().saveKeyValue("alwaysSaveMarkedMail", "0");
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		L.infoWithTag("UI_SETTINGS", "FragmentSync -> onDestroy end");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// "openSynCalendar" is saved as "1" for every request code before the switch runs.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		L.info("permission result code:" + requestCode);
		jniBridge.saveValue("openSynCalendar", "1");
		switch (requestCode) {
		case 1:
			// Only the first result, READ_CALENDAR by the order of the request array, is checked.
			// An empty result array, as when the request is interrupted, takes the denial branch.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission granted
				CalendarContractUtil calUtil = CalendarContractUtil.getInstance(getActivity().getApplicationContext());
				calUtil.setSyncFlag(true);
				calUtil.exportCalendar(false);
			} else {
				// On denial, a one-button dialog that can't be dismissed by touching outside
				// explains the need; pressing its button turns the switch off and clears the
				// stored sync flag.
				pickerWidget.buildButtonDialog(null, getResources().getString(R.string.promptc_content_calendar), null,
						getResources().getString(R.string.ok), null);
				pickerWidget.setCanceledOnTouchOutside(false);
				pickerWidget.setOnButtonClickedListener(new OnButtonClickedListener() {
					@Override
					public void onButtonClicked(int whichButton) {
						final CalendarContractUtil calUtil = CalendarContractUtil.getInstance(getActivity().getApplicationContext());
						calendarSyncSwitch.checked = false;
						// checked is set directly, which does not redraw the switch, so
						// invalidate is needed for it to appear off.
						calendarSyncSwitch.invalidate();
						calUtil.setSyncFlag(false);
					}
				});
				pickerWidget.showButtonDialog();
			}

			break;

		default:
			break;
		}
	}

}
