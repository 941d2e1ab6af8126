/*
 * Shows the user's schedules as a list drawn by a local HTML page in a WebView, with header
 * buttons for today, adding a schedule, a settings popup and switching to the month view. onCreate
 * may replay the launch intent as StartActivity when the network is not ready, or forward it to
 * the detail or add screen, then registers for "updateCalendar" broadcasts and prepares the
 * WebView. onResume and each broadcast start an AsyncTask that computes a four-week range for a
 * date, builds escaped schedule JSON into jsonData and then loads taskList.html. Page script can
 * reach drawListChart through a prompt message, which hands jsonData to drawListTask on the UI
 * thread, and can also call the bridge object named "webview" directly.
 */
package com.huawei.anyoffice.mail.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bs.impl.CalendarBSImpl;
import com.huawei.anyoffice.mail.utils.DateUtil;
import com.huawei.anyoffice.mail.utils.JsUtil;
import com.huawei.anyoffice.mail.utils.TrackerSendUtil;
import com.huawei.anyoffice.mail.view.SetPopupWindow;
import com.huawei.anyoffice.mail.widget.Widget;
import com.huawei.anyoffice.sdk.ui.SDKBaseActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the range, the JSON and the running task as state shared between the worker thread of
 * UpdateScheduleMapListAsyncTask and the UI thread; a static marker records whether an instance is
 * between setup and onDestroy.
 */
@SuppressLint("SetJavaScriptEnabled")
public class CalendarListActivity extends SuperActivity
{
    private WebView webView = null;

    private Widget widget = null;

    /**
     * Created while the activity is constructed on the main thread, so it posts there; the bridge
     * methods use it because WebView calls them on a background thread.
     */
    private Handler handler = new Handler();
    
    /**
     * The most recent load; loadSchedules cancels it before starting another, and
     * onAttachedToWindow reads its status.
     */
    private UpdateScheduleMapListAsyncTask updateTask;

    /**
     * Escaped JSON for the current range, written on the worker thread by fetchJson and read on
     * the UI thread by drawListChart to build a JS string literal.
     */
    private String jsonData = "";

    private SetPopupWindow setPopupWindow = null;

    private LayoutInflater layoutInflater = null;

    /**
     * Natural width of setAnchor; with popupXOffset it gives the dropdown's x offset.
     */
    private int popupWidth;

    private int popupXOffset;

    private LinearLayout setAnchor;

    /**
     * Starting value only; calculateWeekRange replaces both ends before every fetch.
     */
    private long rangeStart = DateUtil.parseDate("2014-07-27 00:00:00", "yyyy-MM-dd HH:mm:ss").getTime();
    
    private long rangeEnd = DateUtil.parseDate("2014-08-31 23:59:59", "yyyy-MM-dd HH:mm:ss").getTime();

    /**
     * Passed to getScheduleList together with the range on each fetch.
     */
    private int maxItems = 500;

    /**
     * Scratch calendar reused by calculateWeekRange; the add calls move it, so after a call it
     * sits on the Saturday of the chosen week.
     */
    private Calendar calendar = Calendar.getInstance();

    private String logTag = "CalendarListActivity -> ";
    
    /**
     * Set when the user switches to the month view, so neither the click handler nor onDestroy
     * stores "CalendarListView" as the saved view.
     */
    private boolean jumpedToMonth = false;

    private LinearLayout addButton;

    private LinearLayout setButton;

    private View overlapView;

    /**
     * Maps the "obj" name in a prompt message to the object that handles it; only "jsInterface" is
     * put here.
     */
    private HashMap<String, Object> jsInterfaces = new HashMap<String, Object>();
    
    private CalendarBroadcastReceiver receiver;

    /**
     * Non-null from onCreate, once past the redirect, until onDestroy; read through getAvailable.
     */
    private static Object availableObject = null;
    
    private LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
    
    /**
     * Exposed to page script as "webview" and also used by the today button.
     */
    private JavaScriptInterface jsInterface;

