/*
 * Creates a new calendar schedule or edits a stored one, either the whole series or a single
 * occurrence. Another app can also open it through a "fromSharedWriteCalendar" intent. onCreate
 * first checks that the app's in-memory session exists. processIntent then binds the views, wires
 * listeners and fills the form from stored schedule data, from intent extras, or from defaults at
 * the next full hour. Start, end and deadline live only as formatted text in their TextViews and
 * are parsed back whenever they are compared or saved; pickerTarget decides which of them a picker
 * result overwrites. Finish runs validateInput, then AddScheduleAsyncTask calls saveSchedule in
 * the background, and onPostExecute syncs the system calendar, notifies the widget and closes;
 * back and cancel compare the form with snapshots taken at fill time.
 */
package com.huawei.anyoffice.mail.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.Gson;
import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.CalendarRecurBD;
import com.huawei.anyoffice.mail.bd.CalendarScheduleBD;
import com.huawei.anyoffice.mail.bd.Constant;
import com.huawei.anyoffice.mail.bd.ContactBD;
import com.huawei.anyoffice.mail.bd.PersonBD;
import com.huawei.anyoffice.mail.bs.impl.CalendarBSImpl;
import com.huawei.anyoffice.mail.bs.impl.ContactBSImpl;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.listener.OnButtonClickedListener;
import com.huawei.anyoffice.mail.listener.OnSelectedListener;
import com.huawei.anyoffice.mail.service.MessageService;
import com.huawei.anyoffice.mail.utils.AppUtil;
import com.huawei.anyoffice.mail.utils.CalendarContractUtil;
import com.huawei.anyoffice.mail.utils.DateUtil;
import com.huawei.anyoffice.mail.utils.TrackerSendUtil;
import com.huawei.anyoffice.mail.view.DateTimePickerDialog;
import com.huawei.anyoffice.mail.view.MyDatePickerDialog;
import com.huawei.anyoffice.mail.view.SlidButton;
import com.huawei.anyoffice.mail.widget.CalendarWidget;
import com.huawei.anyoffice.mail.widget.Widget;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The activity is its own text watcher, click, focus and slide-switch listener, so one instance
 * receives events from all its views and each callback branches on which view fired.
 */