    private View.OnClickListener todayClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            L.logTagged("UI_CALENDAR", logTag + "onClick today");
            jsInterface.scrollToToday();
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        L.logWithTag(3, "UI_CALENDAR", logTag + "onCreate Start");
        super.onCreate(savedInstanceState);

        SDKBaseActivity.setNotStartTimer(false);
        setContentView(R.layout.schedule_time_list);
        widget = new Widget(CalendarListActivity.this);

        // Without a launch intent setup stops here, so the receiver, popup and WebView are never
        // prepared.
        if ( getIntent() == null )
        {
            return;
        }
        Bundle arguments = getIntent().getExtras();
        // When the network is not ready and fromType is a push, the widget or a third party, the
        // intent is replayed as StartActivity with destination "toCalendarDetails" and this
        // activity finishes; any other fromType falls through to normal setup.
        if ( !((AnyMailApplication) getApplicationContext()).isNetworkReady() && null != arguments )
        {
            String fromType = arguments.getString("fromType");
            if ( null != fromType )
            {
                // Cloned so its extras, such as schedule_id and fromType, travel with it while
                // this activity's own intent is left unchanged.
                Intent tmpIntent = (Intent) getIntent().clone();
                tmpIntent.setClass(this, StartActivity.class);
                // NEW_TASK with CLEAR_TASK makes StartActivity the root of a fresh task.
                tmpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                tmpIntent.putExtra("toDst", "toCalendarDetails");
                
                L.infoWithTag("UI_START", logTag + "fromType:" + fromType);
                if ( fromType.equals("fromPush")
                        || fromType.equals("fromWidget")
                        || fromType.equals("fromThirdParty") )
                {
                    startActivity(tmpIntent);
                    finish();
                    return;
                }
            }
        }

        // Set only after the redirect check, so a redirected launch leaves the marker as it was.
        setAvailable(new Object());

        Intent intent = null;
        if ( arguments != null )
        {
            String intentName = arguments.getString("toDst");
            if ( intentName != null )
            {
                // This activity is not finished, so it stays below the started screen and
                // completes its own setup.
                if ( intentName.equals("toCalendarDetails") )
                {
                    L.infoWithTag("UI_START", logTag + "onCreate SCHEDULE jump2CalendarScheduleDetailActivity");
                    intent = new Intent(CalendarListActivity.this, CalendarScheduleDetailActivity.class);
                    intent.putExtra("schedule_id", getIntent().getStringExtra("schedule_id"));
                    String fromType = getIntent().getStringExtra("fromType");
                    if (null != fromType)
                    {
                        intent.putExtra("fromType", fromType);
                    }
                    TrackerSendUtil.getInstance().sendTracker("clickCalendarItem", "AnyMail",
                            "Click calendarDayBtn, show calendarDayListView", null);
                    startActivity(intent);
                }
                else if ( intentName.equals("toWriteCalendar") )
                {
                    intent = new Intent(CalendarListActivity.this, CalendarAddScheduleActivity.class);
                    // Copies every launch extra to the add screen, so values given by the caller
                    // reach it.
                    intent.putExtras(arguments);
                    startActivity(intent);
                }
            }
            else
            {
                L.infoWithTag("SharedCalendar", logTag + "onCreate toDst is null");
            }
        }
        
        // init receiver
        receiver = new CalendarBroadcastReceiver();
        // Unregistered in onDestroy; each "updateCalendar" broadcast reloads the range for today.
        IntentFilter intentFilter = new IntentFilter("updateCalendar");
        localBroadcastManager.registerReceiver(receiver, intentFilter);
        
        webView = (WebView) findViewById(R.id.web_show);
        webView.setFocusable(false);
        // The WebView is drawn without hardware acceleration.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        
        // onResume loads schedules only when CalendarMonthActivity.isNeedRefresh() is
        // true, and then calls setNeedRefresh(false).
        CalendarMonthActivity.setNeedRefresh(true);
        
        this.overlapView = findViewById(R.id.overlap);
        // setOnClickListener makes the view clickable even with a null listener, so while the
        // overlay is visible it takes touches meant for the views below.
        overlapView.setOnClickListener(null);

        initScreenInfo();
        showProtocolChangedDialog();
        initWebView();

        L.infoWithTag("UI_CALENDAR", logTag + "onCreate End");
    }
    
    // Init the header and tab views.
    private void initScreenInfo()
    {
        ((TextView) findViewById(R.id.header_title_calendar_month)).setText(R.string.schedule_list);
        LinearLayout today = (LinearLayout) findViewById(R.id.calendar_today);
        setAnchor = (LinearLayout) findViewById(R.id.add_set_pop_location);
        today.setOnClickListener(todayClickListener);

        LinearLayout listTime = (LinearLayout) findViewById(R.id.calendar_schedule_list);
        ((ImageView) findViewById(R.id.calendar_schedule_list_iv)).setImageResource(R.drawable.list_on);
        // The list tab is the current screen, so it is disabled and shows its selected icon.
        listTime.setEnabled(false);

        addButton = (LinearLayout) findViewById(R.id.head_add);
        addButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(final View v)
            {
                L.logTagged("UI_CALENDAR", logTag + "toAddSchedule");
                Intent intent2Add = new Intent(CalendarListActivity.this, CalendarAddScheduleActivity.class);
                startActivity(intent2Add);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

                TrackerSendUtil.getInstance().sendTracker("clickCalendarAdd", "AnyMail",
                        "Click calendarAddBtn, show calendarAddView", null);
            }
        });
        setButton = (LinearLayout) findViewById(R.id.head_set);
        setButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                L.logTagged("UI_CALENDAR", logTag + "onClick set");

                // The x offset is the anchor width minus the popup width, which lines the popup's
                // right edge up with the anchor's; an anchor of 200 px and a popup of 150 px give
                // an offset of 50.
                setAnchor.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                popupWidth = setAnchor.getMeasuredWidth();
                popupXOffset = setPopupWindow.measureWidth();

                initAppNames();
                TrackerSendUtil.getInstance().sendTracker("clickCalendarSet", "AnyMail",
                        "Click menuBtn, show menuView", null);
            }
        });

        LinearLayout weekTime = (LinearLayout) findViewById(R.id.calendar_schedule_time);
        ((ImageView) findViewById(R.id.calendar_schedule_time_iv)).setImageResource(R.drawable.date_off);
        weekTime.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                L.logTagged("UI_CALENDAR", logTag + "to CalendarMonthActivity");
                
                // Set before saveCalendarModel, so that call and the one in onDestroy write
                // nothing.
                jumpedToMonth = true;
                saveCalendarModel();
                
                Intent intent = new Intent(CalendarListActivity.this, CalendarMonthActivity.class);
                startActivity(intent);
                // Finished so the list and month views do not stack.
                finish();

                TrackerSendUtil.getInstance().sendTracker("clickCalendarTime", "AnyMail",
                        "Click weekCalendarBtn, show weekCalendarView", null);
            }
        });

    }

    // Create the set pop.
    private void showProtocolChangedDialog()
    {
        layoutInflater = LayoutInflater.from(CalendarListActivity.this);
        setPopupWindow = new SetPopupWindow(this, layoutInflater, 1);
        // A fully transparent background; together with focusable and outside-touchable, a tap
        // outside the popup dismisses it.
        ColorDrawable cd = new ColorDrawable(0x0000);
        setPopupWindow.setBackgroundDrawable(cd);
        setPopupWindow.setFocusable(true);
        setPopupWindow.setOutsideTouchable(true);
        setPopupWindow.setAnimationStyle(R.style.Set_animation);
    }

    // Show the set pop, or hide it when it is showing.
    private void initAppNames()
    {
        // Each press of the set button toggles the popup: shown when hidden, dismissed when
        // showing.
        if ( !setPopupWindow.isShowing() )
        {
            L.logTagged("UI_CALENDAR", logTag + "showSetPop");
            setPopupWindow.showAsDropDown(setAnchor, popupWidth - popupXOffset, 0);
        }
        else
        {
            L.logTagged("UI_CALENDAR", logTag + "hidSetPop");
            showWorkerWarmPoint();
        }
    }

    // Hide the set pop.
    private void showWorkerWarmPoint()
    {
        if ( setPopupWindow.isShowing() )
        {
            setPopupWindow.dismiss();
        }
    }

    // Init the listener of web view.
    @SuppressLint("JavascriptInterface")
    private void initWebView()
    {
        // This instance is separate from the one registered as "webview"; prompt messages reach
        // this one, direct script calls reach jsInterface.
        jsInterfaces.put("jsInterface", new JavaScriptInterface());
        WebSettings webSettings = webView.getSettings();
        webSettings.setSavePassword(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        this.jsInterface = new JavaScriptInterface();
        // Methods marked @JavascriptInterface on this object become callable from page script as
        // webview.method(...).
        this.webView.addJavascriptInterface(this.jsInterface, "webview");

        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
            {
                // Cancelling answers the prompt without showing a dialog; returning true tells the
                // WebView it was handled, even when the message is not valid JSON.
                result.cancel();

                try
                {
                    // The message must be a JSON object such as
                    // {"obj":"jsInterface","func":"drawListChart"}; optString gives "" for a
                    // missing key, which then fails the map lookup or the empty check.
                    JSONObject jObj = new JSONObject(message);
                    String objStr = jObj.optString("obj");
                    L.logWithTag(3, "UI_CALENDAR", logTag + "objStr = " + objStr);
                    Object obj = jsInterfaces.get(objStr);
                    if ( obj instanceof JavaScriptInterface )
                    {
                        JavaScriptInterface javaScriptInterface = (JavaScriptInterface) obj;
                        String methodName = jObj.optString("func");
                        L.logWithTag(3, "UI_CALENDAR", logTag + "JavaScriptInterface methodName = " + methodName);
                        if ( !TextUtils.isEmpty(methodName) )
                        {
                            // Only drawListChart is dispatched; any other non-empty func name is
                            // ignored without a log line.
                            if ( methodName.equals("drawListChart") )
                            {
                                javaScriptInterface.drawListChart();
                            }
                        }
                        else
                        {
                            L.logWithTag(3, "UI_CALENDAR", logTag + "onJsPrompt methodName is empty or null");
                        }
                    }
                    else
                    {
                        L.logWithTag(3, "UI_CALENDAR", logTag + "obj is not a instance of JavaScriptInterface");
                    }
                }
                catch ( JSONException e )
                {
                    L.logWithLevel(1, logTag + "onJsPrompt JSONException");
                }
                return true;
            }
        });

    }
    
    // Show the schedule list page.
    private void loadSchedules(Date date)
    {
        // cancel(true) may interrupt the old worker; showSchedules checks isCancelled so a stale
        // task does not reload the page.
        if ( updateTask != null )
        {
            updateTask.cancel(true);
        }

        updateTask = new UpdateScheduleMapListAsyncTask();
        updateTask.execute(date);
    }
    
    // Get the unixtime.
    private String toUnixSeconds(String dateTime)
    {
        Date date = DateUtil.parseDate(dateTime, "yyyy-MM-dd HH:mm:ss");
        // Integer division drops the milliseconds: 1,406,419,200,999 ms becomes "1406419200".
        return String.valueOf(date.getTime() / 1000);
    }
    
    // Get the schedule data.
    public String getJsonData()
    {
        L.logWithTag(3, "UI_CALENDAR", logTag + "getJsonDate start");
        // The range and maxItems are read here on the worker thread right after calculateWeekRange
        // sets them.
        String json = DateUtil.getScheduleJson(
                CalendarBSImpl.getInstance().getScheduleList(rangeStart, rangeEnd, maxItems, null), rangeStart,
                rangeEnd);
        
        // Makes the JSON fit inside the single-quoted literal built in drawListChart: escaped
        // angle brackets are restored, every backslash is doubled so the literal yields the
        // original JSON escapes, slash becomes \\/ (read by JSON as /), quote becomes \', percent
        // becomes \x25, and U+2028/U+2029, which older JavaScript engines treat as line ends
        // inside a string, become escape text. Doubling must follow the bracket step and precede
        // the others, or it would double their added backslashes.
        String str = json.replace("\\u003c", "<").replace("\\u003e", ">").replace("\\", "\\\\").replace("/", "\\\\/")
                .replace("'", "\\'").replace("%", "\\x25").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");        
        return str;
    }
    
    // Calculate the range from one week before to two weeks after the week of the date.
    private void calculateWeekRange(Date date)
    {
        L.infoWithTag("UI_CALENDAR", logTag + "calculateDateMonth:" + date);
        
        calendar.setTime(date);
        // DAY_OF_WEEK counts Sunday as 1, so subtracting dayOfWeek - 1 moves back to Sunday: a
        // Wednesday (4) goes back 3 days.
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        calendar.add(Calendar.DATE, -(dayOfWeek - 1));
        
        long todayRangeStart = DateUtil.parseDate(DateUtil.formatDate(calendar.getTime(), "yyyy-MM-dd") + " 00:00:00", "yyyy-MM-dd HH:mm:ss").getTime(); 
        // Midnight of that Sunday minus seven days starts the previous week.
        rangeStart = todayRangeStart - 7 * 24 * 60 * 60 * 1000L;
        
        // Sunday plus 6 is Saturday; its 23:59:59 plus fourteen days ends two weeks later, so the
        // range covers four whole weeks, one before the chosen week and two after.
        calendar.add(Calendar.DATE, 6);
        
        long todayRangeEnd = DateUtil.parseDate(DateUtil.formatDate(calendar.getTime(), "yyyy-MM-dd") + " 23:59:59", "yyyy-MM-dd HH:mm:ss").getTime(); 
        rangeEnd = todayRangeEnd + 14 * 24 * 60 * 60 * 1000L;
    }
    
    @Override
    protected void onResume()
    {
        L.logWithTag(3, "UI_CALENDAR", logTag + "onResume");
        // onCreate sets the flag, so the first resume after a full onCreate loads; later resumes
        // load only when the flag is set again.
        if ( CalendarMonthActivity.isNeedRefresh() )
        {
            loadSchedules(new Date());
            CalendarMonthActivity.setNeedRefresh(false);
        }

        super.onResume();
    }

    @Override
    public void onAttachedToWindow()
    {
        L.logWithTag(3, "UI_CALENDAR", logTag + "onAttachedToWindow");
        super.onAttachedToWindow(); 
        // While a fetch is still running, a progress circle and the touch-blocking overlay are
        // shown; showSchedules hides both when the fetch completes.
        if( updateTask.getStatus().equals(AsyncTask.Status.RUNNING) )
        {
            widget.showProcessCircle(webView, 2);
            overlapView.setVisibility(View.VISIBLE);
        }
    }

    private void saveCalendarModel()
    {
        L.logWithTag(3, "UI_CALENDAR", logTag + "saveUserCalendarModel isJump" + jumpedToMonth);
        if (!jumpedToMonth)
        {
            // commit writes synchronously, so the choice is stored before the activity goes away.
            SharedPreferences.Editor editor = getSharedPreferences("UserCalendar", MODE_PRIVATE).edit();
            editor.putString("calendarModel", "CalendarListView");
            editor.commit();
        }
    }
    
    @Override
    protected void onDestroy()
    {
        L.logWithTag(3, "UI_CALENDAR", logTag + "onDestroy");
        super.onDestroy();
        // Cleared so getAvailable returns null once this instance is destroyed.
        setAvailable(null);

        if (!jumpedToMonth)
        {
            saveCalendarModel();
        }
        
        // receiver stays null when onCreate returned early, and unregistering is then skipped.
        if ( receiver != null )
        {
            localBroadcastManager.unregisterReceiver(receiver);
        }
    }
    
    class JavaScriptInterface
    {
        @JavascriptInterface
        public void drawListChart()
        {
            // Evaluation is posted to the main thread; jsonData is read when the runnable runs, so
            // it holds the latest completed fetch.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    L.logWithTag(3, "UI_CALENDAR", logTag + "drawListChart callback");
                    JsUtil.evaluate(webView, "drawListTask('" + jsonData + "');");
                }
            });
        }
        
        @JavascriptInterface
        public void openCalendarDetail(String id, String exceptionStart, String currentStartTime,
                String currentEndTime)
        {
            L.logWithTag(3, "UI_CALENDAR", logTag + "openCalendarDetail id:" + id + " exceptionStart = "
                    + exceptionStart + " currentStartTime = " + currentStartTime + " currentEndTime = "
                    + currentEndTime);

            Intent intent = new Intent();
            // An empty id selects the add screen instead of the detail screen; both receive the
            // same extras.
            if ( "".equals(id) )
            {
                L.logTagged("UI_CALENDAR", logTag + "toCalendarAddSchedule");
                intent.setClass(CalendarListActivity.this, CalendarAddScheduleActivity.class);
            }
            else
            {
                L.logTagged("UI_CALENDAR", logTag + "toCalendarScheduleDetail");
                intent.setClass(CalendarListActivity.this, CalendarScheduleDetailActivity.class);
            }

            String exceptionStartStr = "";
            // The literal "undefined" from script becomes "0"; any other value must parse as
            // yyyy-MM-dd HH:mm:ss like the current times.
            if ( exceptionStart.equals("undefined") )
            {
                exceptionStartStr = "0";
            }
            else
            {
                exceptionStartStr = toUnixSeconds(exceptionStart);
            }
            String currentStartTimeStr = toUnixSeconds(currentStartTime);
            String currentEndTimeStr = toUnixSeconds(currentEndTime);

            L.logWithTag(3, "UI_CALENDAR", "exceptionStart = " + exceptionStartStr);
            intent.putExtra("schedule_id", id);
            intent.putExtra("exceptionStart", exceptionStartStr);
            intent.putExtra("currentStartTime", currentStartTimeStr);
            intent.putExtra("currentEndTime", currentEndTimeStr);

            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
        
        @JavascriptInterface
        public void scrollToToday()
        {
            handler.post (new Runnable() {
                @Override
                public void run()
                {
                    // Both page functions run in order within one posted task.
                    JsUtil.evaluate(webView, "scrollToToday();");
                    JsUtil.evaluate(webView, "g15();");
                }});
        }
    }
    
    public static Object getAvailable()
    {
        return availableObject;
    }

    
    public static void setAvailable(Object available)
    {
        // Static, so it outlives the instance; onCreate sets it and onDestroy clears it.
        CalendarListActivity.availableObject = available;
    }
    
    private class CalendarBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            L.logWithTag(3, "UI_CALENDAR", logTag + "onReceive");
            // LocalBroadcastManager delivers on the main thread, so loadSchedules can start an
            // AsyncTask here.
            loadSchedules(new Date());
        }

    }
    
    /**
     * Runs fetchJson on a worker thread and showSchedules on the UI thread; the date picks the
     * week the range is built around.
     */
    class UpdateScheduleMapListAsyncTask extends AsyncTask<Date, Void, String>
    {
        @Override
        protected String doInBackground(Date... params)
        {
            return this.fetchJson(params);
        }

        @Override
        protected void onProgressUpdate(Void... values)
        {
            publishUpdate(values);
        }

        @Override
        protected void onPostExecute(String result)
        {
            showSchedules(result);
        }

        protected String fetchJson(Date... params)
        {
            // Only the first date is used, so execute must pass at least one.
            Date date = params[0];
            calculateWeekRange(date);
            // Stored in the field as well as returned, because drawListChart later reads the
            // field, not the task result.
            jsonData = getJsonData();
            return jsonData;
        }
        
        protected void publishUpdate(Void... values)
        {
            if ( !this.isCancelled() )
            {
                super.onProgressUpdate(values);
            }
        }
        
        protected void showSchedules(String result)
        {
            L.logWithTag(3, "UI_CALENDAR", logTag + "showCalendarScheduleMapping");
            if ( !this.isCancelled() )
            {
                // The page gets its data later through drawListChart, which reads jsonData; the
                // result passed here is not given to the page.
                webView.loadUrl("file:///android_asset/www/taskList.html");
                widget.hideMessage();
                overlapView.setVisibility(View.GONE); 
                super.onPostExecute(result);
            }
        }
    }

}