public class CalendarAddScheduleActivity extends SuperActivity implements TextWatcher,
        View.OnClickListener, View.OnFocusChangeListener,
        com.huawei.anyoffice.mail.view.SlidButton.OnChangedListener
{
    /**
     * All-day mode decides whether the time texts hold "yyyy/MM/dd" or "yyyy/MM/dd HH:mm", and so
     * which pattern every parse of those texts in this class uses.
     */
    private boolean allDay = false;
    
    /**
     * Set only for a launch with fromType "fromSharedWriteCalendar". Every close path then also
     * moves the task to the back, and exits the app when appIsAlive is false.
     */
    private boolean fromOtherApp = false;
    
    /**
     * Picks the field that the next picker result writes: 0 start, 1 end, 2 deadline. It keeps its
     * last value after the dialog closes, and validateInput and saveSchedule both read that
     * leftover value.
     */
    private short pickerTarget = 0;
    
    /**
     * Row index chosen in the repeat dialog and an index into repeatValues. 0 means no repetition
     * and 6 opens CalendarAddCustomActivity for a custom rule.
     */
    private int repeatMode = 0;
    
    /**
     * Set when the user picks any repeat row in this session. buildRecur uses it to let a plain
     * repeatMode replace a recurrence type already present in recur, then clears it.
     */
    private boolean repeatModeChanged = false;
    
    /**
     * Snapshot of repeatMode written by getRepeatText; handleBack and hasChanges compare it with
     * repeatMode to detect an unsaved repeat change.
     */
    private int savedRepeatMode = 0;
    
    /**
     * Reminder lead time in minutes. triggerTimeText only shows values listed in remindValues and
     * resets anything else to 15.
     */
    private int remindMinutes = 15;
    
    private int savedRemindMinutes = 15;
    
    /**
     * Minutes for each row of remindOptions, in the same order. The remind dialog maps the tapped
     * row through this array, and triggerTimeText maps back with the same order, so the two must
     * stay aligned.
     */
    private int[] remindValues = { 0, 5, 10, 15, 30, 60, 120, 1440, 2880 };
    
    private boolean isEdit = false;
    
    /**
     * Editing one occurrence only. The times come from currentStartTime and currentEndTime, the
     * repeat and deadline rows stop reacting to clicks, and saveSchedule sends an exception start.
     */
    private boolean editOnly = false;
    
    /**
     * Id of the stored schedule, read from the "schedule_id" extra. It is used to load the
     * schedule, and as the id for update and calendar sync when editing.
     */
    private String scheduleId = "";
    
    /**
     * Invitees currently chosen. The invite screen replaces this list through onActivityResult,
     * and saveSchedule replaces it with its filtered copy.
     */
    private ArrayList<PersonBD> selectedPersons = new ArrayList<PersonBD>();
    
    /**
     * Recurrence rule edited in place by the deadline dialog, the custom repeat screen and
     * buildRecur. fillFromSchedule replaces it with the schedule's own rule.
     */
    private CalendarRecurBD recur = new CalendarRecurBD();
    
    /**
     * Repeat labels from R.array.array_repeat. Indices 0 to 6 match repeatMode in getRepeatText
     * and in the repeat dialog.
     */
    private String[] repeatValues;
    
    private String[] remindOptions;
    
    /**
     * Labels for the deadline dialog. Its listener treats row 0 as none, row 1 as pick a date and
     * row 2 as a number of occurrences.
     */
    private String[] repeatOptions;
    
    /**
     * Screen size taken from MailMainActivity. The smaller of the two sides sets the width of the
     * picker dialogs.
     */
    private int screenWidth = 0;
    
    private int screenHeight = 0;
    
    /**
     * Schedule built by the most recent saveSchedule call. onPostExecute reads its persons,
     * exception start and id for the calendar sync and the widget broadcast.
     */
    private CalendarScheduleBD schedule = new CalendarScheduleBD();
    
    private int toastDuration = 1500;
    
    private LinearLayout cancelLayout;
    
    private LinearLayout finishLayout;
    
    private EditText titleEditText;
    
    private ImageView deleteTitleImage;
    
    private EditText positionEditText;
    
    private ImageView deletePositionImage;
    
    private EditText remarkEditText;
    
    private ImageView deleteRemarkImage;
    
    private TextView startTimeText;
    
    private TextView endTimeText;
    
    private TextView repeatText;
    
    private TextView remindText;
    
    private TextView deadlineTimeText;
    
    private TextView invitersText;
    
    private TextView repeatTitleText;
    
    private TextView deadlineTitleText;
    
    private TextView invitersTitleText;
    
    private View deadlineBottomView;
    
    private LinearLayout inviteLayout;
    
    private LinearLayout repeatLayout;
    
    private LinearLayout remindLayout;
    
    private LinearLayout deadlineLayout;
    
    private SlidButton allDaySwitch;
    
    /**
     * Clear button of the EditText that last gained focus. A single TextWatcher serves all three
     * fields, so onTextChanged can only toggle this one button, whichever field changed.
     */
    private ImageView focusedClearImage;
    
    /**
     * One shared helper for list dialogs, the save dialog, toasts and the progress message. Each
     * opening of a list dialog installs a fresh listener on it.
     */
    private Widget dialogWidget;
    
    /**
     * Overlay made visible in onPreExecute and hidden in onPostExecute. Its touch listener
     * swallows all touches while a save runs.
     */
    private View overlapView;
    
    private LinearLayout rootLayout;
    
    private TextView titleText;
    
    private TextView editButtonText;
    
    /**
     * Row holding occurrencesPicker. It is visible only after the "number of times" deadline row
     * is chosen.
     */
    private LinearLayout occurrencesLayout;
    
    private NumberPicker occurrencesPicker;
    
    /**
     * Id returned by createSchedule. It is set on the background thread and read in onPostExecute,
     * which runs after doInBackground returns.
     */
    private String createdScheduleId;
    
    /**
     * Last text shown for the occurrence count, built from R.string.repeat_count.
     */
    private String repeatCountText;
    
    /**
     * initialStartText and the five fields after it are snapshots of the form as first filled.
     * handleBack and hasChanges compare the live views against them to decide whether to ask about
     * saving.
     */
    private String initialStartText = "";
    
    private String initialEndText = "";
    
    /**
     * After fillFromSchedule this points to the same list object as selectedPersons. It stays the
     * old list once onActivityResult or saveSchedule assigns a new one.
     */
    private ArrayList<PersonBD> initialPersons = new ArrayList<PersonBD>();
    
    private String initialSubject = "";
    
    private String initialLocation = "";
    
    private String initialSummary = "";
    
    private boolean wasAllDay;
    
    /**
     * Milliseconds from the "selectDate" extra. When it is nonzero, a new schedule starts at the
     * full hour after it.
     */
    private long selectDate;
    
    /**
     * True from onPreExecute until a failed save resets it. While true, finish taps and the back
     * key do nothing.
     */
    private boolean saving = false;
    
    /**
     * False when another app launched this screen while the app was not running. Closing then
     * calls exitApp instead of only backgrounding the task.
     */
    private boolean appIsAlive = true;
    
    /**
     * Time of the finish tap, used to report the save duration to the tracker.
     */
    private long saveStartMillis = 0;
    
    /**
     * Start of the occurrence being edited. processIntent sets it to "0" for edits when it is
     * missing, and "0" means the whole series.
     */
    private String exceptionStart;
    
    /**
     * Occurrence start and end in seconds as strings, used in place of the schedule's own times in
     * editOnly mode.
     */
    private String currentStartTime;
    
    private String currentEndTime;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        L.logMethodStart();
        // Returns before setting any layout when there is no intent or isSDOS holds.
        if (getIntent() == null || isSDOS(getIntent()))
        {
            return;
        }
        
        // When all four static lookups return null, the log treats the app as not started. The
        // screen then restarts it through StartActivity instead of showing the form.
        if (MailMainActivity.getSessionToken() == null
                && CalendarMonthActivity.getSharedObject() == null
                && CalendarListActivity.getAvailable() == null
                && ContactMainActivity.initScreenInfo() == null)
        {
            Intent intent;
            String fromType = getIntent().getStringExtra("fromType");
            
            if (null != fromType && fromType.equals("fromSharedWriteCalendar"))
            {
                L.infoWithTag("UI_CALENDAR",
                        "CalendarAddScheduleActivity -> onCreate anymail is not launched "
                                + "fromSharedWriteCalendar");
                // Clears notification id 200 and resets the unread count before the restart.
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(200);
                
                MessageService.setUnreadCount(this, 0);
                
                // The launching intent is cloned so its extras travel to StartActivity. appIsAlive
                // false marks that the app was not running before this launch.
                intent = (Intent) getIntent().clone();
                intent.putExtra("appIsAlive", false);
                intent.setComponent(new ComponentName(this, StartActivity.class));
                // CLEAR_TASK together with the startActivity call below replaces the task's
                // activities, and finish closes this one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            else
            {
                intent = new Intent(this, StartActivity.class);
                intent.putExtra("appIsAlive", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            startActivity(intent);
            finish();
            return;
        }
        setContentView(R.layout.calendar_add_schedule);
        Intent intent = getIntent();
        processIntent(intent);
        L.logMethodEnd();
    }
    
    /**
     * Reads the launch extras into fields and then fills the form in one of three ways. An edit
     * loads from storage, a "fromSharedWriteCalendar" launch uses the intent's extras, and a plain
     * launch uses the default hours.
     */
    private void processIntent(Intent intent)
    {
        L.logMethodStart();
        // Screen sizes must be known before any picker dialog is sized.
        screenWidth = MailMainActivity.getSCREEN_WIDTH();
        screenHeight = MailMainActivity.getSCREEN_HEIGHT();
        dialogWidget = new Widget(this, this);
        
        try
        {
            // Missing extras leave null strings, a 0 selectDate and false flags. The defaults
            // below depend on those values.
            scheduleId = intent.getStringExtra("schedule_id");
            selectDate = intent.getLongExtra("selectDate", 0);
            isEdit = intent.getBooleanExtra("is_edit", false);
            editOnly = intent.getBooleanExtra("editOnly", false);
            exceptionStart = intent.getStringExtra("exceptionStart");
            currentStartTime = intent.getStringExtra("currentStartTime");
            currentEndTime = intent.getStringExtra("currentEndTime");
            
        }
        catch (RuntimeException re)
        {
            L.logWithLevel(1,
                    "CalendarAddScheduleActivity processWriteCalendar RuntimeException.");
            throw re;
        }
        catch (Exception e)
        {
            L.logWithLevel(1,
                    "CalendarAddScheduleActivity processWriteCalendar exception.");
        }
        
        L.infoWithTag("UI_CALENDAR",
                "CalendarAddScheduleActivity ->  processWriteCalendar scheduleId = " + scheduleId
                        + " selectDate = " + selectDate + " isEditStatus = " + isEdit);
        
        // Views must be found and listeners wired before fillFromSchedule writes into them, and
        // the string arrays loaded there must exist before getRepeatText and triggerTimeText index
        // them.
        if (isEdit)
        {
            initScreenInfo();
            showProtocolChangedDialog();
            appIsAlive = true;
            // An empty occurrence start is turned into "0", the marker for the whole series that
            // saveSchedule also tests.
            if (TextUtils.isEmpty(exceptionStart))
            {
                exceptionStart = "0";
            }
            // "0" loads the series itself; any other value loads that single exception occurrence.
            if ("0".equals(exceptionStart))
            {
                fillFromSchedule(CalendarBSImpl.getInstance().getSchedule(scheduleId));
            }
            else
            {
                fillFromSchedule(CalendarBSImpl.getInstance().getScheduleExceptionInfo(scheduleId,
                        exceptionStart));
            }
            
            // For server type "1" the deadline, repeat and invite rows are disabled and greyed
            // with the hint colour, so only the other fields can be edited.
            if ("1".equals(SettingsBSImpl.getInstance().getMailServerSettings().getServerType()))
            {
                deadlineLayout.setOnClickListener(null);
                deadlineTimeText.setOnClickListener(null);
                repeatLayout.setOnClickListener(null);
                inviteLayout.setEnabled(false);
                int color = getResources().getColor(R.color.input_hint);
                deadlineTitleText.setTextColor(color);
                deadlineTimeText.setTextColor(color);
                repeatTitleText.setTextColor(color);
                repeatText.setTextColor(color);
                invitersTitleText.setTextColor(color);
                invitersText.setTextColor(color);
            }
            else
            {
                // Editing one occurrence keeps invites enabled but locks the repeat and deadline
                // rows, since those belong to the series.
                if (editOnly)
                {
                    deadlineLayout.setOnClickListener(null);
                    deadlineTimeText.setOnClickListener(null);
                    repeatLayout.setOnClickListener(null);
                }
            }
        }
        else
        {
            L.infoWithTag("UI_CALENDAR",
                    "CalendarAddScheduleActivity ->  processWriteCalendar fromType = "
                            + intent.getStringExtra("fromType"));
            
            if (intent.hasExtra("fromType"))
            {
                // Only this fromType is accepted; any other value closes the screen at once.
                if ("fromSharedWriteCalendar".equals(intent.getStringExtra("fromType")))
                {
                    L.infoWithTag("UI_CALENDAR",
                            "CalendarAddScheduleActivity ->  processWriteCalendar from other app "
                                    + "launch");
                    fromOtherApp = true;
                    appIsAlive = intent.getBooleanExtra("appIsAlive", true);
                    L.infoWithTag("UI_CALENDAR",
                            "CalendarAddScheduleActivity ->  processWriteCalendar fromType = "
                                    + intent.getStringExtra("fromType") + " isFromAppAlive = "
                                    + appIsAlive);
                    initScreenInfo();
                    showProtocolChangedDialog();
                    // A blank schedule is filled from the intent extras and then shown exactly
                    // like a stored one.
                    CalendarScheduleBD EASSchedule = new CalendarScheduleBD();
                    resolveIntent(intent, EASSchedule);
                    fillFromSchedule(EASSchedule);
                }
                else
                {
                    appIsAlive = true;
                    L.infoWithTag("UI_CALENDAR",
                            "CalendarAddScheduleActivity ->  -> processWriteCalendar fromType is "
                                    + "wrong");
                    finish();
                }
            }
            else
            {
                // Plain launch from inside the app: a new schedule with default times.
                initScreenInfo();
                showProtocolChangedDialog();
                appIsAlive = true;
                initAppNames();
            }
        }
        L.logMethodEnd();
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        // Only logs. The new intent is not stored with setIntent or processed, so getIntent keeps
        // returning the launch intent.
        super.onNewIntent(intent);
        L.infoWithTag("CalendarAddScheduleActivity -> ",
                "CalendarAddScheduleActivity ->  -> onNewIntent");
    }
    
    /**
     * Copies string extras from the intent into the schedule. Dates must be "yyyy-MM-dd HH:mm:ss"
     * and are stored as seconds; empty extras leave the schedule's values untouched.
     */
    private void resolveIntent(Intent intent, CalendarScheduleBD EASSchedule)
    {
        // The formatter uses the default locale and time zone, so the extra times are read as
        // device-local times.
        SimpleDateFormat sfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        if (intent == null || EASSchedule == null)
        {
            return;
        }
        Bundle bundle = intent.getExtras();
        if (bundle != null)
        {
            String subject = bundle.getString("subject");
            if (!TextUtils.isEmpty(subject))
            {
                EASSchedule.setSubject(subject);
            }
            String location = bundle.getString("location");
            if (!TextUtils.isEmpty(location))
            {
                EASSchedule.setLocation(location);
            }
            
            // Defaults to a timed event. Only "1" switches the all-day flag and the allDay field
            // on.
            EASSchedule.setIsAllDayEvent("0");
            String isAllDay = bundle.getString("isAllDay");
            if (!TextUtils.isEmpty(isAllDay))
            {
                L.infoWithTag("UI_CALENDAR",
                        "CalendarAddScheduleActivity -> resolveIntent isAllDay = " + isAllDay);
                if (isAllDay.equals("1"))
                {
                    allDay = true;
                    EASSchedule.setIsAllDayEvent("1");
                }
                else
                {
                    EASSchedule.setIsAllDayEvent("0");
                }
            }
            String start = bundle.getString("start");
            if (!TextUtils.isEmpty(start))
            {
                L.infoWithTag("UI_CALENDAR",
                        "CalendarAddScheduleActivity -> resolveIntent start = " + start);
                
                // An empty default means an unparsable start is skipped and the start stays unset.
                // setStartAndEndTime then derives it from the end or from the clock.
                Date tempDate = parseDate(sfDate, start, "");
                
                if (tempDate != null)
                {
                    // Converts milliseconds to whole seconds, dropping any remainder, and stores
                    // the value as a decimal string.
                    EASSchedule.setStart(tempDate.getTime() / 1000 + "");
                }
            }
            String end = bundle.getString("end");
            if (!TextUtils.isEmpty(end))
            {
                L.infoWithTag("UI_CALENDAR",
                        "CalendarAddScheduleActivity -> resolveIntent end = " + end);
                Date tempDate = parseDate(sfDate, end, "");
                
                if (tempDate != null)
                {
                    EASSchedule.setEnd(tempDate.getTime() / 1000 + "");
                }
                
            }
            // Splits the value on ";" and trims each entry. Entries without "@" are skipped, and
            // so are entries that contains() finds equal to a person already added.
            String invitors = bundle.getString("invitors");
            if (!TextUtils.isEmpty(invitors))
            {
                PersonBD person;
                ArrayList<PersonBD> tempPerson = new ArrayList<PersonBD>();
                if (!invitors.trim().equals(""))
                {
                    String[] contacts = invitors.trim().split(";");
                    for (String contact : contacts)
                    {
                        if (contact.trim().contains("@"))
                        {
                            person = createPerson(contact.trim());
                            if (!tempPerson.contains(person))
                            {
                                tempPerson.add(person);
                            }
                        }
                    }
                }
                EASSchedule.setPersons(tempPerson);
            }
            // The value is stored unchanged. fillFromSchedule parses it and falls back to 0 when
            // it is not a number.
            String repeatMode = bundle.getString("repeatMode");
            if (!TextUtils.isEmpty(repeatMode))
            {
                L.infoWithTag("UI_CALENDAR",
                        "CalendarAddScheduleActivity -> resolveIntent repeatMode = " + repeatMode);
                EASSchedule.setRepeatMode(repeatMode);
            }
            String triggerTime = bundle.getString("triggerTime");
            if (!TextUtils.isEmpty(triggerTime))
            {
                L.infoWithTag("UI_CALENDAR",
                        "CalendarAddScheduleActivity -> resolveIntent triggerTime = " + triggerTime);
                EASSchedule.setTriggerTime(triggerTime);
            }
            String deadline = bundle.getString("deadline");
            if (!TextUtils.isEmpty(deadline))
            {
                L.infoWithTag("UI_CALENDAR",
                        "CalendarAddScheduleActivity -> resolveIntent deadline = " + deadline);
                // The end, already resolved above, serves as the fallback, so a deadline that does
                // not match the pattern becomes the day after the end. This is why end must be
                // handled before deadline.
                Date tempDate = parseDate(sfDate, deadline, EASSchedule.getEnd());
                
                if (tempDate != null)
                {
                    EASSchedule.setDeadline(tempDate.getTime() / 1000 + "");
                }
                
            }
            String summary = bundle.getString("summary");
            if (!TextUtils.isEmpty(summary))
            {
                EASSchedule.setSummary(summary);
            }
            
        }
        
    }
    
    /**
     * Returns the parsed date, or null. Text that fails the strict pattern or the parse falls back
     * to defaultDateStr in seconds plus one calendar day. For example, "3600" gives 3,600,000 ms
     * plus one day, which is 90,000,000 ms when no clock change occurs that day.
     */
    private Date parseDate(SimpleDateFormat simpleDateFormat, String dateString,
            String defaultDateStr)
    {
        Date tempDate = null;
        // Each field needs its exact digit count, so "2:05" or a missing seconds part already
        // fails here.
        if (Pattern.matches("\\d{4}\\-\\d{2}\\-\\d{2}\\s+\\d{2}:\\d{2}:\\d{2}", dateString))
        {
            try
            {
                tempDate = simpleDateFormat.parse(dateString);
            }
            catch (ParseException e)
            {
                L.infoWithTag("UI_CALENDAR",
                        "CalendarAddScheduleActivity -> resolveIntent start time format exception");
                // defaultDateStr must hold decimal seconds; any other text makes Long.parseLong
                // throw from this method.
                if (!TextUtils.isEmpty(defaultDateStr))
                {
                    Calendar date = Calendar.getInstance();
                    date.setTimeInMillis(Long.parseLong(defaultDateStr) * 1000);
                    date.add(Calendar.DATE, 1);
                    tempDate = date.getTime();
                    
                }
            }
            
        }
        else
        {
            if (!TextUtils.isEmpty(defaultDateStr))
            {
                Calendar date = Calendar.getInstance();
                date.setTimeInMillis(Long.parseLong(defaultDateStr) * 1000);
                date.add(Calendar.DATE, 1);
                tempDate = date.getTime();
                
            }
            
        }
        return tempDate;
    }
    
    /**
     * Builds an invitee for the address and finds a display name in this order: the app's contact
     * list by exact email, then ContactBSImpl's local or buffered contact, then the text before
     * "@".
     */
    private PersonBD createPerson(String mailAddress)
    {
        ContactBD contact = null;
        PersonBD person = new PersonBD();
        person.setAddress(mailAddress);
        
        List<ContactBD> contacts = MailMainActivity.getContactList();
        
        // The match is an exact, case-sensitive String.equals on the email.
        for (ContactBD contactBD : contacts)
        {
            if (contactBD.getEmail().equals(mailAddress))
            {
                contact = contactBD;
                break;
            }
        }
        
        if (contact != null)
        {
            fillPersonName(contact, person, mailAddress);
        }
        else
        {
            contact = ContactBSImpl.getInstance().getLocalOrBufferContact("-2", mailAddress);
            
            // Error code "0" counts as a found contact. Any other code falls through to a name
            // taken from the address.
            if (contact.getErrorCode().equals("0"))
            {
                fillPersonName(contact, person, mailAddress);
            }
            else
            {
                if (mailAddress.contains("@"))
                {
                    person.setDisplayName(mailAddress.substring(0, mailAddress.indexOf("@")));
                }
                else
                {
                    person.setDisplayName(mailAddress);
                }
            }
            
        }
        return person;
    }
    
    /**
     * Chooses the person's name in this order: contact name, then contact display name, then the
     * address part before "@". The last step needs an "@" in the address, and resolveIntent only
     * passes addresses that contain one.
     */
    private void fillPersonName(ContactBD contact, PersonBD person, String mailAddress)
    {
        if (!TextUtils.isEmpty(contact.getName()))
        {
            person.setDisplayName(contact.getName());
        }
        else
        {
            if (!TextUtils.isEmpty(contact.getDisplayName()))
            {
                person.setDisplayName(contact.getDisplayName());
            }
            else
            {
                person.setDisplayName(mailAddress.substring(0, mailAddress.indexOf("@")));
            }
        }
    }
    
    /**
     * Only binds view fields. It must run before showProtocolChangedDialog and before any fill
     * method, since those use these fields.
     */
    private void initScreenInfo()
    {
        L.info("CalendarAddScheduleActivity ->  findViews");
        cancelLayout = (LinearLayout) findViewById(R.id.schedule_cancel);
        rootLayout = (LinearLayout) findViewById(R.id.add_schedule_rootll);
        titleText = (TextView) findViewById(R.id.schedule_bar_title);
        editButtonText = (TextView) findViewById(R.id.schedule_bar_edit);
        finishLayout = (LinearLayout) findViewById(R.id.schedule_finish);
        
        titleEditText = (EditText) findViewById(R.id.titleET);
        deleteTitleImage = (ImageView) findViewById(R.id.deleteImgTitle);
        
        positionEditText = (EditText) findViewById(R.id.positionET);
        deletePositionImage = (ImageView) findViewById(R.id.deleteImgPosition);
        
        allDaySwitch = (SlidButton) findViewById(R.id.allday_sBtn);
        
        startTimeText = (TextView) findViewById(R.id.startTimeTV);
        endTimeText = (TextView) findViewById(R.id.endTimeTV);
        deadlineTitleText = (TextView) findViewById(R.id.deadlineTimeTitle);
        deadlineTimeText = (TextView) findViewById(R.id.deadlineTimeTV);
        deadlineLayout = (LinearLayout) findViewById(R.id.deadline_ll);
        deadlineBottomView = findViewById(R.id.deadlineBottomView);
        
        invitersTitleText = (TextView) findViewById(R.id.invitersTitle);
        invitersText = (TextView) findViewById(R.id.inviters);
        inviteLayout = (LinearLayout) findViewById(R.id.invitell);
        
        remarkEditText = (EditText) findViewById(R.id.remarkET);
        deleteRemarkImage = (ImageView) findViewById(R.id.deleteImgRemark);
        // Gives onTextChanged a non-null target before any field has gained focus.
        focusedClearImage = deleteTitleImage;
        
        repeatTitleText = (TextView) findViewById(R.id.repeatTitle);
        repeatText = (TextView) findViewById(R.id.repeatTv);
        remindText = (TextView) findViewById(R.id.remindTv);
        repeatLayout = (LinearLayout) findViewById(R.id.repeatll);
        remindLayout = (LinearLayout) findViewById(R.id.remindll);
        
        overlapView = findViewById(R.id.add_overlap);
        occurrencesLayout = (LinearLayout) findViewById(R.id.occurrencesLayout);
        occurrencesPicker = (NumberPicker) findViewById(R.id.occurrencesNP);
        
        L.logMethodEnd();
    }
    
    /**
     * Wires every click, focus, text and switch listener to this activity, hides the deadline row
     * and loads the three label arrays used by the dialogs.
     */
    private void showProtocolChangedDialog()
    {
        L.info("CalendarAddScheduleActivity ->  initViews");
        
        cancelLayout.setOnClickListener(this);
        rootLayout.setOnClickListener(this);
        titleText.setOnClickListener(this);
        finishLayout.setOnClickListener(this);
        
        allDaySwitch.setOnChangedListener(this);
        
        titleEditText.addTextChangedListener(this);
        titleEditText.setOnFocusChangeListener(this);
        deleteTitleImage.setOnClickListener(this);
        
        inviteLayout.setOnClickListener(this);
        
        positionEditText.addTextChangedListener(this);
        positionEditText.setOnFocusChangeListener(this);
        deletePositionImage.setOnClickListener(this);
        
        remarkEditText.addTextChangedListener(this);
        remarkEditText.setOnFocusChangeListener(this);
        deleteRemarkImage.setOnClickListener(this);
        
        startTimeText.setOnClickListener(this);
        endTimeText.setOnClickListener(this);
        deadlineTimeText.setOnClickListener(this);
        
        repeatLayout.setOnClickListener(this);
        remindLayout.setOnClickListener(this);
        deadlineLayout.setOnClickListener(this);
        // The deadline row stays hidden until a repeat mode other than 0 is shown.
        deadlineLayout.setVisibility(View.GONE);
        deadlineBottomView.setVisibility(View.GONE);
        
        overlapView.setOnTouchListener(new OnTouchListenerImplementation());
        
        // The repeat, remind and deadline dialogs and their text helpers index these arrays by
        // position.
        repeatValues = getResources().getStringArray(R.array.array_repeat);
        remindOptions = getResources().getStringArray(R.array.array_remind);
        repeatOptions = getResources().getStringArray(R.array.array_endrepeat);
        
        L.logMethodEnd();
    }
    
    /**
     * Sets the defaults for a new schedule with no source data: add title, start at the next full
     * hour, end one hour later.
     */
    private void initAppNames()
    {
        L.info("CalendarAddScheduleActivity ->  initData");
        titleText.setText(R.string.add_schedule_title);
        editButtonText.setText(R.string.finished);
        
        // start at the next full hour, end one hour later
        if (selectDate != 0)
        {
            // Integer division drops the time within the hour. With selectDate at 5,400,000 ms,
            // 5,400,000 / 3,600,000 = 1, so start is 2 × 3,600,000 = 7,200,000 and end is
            // 10,800,000. The rounding is on epoch milliseconds, so these are full UTC hours,
            // which are full local hours only in whole-hour time zones.
            startTimeText
                    .setText(formatDateTime(Long.valueOf((selectDate / 3600000 + 1) * 3600000)));
            endTimeText.setText(formatDateTime(Long.valueOf((selectDate / 3600000 + 2) * 3600000)));
        }
        else
        {
            long currentTime = new Date().getTime();
            startTimeText.setText(formatDateTime(Long.valueOf((currentTime / 3600000 + 1) * 3600000)));
            endTimeText.setText(formatDateTime(Long.valueOf((currentTime / 3600000 + 2) * 3600000)));
        }
        
        // The snapshots are taken after the texts are set, so an untouched form compares equal in
        // handleBack.
        initialStartText = startTimeText.getText().toString();
        initialEndText = endTimeText.getText().toString();
        
    }
    
    /**
     * Copies a schedule into the form and snapshots each value for change detection. It shows the
     * repeat, reminder and deadline rows, and adopts the schedule's recurrence rule as recur. A
     * null schedule leaves the form as it is.
     */
    private void fillFromSchedule(CalendarScheduleBD EASSchedule)
    {
        L.logMethodStart();
        if (EASSchedule == null)
        {
            return;
        }
        
        titleText.setText(R.string.edit_schedule_title);
        editButtonText.setText(R.string.finished);
        
        String tempSubject = EASSchedule.getSubject();
        if (TextUtils.isEmpty(tempSubject))
        {
            tempSubject = "";
        }
        
        // Each snapshot stores the same normalized text written into its view, so a null subject
        // and an empty field compare equal.
        initialSubject = tempSubject;
        titleEditText.setText(tempSubject);
        
        String tempLocation = EASSchedule.getLocation();
        if (TextUtils.isEmpty(tempLocation))
        {
            tempLocation = "";
        }
        
        initialLocation = tempLocation;
        positionEditText.setText(tempLocation);
        
        // setStartAndEndTime also sets allDay, wasAllDay and the start and end snapshots. It must
        // run before the deadline default below, which reads initialEndText.
        if (editOnly)
        {
            setStartAndEndTime(currentStartTime, currentEndTime,
                    EASSchedule.getIsAllDayEvent());
        }
        else
        {
            setStartAndEndTime(EASSchedule.getStart(), EASSchedule.getEnd(),
                    EASSchedule.getIsAllDayEvent());
        }
        List<PersonBD> list = EASSchedule.getPersons();
        if (list != null && list.size() > 0)
        {
            // Only an ArrayList is adopted; any other List type leaves selectedPersons as it was.
            if (list instanceof ArrayList)
            {
                selectedPersons = (ArrayList<PersonBD>) list;
            }
            
            // From here both fields refer to one list object, so hasChanges finds no invitee
            // change until selectedPersons is replaced by a new list.
            initialPersons = selectedPersons;
            invitersText.setText("" + selectedPersons.size());
            
        }
        else
        {
            invitersText.setText(getResources().getString(R.string.none));
        }
        
        String repeatStr = "0";
        if (!TextUtils.isEmpty(EASSchedule.getRepeatMode()))
        {
            repeatStr = EASSchedule.getRepeatMode();
        }
        try
        {
            // A non-numeric repeat mode falls back to 0, which means no repetition.
            repeatMode = Integer.parseInt(repeatStr);
        }
        catch (NumberFormatException e)
        {
            repeatMode = 0;
            L.infoWithTag(
                    "UI_CALENDAR",
                    "CalendarAddScheduleActivity -> "
                            + "initDataForWriteCalendar parse triggerTime throw NumberFormatException");
        }
        
        // Edits show DateUtil's description of the stored rule. New schedules show the fixed
        // label, and getRepeatText also snapshots savedRepeatMode.
        if (isEdit)
        {
            repeatText.setText(DateUtil.getRecurDescription(getApplicationContext(), EASSchedule));
        }
        else
        {
            repeatText.setText(getRepeatText());
        }
        
        if (!TextUtils.isEmpty(EASSchedule.getTriggerTime()))
        {
            try
            {
                // A non-numeric trigger time falls back to 15 minutes. triggerTimeText later also
                // resets numbers not found in remindValues.
                remindMinutes = Integer.parseInt(EASSchedule.getTriggerTime());
            }
            catch (NumberFormatException e)
            {
                remindMinutes = 15;
                L
                        .infoWithTag(
                                "UI_CALENDAR",
                                "CalendarAddScheduleActivity -> initDataForWriteCalendar parse triggerTime"
                                        + " throw NumberFormatException");
            }
        }
        
        remindText.setText(triggerTimeText());
        
        // The deadline row is visible exactly when the schedule repeats.
        if (repeatMode == 0)
        {
            deadlineLayout.setVisibility(View.GONE);
            deadlineBottomView.setVisibility(View.GONE);
        }
        else
        {
            if (!TextUtils.isEmpty(EASSchedule.getDeadline()))
            {
                long deadlineTempLong;
                try
                {
                    // The deadline arrives in seconds; an unparsable value becomes 0, which means
                    // no date below.
                    deadlineTempLong = Long.parseLong(EASSchedule.getDeadline()) * 1000;
                }
                catch (NumberFormatException e)
                {
                    L
                            .infoWithTag(
                                    "UI_CALENDAR",
                                    "CalendarAddScheduleActivity -> "
                                            + "initDataForWriteCalendar parse deadline throw NumberFormatException");
                    deadlineTempLong = 0;
                }
                
                // Occurrences are parsed without a guard, so a non-numeric count throws here.
                int occurrences = 0;
                if (EASSchedule.getHasRecur() != null
                        && !TextUtils.isEmpty(EASSchedule.getHasRecur().getOccurrences()))
                {
                    occurrences = Integer.parseInt(EASSchedule.getHasRecur().getOccurrences());
                }
                
                // An occurrence count takes precedence over a date. With neither, the row keeps
                // whatever text it already had.
                if (occurrences > 0)
                {
                    deadlineTimeText.setText(String.format(
                            getResources().getString(R.string.repeat_count), occurrences));
                }
                else if (deadlineTempLong != 0)
                {
                    Date date = new Date();
                    date.setTime(deadlineTempLong);
                    String deadlineDate = DateUtil.formatDate(date, "yyyy/MM/dd");
                    deadlineTimeText.setText(deadlineDate);
                }
            }
            else
            {
                // no deadline: default to the day after the end date
                Calendar endTime = Calendar.getInstance();
                String dateStr = "";
                
                if (!TextUtils.isEmpty(initialEndText))
                {
                    endTime.setTime(DateUtil.parseDate(initialEndText,
                            "yyyy/MM/dd"));
                    endTime.add(Calendar.DATE, 1);
                    dateStr = DateUtil.formatDate(endTime.getTime(),
                            "yyyy/MM/dd");
                }
                else
                {
                    endTime.add(Calendar.DATE, 1);
                    dateStr = DateUtil.formatDate(endTime.getTime(),
                            "yyyy/MM/dd");
                }
                deadlineTimeText.setText(dateStr);
            }
            
            deadlineLayout.setVisibility(View.VISIBLE);
            deadlineBottomView.setVisibility(View.VISIBLE);
        }
        
        String tempSummary = EASSchedule.getSummary();
        if (TextUtils.isEmpty(tempSummary))
        {
            tempSummary = "";
        }
        
        initialSummary = tempSummary;
        remarkEditText.setText(tempSummary);
        // The schedule's rule becomes the one that the deadline dialog, the custom screen and
        // buildRecur modify.
        recur = EASSchedule.getHasRecur();
        L.logMethodEnd();
    }
    
    /**
     * Returns the label for repeatMode and records it as savedRepeatMode. Modes 0 to 6 index
     * repeatValues directly; any other value is reset to 0 in both fields.
     */
    private String getRepeatText()
    {
        String repeatText;
        L.infoWithTag(
                "UI_CALENDAR",
                "CalendarAddScheduleActivity ->  getRepeatMode repeatmode = "
                        + repeatMode);
        
        savedRepeatMode = repeatMode;
        
        switch (repeatMode)
        {
            case 0:
                repeatText = repeatValues[0];
                break;
            case 1:
                repeatText = repeatValues[1];
                break;
            case 2:
                repeatText = repeatValues[2];
                break;
            case 3:
                repeatText = repeatValues[3];
                break;
            case 4:
                repeatText = repeatValues[4];
                break;
            case 5:
                repeatText = repeatValues[5];
                break;
            case 6:
                repeatText = repeatValues[6];
                break;
            default:
                repeatMode = 0;
                savedRepeatMode = 0;
                repeatText = repeatValues[0];
                break;
        }
        return repeatText;
    }
    
    /**
     * Returns the label for remindMinutes and records it as savedRemindMinutes. The switch inverts
     * remindValues, so 1440 gives remindOptions[7]; an unsupported value such as 45 becomes 15 and
     * remindOptions[3].
     */
    private String triggerTimeText()
    {
        String remindStr;
        L.infoWithTag("UI_CALENDAR",
                "CalendarAddScheduleActivity -> triggerTime2String triggerTime "
                        + remindMinutes);
        
        savedRemindMinutes = remindMinutes;
        
        switch (remindMinutes)
        {
            case 0:
                remindStr = remindOptions[0];
                break;
            case 5:
                remindStr = remindOptions[1];
                break;
            case 10:
                remindStr = remindOptions[2];
                break;
            case 15:
                remindStr = remindOptions[3];
                break;
            case 30:
                remindStr = remindOptions[4];
                break;
            case 60:
                remindStr = remindOptions[5];
                break;
            case 120:
                remindStr = remindOptions[6];
                break;
            case 1440:
                remindStr = remindOptions[7];
                break;
            case 2880:
                remindStr = remindOptions[8];
                break;
            default:
                remindMinutes = 15;
                savedRemindMinutes = 15;
                remindStr = remindOptions[3];
                break;
        }
        return remindStr;
    }
    
    /**
     * Turns start and end seconds strings into the two time texts, fills in any missing or
     * unparsable side, and records allDay and the start and end snapshots. The texts become
     * "yyyy/MM/dd" when allDay is on and "yyyy/MM/dd HH:mm" otherwise.
     */
    private void setStartAndEndTime(String startTimeStr, String endTimeStr,
            String isAllDayEvent)
    {
        L.infoWithTag("UI_CALENDAR",
                "CalendarAddScheduleActivity -> processStartAndEndTime startTimeStr = "
                        + startTimeStr + " endTimeStr = " + endTimeStr
                        + " isAllDayEvent = " + isAllDayEvent);
        
        String startStr = "";
        String endStr = "";
        Date startTime = null;
        Date endTime = null;
        Calendar calendar = null;
        
        // Both values present; either parse may still fail, and the branches below repair that.
        if (!TextUtils.isEmpty(startTimeStr) && !TextUtils.isEmpty(endTimeStr))
        {
            try
            {
                startTime = new Date(Long.parseLong(startTimeStr) * 1000);
            }
            catch (NumberFormatException e)
            {
                L
                        .infoWithTag("UI_CALENDAR",
                                "CalendarAddScheduleActivity -> processStartAndEndTime start time throw NumberFormatException");
            }
            
            try
            {
                endTime = new Date(Long.parseLong(endTimeStr) * 1000);
            }
            catch (NumberFormatException e)
            {
                L
                        .infoWithTag("UI_CALENDAR",
                                "CalendarAddScheduleActivity -> processStartAndEndTime end time throw NumberFormatException");
            }
            
            // allDay is only switched on here. Any other flag value leaves it unchanged, which is
            // false on a fresh screen unless resolveIntent set it.
            if (startTime != null && endTime != null && isAllDayEvent != null)
            {
                if (isAllDayEvent.equals("1"))
                {
                    allDay = true;
                    // All-day ends are exclusive, at midnight after the last day. Taking away 1 ms
                    // moves the end back to 23:59 of the last day, so its date shows the last day,
                    // and saveSchedule adds that day back.
                    endTime.setTime(endTime.getTime() - 1);
                }
            }
            else if ((startTime == null) && (endTime == null))
            {
                // both start time and end time is null
                calendar = Calendar.getInstance();
                // At 10:25, adding an hour gives 11:25, and setting minute and second to 0 gives
                // 11:00; the end becomes 12:00. Milliseconds are not cleared, but neither format
                // shows them.
                calendar.add(Calendar.HOUR_OF_DAY, 1);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                startTime = calendar.getTime();
                calendar.add(Calendar.HOUR_OF_DAY, 1);
                endTime = calendar.getTime();
            }
            else if (startTime != null && endTime == null)
            {
                calendar = Calendar.getInstance();
                calendar.setTime(startTime);
                calendar.add(Calendar.HOUR_OF_DAY, 1);
                endTime = calendar.getTime();
            }
            else
            {
                calendar = Calendar.getInstance();
                calendar.setTime(endTime);
                calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) - 1);
                startTime = calendar.getTime();
            }
            
            if (allDay)
            {
                startStr = DateUtil
                        .formatDate(startTime, "yyyy/MM/dd");
                endStr = DateUtil
                        .formatDate(endTime, "yyyy/MM/dd");
            }
            else
            {
                startStr = DateUtil
                        .formatDate(startTime, "yyyy/MM/dd HH:mm");
                endStr = DateUtil
                        .formatDate(endTime, "yyyy/MM/dd HH:mm");
            }
            
        }
        else if (TextUtils.isEmpty(startTimeStr) && TextUtils.isEmpty(endTimeStr))
        {
            // both start time and end time is null
            
            String dateFormat;
            if (allDay)
            {
                dateFormat = "yyyy/MM/dd";
            }
            else
            {
                dateFormat = "yyyy/MM/dd HH:mm";
            }
            
            calendar = Calendar.getInstance();
            calendar.add(Calendar.HOUR_OF_DAY, 1);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            startStr = DateUtil.formatDate(calendar.getTime(), dateFormat);
            calendar.add(Calendar.HOUR_OF_DAY, 1);
            endStr = DateUtil.formatDate(calendar.getTime(), dateFormat);
        }
        else if (TextUtils.isEmpty(startTimeStr))
        {
            // start time is null , but end time is not null
            String dateFormat;
            if (allDay)
            {
                dateFormat = "yyyy/MM/dd";
            }
            else
            {
                dateFormat = "yyyy/MM/dd HH:mm";
            }
            
            calendar = Calendar.getInstance();
            try
            {
                endTime = new Date(Long.parseLong(endTimeStr) * 1000);
                calendar.setTime(endTime);
            }
            catch (NumberFormatException e)
            {
                L
                        .infoWithTag("UI_CALENDAR",
                                "CalendarAddScheduleActivity -> processStartAndEndTime endTimeStr is not "
                                        + "null end throw NumberFormatException");
                // The end did not parse, so both texts use the next-hour default. calendar is set
                // to null so the block below does not overwrite them.
                calendar = Calendar.getInstance();
                calendar.add(Calendar.HOUR_OF_DAY, 1);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                startStr = DateUtil.formatDate(calendar.getTime(), dateFormat);
                calendar.add(Calendar.HOUR_OF_DAY, 1);
                endStr = DateUtil.formatDate(calendar.getTime(), dateFormat);
                calendar = null;
            }
            
            if (calendar != null)
            {
                endStr = DateUtil.formatDate(calendar.getTime(), dateFormat);
                calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) - 1);
                startStr = DateUtil.formatDate(calendar.getTime(), dateFormat);
            }
            
        }
        else
        {
            // start time is not null , but end time is null
            String dateFormat;
            if (allDay)
            {
                dateFormat = "yyyy/MM/dd";
            }
            else
            {
                dateFormat = "yyyy/MM/dd HH:mm";
            }
            
            calendar = Calendar.getInstance();
            
            try
            {
                startTime = new Date(Long.parseLong(startTimeStr) * 1000);
                calendar.setTime(startTime);
            }
            catch (NumberFormatException e)
            {
                L
                        .infoWithTag("UI_CALENDAR",
                                "CalendarAddScheduleActivity -> processStartAndEndTime startTimeStr is not "
                                        + "null start throw NumberFormatException");
                calendar = Calendar.getInstance();
                calendar.add(Calendar.HOUR_OF_DAY, 1);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                startStr = DateUtil.formatDate(calendar.getTime(), dateFormat);
                calendar.add(Calendar.HOUR_OF_DAY, 1);
                endStr = DateUtil.formatDate(calendar.getTime(), dateFormat);
                calendar = null;
            }
            
            if (calendar != null)
            {
                startStr = DateUtil.formatDate(calendar.getTime(), dateFormat);
                calendar.add(Calendar.HOUR_OF_DAY, 1);
                endStr = DateUtil.formatDate(calendar.getTime(), dateFormat);
            }
        }
        
        // These snapshots must match the texts just built, so an unchanged edit form reports no
        // changes.
        wasAllDay = allDay;
        initialStartText = startStr;
        initialEndText = endStr;
        
        allDaySwitch.setState(allDay);
        startTimeText.setText(startStr);
        endTimeText.setText(endStr);
    }
    
    /**
     * Compares the clicked view by identity with each bound view. Unknown views fall through with
     * no effect.
     */
    @Override
    public void onClick(View v)
    {
        if (v == cancelLayout)
        {
            L.logTagged("UI_CALENDAR",
                    "CalendarAddScheduleActivity -> click headBackLL");
            hideSoftInput();
            handleBack(isEdit);
            
        }
        else if (v == rootLayout)
        {
            L.logTagged("UI_CALENDAR",
                    "CalendarAddScheduleActivity -> click add_schedule_rootLL");
            hideSoftInput();
        }
        else if (v == finishLayout)
        {
            L.logTagged("UI_CALENDAR",
                    "CalendarAddScheduleActivity -> click editLL");
            // The tap time is recorded before the saving check, so the reported duration runs from
            // the latest tap.
            saveStartMillis = System.currentTimeMillis();
            hideSoftInput();
            // A save already in progress ignores further taps until onPostExecute clears or keeps
            // the flag.
            if (saving)
            {
                return;
            }
            if (validateInput())
            {
                AddScheduleAsyncTask addScheduleTask = new AddScheduleAsyncTask(this);
                // An edit with no differences from the snapshots closes without contacting the
                // server.
                if (isEdit)
                {
                    if (hasChanges())
                    {
                        addScheduleTask.execute(true);
                    }
                    else
                    {
                        finish();
                        if (fromOtherApp)
                        {
                            moveTaskToBack(true);
                            if (!appIsAlive)
                            {
                                AppUtil.getInstance().exitApp(this);
                            }
                        }
                        else
                        {
                            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                        }
                    }
                }
                else
                {
                    // The Boolean argument reaches saveSchedule as isEdit.
                    addScheduleTask.execute(false);
                }
            }
        }
        else if (v == deleteTitleImage)
        {
            L.logTagged("UI_CALENDAR",
                    "CalendarAddScheduleActivity -> click deleteImgTitle");
            // Clearing the text fires onTextChanged, which hides the focused field's clear button
            // as well.
            titleEditText.setText("");
            deleteTitleImage.setVisibility(View.INVISIBLE);
        }
        else if (v == deletePositionImage)
        {
            L.logTagged("UI_CALENDAR",
                    "CalendarAddScheduleActivity -> click deleteImgPosition");
            positionEditText.setText("");
            deletePositionImage.setVisibility(View.INVISIBLE);
        }
        else if (v == deleteRemarkImage)
        {
            L.logTagged("UI_CALENDAR",
                    "CalendarAddScheduleActivity -> click deleteImgRemark");
            remarkEditText.setText("");
            deleteRemarkImage.setVisibility(View.INVISIBLE);
        }
        else if (v == startTimeText)
        {
            L.logTagged("UI_CALENDAR",
                    "CalendarAddScheduleActivity -> click startTimeTV");
            // pickerTarget must be set before the dialog opens, because both picker listeners read
            // it when the user confirms.
            pickerTarget = 0;
            showDateOrTimePicker(allDay);
        }
        else if (v == endTimeText)
        {
            L.logTagged("UI_CALENDAR",
                    "CalendarAddScheduleActivity -> click endTimeTV");
            pickerTarget = 1;
            showDateOrTimePicker(allDay);
        }
        else if (v == inviteLayout)
        {
            L.logTagged("UI_CALENDAR",
                    "CalendarAddScheduleActivity -> click inviteLL");
            hideSoftInput();
            // The invite screen gets the current list. Its result arrives in onActivityResult
            // under CALENDAR_ADD_SCHEDULE_REQUESTCODE.
            Intent intent = new Intent(this, CalendarInviteActivity.class);
            // The request expects CALENDAR_INVITE_RESULTCODE with the new invitee list.
            intent.putExtra("from", Constant.FROM_CALENDAR_ADD_SCHEDULE_ACTIVITY);
            intent.putExtra("selectedPerson", selectedPersons);
            startActivityForResult(intent, Constant.CALENDAR_ADD_SCHEDULE_REQUESTCODE);
        }
        else if (v == deadlineLayout || v == deadlineTimeText)
        {
            L.logTagged("UI_CALENDAR",
                    "CalendarAddScheduleActivity -> click deadlineTimeTV");
            dialogWidget.buildAlertDialog(
                    getResources().getString(R.string.deadlinestr),
                    repeatOptions);
            dialogWidget
                    .setOnSelectedListener(new OnSelectedListener()
                    {
                        
                        @Override
                        public void onSelected(String selectedItem, int which)
                        {
                            L
                                    .logTagged(
                                            "UI_CALENDAR",
                                            "CalendarAddScheduleActivity -> deadLineTime selected which = "
                                                    + which);
                            // None clears both end rules to "0". The label replaces any date, so
                            // saveSchedule reads no deadline date.
                            if (which == 0)
                            {
                                // none
                                deadlineTimeText.setText(selectedItem);
                                occurrencesLayout.setVisibility(View.GONE);
                                recur.setUntil("0");
                                recur.setOccurrences("0");
                            }
                            else if (which == 1)
                            {
                                // A date end always uses the date-only dialog, whatever allDay is.
                                // This is the only place that sets pickerTarget to 2.
                                occurrencesLayout.setVisibility(View.GONE);
                                pickerTarget = 2;
                                showDateOrTimePicker(true);
                            }
                            else if (which == 2)
                            {
                                // Setting the range clamps the picker's current value into 1–999,
                                // so reading it afterwards gives at least 1. The occurrence count
                                // replaces any until date.
                                occurrencesLayout.setVisibility(View.VISIBLE);
                                occurrencesPicker.setMinValue(1);
                                occurrencesPicker.setMaxValue(999);
                                int occValue = occurrencesPicker.getValue();
                                occurrencesPicker.setValue(occValue);
                                recur.setOccurrences(occValue + "");
                                recur.setUntil("0");
                                repeatCountText = String.format(getResources().getString(
                                        R.string.repeat_count), "" + occurrencesPicker.getValue());
                                deadlineTimeText.setText(repeatCountText);
                                // Blocking descendant focus keeps the picker's inner text field
                                // from taking keyboard input, so the value changes only by
                                // scrolling.
                                occurrencesPicker
                                        .setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                                // Each scroll rewrites the label and the rule. The label is not a
                                // date, so the until value stays "0" when saving.
                                occurrencesPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
                                {
                                    @Override
                                    public void onValueChange(NumberPicker picker, int oldVal, int newVal)
                                    {
                                        occurrencesPicker.setValue(newVal);
                                        repeatCountText = String.format(getResources()
                                                .getString(R.string.repeat_count), "" + newVal);
                                        deadlineTimeText.setText(repeatCountText);
                                        recur.setOccurrences(newVal + "");
                                        recur.setUntil("0");
                                    }
                                });
                            }
                        }
                    });
            dialogWidget.showDialog();
        }
        else if (v == repeatLayout)
        {
            L.logTagged("UI_CALENDAR",
                    "CalendarAddScheduleActivity -> click repeatLL");
            dialogWidget.buildAlertDialog(getResources()
                    .getString(R.string.repeat), repeatValues);
            dialogWidget.setOnSelectedListener(new OnSelectedListener()
            {
                
                @Override
                public void onSelected(String selectedItem, int which)
                {
                    L.logTagged("UI_CALENDAR",
                            "CalendarAddScheduleActivity -> repeatLL selected which = "
                                    + which);
                    repeatText.setText(selectedItem);
                    // The dialog row index is used directly as the mode, so repeatValues order
                    // defines the modes.
                    repeatMode = which;
                    
                    deadlineLayout.setVisibility((repeatMode == 0) ? View.GONE
                            : View.VISIBLE);
                    deadlineBottomView.setVisibility((repeatMode == 0) ? View.GONE
                            : View.VISIBLE);
                    // The row was made visible just above, so setDeadlineTimeToNone resets the
                    // deadline to "None" whenever the screen itself is shown.
                    if (repeatMode != 0)
                    {
                        setDeadlineTimeToNone();
                    }
                    repeatModeChanged = true;
                    // Mode 6 opens the custom screen with the current start text and rule. The
                    // edited rule returns in onActivityResult.
                    if (repeatMode == 6)
                    {
                        String currentTime = startTimeText.getText().toString();
                        Intent intent = new Intent(CalendarAddScheduleActivity.this,
                                CalendarAddCustomActivity.class);
                        intent.putExtra("currentTime", currentTime);
                        intent.putExtra("calendarRecurBD", recur);
                        // The request expects CALENDAR_CUSTOM_RESULTCODE carrying the edited CalendarRecurBD.
                        startActivityForResult(intent, Constant.CALENDAR_ADD_SCHEDULE_CUSTOM_REQUESTCODE);
                    }
                }
            });
            dialogWidget.showDialog();
        }
        else if (v == remindLayout)
        {
            L.logTagged("UI_CALENDAR",
                    "CalendarAddScheduleActivity -> click remindLL");
            dialogWidget.buildAlertDialog(getResources().getString(R.string.alert), remindOptions);
            dialogWidget.setOnSelectedListener(new OnSelectedListener()
            {
                
                @Override
                public void onSelected(String selectedItem, int which)
                {
                    L.logTagged("UI_CALENDAR",
                            "CalendarAddScheduleActivity -> remindLL selected which = " + which);
                    remindText.setText(selectedItem);
                    // The tapped row indexes remindValues, so the two arrays must have the same
                    // order and length.
                    remindMinutes = remindValues[which];
                }
            });
            dialogWidget.showDialog();
        }
        
    }
    
    /**
     * Back or cancel: closes directly when nothing was entered or changed, and otherwise asks
     * through showSaveDialog. Null invitee lists are replaced first, so the size checks below
     * cannot fail.
     */
    private void handleBack(boolean isUpdate)
    {
        L.logMethodStart();
        if (initialPersons == null)
        {
            initialPersons = new ArrayList<PersonBD>();
        }
        
        if (selectedPersons == null)
        {
            selectedPersons = new ArrayList<PersonBD>();
        }
        
        if (isUpdate)
        {
            if (hasChanges())
            {
                L.infoWithTag("UI_CALENDAR",
                        "CalendarAddScheduleActivity ->  showSaveScheduleDialog");
                showSaveDialog();
            }
            else
            {
                L.infoWithTag("UI_CALENDAR", "CalendarAddScheduleActivity ->  finish");
                finish();
                if (fromOtherApp)
                {
                    moveTaskToBack(true);
                    if (!appIsAlive)
                    {
                        AppUtil.getInstance().exitApp(this);
                    }
                }
            }
        }
        else
        {
            
            // A new form counts as untouched only with empty title, location and notes, all-day
            // off, the original times, no invitees, and the repeat and reminder still equal to
            // their snapshots.
            if (TextUtils.isEmpty(titleEditText.getText().toString())
                    && TextUtils.isEmpty(positionEditText.getText().toString())
                    && allDay == false
                    && initialStartText.equals(startTimeText.getText().toString())
                    && initialEndText.equals(endTimeText.getText().toString())
                    && selectedPersons.size() == 0
                    && savedRepeatMode == repeatMode
                    && savedRemindMinutes == remindMinutes
                    && TextUtils
                            .isEmpty(remarkEditText.getText().toString()))
            {
                L.infoWithTag("UI_CALENDAR", "CalendarAddScheduleActivity ->  finish");
                finish();
                if (fromOtherApp)
                {
                    moveTaskToBack(true);
                    if (!appIsAlive)
                    {
                        AppUtil.getInstance().exitApp(this);
                    }
                }
                else
                {
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                }
            }
            else
            {
                L.infoWithTag("UI_CALENDAR",
                        "CalendarAddScheduleActivity ->  showSaveScheduleDialog");
                showSaveDialog();
            }
        }
        L.logMethodEnd();
    }
    
    /**
     * Asks whether to save, discard or stay. The listener treats POSITIVE as save, NEUTRAL as
     * discard and close, and NEGATIVE as stay on the form.
     */
    private void showSaveDialog()
    {
        L.infoWithTag("UI_CALENDAR",
                "CalendarAddScheduleActivity -> showSaveScheduleDialog");
        dialogWidget.buildButtonDialog("", getResources().getString(
                R.string.save_schedule_info), getResources()
                .getString(R.string.cancel), getResources().getString(
                R.string.discard), getResources().getString(R.string.save));
        dialogWidget
                .setOnButtonClickedListener(new OnButtonClickedListener()
                {
                    
                    @Override
                    public void onButtonClicked(int button)
                    {
                        L.logTagged("UI_CALENDAR",
                                "CalendarAddScheduleActivity -> click button id is " + button);
                        if (button == DialogInterface.BUTTON_POSITIVE)
                        {
                            // An empty title only shows a toast, and the dialog action ends
                            // without saving.
                            if (TextUtils.isEmpty(titleEditText.getText().toString()))
                            {
                                dialogWidget.showToast(
                                        getResources().getString(R.string.title_is_empty),
                                        toastDuration);
                            }
                            else
                            {
                                // A save from this dialog goes through the same validation and
                                // background task as the finish button.
                                if (validateInput())
                                {
                                    AddScheduleAsyncTask addScheduleTask = new AddScheduleAsyncTask(
                                            CalendarAddScheduleActivity.this);
                                    if (isEdit)
                                    {
                                        addScheduleTask.execute(true);
                                    }
                                    else
                                    {
                                        addScheduleTask.execute(false);
                                    }
                                }
                            }
                        }
                        else if (button == DialogInterface.BUTTON_NEGATIVE)
                        {
                            L.logTagged("UI_CALENDAR",
                                    "CalendarAddScheduleActivity -> cancel");
                        }
                        else if (button == DialogInterface.BUTTON_NEUTRAL)
                        {
                            L.logTagged("UI_CALENDAR",
                                    "CalendarAddScheduleActivity ->  finish");
                            // Both branches close the same way, except that only a new schedule
                            // plays the slide-out animation when not launched from another app.
                            if (isEdit)
                            {
                                finish();
                                if (fromOtherApp)
                                {
                                    moveTaskToBack(true);
                                    if (!appIsAlive)
                                    {
                                        AppUtil.getInstance().exitApp(
                                                CalendarAddScheduleActivity.this);
                                    }
                                }
                            }
                            else
                            {
                                finish();
                                if (fromOtherApp)
                                {
                                    moveTaskToBack(true);
                                    if (!appIsAlive)
                                    {
                                        AppUtil.getInstance().exitApp(
                                                CalendarAddScheduleActivity.this);
                                    }
                                }
                                else
                                {
                                    overridePendingTransition(R.anim.in_from_left,
                                            R.anim.out_to_right);
                                }
                            }
                        }
                    }
                });
        dialogWidget.showButtonDialog();
        L.logMethodEnd();
    }
    
    /**
     * Reacts to the all-day switch by rewriting both time texts. Turning it on cuts them to the
     * first 10 characters, "yyyy/MM/dd". Turning it off appends HH:mm of the next and the
     * following full hour from now to the dates already shown; at 10:25 that gives 11:00 and
     * 12:00.
     */
    @Override
    public void onChanged(boolean AllDay)
    {
        L.logTagged("UI_CALENDAR",
                "CalendarAddScheduleActivity -> click All-day Switch, now Switch Status is "
                        + AllDay);
        allDay = AllDay;
        if (allDay)
        {
            startTimeText.setText(startTimeText.getText().toString().substring(0, 10));
            endTimeText.setText(endTimeText.getText().toString().substring(0, 10));
        }
        else
        {
            long currentTime = new Date().getTime();
            String startTime = formatDateTime(Long.valueOf((currentTime / 3600000 + 1) * 3600000));
            String endTime = formatDateTime(Long.valueOf((currentTime / 3600000 + 2) * 3600000));
            // substring(11, 16) takes the HH:mm part of "yyyy/MM/dd HH:mm", so the shown dates
            // stay and only the times come from the clock.
            startTimeText.setText(startTimeText.getText().toString() + " "
                    + startTime.substring(11, 16));
            endTimeText.setText(endTimeText.getText().toString() + " "
                    + endTime.substring(11, 16));
        }
        L.logMethodEnd();
    }
    
    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        // Acts only on gaining focus. It hides the previous clear button, points focusedClearImage
        // at this field's button and shows it when the field has text.
        if (v == titleEditText && hasFocus)
        {
            L.infoWithTag("UI_CALENDAR",
                    "CalendarAddScheduleActivity -> focus titleET");
            focusedClearImage.setVisibility(View.INVISIBLE);
            focusedClearImage = deleteTitleImage;
            if (titleEditText.getText().toString().length() > 0)
            {
                focusedClearImage.setVisibility(View.VISIBLE);
            }
        }
        else if (v == positionEditText && hasFocus)
        {
            L.infoWithTag("UI_CALENDAR",
                    "CalendarAddScheduleActivity -> focus positionET");
            focusedClearImage.setVisibility(View.INVISIBLE);
            focusedClearImage = deletePositionImage;
            if (positionEditText.getText().toString().length() > 0)
            {
                focusedClearImage.setVisibility(View.VISIBLE);
            }
        }
        else if (v == remarkEditText && hasFocus)
        {
            L.infoWithTag("UI_CALENDAR",
                    "CalendarAddScheduleActivity -> focus remarkET");
            focusedClearImage.setVisibility(View.INVISIBLE);
            focusedClearImage = deleteRemarkImage;
            if (remarkEditText.getText().toString().length() > 0)
            {
                focusedClearImage.setVisibility(View.VISIBLE);
            }
        }
        
    }
    
    @Override
    public void afterTextChanged(Editable s)
    {
        // do nothing
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        // do nothing
    }
    
    /**
     * One watcher serves all three fields and toggles the focused field's clear button, so a
     * programmatic setText on another field also toggles it.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        if (s.length() > 0)
        {
            focusedClearImage.setVisibility(View.VISIBLE);
        }
        else
        {
            focusedClearImage.setVisibility(View.INVISIBLE);
        }
        
    }
    
    /**
     * Opens a date-only dialog when isAllDay is true and a date-and-time dialog otherwise. Each
     * dialog starts from the text of the field chosen by pickerTarget, and its listener routes the
     * result by the same field.
     */
    private void showDateOrTimePicker(boolean isAllDay)
    {
        L.infoWithTag("UI_CALENDAR",
                "CalendarAddScheduleActivity ->  isAllDay = " + isAllDay);
        if (isAllDay)
        {
            Date startDate = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            
            String startTimeStr;
            if (pickerTarget == 0)
            {
                startTimeStr = startTimeText.getText().toString();
            }
            else if (pickerTarget == 1)
            {
                startTimeStr = endTimeText.getText().toString();
            }
            else
            {
                startTimeStr = deadlineTimeText.getText().toString();
            }
            
            // The field text must parse with the date-only pattern; for the deadline it must be a
            // date, not a label.
            Date startTime = DateUtil.parseDate(startTimeStr,
                    "yyyy/MM/dd");
            startDate.setTime(startTime.getTime());
            calendar.setTime(startDate);
            MyDatePickerDialog DateDialog = new MyDatePickerDialog(this,
                    dateListener, calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            
            View customDialogTitle = getLayoutInflater().inflate(
                    R.layout.calendar_dialog_title, null);
            TextView titleTv = (TextView) customDialogTitle.findViewById(
                    R.id.calendar_dialog_title_tv);
            titleTv.setText(pickerTarget == 0 ? getResources().getString(
                    R.string.start_time_str) : (pickerTarget == 1 ? getResources().getString(
                    R.string.end_time_str) : getResources().getString(R.string.deadlinestr)));
            
            DateDialog.setCustomTitle(customDialogTitle);
            DateDialog.setCancelable(true);
            DateDialog.setCanceledOnTouchOutside(true);
            DateDialog.show();
            // Sized from the smaller screen side. A width of 0 becomes -2, which is WRAP_CONTENT
            // in the layout parameters.
            int width = dialogWidget.getWidthForScreen(screenWidth > screenHeight ? screenHeight
                    : screenWidth);
            L
                    .infoWithTag("UI_CALENDAR",
                            "CalendarAddScheduleActivity ->  dateDialog's width = " + width
                                    + ", if width = 0, should wrap_content.");
            DateDialog.getWindow().setLayout(width == 0 ? -2 : width, -2);
        }
        else
        {
            // Only start and end reach this branch from the shown calls, because the deadline row
            // always passes true.
            String dateTimeStr;
            if (pickerTarget == 0)
            {
                dateTimeStr = startTimeText.getText().toString();
            }
            else if (pickerTarget == 1)
            {
                dateTimeStr = endTimeText.getText().toString();
            }
            else
            {
                dateTimeStr = deadlineTimeText.getText().toString();
            }
            
            Date dateTime = DateUtil.parseDate(dateTimeStr,
                    "yyyy/MM/dd HH:mm");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateTime);
            
            String titleStr;
            if (pickerTarget == 0)
            {
                titleStr = getResources().getString(R.string.start_time_str);
            }
            else if (pickerTarget == 1)
            {
                titleStr = getResources().getString(R.string.end_time_str);
            }
            else
            {
                titleStr = getResources().getString(R.string.deadlinestr);
            }
            DateTimePickerDialog FullDateDialog = new DateTimePickerDialog(this,
                    calendar.getTimeInMillis(), titleStr);
            FullDateDialog
                    .setOnDateTimeSetListener(new com.huawei.anyoffice.mail.view.DateTimePickerDialog.OnDateTimeSetListener()
                    {
                        
                        @Override
                        public void onDateTimeSet(AlertDialog dialog, long millis)
                        {
                            L.infoWithTag("UI_CALENDAR",
                                    "CalendarAddScheduleActivity -> select time = " + millis);
                            String timeInStr = formatDateTime(Long.valueOf(millis));
                            switch (pickerTarget)
                            {
                                case 0:
                                    // The start takes the picked time as it is.
                                    // adjustEndAndDeadlineFromStart then pushes the end and the
                                    // deadline forward when they are now too early.
                                    startTimeText.setText(timeInStr);
                                    adjustEndAndDeadlineFromStart(millis);
                                    break;
                                case 1:
                                    setEndFromTime(millis);
                                    break;
                                case 2:
                                    setDeadlineFromTime(millis);
                                    break;
                                default:
                                    L.infoWithTag(
                                            "UI_CALENDAR",
                                            "CalendarAddScheduleActivity ->  onDateTimeSet default");
                            }
                        }
                    });
            FullDateDialog.show();
            int width = dialogWidget.getPopupWidth(screenWidth > screenHeight ? screenHeight
                    : screenWidth);
            FullDateDialog.getWindow().setLayout(width == 0 ? -2 : width, -2);
            
        }
    }
    
    /**
     * Date-only results for all-day mode. DatePicker months are 0-based, hence the +1 before
     * formatting.
     */
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day)
        {
            String dateStr = formatDate(year, (month + 1), day);
            L.infoWithTag("UI_CALENDAR",
                    "CalendarAddScheduleActivity -> select date is year = " + year
                            + ", monthOfYear = " + month + ", dayOfMonth = " + day);
            switch (pickerTarget)
            {
                case 0:
                    startTimeText.setText(dateStr);
                    adjustEndAndDeadlineFromDate(year, (month + 1), day);
                    break;
                case 1:
                    setEndFromDate(year, (month + 1), day);
                    break;
                case 2:
                    setDeadlineFromDate(year, (month + 1), day);
                    break;
                default:
                    L.infoWithTag("UI_CALENDAR",
                            "CalendarAddScheduleActivity ->  onDateSet default");
                    break;
            }
        }
    };
    
    /**
     * After a new timed start: if the end is earlier than the start, it becomes start plus one
     * hour. For a repeating schedule, a deadline date before start plus 25 hours moves to that
     * day. For example, start 22:00 with end 21:00 moves the end to 23:00 and the deadline to the
     * day after tomorrow's date only if it showed an earlier day.
     */
    private void adjustEndAndDeadlineFromStart(long millis)
    {
        L.infoWithTag("UI_CALENDAR",
                "CalendarAddScheduleActivity -> setEndAndDeadlineTime:" + millis);
        String endTime = endTimeText.getText().toString();
        Date date = DateUtil.parseDate(endTime,
                "yyyy/MM/dd HH:mm");
        if (date.getTime() < millis)
        {
            endTimeText.setText(formatDateTime(Long.valueOf(millis + 3600000)));
            if (repeatMode != 0)
            {
                String deadlineDate = deadlineTimeText.getText().toString();
                long newMillis = 0;
                newMillis = millis + 86400000 + 3600000;
                // The deadline parses to midnight of its day, so it is compared at day precision,
                // and the texts "None" or a count are skipped.
                if (isDeadlineDate(deadlineDate)
                        && DateUtil.parseDate(deadlineDate, "yyyy/MM/dd").getTime() < newMillis)
                {
                    deadlineTimeText.setText(formatDateTime(Long.valueOf(newMillis)).substring(0,
                            10));
                }
                
            }
        }
    }
    
    /**
     * After a new all-day start date: if it is later than the shown end date, the end becomes the
     * same date. A deadline earlier than one day after the start is moved to the day after the
     * selected date.
     */
    private void adjustEndAndDeadlineFromDate(int selectedYear, int selectedMonth,
            int selectedDay)
    {
        L.infoWithTag("UI_CALENDAR",
                "CalendarAddScheduleActivity -> setEndAndDeadlineTime:" + selectedYear + "year"
                        + selectedMonth + "month" + selectedDay + "day");
        Date startTime = DateUtil.parseDate(
                startTimeText.getText().toString(),
                "yyyy/MM/dd");
        if (startTime.getTime() > DateUtil.parseDate(
                endTimeText.getText().toString(), "yyyy/MM/dd").getTime())
        {
            Calendar cal = Calendar.getInstance();
            // Month is passed 0-based to Calendar. Adding one day rolls over month and year ends
            // as needed, so day 31 of a 31-day month becomes day 1 of the next month.
            cal.set(selectedYear, selectedMonth - 1, selectedDay);
            cal.add(Calendar.DAY_OF_MONTH, 1);
            endTimeText.setText(formatDate(selectedYear, selectedMonth, selectedDay));
            if (repeatMode != 0)
            {
                String deadline = deadlineTimeText.getText().toString();
                if (isDeadlineDate(deadline)
                        && DateUtil.parseDate(deadline, "yyyy/MM/dd").getTime()
                                < startTime.getTime() + 86400000)
                {
                    deadlineTimeText.setText(formatDate(cal.get(Calendar.YEAR),
                            cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)));
                }
                
            }
        }
    }
    
    /**
     * Sets the timed end, but never earlier than the start: an earlier pick copies the start text.
     * The deadline date is then re-clamped against the new end.
     */
    private void setEndFromTime(long millis)
    {
        L.infoWithTag("UI_CALENDAR",
                "CalendarAddScheduleActivity -> setEndtime:" + millis);
        String startTimeStr = startTimeText.getText().toString();
        Date start = DateUtil.parseDate(startTimeStr,
                "yyyy/MM/dd HH:mm");
        if (start.getTime() > millis)
        {
            endTimeText.setText(startTimeStr);
        }
        else
        {
            endTimeText.setText(formatDateTime(Long.valueOf(millis)));
        }
        
        String deadlineText = deadlineTimeText.getText().toString();
        if (isDeadlineDate(deadlineText))
        {
            // The deadline's own midnight is passed in, so setDeadlineFromTime only moves it when
            // it is now too close to the end.
            setDeadlineFromTime(DateUtil.parseDate(deadlineText, "yyyy/MM/dd").getTime());
        }
    }
    
    /**
     * Date-only version of setEndFromTime: the end date is never before the start date, and a
     * shown deadline date is re-clamped afterwards.
     */
    private void setEndFromDate(int selectedYear, int selectedMonth, int selectedDay)
    {
        L.infoWithTag("UI_CALENDAR",
                "CalendarAddScheduleActivity -> setEndTime:" + selectedYear + "year"
                        + selectedMonth + "month" + selectedDay + "day");
        
        String startTime = startTimeText.getText().toString();
        String endTime = formatDate(selectedYear, selectedMonth, selectedDay);
        if (DateUtil.parseDate(startTime, "yyyy/MM/dd").getTime() > DateUtil
                .parseDate(endTime, "yyyy/MM/dd").getTime())
        {
            endTimeText.setText(startTime);
        }
        else
        {
            endTimeText.setText(endTime);
        }
        
        String deadline = deadlineTimeText.getText().toString();
        if (isDeadlineDate(deadline))
        {
            Calendar ca = Calendar.getInstance();
            ca.setTime(DateUtil.parseDate(deadline, "yyyy/MM/dd"));
            setDeadlineFromDate(ca.get(Calendar.YEAR), ca.get(Calendar.MONTH) + 1,
                    ca.get(Calendar.DAY_OF_MONTH));
        }
        L.logMethodEnd();
    }
    
    /**
     * True when the deadline text shows a date, not "None" or a number of times.
     */
    private static boolean isDeadlineDate(String deadlineText)
    {
        // Both month and day need two digits, as formatDate and formatDateTime produce them.
        return Pattern.matches("\\d{4}/\\d{2}/\\d{2}", deadlineText);
    }
    
    /**
     * Keeps the deadline at least 24 hours after the end. With the end at 10:00 on some day and a
     * picked deadline at midnight of that day, end plus 24 hours is later, so the deadline becomes
     * the following day's date.
     */
    private void setDeadlineFromTime(long millis)
    {
        L.infoWithTag("UI_CALENDAR",
                "CalendarAddScheduleActivity -> setDeadlineTime deadline:" + millis);
        String endTime = endTimeText.getText().toString();
        long end = DateUtil
                .parseDate(endTime, "yyyy/MM/dd HH:mm").getTime();
        String deadline = null;
        if (end + 86400000 > millis)
        {
            // The first 10 characters of "yyyy/MM/dd HH:mm" are the date, the form the deadline
            // row shows.
            deadline = formatDateTime(Long.valueOf(end + 86400000)).substring(
                    0, 10);
            deadlineTimeText.setText(deadline);
        }
        else
        {
            deadline = formatDateTime(Long.valueOf(millis)).substring(0, 10);
            deadlineTimeText.setText(deadline);
        }
        
    }
    
    /**
     * Date-only version of setDeadlineFromTime. The end text is parsed as "yyyy/MM/dd", and a
     * picked date earlier than end plus one day is replaced by the day after the end.
     */
    private void setDeadlineFromDate(int selectedYear, int selectedMonth, int selectedDay)
    {
        L.infoWithTag("UI_CALENDAR",
                "CalendarAddScheduleActivity -> setDeadlineTime:" + selectedYear + "year"
                        + selectedMonth + "month" + selectedDay + "day");
        String endTime = endTimeText.getText().toString();
        String date = formatDate(selectedYear, selectedMonth, selectedDay);
        long end = DateUtil
                .parseDate(endTime, "yyyy/MM/dd").getTime();
        long dea = DateUtil
                .parseDate(date, "yyyy/MM/dd").getTime();
        String deadline = null;
        if (end + 86400000 > dea)
        {
            deadline = formatDateTime(Long.valueOf(end + 86400000)).substring(0, 10);
            deadlineTimeText.setText(deadline);
        }
        else
        {
            deadlineTimeText.setText(date);
        }
    }
    
    /**
     * Formats as year/MM/dd with zero padding, so month 3 and day 7 give "/03/07". Month is
     * expected 1-based.
     */
    private String formatDate(int selectedYear, int selectedMonth, int selectedDay)
    {
        L.infoWithTag("UI_CALENDAR",
                "CalendarAddScheduleActivity -> getDateString:" + selectedYear + "year"
                        + selectedMonth + "month" + selectedDay + "day");
        return "" + selectedYear + "/"
                + (selectedMonth < 10 ? ("0" + selectedMonth) : selectedMonth) + "/"
                + (selectedDay < 10 ? ("0" + selectedDay) : selectedDay);
    }
    
    /**
     * Formats epoch milliseconds as "yyyy/MM/dd HH:mm" in the default time zone.
     * DateFormat.format(Object) accepts a Number as milliseconds, so the Long is passed as it is.
     */
    public static String formatDateTime(Long millisecond)
    {
        L.infoWithTag("UI_CALENDAR",
                "CalendarAddScheduleActivity ->  getStringDate");
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy/MM/dd HH:mm", Locale.getDefault());
        return format.format(millisecond);
        
    }
    
    /**
     * Runs saveSchedule on a worker thread, shows progress and blocks touches in onPreExecute,
     * then reports, syncs and closes in onPostExecute.
     */
    class AddScheduleAsyncTask extends AsyncTask<Boolean, Object, String>
    {
        /**
         * Shadows the activity's isEdit. doInBackground sets it, and onPostExecute, which runs
         * after doInBackground returns, reads it.
         */
        boolean isEdit;
        
        public AddScheduleAsyncTask(Context context)
        {
            L.infoWithTag("UI_CALENDAR",
                    "CalendarAddScheduleActivity ->  new AddScheduleAsyncTask");
        }
        
        @Override
        protected String doInBackground(Boolean... params)
        {
            L
                    .infoWithTag("UI_CALENDAR",
                            "CalendarAddScheduleActivity ->  doInBackground");
            // Returns "0" on success and "-1" on failure; onPostExecute branches on exactly "0".
            String result = saveSchedule(params[0]);
            isEdit = params[0];
            return result;
        }
        
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            L.infoWithTag(
                    "UI_CALENDAR",
                    "CalendarAddScheduleActivity ->  onPostExecute result = " + result);
            
            // The tracker gets the error code and the milliseconds since the finish tap.
            Map<String, String> params = new HashMap<String, String>();
            params.put("errorcode", result);
            params.put("AddScheduleTimeToken",
                    String.valueOf(System.currentTimeMillis() - saveStartMillis));
            
            String name = isEdit ? "AddUpdateCalendar" : "UpdateCalendar";
            TrackerSendUtil.getInstance().sendTracker(name, "AnyMail",
                    "isEdit : " + isEdit, params);
            // Progress and overlay are removed before either outcome is handled, so a failed save
            // leaves the form usable again.
            dialogWidget.hideMessage();
            overlapView.setVisibility(View.GONE);
            
            Gson gson = new Gson();
            // The intent is addressed to CalendarWidget, with the action chosen by update or
            // create.
            Intent broadData = new Intent(CalendarAddScheduleActivity.this, CalendarWidget.class);
            
            broadData.setAction(isEdit ? "calendar_widget_update"
                    : "calendar_widget_refresh");
            
            if (!isEdit)
            {
                // A sending notification appears when invitees were kept, before the result is
                // checked.
                if (schedule.getPersons() != null && schedule.getPersons().size() > 0)
                {
                    dialogWidget.showSendingNotification();
                }
                if ("0".equals(result))
                {
                    // The id from createSchedule is needed for the system calendar insert and the
                    // widget payload.
                    schedule.setId(createdScheduleId);
                    CalendarContractUtil.getInstance(getApplicationContext())
                            .insertCalendarByScheduleId(createdScheduleId,
                                    schedule.getExceptionStart());
                    // The month view is flagged to reload the next time it checks.
                    CalendarMonthActivity.setNeedRefresh(true);
                    finish();
                    if (fromOtherApp)
                    {
                        moveTaskToBack(true);
                        if (!appIsAlive)
                        {
                            AppUtil.getInstance().exitApp(CalendarAddScheduleActivity.this);
                        }
                    }
                    else
                    {
                        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    }
                    // The widget is updated only when MessageService holds a schedule list. The
                    // receiver must hold the named permission to get the broadcast.
                    if (MessageService.getScheduleList() != null)
                    {
                        schedule.setId(createdScheduleId);
                        broadData.putExtra("ScheduleBDJson", gson.toJson(schedule));
                        getBaseContext().sendBroadcast(broadData,
                                "com.huawei.anyoffice.mail.REGISTER_BROADCAST");
                        
                    }
                }
                else
                {
                    // A failure clears saving so the user can retry, and the screen stays open
                    // with the entered data.
                    saving = false;
                    dialogWidget.showToast(
                            getResources().getString(R.string.create_schedule_failed),
                            toastDuration);
                }
                
            }
            else
            {
                // Updates use the original scheduleId together with the exception start, so an
                // occurrence edit syncs only that occurrence.
                if ("0".equals(result))
                {
                    CalendarContractUtil
                            .getInstance(getApplicationContext()).updateCalendarByScheduleId(
                                    scheduleId, schedule.getExceptionStart());
                    CalendarMonthActivity.setNeedRefresh(true);
                    // RESULT_OK tells the opening screen that the schedule changed.
                    setResult(RESULT_OK);
                    finish();
                    if (fromOtherApp)
                    {
                        moveTaskToBack(true);
                        if (!appIsAlive)
                        {
                            AppUtil.getInstance().exitApp(CalendarAddScheduleActivity.this);
                        }
                    }
                    
                    if (MessageService.getScheduleList() != null)
                    {
                        broadData.putExtra("ScheduleBDJson", gson.toJson(schedule));
                        getBaseContext().sendBroadcast(broadData,
                                "com.huawei.anyoffice.mail.REGISTER_BROADCAST");
                        
                    }
                    
                }
                else
                {
                    saving = false;
                    dialogWidget.showToast(
                            getResources().getString(R.string.update_schedule_failed),
                            toastDuration);
                }
            }
            
        }
        
        @Override
        protected void onPreExecute()
        {
            // Runs on the main thread before the background work. saving is set here, so a second
            // tap before the work begins is already blocked.
            super.onPreExecute();
            L.infoWithTag("UI_CALENDAR",
                    "CalendarAddScheduleActivity ->  onPreExecute");
            
            hideSoftInput();
            dialogWidget.showMessage(editButtonText, 2);
            
            overlapView.setVisibility(View.VISIBLE);
            saving = true;
        }
        
    }
    
    /**
     * Builds a fresh CalendarScheduleBD from the form and the recurrence rule. It creates it or
     * updates it through CalendarBSImpl and returns "0" on success or "-1" otherwise. It runs from
     * doInBackground.
     */
    private String saveSchedule(boolean isEdit)
    {
        L
                .infoWithTag("UI_CALENDAR", "CalendarAddScheduleActivity ->  addScedule function");

        String subject = titleEditText.getText().toString();
        String location = positionEditText.getText().toString();
 
        String summary = remarkEditText.getText().toString();
        String repeatModeStr = String.valueOf(repeatMode);
        String triggerTimeStr = String.valueOf(remindMinutes);

        // The organizer's name and address come from the mail server settings; the address is also
        // removed from the invitees below.
        PersonBD organizer = new PersonBD();
        organizer.setDisplayName(SettingsBSImpl.getInstance().getMailServerSettings().getUserName());
        String address = SettingsBSImpl.getInstance().getMailServerSettings().getMailAddress();
        organizer.setAddress(address);
        String startTimeStr = startTimeText.getText().toString();
        String endTimeStr = endTimeText.getText().toString();
        // The start is parsed with the pattern that matches the current allDay mode, the same way
        // validateInput parsed it.
        long startTime = DateUtil.parseDate(startTimeStr,
                allDay ? "yyyy/MM/dd"
                        : "yyyy/MM/dd HH:mm").getTime();
        long endTime = 0;
        // An all-day end is stored as midnight after the shown last day. This undoes the 1 ms step
        // back in setStartAndEndTime.
        if (allDay)
        {
            Calendar cal = Calendar.getInstance();
            cal.setTime(DateUtil.parseDate(endTimeStr,
                    "yyyy/MM/dd"));
            cal.add(Calendar.DAY_OF_MONTH, 1);
            endTime = cal.getTimeInMillis();
        }
        else
        {
            endTime = DateUtil.parseDate(endTimeStr,
                    "yyyy/MM/dd HH:mm").getTime();
        }
        
        long deadline = 0;
        // The deadline is only read when repeating and showing a date ("None" or a number of
        // times is no end date); 0 means none and is saved as an empty string.
        String deadlineText = deadlineTimeText.getText().toString();
        if (repeatMode != 0 && isDeadlineDate(deadlineText))
        {
            L.logWithTag(3, "UI_CALENDAR", " deadlineDate = " + deadlineText);
            deadline = DateUtil.parseDate(deadlineText,
                    "yyyy/MM/dd").getTime();
        }
        // A new object for every save. onPostExecute reads this instance, not the one the form was
        // filled from.
        schedule = new CalendarScheduleBD();
        schedule.setSubject(subject);
        schedule.setLocation(location);
        if (selectedPersons != null && selectedPersons.size() != 0)
        {
            // the organizer is not added to the invite list
            selectedPersons = removeSelfAndDuplicates(selectedPersons, address);

            // When filtering leaves nobody, no invitee list is set.
            if (selectedPersons.size() > 0)
            {
                schedule.setPersons(selectedPersons);
            }
        }
        schedule.setSummary(summary);
        schedule.setCreator(organizer);
        // The saving user is always the organizer.
        schedule.setIsOrganizer(String.valueOf(1));

        schedule.setRepeatMode(repeatModeStr);
        schedule.setTriggerTime(triggerTimeStr);
        // Start and end go to the server in whole seconds.
        schedule.setStart(String.valueOf(startTime/1000));
        // A single-occurrence edit names that occurrence: the stored exception start, or the
        // current start when it is still "0". Series edits and creates send "0".
        if (editOnly)
        {
            if ("0".equals(exceptionStart))
            {
                schedule.setExceptionStart(currentStartTime);
            }
            else
            {
                schedule.setExceptionStart(exceptionStart);
            }
        }
        else
        {
            schedule.setExceptionStart("0");
        }

        schedule.setEnd(String.valueOf(endTime/1000));
        if (isEdit)
        {
            // Only updates carry an id; createSchedule returns the new one.
            schedule.setId(scheduleId);
        }

        // deadline runs until the last second of the chosen day
        schedule.setDeadline(deadline == 0 ? "" : String.valueOf(deadline/1000 + 86399));
        L.logWithTag(3, "UI_CALENDAR", "CalendarAddScheduleActivity -> isAllDay = "
                + allDay);
        schedule.setIsAllDayEvent(allDay ? "1" : "0");
        // pickerTarget keeps its last value, so this runs when the last picker opened was the
        // deadline date and a date is still shown. The end date then becomes the until time and
        // any occurrence count is cleared.
        if (pickerTarget == 2 && deadline != 0)
        {
            L.logWithTag(3, "UI_CALENDAR",
                    "deadlineTime = " + deadlineTimeText.getText().toString());
            recur.setUntil(schedule.getDeadline());
            recur.setOccurrences("0");
        }

        // buildRecur also reads repeatMode and the start text, and mutates the recur field it
        // returns.
        CalendarRecurBD recExceptionRst = buildRecur(schedule);
        schedule.setHasRecur(recExceptionRst);

        String result;
        if (!isEdit)
        {
            CalendarScheduleBD EASSchedule = CalendarBSImpl.getInstance().createSchedule(schedule);
            if ("0".equals(EASSchedule.getErrorCode()))
            {
                createdScheduleId = EASSchedule.getId();
                result = "0";
            }
            else
            {
                result = "-1";
            }

        }
        else
        {
            String error = CalendarBSImpl.getInstance().updateSchedule(schedule);
            if ("0".equals(error))
            {
                result = "0";
            }
            else
            {
                result = "-1";
            }
        }
        return result;
    }
    
    /**
     * Returns an empty rule for mode 0. Otherwise it fills the shared recur with "0" defaults
     * where fields are empty and sets type, interval and day fields for the chosen mode, then
     * returns that same object.
     */
    private CalendarRecurBD buildRecur(CalendarScheduleBD schedule)
    {
        CalendarRecurBD recurEx = null;
        int repeatModeChange = Integer.parseInt(schedule.getRepeatMode());
        if (repeatModeChange == 0)
        {
            recurEx = new CalendarRecurBD();
        }
        else
        {
            // A rule that already has a type, from the stored schedule or the custom screen, is
            // kept as it is through case 6, unless a non-custom mode was picked in this session.
            if (!TextUtils.isEmpty(recur.getRecurType()))
            {
                repeatModeChange = 6;
            }
            
            if (TextUtils.isEmpty(recur.getUntil()))
            {
                recur.setUntil("0");
            }
            
            if (TextUtils.isEmpty(recur.getOccurrences()))
            {
                recur.setOccurrences("0");
            }
            recur.setCalendarType("0");
            recur.setFirstDayOfWeek("0");
            recur.setIsLeapMonth("0");
            
            if (TextUtils.isEmpty(recur.getDayOfWeek()))
            {
                recur.setDayOfWeek("0");
            }
            
            if (TextUtils.isEmpty(recur.getDayOfMonth()))
            {
                recur.setDayOfMonth("0");
            }
            
            if (TextUtils.isEmpty(recur.getWeekOfMonth()))
            {
                recur.setWeekOfMonth("0");
            }
            
            L.logWithTag(3, "UI_CALENDAR",
                    " repeatModeChanged isSelected = " + repeatModeChanged);
            // A mode picked this session replaces the kept rule. The flag is cleared so a second
            // save keeps the rule built by the first one.
            if (repeatMode != 6)
            {
                if (repeatModeChanged)
                {
                    repeatModeChanged = false;
                    repeatModeChange = repeatMode;
                }
            }
            
            L.logWithTag(3, "UI_CALENDAR",
                    " repeatModeChanged = " + repeatModeChange);
            Calendar starttime_c = Calendar.getInstance();
            starttime_c
                    .setTime(DateUtil.parseDate(
                            startTimeText.getText().toString(),
                            allDay ? "yyyy/MM/dd"
                                    : "yyyy/MM/dd HH:mm"));
            // DAY_OF_WEEK runs 1 for Sunday through 7, so the minus 1 below gives 0 to 6 for
            // transToCDayOfWeek.
            int dayOfWeek = starttime_c.get(Calendar.DAY_OF_WEEK);
            String dayNumStr;
            switch (repeatModeChange)
            {
                case 0:
                    break;
                // Mode 1, whose period validateInput treats as one day, becomes type "0" with
                // interval 1.
                case 1:
                    recur.setRecurType("0");
                    recur.setInterval("1");
                    break;
                // Mode 2, with a 7-day period in validateInput, becomes type "1" on the start's
                // weekday with interval 1; mode 3 is the same with interval 2.
                case 2:
                    ArrayList<Integer> weekList = new ArrayList<Integer>();
                    recur.setRecurType("1");
                    recur.setInterval("1");
                    weekList.add(dayOfWeek - 1);
                    recur.setDayOfWeek(DateUtil.transToCDayOfWeek(weekList));
                    break;
                case 3:
                    ArrayList<Integer> towWeekList = new ArrayList<Integer>();
                    recur.setRecurType("1");
                    towWeekList.add(dayOfWeek - 1);
                    recur.setDayOfWeek(DateUtil.transToCDayOfWeek(towWeekList));
                    recur.setInterval("2");
                    break;
                // Mode 4 becomes type "2" on the start's day of month, and mode 5 becomes type "5"
                // on the start's month, given 1-based.
                case 4:
                    recur.setRecurType("2");
                    recur.setInterval("1");
                    dayNumStr = starttime_c.get(Calendar.DAY_OF_MONTH) + "";
                    recur.setDayOfMonth(dayNumStr);
                    break;
                case 5:
                    recur.setInterval("1");
                    recur.setRecurType("5");
                    dayNumStr = (starttime_c.get(Calendar.MONTH) + 1) + "";
                    recur.setMonthOfYear(dayNumStr);
                    break;
                case 6:
                    break;
                default:
                    break;
            }
            recurEx = recur;
        }
        return recurEx;
    }
    
    /**
     * Returns a new list in the original order. It drops people with empty addresses, duplicates
     * by equals, and anyone whose address equals the organizer's, compared case-sensitively.
     */
    private ArrayList<PersonBD> removeSelfAndDuplicates(ArrayList<PersonBD> list, String address)
    {
        L.infoWithTag("UI_CALENDAR",
                "CalendarAddScheduleActivity -> removeDuplicateElements");
        PersonBD element;
        ArrayList<PersonBD> result = new ArrayList<PersonBD>();
        
        for (Iterator<PersonBD> iterator = list.iterator(); iterator.hasNext();)
        {
            element = iterator.next();
            if (!TextUtils.isEmpty(element.getAddress()) && !result.contains(element)
                    && !element.getAddress().equals(address))
            {
                result.add(element);
            }
        }
        return result;
    }
    
    /**
     * Checks in order: a non-empty title, an end not before the start, a deadline after the end's
     * day, and an event no longer than one repeat period. The first failure shows a toast and
     * returns false.
     */
    private boolean validateInput()
    {
        if (TextUtils.isEmpty(titleEditText.getText().toString()))
        {
            dialogWidget.showToast(getResources().getString(R.string.title_is_empty),
                    toastDuration);
            return false;
        }
        // check start time and end time
        String startTime = startTimeText.getText().toString();
        Calendar sca = Calendar.getInstance();
        sca.setTime(DateUtil.parseDate(startTime, allDay ? "yyyy/MM/dd"
                : "yyyy/MM/dd HH:mm"));
        String endTime = endTimeText.getText().toString();
        Calendar eca = Calendar.getInstance();
        eca.setTime(DateUtil.parseDate(endTime, allDay ? "yyyy/MM/dd"
                : "yyyy/MM/dd HH:mm"));
        // Equal start and end times pass; only an end strictly before the start fails.
        if (eca.before(sca))
        {
            dialogWidget.showToast(
                    getResources().getString(R.string.start_time_after_end_time),
                    toastDuration);
            return false;
        }
        else
        {
            // Only checked when the deadline was picked as a date and no label has replaced it.
            String deadline = deadlineTimeText.getText().toString();
            // The deadline is checked only after the date dialog was the last picker used and the
            // row still shows a date or is empty.
            if (repeatMode != 0 && pickerTarget == 2
                    && (TextUtils.isEmpty(deadline) || isDeadlineDate(deadline)))
            {
                if (TextUtils.isEmpty(deadline))
                {
                    dialogWidget.showToast(
                            getResources().getString(R.string.deadline_time_is_null),
                            toastDuration);
                    return false;
                }
                Calendar dca = Calendar.getInstance();
                dca.setTime(DateUtil.parseDate(deadline, "yyyy/MM/dd"));
                // ca takes the end's date but keeps the current time of day, so it is after the
                // deadline's midnight even on the same day. The deadline must therefore fall on a
                // later day than the end.
                Calendar ca = Calendar.getInstance();
                ca.set(eca.get(Calendar.YEAR), eca.get(Calendar.MONTH),
                        eca.get(Calendar.DAY_OF_MONTH));
                if (ca.after(dca))
                {
                    dialogWidget.showToast(
                            getResources().getString(R.string.end_time_before_deadline_time),
                            toastDuration);
                    return false;
                }
            }
            
            long d1 = sca.getTimeInMillis();
            
            long d2 = 0;
            
            if (allDay)
            {
                // All-day ends are made exclusive here too, so a one-day event spans exactly one
                // day.
                eca.add(Calendar.DAY_OF_MONTH, 1);
                d2 = eca.getTimeInMillis();
            }
            else
            {
                d2 = eca.getTimeInMillis();
            }
            // between_days is the number of whole days, truncated, and isDays marks an exact
            // multiple. From 10:00 to 11:00 the next day is 25 hours: 1 day, not exact.
            int between_days = (int) ((d2 - d1) / (1000 * 3600 * 24));
            boolean isDays = false;
            if ((d2 - d1) % (1000 * 3600 * 24) == 0)
            {
                isDays = true;
            }
            int year = sca.get(Calendar.YEAR);
            int daysNum = 28;
            int yearDays = 365;
            
            // Gregorian leap-year rule for the start's year. February's length sets the month
            // threshold, and the year length sets the year threshold.
            if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0)
            {
                daysNum = 29;
                yearDays = 366;
            }
            
            // the event must not last longer than one repeat period
            String errorMsg = getResources().getString(R.string.schedule_repeat_error);
            L.infoWithTag("UI_CALENDAR",
                    "CalendarAddScheduleActivity -> dif:" + between_days + ", divisible:"
                            + isDays);
            // Up to exactly one day passes for any mode. Beyond that, longer than 1 day rejects
            // mode 1, 7 days rejects modes 1–2, 14 days rejects 1–3, daysNum days rejects 1–4 and
            // yearDays days rejects 1–5. Modes 0 and 6 are never rejected. For example, exactly 8
            // days rejects modes 1 and 2 only.
            if (between_days == 0 || (between_days == 1 && isDays))
            {
            
            }
            else if ((between_days == 1 && !isDays) || between_days > 1)
            {
                if (between_days < 7 || (between_days == 7 && isDays))
                {
                    if (repeatMode == 1)
                    {
                        dialogWidget.showToast(errorMsg, toastDuration);
                        return false;
                    }
                }
                else if ((between_days == 7 && !isDays) || between_days > 7)
                {
                    if (between_days < 14 || (between_days == 14 && isDays))
                    {
                        if (repeatMode == 1 || repeatMode == 2)
                        {
                            dialogWidget.showToast(errorMsg, toastDuration);
                            return false;
                        }
                    }
                    else if ((between_days == 14 && !isDays) || between_days > 14)
                    {
                        if (between_days < daysNum || (between_days == daysNum && isDays))
                        {
                            if (repeatMode == 1 || repeatMode == 2
                                    || repeatMode == 3)
                            {
                                dialogWidget.showToast(errorMsg, toastDuration);
                                return false;
                            }
                        }
                        else if ((between_days == daysNum && !isDays) || between_days > daysNum)
                        {
                            if (between_days < yearDays
                                    || (between_days == yearDays && isDays))
                            {
                                if (repeatMode == 1 || repeatMode == 2
                                        || repeatMode == 3
                                        || repeatMode == 4)
                                {
                                    dialogWidget.showToast(errorMsg, toastDuration);
                                    return false;
                                    
                                }
                            }
                            else if ((between_days == yearDays && !isDays)
                                    || between_days > yearDays)
                            {
                                if (repeatMode == 1 || repeatMode == 2
                                        || repeatMode == 3
                                        || repeatMode == 4 || repeatMode == 5)
                                {
                                    dialogWidget.showToast(errorMsg, toastDuration);
                                    return false;
                                    
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * View.isShown is true only when the row and all its ancestors are visible, so the text is
     * left alone while the row is hidden.
     */
    private void setDeadlineTimeToNone()
    {
        L.infoWithTag("UI_CALENDAR",
                "CalendarAddScheduleActivity -> setDeadlineTime");
        if (deadlineLayout.isShown())
        {
            deadlineTimeText.setText(getResources().getString(R.string.none));
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        L.logTagged("UI_CALENDAR", "CalendarAddScheduleActivity ->  onActivityResult");
        // Handles the invite screen's result. Any other result code for this request leaves the
        // invitees unchanged.
        if (requestCode == Constant.CALENDAR_ADD_SCHEDULE_REQUESTCODE
                && resultCode == Constant.CALENDAR_INVITE_RESULTCODE)
        {
            // The returned list replaces selectedPersons as a new object, so initialPersons keeps
            // the old list for hasChanges.
            selectedPersons = (ArrayList<PersonBD>) data
                    .getSerializableExtra("selectedPerson");
            if (selectedPersons != null && selectedPersons.size() != 0)
            {
                invitersText.setText("" + selectedPersons.size());
            }
            else
            {
                invitersText.setText(getResources().getString(R.string.none));
            }
            
        }
        
        // Handles the custom repeat screen's result. The edited rule replaces recur, and the
        // "from" extra supplies the repeat label.
        if (requestCode == Constant.CALENDAR_ADD_SCHEDULE_CUSTOM_REQUESTCODE
                && resultCode == Constant.CALENDAR_CUSTOM_RESULTCODE)
        {
            recur = (CalendarRecurBD) data.getSerializableExtra("calendarRecurBD");
            if (recur == null)
            {
                L.logWithTag(1, "CalendarAddScheduleActivity -> ", "calendar recur is null");
            }
            else
            {
                L.logWithTag(3, "CalendarAddScheduleActivity -> ",
                        "onActivityResult -> calendarRecurBD = "
                        + recur.getInterval());
                repeatText.setText(data.getStringExtra("from"));
            }
        }
        
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Auto-repeat events of a held back key are ignored; only the first press is handled.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            L
                    .logTagged("UI_CALENDAR",
                            "CalendarAddScheduleActivity -> press KEYCODE_BACK");
            // While a save runs, back is consumed and does nothing.
            if (!saving)
            {
                handleBack(isEdit);
            }
            // Consumed: handleBack closes the screen or asks first, so the key must not close it too.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    private void hideSoftInput()
    {
        L.infoWithTag("UI_CALENDAR",
                "CalendarAddScheduleActivity -> hideSoftInput");
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when a focused view supplies a window token.
        if (imm.isActive() && getCurrentFocus() != null)
        {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    
    /**
     * True when any field differs from its snapshot. Invitees count only when at least one list is
     * non-empty and List.equals, comparing element by element in order, finds a difference; two
     * empty lists count as unchanged.
     */
    private boolean hasChanges()
    {
        return !initialSubject.equals(titleEditText.getText().toString())
                || !initialLocation.equals(positionEditText.getText().toString())
                || wasAllDay != allDay
                || !initialStartText.equals(startTimeText.getText().toString())
                || !initialEndText.equals(endTimeText.getText().toString())
                || ((initialPersons.size() != 0 || selectedPersons.size() != 0) && !initialPersons
                        .equals(selectedPersons)) || savedRepeatMode != repeatMode
                || savedRemindMinutes != remindMinutes
                || !initialSummary.equals(remarkEditText.getText().toString());
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Resets the flag so nothing later in this instance treats it as launched by another app.
        fromOtherApp = false;
    }
    
    // swallows touches on the overlay shown while saving
    private static class OnTouchListenerImplementation implements View.OnTouchListener
    {
        /**
         * Returning true consumes every touch, so the views beneath the overlay get no input while
         * a save runs.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            return true;
        }
    }
}
