/*
 * Shows a calendar as a ViewPager of month pages (CalendarDateView). On phones a day's schedule
 * list sits below the pager, and on tablets a WebView week chart sits below it with a six-button
 * week bar. A week view is made from the same pages. The pager is pushed up by layout margins so
 * that only the selected row shows, and each neighbouring page is moved by whole rows with setY,
 * so a swipe steps one week. Taps, swipes and drags all update a shared selection state:
 * selectedTime, currentPage, downIndex, weekDownIndex and the mode flags. They then start
 * cancellable AsyncTasks that query CalendarBSImpl for dot dates, the day list or the week JSON.
 * onCreate may hand off to another activity; otherwise it must run initViews, initViewPager,
 * initPopup and initListeners in that order, because each uses views or pages the previous one
 * created.
 */
package com.huawei.anyoffice.mail.activity;

import android.animation.Animator;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.CalendarDisplay;
import com.huawei.anyoffice.mail.bd.CalendarScheduleBD;
import com.huawei.anyoffice.mail.bd.CalendarScheduleExtensionBD;
import com.huawei.anyoffice.mail.bs.impl.CalendarBSImpl;
import com.huawei.anyoffice.mail.utils.DateUtil;
import com.huawei.anyoffice.mail.utils.JsUtil;
import com.huawei.anyoffice.mail.utils.MailJNIBridge;
import com.huawei.anyoffice.mail.utils.MailUtil;
import com.huawei.anyoffice.mail.utils.TrackerSendUtil;
import com.huawei.anyoffice.mail.utils.UpdateManager;
import com.huawei.anyoffice.mail.view.CalendarDateView;
import com.huawei.anyoffice.mail.view.SetPopupWindow;
import com.huawei.anyoffice.mail.view.ViewPagerLayout;
import com.huawei.anyoffice.sdk.ui.SDKBaseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class CalendarMonthActivity extends SuperActivity
{
    /**
     * Prepended to every log message written by this activity so its lines can be told apart in
     * the shared log tags.
     */
    private String logPrefix = "CalendarMonthActivity -> ";

    /**
     * refreshes the pager adapter
     */
    static Handler refreshHandler = new android.os.Handler()
    {
        // Any message, whatever it holds, makes the pager re-read its page count. It reaches the
        // pager through the static field that clearStaticViews sets to null in onDestroy.
        @Override
        public void handleMessage(Message message)
        {
            super.handleMessage(message);
            viewPager.getAdapter().notifyDataSetChanged();
        }
    };

    /**
     * Set once in initViews from isPhone(). It selects the layout and the branch taken in nearly
     * every handler: phone code uses the list views and pull bar, tablet code uses the WebView and
     * the week bar.
     */
    private static boolean isPhone = false;
    // mark flag refresh data
    private static boolean needRefresh = false;
    // true while the view switch animation runs
    private static boolean isAnimating = false;
    // shared object
    private static Object sharedObject = null;

    /**
     * Cell index that was selected when week mode was entered. Its row (index / 7) is the row left
     * visible by the margins, so later jumps move pages by the difference between the new row and
     * this row.
     */
    private int weekDownIndex;
    /**
     * Tablet only; on phones it stays null, and every use is behind an isPhone check.
     */
    private WebView webView = null;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the UI thread, as WebView calls require.
     */
    private Handler uiHandler = new Handler();
    /**
     * Week schedule JSON written by UpdateScheduleMapAsyncTask in the background and read later by
     * drawWeekChart when the chart page asks for it.
     */
    private String weekJson = "";
    /**
     * Latest week-chart task; loadWeekMap cancels it before starting a new one so only the newest
     * week is shown.
     */
    private UpdateScheduleMapAsyncTask weekMapTask;
    private LinearLayout backButtonLayout;
    private TextView backTextView;
    private TextView forwardTextView;
    private LinearLayout forwardButtonLayout;
    /**
     * The six week-bar labels, in the same order as barLayouts, so index i names the same bar in
     * both lists.
     */
    private List<TextView> barButtonTexts;
    private TextView barButton1;
    private TextView barButton2;
    private TextView barButton3;
    private TextView barButton4;
    private TextView barButton5;
    private TextView barButton6;
    /**
     * Week-bar click targets; the click handler uses indexOf on this list to learn which bar was
     * pressed.
     */
    private List<LinearLayout> barLayouts;
    private LinearLayout barLayout1;
    private LinearLayout barLayout2;
    private LinearLayout barLayout3;
    private LinearLayout barLayout4;
    private LinearLayout barLayout5;
    private LinearLayout barLayout6;
    /**
     * Objects reachable through the prompt bridge in onJsPrompt, looked up by the "obj" value of
     * the prompt message.
     */
    private HashMap<String, Object> jsInterfaces = new HashMap<String, Object>();
    /**
     * Passed as the limit argument to every schedule query in this activity.
     */
    private int queryLimit = 500;

    // global View
    private static ViewPager viewPager;
    private TextView titleText;

    /**
     * Phone only. Shown instead of the list when the selected day has no schedules, and animated
     * in its place.
     */
    private static ImageView noScheduleImage;
    private static ImageView pullImageView;
    private UpdateSchedulePointAsyncTask pointTask;
    private UpdateScheduleListAsyncTask listTask;
    /**
     * "yyyy-MM-dd" strings of days that get a dot. updatePointList only appends to it, so it grows
     * across months until onResume or the broadcast receiver clears it.
     */
    private List<String> pointDates;
    private SetPopupWindow setPopup = null;
    private LayoutInflater inflater = null;
    /**
     * Backing list of the SimpleAdapter; replaced in place by updateListView so the adapter keeps
     * its reference.
     */
    private ArrayList<HashMap<String, String>> scheduleData = new ArrayList<HashMap<String, String>>();
    /**
     * Filled in the background by queryDaySchedules, then copied into scheduleData on the UI
     * thread.
     */
    private ArrayList<HashMap<String, String>> daySchedules = new ArrayList<HashMap<String, String>>();
    /**
     * All pager pages in order; page i is a CalendarDateView, and new pages are only ever
     * appended.
     */
    private List<CalendarDateView> dateViews;
    private ViewPagerLayout pagerLayout;
    private RelativeLayout pullLayout;
    private ListView scheduleListView;
    private LinearLayout scheduleTimeLayout;
    private LinearLayout scheduleListLayout;
    private LinearLayout popLocationLayout;
    private LinearLayout listLayout;

    private LinearLayout todayLayout;
    private LinearLayout addButton;
    private LinearLayout setButton;
    /**
     * Anchor and popup widths, measured on each settings click; their difference right-aligns the
     * popup under the anchor.
     */
    private int anchorWidth;
    private int popupWidth;
    /**
     * Index of the page last reported by onPageSelected; comparing against it tells whether a
     * swipe went forward.
     */
    private int currentPage;
    /**
     * Number of pages already built; the build loops run while this is below pageCount.
     */
    private int loadedCount = 0;
    /**
     * Target page count. Starts at 60 and grows by 10 whenever the last page is reached.
     */
    private int pageCount = 60;
    /**
     * Target page of a week-bar jump that first has to pass the last page; onPageSelected finishes
     * the jump once more pages exist.
     */
    private int jumpIndex = 50;
    /**
     * Page built for today's month; pages before it show earlier months (50 of them) and pages
     * after it show later ones.
     */
    private int centerIndex = 50;
    /**
     * Zero until the first ACTION_MOVE of a pager drag, so only that move resets the drag start.
     */
    private int touchCount;
    /**
     * Index of the selected cell in the 6 x 7 grid (0 to 41); index / 7 is its row, e.g. 17 is in
     * row 2.
     */
    private int downIndex;
    /**
     * Screen width in dp, used for the tablet pager margin.
     */
    int screenWidth;
    /**
     * Millisecond bounds of the week shown in the chart: Sunday 00:00:00 and Saturday 23:59:59,
     * set by calculateWeekRange.
     */
    private long weekStart;
    private long weekEnd;
    private float downX;
    private float downY;
    private float upX;
    private float touchY;
    /**
     * One sixth of the pager height, since a month page draws six week rows; all setY shifts are
     * whole multiples of it.
     */
    private float rowHeight;
    /**
     * Distance the pager is pushed up so the selected row reaches the top, e.g. row 2 with
     * rowHeight 100 gives 200.
     */
    private float rowOffset;
    /**
     * Five rows, the distance the list moves up so it sits right under the single remaining row.
     */
    private float maxOffset;
    /**
     * Direction of the last fold request: true means fold into the week view. It is read when the
     * animation ends and by the pull-bar icon.
     */
    private boolean isExpanded = false;
    /**
     * True once the fold animation has finished in the week direction; selects week titles and
     * week paging.
     */
    private boolean isWeekMode = false;
    /**
     * Whether the last page change moved to a higher index, which decides between adding and
     * subtracting a week.
     */
    private boolean isNextPage = false;
    /**
     * Set before a page change started from code so onPageSelected keeps the date already placed
     * on the target page instead of shifting it by a week.
     */
    private boolean isFlinging = false;
    /**
     * Marks a week-bar jump that goes to the last page first so that more pages get built;
     * onPageSelected finishes it.
     */
    private boolean isBoundsJump = false;
    /**
     * Direction of the current finger move over the list: true when the finger moves up.
     */
    private boolean isScrollUp = false;
    /**
     * Set by the scroll listener when the list cannot scroll further in the drag direction, so the
     * list touch handler can take the drag over as a fold gesture.
     */
    private boolean isScrollStopped = false;
    /**
     * Page currently shown; most handlers read and change its selection.
     */
    private CalendarDateView currentDateView;
    /**
     * Scratch calendar shared by many methods; each use first resets it with setTime or
     * setTimeInMillis.
     */
    private Calendar calendar = Calendar.getInstance();
    private DisplayMetrics displayMetrics;

    /**
     * Fixed when the activity is created; "today" buttons and month offsets use this value, not
     * the live clock.
     */
    Date today = new Date();
    /**
     * Millisecond time of the selected day. Callers pass the old value to the task loaders before
     * they overwrite it, so the slide animation can compare old and new.
     */
    long selectedTime = today.getTime();
    /**
     * Stored view model; "CalendarListView" sends the user to the list activity, and anything
     * other than "CalendarMonthView" opens in week view.
     */
    private String calendarModel;
    private CalendarBroadcastReceiver receiver;
    /**
     * Local broadcasts stay inside this process; the receiver is registered in onCreate and
     * unregistered in onDestroy.
     */
    private LocalBroadcastManager broadcartManager = LocalBroadcastManager.getInstance(this);

    /**
     * <pages of the calendar pager>
     */
    private PagerAdapter pagerAdapter = new PagerAdapter()
    {
        // The pages are the CalendarDateView objects themselves, so instantiateItem returns the
        // view and an identity check is enough to match it.
        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public int getCount()
        {
            // The count follows dateViews, so appending pages and calling notifyDataSetChanged
            // makes the pager longer.
            return dateViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // The page views are built ahead of time; this only attaches the existing view for
            // that position.
            container.addView(dateViews.get(position));
            return dateViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Only detaches the view; the page object stays in dateViews with its selection and Y
            // offset for later reuse.
            container.removeView(dateViews.get(position));
        }

        @Override
        public int getItemPosition(Object object)
        {
            // The default keeps every existing page at its position, so notifyDataSetChanged only
            // picks up pages appended at the end.
            return super.getItemPosition(object);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        L.logWithTag(3, "UI_CALENDAR", logPrefix + "onCreate Start");
        super.onCreate(savedInstanceState);
        SDKBaseActivity.setNotStartTimer(false);
        Intent intent = getIntent();
        L.infoWithTag("UI_START", logPrefix + "onCreate SCHEDULE intent:" + intent.toUri(0));
        Bundle bundle = getIntent().getExtras();
        // When offline and opened from a push, widget, third-party app or shared write, the whole
        // task is restarted through StartActivity with the original extras and a details target,
        // and this screen closes.
        boolean isNetwork = ((AnyMailApplication)getApplicationContext()).isNetworkReady();
        if (!isNetwork && bundle != null)
        {
            String fromType = bundle.getString("fromType");
            if (fromType != null)
            {
                // Cloning keeps every extra of the launching intent, including the schedule fields
                // the details screen needs.
                Intent schedulesIntent = (Intent)getIntent().clone();
                schedulesIntent.setClass(this, StartActivity.class);
                schedulesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                schedulesIntent.putExtra("toDst", "toCalendarDetails");
                L.infoWithTag("UI_START", logPrefix + "fromType:" + fromType);
                if (fromType.equals("fromPush") || fromType.equals("fromWidget") || fromType.equals("fromThirdParty") || fromType.equals("fromSharedWriteCalendar"))
                {
                    startActivity(schedulesIntent);
                    finish();
                    return;
                }
            }
        }
        L.logTagged("UI_START", logPrefix + "calendarModel:CalendarListView");
        // The stored model decides the screen: the list model hands off to CalendarListActivity,
        // and anything else builds this month or week screen.
        calendarModel = readCalendarModel();
        if (calendarModel.equals("CalendarListView"))
        {
            L.infoWithTag("UI_START", logPrefix + "calendarModel:CalendarListView");
            Intent calendarIntent = (Intent)getIntent().clone();
            calendarIntent.setClass(this, CalendarListActivity.class);
            startActivity(calendarIntent);
            // This instance ends at once; no views or receiver were set up, so onDestroy finds
            // receiver null.
            finish();
        }
        else
        {
            // A fresh shared object marks a live instance, and needRefresh makes the first
            // onResume load the list, the dots or the week chart.
            setSharedObject(new Object());
            setNeedRefresh(true);
            if (bundle != null)
            {
                String todst = bundle.getString("toDst");
                L.infoWithTag("UI_START", "CalendarMonthActivity -> onCreate toDst = " + todst);
                if (todst != null)
                {
                    // The requested screen opens on top while this activity still builds its own
                    // views below it, so going back lands on the calendar.
                    if (todst.equals("toCalendarDetails"))
                    {
                        // Only the schedule id, the optional fromType and the two occurrence times
                        // are copied, not the whole bundle.
                        Intent schedulesIntent = new Intent(this, CalendarScheduleDetailActivity.class);
                        Intent currIntent = getIntent();
                        schedulesIntent.putExtra("schedule_id", currIntent.getStringExtra("schedule_id"));
                        String tempStr = currIntent.getStringExtra("fromType");
                        if (tempStr != null)
                        {
                            schedulesIntent.putExtra("fromType", tempStr);
                        }
                        schedulesIntent.putExtra("currentStartTime", currIntent.getStringExtra("currentStartTime"));
                        schedulesIntent.putExtra("currentEndTime", currIntent.getStringExtra("currentEndTime"));
                        startActivity(schedulesIntent);
                    }
                    else if (todst.equals("toWriteCalendar"))
                    {
                        L.infoWithTag("UI_CALENDAR", "CalendarMonthActivity -> calendar month interface");
                        Intent calendarIntent = new Intent(this, CalendarAddScheduleActivity.class);
                        // Every extra of the launch bundle is forwarded to the add screen.
                        calendarIntent.putExtras(bundle);
                        startActivity(calendarIntent);
                    }
                }
            }
            // Order matters: initViews finds the views, initViewPager builds the pages and sets
            // currentDateView, initPopup makes the popup, and initListeners uses all of them (on
            // tablets it also fills the week bar from currentDateView).
            initViews();
            initViewPager();
            initPopup();
            initListeners();
            setNetStatus(MailJNIBridge.getInstance((AnyMailApplication)getApplication()).getNetworkFlag());
            receiver = new CalendarBroadcastReceiver();
            IntentFilter filter = new IntentFilter("updateCalendar");
            // Other code can send an "updateCalendar" local broadcast to make this screen reload
            // its data.
            broadcartManager.registerReceiver(receiver, filter);
            MailUtil.getInstance().releaseNetworkLock((AnyMailApplication)getApplicationContext());
            // The update dialog message is sent only when the stored shortcutFlag value is "0".
            if (((AnyMailApplication)getApplicationContext()).getJniBridge().getValue("shortcutFlag", "0").equals("0"))
            {
                UpdateManager.getInstance().sendDialogShowMessage(1000);
            }
            MailUtil.getInstance().applyUserLogLevel((AnyMailApplication)getApplication());
            MailUtil.recheckMultiFactor((AnyMailApplication)getApplication());
            L.logWithTag(3, "UI_CALENDAR", logPrefix + "onCreate End");
        }
    }

    /**
     * <get Screen width in dp>
     */
    private int getScreenWidthDp()
    {
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Pixels divided by density, truncated; e.g. 1080 px at density 3.0 gives 360 dp. The
        // metrics are also kept in displayMetrics.
        return (int)((float)displayMetrics.widthPixels / displayMetrics.density);
    }

    /**
     * <get Screen height in dp>
     */
    private int getScreenHeightDp()
    {
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return (int)((float)displayMetrics.heightPixels / displayMetrics.density);
    }

    /**
     * <load user custom calendar model>
     */
    private String readCalendarModel()
    {
        SharedPreferences sp = getSharedPreferences("UserCalendar", MODE_PRIVATE);
        // With nothing saved yet, the month view is used.
        String userModel = sp.getString("calendarModel", "CalendarMonthView");
        return userModel;
    }

    /**
     * <save user custom calendar model>
     */
    private void saveCalendarModel()
    {
        // Saves only the month or week model, chosen by isWeekMode, so the next launch opens in
        // the same view.
        if (isWeekMode)
        {
            calendarModel = "CalendarWeekModel";
        }
        else
        {
            calendarModel = "CalendarMonthView";
        }
        SharedPreferences sp = getSharedPreferences("UserCalendar", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("calendarModel", calendarModel);
        editor.commit();
    }

    @Override
    protected void onDestroy()
    {
        L.logWithTag(3, "UI_CALENDAR", logPrefix + "onDestroy");
        // The model is saved before teardown. The receiver is unregistered only when onCreate got
        // far enough to create it.
        saveCalendarModel();
        if (receiver != null)
        {
            broadcartManager.unregisterReceiver(receiver);
        }
        super.onDestroy();
        setSharedObject(null);
        // The static view fields are cleared last, after the superclass teardown, so the finished
        // activity's views are not kept alive.
        clearStaticViews();
    }

    /**
     * <clear Static Views>
     */
    private static void clearStaticViews()
    {
        noScheduleImage = null;
        pullImageView = null;
        viewPager = null;
    }

    /**
     * <initialize views>
     */
    private void initViews()
    {
        // isPhone must be set before anything else, because it selects the layout file and which
        // views exist.
        isPhone = isPhone();
        screenWidth = getScreenWidthDp();
        // Seven day columns in the width left after 50 dp; e.g. 800 dp gives (750 / 7) = 107 per
        // column, and the remainder 800 - 749 = 51 becomes the tablet pager's left margin.
        int listWidth = (screenWidth - 50) / 7;
        int screenWidthFitX = screenWidth - listWidth * 7;
        int screenHeight = getScreenHeightDp();
        if (isPhone)
        {
            setContentView(R.layout.calendar_month);
            noScheduleImage = (ImageView)findViewById(R.id.calendar_no_schedule);
            scheduleListLayout = (LinearLayout)findViewById(R.id.calendar_schedule_list);
            scheduleTimeLayout = (LinearLayout)findViewById(R.id.calendar_schedule_time);
            pullImageView = (ImageView)findViewById(R.id.calendar_rl_pull_imageView);
            ImageView time_iv = (ImageView)findViewById(R.id.calendar_schedule_time_iv);
            ImageView list_iv = (ImageView)findViewById(R.id.calendar_schedule_list_iv);
            list_iv.setImageResource(R.drawable.list_off);
            time_iv.setImageResource(R.drawable.date_on);
            // The date-view button shows as on and is disabled, because this screen already is
            // that view; the list button stays clickable.
            scheduleTimeLayout.setEnabled(false);
            viewPager = (ViewPager)findViewById(R.id.calendar_page);
            pagerLayout = (ViewPagerLayout)findViewById(R.id.calendar_pager_ll);
            pullLayout = (RelativeLayout)findViewById(R.id.calendar_rl_pull);
            scheduleListView = (ListView)findViewById(R.id.calendar_list);
            // Each row binds startTime, endTime, title and address from a scheduleData map to the
            // four text views; all-day rows have no endTime key, so that view shows nothing.
            scheduleListView.setAdapter(new SimpleAdapter(getApplicationContext(), scheduleData, R.layout.calendar_group_list, new String[] {"startTime",
                                                                                                                                            "endTime",
                                                                                                                                           "title",
                                                                                                                                           "address"}, new int[] {R.id.calendar_list_startTime,
                                                                                                                                                                  R.id.calendar_list_endTime,
                                                                                                                                                                  R.id.calendar_list_title,
                                                                                                                                                                  R.id.calendar_list_address}));

            // In landscape the pager loses its layout weight and keeps its own height, leaving
            // room for the list; onConfigurationChanged applies the same rule later.
            if (screenHeight < screenWidth)
            {
                ((LinearLayout.LayoutParams)pagerLayout.getLayoutParams()).weight = 0;
                pagerLayout.requestLayout();
            }
        }
        else
        {
            // Tablet layout: the week chart WebView replaces the list, and back/forward buttons
            // plus six week bars are added.
            setContentView(R.layout.calendar_month_pad);
            webView = (WebView)findViewById(R.id.calendar_schedule_web);
            viewPager = (ViewPager)findViewById(R.id.calendar_page);
            pagerLayout = (ViewPagerLayout)findViewById(R.id.calendar_pager_ll);
            backTextView = (TextView)findViewById(R.id.calendar_back_tv);
            forwardTextView = (TextView)findViewById(R.id.calendar_forward_tv);
            backButtonLayout = (LinearLayout)findViewById(R.id.calendar_btn_back_ll);
            forwardButtonLayout = (LinearLayout)findViewById(R.id.calendar_btn_forward_ll);
            // Bars are added to both lists in the order 1 to 6, so list indexes line up with bar
            // positions for the click handler and updateBottomBar.
            barButtonTexts = new ArrayList<TextView>();
            barLayouts = new ArrayList<LinearLayout>();
            barButton1 = (TextView)findViewById(R.id.calendar_bar_button1);
            barButton2 = (TextView)findViewById(R.id.calendar_bar_button2);
            barButton3 = (TextView)findViewById(R.id.calendar_bar_button3);
            barButton4 = (TextView)findViewById(R.id.calendar_bar_button4);
            barButton5 = (TextView)findViewById(R.id.calendar_bar_button5);
            barButton6 = (TextView)findViewById(R.id.calendar_bar_button6);
            barButtonTexts.add(barButton1);
            barButtonTexts.add(barButton2);
            barButtonTexts.add(barButton3);
            barButtonTexts.add(barButton4);
            barButtonTexts.add(barButton5);
            barButtonTexts.add(barButton6);
            barLayout1 = (LinearLayout)findViewById(R.id.calendar_bar_ll1);
            barLayout2 = (LinearLayout)findViewById(R.id.calendar_bar_ll2);
            barLayout3 = (LinearLayout)findViewById(R.id.calendar_bar_ll3);
            barLayout4 = (LinearLayout)findViewById(R.id.calendar_bar_ll4);
            barLayout5 = (LinearLayout)findViewById(R.id.calendar_bar_ll5);
            barLayout6 = (LinearLayout)findViewById(R.id.calendar_bar_ll6);
            barLayouts.add(barLayout1);
            barLayouts.add(barLayout2);
            barLayouts.add(barLayout3);
            barLayouts.add(barLayout4);
            barLayouts.add(barLayout5);
            barLayouts.add(barLayout6);
            webView.setFocusable(false);
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            ((LinearLayout.LayoutParams)viewPager.getLayoutParams()).leftMargin = screenWidthFitX;
            // The pager's left margin takes the remainder of the seven-column split so the page
            // columns line up with the chart columns.
            viewPager.requestLayout();
            // Landscape tablets move the back and forward buttons 200 px in from the edges;
            // onConfigurationChanged switches between 100 and 200.
            if (screenHeight < screenWidth)
            {
                ((RelativeLayout.LayoutParams)backButtonLayout.getLayoutParams()).leftMargin = 200;
                ((RelativeLayout.LayoutParams)forwardButtonLayout.getLayoutParams()).rightMargin = 200;
                backButtonLayout.requestLayout();
                forwardButtonLayout.requestLayout();
            }
            initWebView();
        }

        // These views exist in both layouts and are looked up after either branch.
        todayLayout = (LinearLayout)findViewById(R.id.calendar_today);
        listLayout = (LinearLayout)findViewById(R.id.calendar_list_ll);
        titleText = (TextView)findViewById(R.id.header_title_calendar_month);
        addButton = (LinearLayout)findViewById(R.id.head_add);
        setButton = (LinearLayout)findViewById(R.id.head_set);
        popLocationLayout = (LinearLayout)findViewById(R.id.add_set_pop_location);
    }

    /**
     * <add Listeners>
     */
    private void initListeners()
    {
        if (isPhone)
        {
            // The list container and the list share one touch handler, which tells them apart by
            // view id.
            listLayout.setOnTouchListener(listTouchListener);
            scheduleListView.setOnTouchListener(listTouchListener);
            scheduleListView.setOnScrollListener(new AbsListView.OnScrollListener()
            {
                private int scrollState;
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState)
                {
                    L.logTagged("UI_CALENDAR", logPrefix + "scrollState:" + scrollState);
                    // The state is stored before onScroll is called, so the check there sees the
                    // new state at once.
                    this.scrollState = scrollState;
                    this.onScroll(view, 0, 0, 0);
                }
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                {
                    // During a touch scroll the drag is marked as stopped when the list is at its
                    // top while the finger moves down, or at its bottom while it moves up; the
                    // list can't scroll further, so the touch handler turns the drag into a fold
                    // or unfold.
                    if ((scheduleListView.getFirstVisiblePosition() == 0 && !isScrollUp || scheduleListView.getLastVisiblePosition() == scheduleListView.getCount() - 1
                        && isScrollUp)
                        && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
                    {
                        isScrollStopped = true;
                    }
                }
            });
            scheduleListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    L.logTagged("UI_CALENDAR", logPrefix + "toDetailSchedule");
                    // The position indexes scheduleData, which backs the adapter, so the row's map
                    // gives the id and the occurrence fields for the details screen.
                    String scheduleId = scheduleData.get(position).get("id");
                    String eventId = scheduleData.get(position).get("exceptionStart");
                    String startTime = scheduleData.get(position).get("currentStartTime");
                    String endTime = scheduleData.get(position).get("currentEndTime");
                    L.logWithTag(3, "UI_CALENDAR", logPrefix + " onItemClick exceptionStart = " + eventId + "startTime = " + startTime + " endTime = "
                        + endTime);
                    Intent intent = new Intent(CalendarMonthActivity.this, CalendarScheduleDetailActivity.class);
                    intent.putExtra("schedule_id", scheduleId);
                    intent.putExtra("exceptionStart", eventId);
                    intent.putExtra("currentStartTime", startTime);
                    intent.putExtra("currentEndTime", endTime);
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    TrackerSendUtil.getInstance().sendTracker("clickCalendarItem", "AnyMail", "Click calendarDayBtn, show calendarDayListView", null);
                }
            });
            pullLayout.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            // The pull bar records where the drag starts and, on ACTION_MOVE, the
                            // last finger position; on release a 20 px difference is enough to
                            // fold or unfold.
                            downY = event.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                            judgeDownUpAnimation(20);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            touchY = event.getY();
                            break;
                        default:
                            break;
                    }
                    // Every event is consumed so the bar keeps receiving the full gesture.
                    return true;
                }
            });
            pagerLayout.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            downY = event.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                            // Reset so the next drag again treats its first move as the start
                            // point.
                            touchCount = 0;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            touchY = event.getY();
                            if (touchCount == 0)
                            {
                                // the first move of a gesture becomes the start point
                                downY = touchY;
                                touchCount++;
                            }
                            // Checked on every move, so the fold starts during the drag; the
                            // topMargin checks in judgeDownUpAnimation stop it from starting
                            // twice.
                            judgeDownUpAnimation(20);
                            break;
                        default:
                            L.infoWithTag("UI_CALENDAR", logPrefix + " onTouch default");
                            break;
                    }
                    return true;
                }
            });
            scheduleListLayout.setOnClickListener(clickListener);
            titleText.setOnClickListener(clickListener);
        }
        else
        {
            webView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            downX = event.getX();
                            downY = event.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                            // A swipe counts only when it moves more than 180 px sideways and its
                            // vertical motion is under a third of the horizontal. E.g. dx 300, dy
                            // 90 qualifies (90 < 100), but dy 120 does not.
                            if (event.getX() - downX > 180.0F
                                && Math.abs(event.getY() - downY) < Math.abs((event.getX() - downX) / 3.0F))
                            {
                                // On the first page there is no earlier page, so the view jumps a
                                // month back instead.
                                if (currentPage - 1 < 0)
                                {
                                    jumpByMonths(-1);
                                }
                                else
                                {
                                    // Minus one week (604800000 ms = 7 x 24 x 3600 x 1000). The
                                    // chart task is started before the page change so it captures
                                    // the old selectedTime for the slide direction.
                                    loadWeekMap(new Date(selectedTime - 604800000L));
                                    viewPager.setCurrentItem(currentPage - 1);
                                }
                            }
                            else if (event.getX() - downX < -180.0F
                                && Math.abs(event.getY() - downY) < Math.abs((event.getX() - downX) / 3.0F))
                            {
                                // Plus one week, then the next page; onPageSelected then moves
                                // that page's selection a week forward.
                                loadWeekMap(new Date(selectedTime + 604800000L));
                                viewPager.setCurrentItem(currentPage + 1);
                            }
                            break;
                        default:
                            break;
                    }
                    // Returning false leaves the event to the WebView, so taps and scrolling in
                    // the chart still work.
                    return false;
                }
            });
            for (int i = 0; i < 6; i++)
            {
                barLayouts.get(i).setOnClickListener(clickListener);
            }
            backButtonLayout.setOnClickListener(clickListener);
            forwardButtonLayout.setOnClickListener(clickListener);
            // Fills the week bar from the page set up by initViewPager, which must already have
            // run.
            updateBottomBar();
        }
        todayLayout.setOnClickListener(clickListener);
        addButton.setOnClickListener(clickListener);
        setButton.setOnClickListener(clickListener);
    }

    /**
     * <make a transfer animation>
     */
    private void animateLayoutMargins(View pagerView, View listView, final int pagerTopStart, final int pagerTopEnd, final int pagerBottomStart, final int pagerBottomEnd,
        final int listTopStart, final int listTopEnd)
    {
        // Counts 1 to 100; the listener divides by 100 to get a fraction from 0.01 to 1.0 for the
        // margin interpolation.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(1, 100);
        valueAnimator.addUpdateListener(new AnimatorUpdateListenerImplementation(listTopEnd, pagerTopStart, pagerBottomEnd, pagerTopEnd, listView, pagerBottomStart,
            pagerView, listTopStart));
        valueAnimator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                // While this is true, date taps are ignored so the selection can't change during
                // the fold.
                isAnimating = true;
            }
            @Override
            public void onAnimationRepeat(Animator animation)
            {

            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // isExpanded was set by the caller before the animation. Only now, at the end, are
                // the week pages laid out and the current row saved as the week reference row.
                if (isExpanded)
                {
                    L.logTagged("UI_CALENDAR", logPrefix + "SwitchCalendarView:CalendarWeekView");
                    layoutWeekPages(selectedTime, 0);
                    weekDownIndex = downIndex;
                    isWeekMode = true;
                }
                else
                {
                    L.logTagged("UI_CALENDAR", logPrefix + "SwitchCalendarView:CalendarMonthView");
                    isWeekMode = false;
                }
                isFlinging = false;
                // Setting the same selected date again makes the page refresh its selection in the
                // new mode.
                currentDateView.setSelectedStartDate(currentDateView.getSelectedStartDate());
                titleText.setText(isWeekMode ? currentDateView.getYearAndmonthAndDay() : currentDateView.getYearAndmonth());
                // If the selected cell belongs to a neighbouring month, the pager moves to that
                // month's page.
                jumpMonth(currentDateView.getSelectedStartDate());
                isAnimating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {

            }
        });
        valueAnimator.setDuration(250).start();
        // The pull-bar icon changes at the start of the animation, since isExpanded already holds
        // the new direction.
        updateExpandIcon();
    }

    /**
     * <judge if user moved far enough, make transfer animation>
     */
    private void judgeDownUpAnimation(int transfer)
    {
        downIndex = currentDateView.getDownIndex();
        // Recomputed from the live pager height on each call, so a changed height is picked up;
        // e.g. a 600 px pager gives rowHeight 100, and downIndex 17 gives rowOffset 200 and
        // maxOffset 500.
        rowHeight = viewPager.getHeight() / 6f;
        int contrastTag = downIndex / 7;
        rowOffset = contrastTag * rowHeight;
        maxOffset = rowHeight * 5;
        L.infoWithTag("UI_CALENDAR", logPrefix + "judgeDownUpAnimation downIndex:" + downIndex);
        // A move up of more than transfer pixels folds to the week view, and a move down of more
        // than transfer unfolds it. The margin checks make each direction start only from the
        // matching state.
        if (touchY - downY < -transfer)
        {
            // make Weekly View
            if (((LinearLayout.LayoutParams)listLayout.getLayoutParams()).topMargin == 0)
            {
                isExpanded = true;
                animateLayoutMargins(pagerLayout, listLayout, 0, -(int)rowOffset, 0, (int)rowOffset, 0, -(int)maxOffset);
            }
        }
        else if (touchY - downY > transfer)
        {
            // make Monthly View
            if (((LinearLayout.LayoutParams)listLayout.getLayoutParams()).topMargin < 0)
            {
                isExpanded = false;
                Date cur = currentDateView.getCurDate();
                // Before unfolding, every page goes back to a plain month: page i shows the
                // current month plus (i - currentPage) months, with no vertical shift.
                for (int i = 0; i < dateViews.size(); i++)
                {
                    dateViews.get(i).setCurDate(cur);
                    dateViews.get(i).scrollMonth(i - currentPage);
                    dateViews.get(i).setY(0);
                }
                // Each margin animates from its present value to zero, so an unfold started
                // mid-way still ends at the month layout.
                animateLayoutMargins(pagerLayout, listLayout, ((LinearLayout.LayoutParams)pagerLayout.getLayoutParams()).topMargin, 0,
                    ((LinearLayout.LayoutParams)pagerLayout.getLayoutParams()).bottomMargin, 0, ((LinearLayout.LayoutParams)listLayout.getLayoutParams()).topMargin, 0);
            }
        }
    }

    /**
     * <update Calendar Point>
     */
    private void updatePointTask()
    {
        // The older query is cancelled so its result can't overwrite a newer month's dots.
        if (pointTask != null)
        {
            L.infoWithTag("UI_CALENDAR", logPrefix + "updatePointTask canceled!!!");
            pointTask.cancel(true);
        }
        pointTask = new UpdateSchedulePointAsyncTask();
        // The month queried is the shown page's month; the result is applied to whichever page is
        // current when the task finishes.
        pointTask.execute(currentDateView.getCurDate());
    }

    class UpdateSchedulePointAsyncTask extends AsyncTask<Date, Void, List<String>>
    {
        @Override
        protected List<String> doInBackground(Date... params)
        {
            // The four overrides below only forward to helper methods, which hold the logic.
            return queryPointsInBackground(params);
        }

        @Override
        protected void onPostExecute(List<String> result)
        {
            applyPoints(result);
        }

        @Override
        protected void onProgressUpdate(Void... values)
        {
            reportProgress(values);
        }

        protected List<String> queryPointsInBackground(Date... params)
        {
            L.infoWithTag("UI_CALENDAR", logPrefix + "UpdateSchedulePointAsyncTask doInBackground");
            return updatePointList(params[0]);
        }

        protected void reportProgress(Void... values)
        {
            if (!isCancelled())
            {
                super.onProgressUpdate(values);
            }
        }

        protected void applyPoints(List<String> points)
        {
            L.infoWithTag("UI_CALENDAR", logPrefix + "pointList:" + points.size());
            // A cancelled task's points are dropped; otherwise the page gets the list and redraws
            // its dots.
            if (!isCancelled())
            {
                currentDateView.setPointList(points);
                currentDateView.invalidate();
                super.onPostExecute(points);
            }
        }
    }

    /**
     * <update point List>
     */
    private List<String> updatePointList(Date curDate)
    {
        L.infoWithTag("UI_CALENDAR", logPrefix + "updatePointList:" + curDate);
        // The list is created on first use and never cleared here, so dates from months queried
        // earlier stay in it.
        if (pointDates == null)
        {
            pointDates = new ArrayList<String>();
        }
        // The range starts at day 01 of curDate's month at 00:00:00; the end uses the same month
        // with day lastDate at 23:59:59.
        String temDate = DateUtil.formatDate(curDate, "yyyy-MM");
        // getMaximum gives the largest day number of any month, 31.
        int lastDate = calendar.getMaximum(Calendar.DATE);
        temDate = temDate + "-" + "01";
        Date dateStart = DateUtil.parseDate(temDate + " 00:00:00", "yyyy-MM-dd HH:mm:ss");
        temDate = DateUtil.formatDate(curDate, "yyyy-MM");
        temDate = temDate + "-" + lastDate;
        Date dateEnd = DateUtil.parseDate(temDate + " 23:59:59", "yyyy-MM-dd HH:mm:ss");
        // Widened by 14 days (1209600000 ms) on each side so that other-month days shown at the
        // grid edges can also get dots.
        List<CalendarScheduleExtensionBD> scheduleLists =
            CalendarBSImpl.getInstance().getSortedScheduleList(dateStart.getTime() - 1209600000L, dateEnd.getTime() + 1209600000L, queryLimit, null);
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        for (CalendarScheduleExtensionBD item : scheduleLists)
        {
            // A day is added once even if it has several schedules.
            if (!pointDates.contains(sf.format(item.getShowDate())))
            {
                // skip entries displayed from "0" to "00:00"
                if (!("0".equals(item.getDisplayStart()) && "00:00".equals(item.getDisplayEnd())))
                {
                    pointDates.add(sf.format(item.getShowDate()));
                }
            }
        }
        return pointDates;
    }

    /**
     * <update List>
     */
    private void loadScheduleList(Date dateTime)
    {
        if (listTask != null)
        {
            L.infoWithTag("UI_CALENDAR", logPrefix + "updateListTask canceled!!!");
            listTask.cancel(true);
        }
        listTask = new UpdateScheduleListAsyncTask();
        listTask.execute(dateTime, new Date(selectedTime));
    }

    class UpdateScheduleListAsyncTask extends AsyncTask<Date, Void, Date[]>
    {
        @Override
        protected Date[] doInBackground(Date... params)
        {
            // The overrides only forward to the helper methods below.
            return queryInBackground(params);
        }

        @Override
        protected void onPostExecute(Date[] result)
        {
            applyResult(result);
        }

        @Override
        protected void onProgressUpdate(Void... values)
        {
            reportProgress(values);
        }

        protected Date[] queryInBackground(Date... params)
        {
            L.infoWithTag("UI_CALENDAR", logPrefix + "UpdateScheduleListAsyncTask doInBackground");
            queryDaySchedules(params[0]);
            // The input dates are returned unchanged; the list itself is left in daySchedules for
            // onPostExecute.
            return params;
        }

        protected void reportProgress(Void... values)
        {
            if (!isCancelled())
            {
                super.onProgressUpdate(values);
            }
        }

        protected void applyResult(Date[] dateTimes)
        {
            L.infoWithTag("UI_CALENDAR", logPrefix + "UpdateScheduleListAsyncTask onPostExecute");
            if (!isCancelled())
            {
                // Only a task that is still current copies its day into the list, then slides the
                // list in from the side given by new versus previous day.
                updateListView(daySchedules);
                animateDateDirection(dateTimes[0].getTime(), dateTimes[1].getTime());
                super.onPostExecute(dateTimes);
            }
        }
    }

    /**
     * <load List Detail>
     */
    private ArrayList<HashMap<String, String>> queryDaySchedules(Date selectTime)
    {
        L.infoWithTag("UI_CALENDAR", logPrefix + "selectListView:" + selectTime);
        // The same list object is reused and emptied first, so earlier rows never mix with the new
        // day's rows.
        if (daySchedules != null)
        {
            daySchedules.clear();
        }
        else
        {
            daySchedules = new ArrayList<HashMap<String, String>>();
        }
        String temDate = DateUtil.formatDate(selectTime, "yyyy-MM-dd");
        // Queries from 00:00:00 to 23:59:59 of the selected day, formatted and parsed in
        // "yyyy-MM-dd" form.
        Date dateStart = DateUtil.parseDate(temDate + " 00:00:00", "yyyy-MM-dd HH:mm:ss");
        Date dateEnd = DateUtil.parseDate(temDate + " 23:59:59", "yyyy-MM-dd HH:mm:ss");
        List<CalendarScheduleExtensionBD> scheduleLists = CalendarBSImpl.getInstance().getSortedScheduleList(dateStart.getTime(), dateEnd.getTime(), queryLimit, null);
        for (CalendarScheduleExtensionBD item : scheduleLists)
        {
            // Only items whose show date is exactly this day's start are kept, even though the
            // query range could return others.
            if (dateStart.equals(item.getShowDate()))
            {
                HashMap<String, String> map = new HashMap<String, String>();
                CalendarScheduleBD bd = item.getBd();
                map.put("id", bd.getId());
                // All-day items show the all-day text and get no endTime. A display start of "0"
                // shows the "over" text instead of a time.
                if (item.isAllDayEvent())
                {
                    map.put("startTime", getResources().getString(R.string.allday));
                }
                else
                {
                    if ("0".equals(item.getDisplayStart()))
                    {
                        map.put("startTime", getResources().getString(R.string.calendar_over));
                    }
                    else
                    {
                        map.put("startTime", item.getDisplayStart());
                    }
                    map.put("endTime", item.getDisplayEnd());
                }
                L.logWithTag(3, "UI_CALENDAR", logPrefix + "selectListView = " + item.getExceptionStart());
                // Without an exception start the key is set to "0", so the details screen always
                // receives the extra; the tablet bridge uses "0" the same way.
                if (item.getExceptionStart() != null)
                {
                    map.put("exceptionStart", item.getExceptionStart());
                }
                else
                {
                    map.put("exceptionStart", "0");
                }
                map.put("address", bd.getLocation());
                map.put("title", item.getSubject());
                map.put("currentStartTime", item.getCurrentStartTime());
                map.put("currentEndTime", item.getCurrentEndTime());
                daySchedules.add(map);
            }
        }
        return daySchedules;
    }

    /**
     * <refresh List view>
     */
    private void updateListView(ArrayList<HashMap<String, String>> maps)
    {
        L.infoWithTag("UI_CALENDAR", logPrefix + "updateListView");
        // Copied into the adapter's own list, then the empty-state image is shown only when there
        // are no rows.
        scheduleData.clear();
        scheduleData.addAll(maps);
        if (scheduleData.size() != 0)
        {
            noScheduleImage.setVisibility(View.INVISIBLE);
        }
        else
        {
            noScheduleImage.setVisibility(View.VISIBLE);
        }
        ((SimpleAdapter)scheduleListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * <view animation work>
     */
    private void animateDateDirection(long selectedTime, long tempTime)
    {
        // A later day slides in from the right and an earlier one from the left; equal times play
        // no animation.
        if (selectedTime > tempTime)
        {
            L.logTagged("UI_CALENDAR", logPrefix + "FalingNextDate");
            Animation nextDateAnimation = AnimationUtils.loadAnimation(this, R.anim.in_from_right);
            if (isPhone)
            {
                if (scheduleData.size() != 0)
                    scheduleListView.startAnimation(nextDateAnimation);
                else
                    noScheduleImage.startAnimation(nextDateAnimation);
            }
            else
            {
                webView.startAnimation(nextDateAnimation);
            }
        }
        else if (selectedTime < tempTime)
        {
            L.logTagged("UI_CALENDAR", logPrefix + "FalingPreviousDate");
            Animation nextDateAnimation = AnimationUtils.loadAnimation(this, R.anim.in_from_left);
            if (isPhone)
            {
                if (scheduleData.size() != 0)
                    scheduleListView.startAnimation(nextDateAnimation);
                else
                    noScheduleImage.startAnimation(nextDateAnimation);
            }
            else
            {
                webView.startAnimation(nextDateAnimation);
            }
        }
    }

    /**
     * <initialize ViewPager>
     */
    private void initViewPager()
    {
        dateViews = new ArrayList<CalendarDateView>();
        // Builds all 60 pages before the adapter is set, since getCount reads dateViews.
        createDateViews();
        viewPager.setAdapter(pagerAdapter);
        // Opens on today's month; currentPage is set by hand because the page-change listener is
        // added only after this call.
        viewPager.setCurrentItem(centerIndex);
        // listen to page changes
        viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
        currentDateView = dateViews.get(centerIndex);
        currentPage = centerIndex;
        // date click listener only for phone
        if (isPhone)
        {
            currentDateView.setOnItemClickListener(dateItemClickListener);
        }
        titleText.setText(currentDateView.getYearAndmonth());
        // pad, or phone not in month model: start in week view
        if (!isPhone || !calendarModel.equals("CalendarMonthView"))
        {
            L.infoWithTag("UI_CALENDAR", logPrefix + "initViewPager CALENDAR_MONTH:" + calendarModel);
            if (isPhone)
            {
                pullImageView.setBackgroundResource(R.drawable.calendar_down);
            }
            // collapse to the week view once the pager has been measured
            viewPager.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
            {
                @Override
                public boolean onPreDraw()
                {
                    viewPager.getViewTreeObserver().removeOnPreDrawListener(this);
                    int height = viewPager.getMeasuredHeight();
                    rowHeight = height / 6f;
                    downIndex = currentDateView.getDownIndex();
                    weekDownIndex = downIndex;
                    L.infoWithTag("UI_CALENDAR", logPrefix + "onPreDraw height:" + height + " downIndex:" + downIndex);
                    // Same margin maths as the fold animation, applied without animating; e.g.
                    // height 600 and downIndex 17 give top margin -200, bottom 200 and list top
                    // -500.
                    int contrastTag = downIndex / 7;
                    rowOffset = contrastTag * rowHeight;
                    maxOffset = rowHeight * 5;
                    ((LinearLayout.LayoutParams)pagerLayout.getLayoutParams()).topMargin = -(int)rowOffset;
                    ((LinearLayout.LayoutParams)pagerLayout.getLayoutParams()).bottomMargin = (int)rowOffset;
                    ((LinearLayout.LayoutParams)listLayout.getLayoutParams()).topMargin = -(int)maxOffset;
                    pagerLayout.requestLayout();
                    listLayout.requestLayout();
                    layoutWeekPages(selectedTime, 0);
                    isWeekMode = true;
                    isFlinging = false;
                    currentDateView.setSelectedStartDate(currentDateView.getSelectedStartDate());
                    titleText.setText(currentDateView.getYearAndmonthAndDay());
                    return true;
                }
            });
        }
    }

    /**
     * <onPageChangeListener>
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener
    {
        @Override
        public void onPageSelected(int position)
        {
            L.logTagged("UI_CALENDAR", logPrefix + "pageNum:" + position);
            // A higher index means the user moved forward; this picks adding or subtracting a week
            // below.
            isNextPage = position > currentPage ? true : false;
            currentPage = position;
            if (isWeekMode)
            {
                L.infoWithTag("UI_CALENDAR", logPrefix + "isFaling:" + isFlinging);
                // A swipe made by the user moves the selection a week from the previous page's
                // date. Page changes started in code set isFlinging first, and their target page
                // already holds the wanted date.
                if (!isFlinging)
                {
                    Date TodayDate = currentDateView.getSelectedStartDate();
                    L.infoWithTag("UI_CALENDAR", logPrefix + "isNextPage:" + isNextPage);
                    if (isNextPage)
                    {
                        calendar.setTime(TodayDate);
                        calendar.add(Calendar.WEEK_OF_MONTH, 1);
                        Date nextPageTime = calendar.getTime();
                        dateViews.get(position).setSelectedStartDate(nextPageTime);
                        // The page also gets the cell index of that date so the highlight and row
                        // math use it.
                        dateViews.get(position).setDownIndex(dateViews.get(position).indexOfDate(nextPageTime));
                    }
                    else
                    {
                        calendar.setTime(TodayDate);
                        calendar.add(Calendar.WEEK_OF_MONTH, -1);
                        Date previousTime = calendar.getTime();
                        dateViews.get(position).setSelectedStartDate(previousTime);
                        dateViews.get(position).setDownIndex(dateViews.get(position).indexOfDate(previousTime));
                    }
                }
                // Cleared after one use so the next user swipe shifts by a week again.
                isFlinging = false;
            }
            currentDateView = dateViews.get(position);
            titleText.setText(isWeekMode ? currentDateView.getYearAndmonthAndDay() : currentDateView.getYearAndmonth());
            L.infoWithTag("UI_CALENDAR",
                logPrefix + "curDate:" + currentDateView.getCurDate() + " selectedEndDate:" + currentDateView.getSelectedEndDate() + " selectStartDate:"
                    + currentDateView.getSelectedStartDate());
            Date updateTime = currentDateView.getSelectedStartDate();
            if (isPhone)
            {
                // Phones load the day list; tablets reload the chart unless this is the first step
                // of a bounds jump, which loads after its second step.
                loadScheduleList(updateTime);
            }
            else
            {
                if (!isBoundsJump)
                {
                    loadWeekMap(updateTime);
                }
            }
            // Updated after the loaders were started, so they still saw the previous day for their
            // slide direction.
            selectedTime = updateTime.getTime();
            // Reaching the last page appends 10 more, built around this page's month, so the pager
            // never runs out; e.g. arriving on page 59 makes pageCount 70.
            if (position == pageCount - 1)
            {
                pageCount = pageCount + 10;
                fillDatePages(currentDateView.getCurDate().getTime());
                viewPager.getAdapter().notifyDataSetChanged();
            }
            currentDateView = dateViews.get(position);
            if (isPhone)
            {
                updatePointTask();
                currentDateView.setOnItemClickListener(dateItemClickListener);
            }
            else
            {
                L.infoWithTag("UI_CALENDAR", logPrefix + "Pad faling isBounds:" + isBoundsJump);
                // Runs after the pages were appended above, so jumpIndex, which may lie past the
                // old last page, already exists.
                if (isBoundsJump)
                {
                    // selectedTime now holds the date of the last page. Adding (jumpIndex -
                    // position) weeks gives the date that belongs on page jumpIndex. isBoundsJump
                    // is cleared before setCurrentItem, so the target page loads its chart.
                    calendar.setTimeInMillis(selectedTime);
                    calendar.add(Calendar.WEEK_OF_MONTH, jumpIndex - position);
                    Date wantJumpWeekDate = calendar.getTime();
                    L.infoWithTag("UI_CALENDAR",
                        logPrefix + "Pad Bounds jump to index:" + jumpIndex + ",wantJumpWeekDate:" + wantJumpWeekDate);
                    dateViews.get(jumpIndex).setSelectedStartDate(wantJumpWeekDate);
                    dateViews.get(jumpIndex).setDownIndex(dateViews.get(jumpIndex).indexOfDate(wantJumpWeekDate));
                    isBoundsJump = false;
                    isFlinging = true;
                    viewPager.setCurrentItem(jumpIndex);
                }
                updateBottomBar();
            }
        }
        @Override
        public void onPageScrolled(int state, float position, int pixels)
        {

        }

        @Override
        public void onPageScrollStateChanged(int state)
        {

        }
    }

    /**
     * <move to the neighbouring month when a cell of another month was chosen>
     */
    private void jumpMonth(Date wantJump)
    {
        L.logTagged("UI_CALENDAR", logPrefix + "monthJump:" + wantJump);
        // downIndex is the tapped cell; only a cell from the previous or next month moves the
        // pager.
        if (currentDateView.isPrevMonthCell(downIndex))
        {
            int nowPager = currentPage;
            // On the first page there is no earlier month page, so the center page is redrawn
            // around the tapped date instead.
            if (nowPager - 1 < 0)
            {
                showDateOnCurrentPage(wantJump);
            }
            else
            {
                L.logTagged("UI_CALENDAR", logPrefix + "PreviousMonthJump:" + wantJump);
                // The page being left gets its selection reset to day 1 of its own month.
                calendar.setTime(currentDateView.getCurDate());
                calendar.set(Calendar.DATE, 1);
                currentDateView.setDownDate(calendar.getTime());
                currentDateView.setDownIndex(currentDateView.indexOfDay(1));
                currentDateView.invalidate();
                dateViews.get(nowPager - 1).setDownDate(wantJump);
                // The target page selects the same day of month as the tapped date ("d" is the
                // day-of-month number).
                dateViews.get(nowPager - 1).setDownIndex(dateViews.get(nowPager - 1).indexOfDay(Integer.parseInt(DateUtil.formatDate(wantJump, "d"))));
                dateViews.get(nowPager - 1).invalidate();
                viewPager.setCurrentItem(nowPager - 1);
            }
        }
        else if (currentDateView.isNextMonthCell(downIndex))
        {
            L.logTagged("UI_CALENDAR", logPrefix + "NextMonthJump:" + wantJump);
            int nowPager = currentPage;
            calendar.setTime(currentDateView.getCurDate());
            calendar.set(Calendar.DATE, 1);
            currentDateView.setDownDate(calendar.getTime());
            currentDateView.setDownIndex(currentDateView.indexOfDay(1));
            currentDateView.invalidate();
            dateViews.get(nowPager + 1).setDownDate(wantJump);
            dateViews.get(nowPager + 1).setDownIndex(dateViews.get(nowPager + 1).indexOfDay(Integer.parseInt(DateUtil.formatDate(wantJump, "d"))));
            dateViews.get(nowPager + 1).invalidate();
            viewPager.setCurrentItem(nowPager + 1);
        }
    }

    /**
     * <create the initial month pages>
     */
    private void createDateViews()
    {
        // Page i shows today's month shifted by (i - 50); e.g. page 49 is last month and page 59
        // is nine months ahead.
        while (loadedCount < pageCount)
        {
            currentDateView = new CalendarDateView(getApplicationContext(), today);
            currentDateView.shiftMonth(loadedCount - centerIndex);
            dateViews.add(currentDateView);
            loadedCount++;
        }
    }

    /**
     * <append pages up to pageCount>
     */
    private void fillDatePages(long dateTime)
    {
        L.infoWithTag("UI_CALENDAR", logPrefix + "isWeek:" + isWeekMode + ",selectedDate:" + dateTime);
        // In week mode the new pages continue the week rows after the current page, following the
        // same rules as layoutWeekPages.
        if (isWeekMode)
        {
            downIndex = currentDateView.getDownIndex();
            int compareTag = weekDownIndex / 7;
            int contrastTag = downIndex / 7;
            int afterY = contrastTag + 1;
            while (loadedCount < pageCount)
            {
                currentDateView = new CalendarDateView(getApplicationContext(), today);
                // Each new page starts from the selected date with cell 21 (row 3) as its
                // reference and is moved up by whole rows to show a later week.
                currentDateView.setDownIndex(21);
                currentDateView.selectDate(dateTime);
                // When the row reached on the current page belongs to the next month, the new page
                // is moved by its own row count. If its row is past its month too, it is reset
                // with index 42 and dateTime becomes the date selectDate returns, restarting the
                // row counters.
                if (dateViews.get(currentPage).isNextMonthCell(downIndex / 7 * 7 + (loadedCount - currentPage) * 7))
                {
                    if (currentDateView.isNextMonthCell(afterY * 7))
                    {
                        currentDateView.setDownIndex(42);
                        dateTime = currentDateView.selectDate(dateTime);
                        afterY = 1;
                        contrastTag = compareTag;
                    }
                    contrastTag--;
                    currentDateView.setY(contrastTag * rowHeight);
                    afterY++;
                }
                else
                {
                    currentDateView.setY((currentPage - loadedCount + compareTag - contrastTag) * rowHeight);
                    afterY++;
                }
                dateViews.add(currentDateView);
                loadedCount++;
            }
        }
        else
        {
            // In month view, new page k shows today's month plus (k - currentPage + months); e.g.
            // on page 59 with months 9, page 60 shows ten months after today.
            int months = monthsBetween(today, new Date(dateTime));
            while (loadedCount < pageCount)
            {
                currentDateView = new CalendarDateView(getApplicationContext(), today);
                currentDateView.shiftMonth(loadedCount - currentPage + months);
                dateViews.add(currentDateView);
                loadedCount++;
            }
        }
    }

    /**
     * compare two dates, calculate the difference in months
     */
    private int monthsBetween(Date date1, Date date2)
    {
        calendar.setTime(date1);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);

        calendar.setTime(date2);
        int year1 = calendar.get(Calendar.YEAR);
        int month1 = calendar.get(Calendar.MONTH);
        // Whole calendar months from date1 to date2, ignoring days; e.g. from a March (2) to
        // January (0) of the next year gives 12 + (0 - 2) = 10.
        int numOfWeek = (year1 - year) * 12 + (month1 - month);
        return numOfWeek;
    }

    /**
     * implement load date month by month
     */
    private void jumpByMonths(int distance)
    {
        // Flags a page change made in code, so the pager listener leaves the selection alone.
        isFlinging = true;
        // Read before moving to the center page so the shift is relative to the month the user was
        // looking at.
        Date date = currentDateView.getCurDate();
        viewPager.setCurrentItem(centerIndex);
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, distance);
        // Landing on today's month reselects today itself, not the shifted date.
        if (DateUtil.formatDate(calendar.getTime(), "yyyy-MM").equals(DateUtil.formatDate(today, "yyyy-MM")))
        {
            L.infoWithTag("UI_CALENDAR", logPrefix + "clickMonth:clickToday");
            currentDateView.resetToToday();
            // How many rows today sits below the reference row; e.g. today in row 4 with
            // weekDownIndex 10 (row 1) gives 3, so the page moves up three rows.
            int contrastTag = currentDateView.getTodayTag() / 7 - weekDownIndex / 7;
            L.infoWithTag("UI_CALENDAR", logPrefix + "contrastTag:" + contrastTag);
            downIndex = currentDateView.getTodayTag();
            // All pages are first put back at Y 0, then the center page is moved and
            // layoutWeekPages lines the other pages up around it.
            for (int i = 0; i < dateViews.size(); i++)
            {
                dateViews.get(i).setY(0);
            }
            currentDateView.setY(-contrastTag * rowHeight);
            layoutWeekPages(today.getTime(), contrastTag);
        }
        else
        {
            L.infoWithTag("UI_CALENDAR", logPrefix + distance);
            currentDateView.setCurDate(date);
            currentDateView.shiftMonth(distance);
            downIndex = currentDateView.getDownIndex();
            // Same row difference for the shifted month's selected cell.
            int contrastTag = downIndex / 7 - weekDownIndex / 7;
            L.infoWithTag("UI_CALENDAR", logPrefix + "contrastTag:" + contrastTag);
            for (int i = 0; i < dateViews.size(); i++)
            {
                dateViews.get(i).setY(0);
            }
            currentDateView.setY(-contrastTag * rowHeight);
            layoutWeekPages(currentDateView.getSelectedStartDate().getTime(), contrastTag);
        }
        // The chart and selectedTime follow whatever date the center page ended up selecting, and
        // the flag is cleared at the end.
        loadWeekMap(currentDateView.getSelectedStartDate());
        selectedTime = currentDateView.getSelectedStartDate().getTime();
        updateBottomBar();
        isFlinging = false;
    }

    /**
     * <show the date on the center page>
     */
    private void showDateOnCurrentPage(Date dateTime)
    {
        L.infoWithTag("UI_CALENDAR", logPrefix + "phoneClickMonth isWeek:" + isWeekMode);
        // Week mode re-anchors the center page on the date and moves it by rows, as jumpByMonths
        // does.
        if (isWeekMode)
        {
            isFlinging = true;
            dateViews.get(centerIndex).setDownDate(dateTime);
            dateViews.get(centerIndex).setCurDate(dateTime);
            // Selecting the center page also makes it currentDateView through the page listener,
            // which the setY call further down depends on.
            viewPager.setCurrentItem(centerIndex);
            downIndex = dateViews.get(centerIndex).getDownIndex();
            int contrastTag = downIndex / 7 - weekDownIndex / 7;
            L.infoWithTag("UI_CALENDAR", logPrefix + "contrastTag:" + contrastTag);
            for (int i = 0; i < dateViews.size(); i++)
            {
                dateViews.get(i).setY(0);
            }
            currentDateView.setY(-contrastTag * rowHeight);
            layoutWeekPages(dateTime.getTime(), contrastTag);
        }
        else
        {
            dateViews.get(centerIndex).setDownDate(dateTime);
            dateViews.get(centerIndex).setCurDate(dateTime);
            viewPager.setCurrentItem(centerIndex);
            // Month mode rebuilds every page around the date: page i shows the date's month plus
            // (i - 50) months.
            for (int i = 0; i < dateViews.size(); i++)
            {
                dateViews.get(i).setCurDate(dateTime);
                dateViews.get(i).scrollMonth(i - centerIndex);
                dateViews.get(i).setY(0);
            }
        }
    }

    /**
     * <read selected day report>
     */
    private void trackSelectedDay()
    {
        // Sends a tracker event carrying only the GMT time of the action.
        String date = TrackerSendUtil.getInstance().getGmtTime();
        Map<String, String> map = new HashMap<String, String>();
        map.put("GMTTime", date);
        TrackerSendUtil.getInstance().sendSecTracker("calendar schedule", "AnyMail-SEC", "show selected day schedule", map);
    }

    /**
     * <only for pad last bar>
     */
    private void updateBottomBar()
    {
        for (int i = 0; i < 6; i++)
        {
            // Each of the six bars is filled from the week display the current page builds for
            // index i.
            CalendarDisplay bean = currentDateView.buildWeekDisplay(i);
            barButtonTexts.get(i).setText(bean.getDisplayTime());
            // Status 0 is grey and 1 orange, and any other status is black.
            if (bean.getTimeStatus() == 0)
            {
                barButtonTexts.get(i).setTextColor(Color.parseColor("#CCCCCC"));
            }
            else if (bean.getTimeStatus() == 1)
            {
                barButtonTexts.get(i).setTextColor(Color.parseColor("#ff8416"));
            }
            else
            {
                barButtonTexts.get(i).setTextColor(Color.BLACK);
            }
            if (bean.isSelected())
            {
                // Only the selected bar gets a background; the bar click handler finds the
                // selected bar by checking for a non-null background, so this must stay in step
                // with it.
                barButtonTexts.get(i).setBackgroundResource(R.drawable.shape_calendar);
            }
            else
            {
                barButtonTexts.get(i).setBackgroundResource(0);
            }
        }
        titleText.setText(currentDateView.getYearAndmonth());
        // The back and forward labels show the names of the previous and next months.
        backTextView.setText(currentDateView.monthNameOffset(-1));
        forwardTextView.setText(currentDateView.monthNameOffset(1));
    }

    /**
     * <create set popup>
     */
    private void initPopup()
    {
        inflater = LayoutInflater.from(this);
        // Focusable and outside-touchable with a transparent background, so a tap outside the
        // popup closes it.
        setPopup = new SetPopupWindow(this, inflater, 1);
        ColorDrawable cd = new ColorDrawable(0);
        setPopup.setBackgroundDrawable(cd);
        setPopup.setFocusable(true);
        setPopup.setOutsideTouchable(true);
        setPopup.setAnimationStyle(R.style.Set_animation);
    }

    /**
     * <position the pages around the current one for the week view>
     */
    private void layoutWeekPages(long dateTime, int contrastTag)
    {
        L.infoWithTag("UI_CALENDAR", logPrefix + "weekModel");
        // Pages before currentPage are walked outward from the nearest one; a page one step back
        // is moved down one row to show the previous week.
        int rowTag = downIndex / 7;
        currentDateView.setIsWeek(true);
        currentDateView.invalidate();
        int rowShift = 0;
        int afterY = rowTag + 1;
        int preRow = rowTag;
        int nextRow = rowTag;
        long nextDateTime = dateTime;
        for (int i = 0; i < dateViews.size(); i++)
        {
            if (i < currentPage)
            {
                // Each neighbour first selects the date with cell 21 as its reference and is then
                // moved vertically by whole rows.
                dateViews.get(currentPage - i - 1).setDownIndex(21);
                dateViews.get(currentPage - i - 1).selectDate(dateTime);
                // When the row above the current page's reference falls into the previous month,
                // the neighbour switches to that month. Cell 0 is selected, dateTime becomes the
                // date selectDate returns, rowTag is re-based on that page's last cell row, and
                // rowShift lines the new grid up.
                if (dateViews.get(currentPage).isPrevMonthCell(preRow * 7 - i * 7 - 1))
                {
                    if (dateViews.get(currentPage - i - 1).isPrevMonthCell(rowTag * 7 - 1))
                    {
                        preRow = downIndex / 7;
                        dateViews.get(currentPage - i - 1).setDownIndex(0);
                        dateTime = dateViews.get(currentPage - i - 1).selectDate(dateTime);
                        if (rowTag == 0)
                        {
                            rowTag = (dateViews.get(currentPage - i - 1).getCurEndIndex() - 1) / 7;
                        }
                        else if (rowTag == 1)
                        {
                            rowTag = (dateViews.get(currentPage - i - 1).getCurEndIndex() - 1) / 7 + 1;
                        }
                        rowShift = 6 - rowTag;
                    }
                    preRow++;
                    dateViews.get(currentPage - i - 1).setY((preRow + rowShift) * rowHeight - rowHeight * 6 - contrastTag * rowHeight);
                    rowTag--;
                }
                else
                {
                    // Simple case: the page that is i + 1 steps back is moved down i + 1 rows,
                    // less contrastTag rows; e.g. i 0 and contrastTag 0 gives one row down.
                    dateViews.get(currentPage - i - 1).setY((i + 1) * rowHeight - contrastTag * rowHeight);
                    rowTag--;
                }
            }
            else if (i > currentPage)
            {
                // Pages after the current one are moved up one row per step, so page currentPage +
                // 2 moves up two rows and shows the week two rows later.
                dateViews.get(i).setDownIndex(21);
                dateViews.get(i).selectDate(nextDateTime);
                // When the row reached belongs to the next month, the page switches to that month
                // with index 42, nextDateTime takes the date selectDate returns, and the row
                // counters restart.
                if (dateViews.get(currentPage).isNextMonthCell(nextRow * 7 + (i - currentPage) * 7))
                {
                    if (dateViews.get(i).isNextMonthCell(afterY * 7))
                    {
                        nextRow = downIndex / 7;
                        dateViews.get(i).setDownIndex(42);
                        nextDateTime = dateViews.get(i).selectDate(nextDateTime);
                        afterY = 1;
                    }
                    nextRow--;
                    dateViews.get(i).setY(nextRow * rowHeight - contrastTag * rowHeight);
                    afterY++;
                }
                else
                {
                    // E.g. i = currentPage + 2 with contrastTag 0 gives setY(-2 * rowHeight).
                    dateViews.get(i).setY((currentPage - i) * rowHeight - contrastTag * rowHeight);
                    afterY++;
                }
            }
        }
    }

    /**
     * <show or close set popup>
     */
    private void toggleSetPopup()
    {
        if (!setPopup.isShowing())
        {
            L.logTagged("UI_CALENDAR", logPrefix + "showSetPop");
            // The x offset right-aligns the popup with the anchor; e.g. anchor 300 px and popup
            // 200 px give an offset of 100.
            setPopup.showAsDropDown(popLocationLayout, anchorWidth - popupWidth, 0);
        }
        else
        {
            L.logTagged("UI_CALENDAR", logPrefix + "closeSetPop");
            dismissSetPopup();
        }
    }

    /**
     * <gone dialog>
     */
    private void dismissSetPopup()
    {
        if (setPopup.isShowing())
        {
            setPopup.dismiss();
        }
    }

    /**
     * <click handler>
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.calendar_today:
                    // Moves to today's month page first. In month view every page is rebuilt
                    // around today; in week view the center page is moved so today's row lines up
                    // with the reference row.
                    viewPager.setCurrentItem(centerIndex);
                    if (!isWeekMode)
                    {
                        L.logTagged("UI_CALENDAR", logPrefix + "CalendarMonthView:clickToday");
                        for (int i = 0; i < dateViews.size(); i++)
                        {
                            dateViews.get(i).setCurDate(today);
                            dateViews.get(i).scrollMonth(i - centerIndex);
                        }
                        currentDateView.resetToToday();
                        currentDateView.setDownDate(today);
                    }
                    else
                    {
                        L.logTagged("UI_CALENDAR", logPrefix + "CalendarWeekView:clickToday");
                        currentDateView.resetToToday();
                        int contrastTag = currentDateView.getTodayTag() / 7 - weekDownIndex / 7;
                        downIndex = currentDateView.getTodayTag();
                        for (int i = 0; i < dateViews.size(); i++)
                        {
                            dateViews.get(i).setY(0);
                        }
                        currentDateView.setY(-contrastTag * rowHeight);
                        layoutWeekPages(today.getTime(), contrastTag);
                    }
                    titleText.setText(isWeekMode ? dateViews.get(centerIndex).getYearAndmonthAndDay() : dateViews.get(centerIndex).getYearAndmonth());
                    // The old selectedTime is still set, so the slide goes toward today; it is
                    // updated afterwards.
                    if (isPhone)
                    {
                        loadScheduleList(today);
                    }
                    else
                    {
                        loadWeekMap(today);
                        updateBottomBar();
                    }
                    selectedTime = today.getTime();
                    break;
                case R.id.calendar_schedule_list:
                    L.logTagged("UI_CALENDAR", logPrefix + "toScheduleList");
                    Intent to_list_intent = new Intent(CalendarMonthActivity.this, CalendarListActivity.class);
                    startActivity(to_list_intent);
                    // The list view replaces this screen, which is closed, not kept on the back
                    // stack.
                    finish();
                    TrackerSendUtil.getInstance().sendTracker("clickCalendarList", "AnyMail", "Click drawingBtn, show calendarListView", null);
                    break;
                case R.id.head_add:
                    L.logTagged("UI_CALENDAR", logPrefix + "toAddSchedule");
                    Intent add_intent = new Intent(CalendarMonthActivity.this, CalendarAddScheduleActivity.class);
                    // The selected day goes to the add screen as a millisecond long under
                    // "selectDate".
                    add_intent.putExtra("selectDate", selectedTime);
                    startActivity(add_intent);
                    CalendarMonthActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    TrackerSendUtil.getInstance().sendTracker("clickCalendarAdd", "AnyMail", "Click calendarAddBtn, show calendarAddView", null);
                    break;
                case R.id.head_set:
                    // Measured with unspecified size constraints so the width is known even before
                    // the anchor is laid out.
                    popLocationLayout.measure(0, 0);
                    anchorWidth = popLocationLayout.getMeasuredWidth();
                    popupWidth = setPopup.measureWidth();
                    toggleSetPopup();
                    TrackerSendUtil.getInstance().sendTracker("clickCalendarSet", "AnyMail", "Click menuBtn, show menuView", null);
                    break;

                case R.id.calendar_btn_back_ll:
                    jumpByMonths(-1);
                    break;

                case R.id.calendar_btn_forward_ll:
                    jumpByMonths(1);
                    break;
                case R.id.header_title_calendar_month:
                    L.logTagged("UI_CALENDAR", logPrefix + "click head title");
                    // Tapping the title folds or unfolds like a drag, without a distance
                    // threshold, using the same row maths as judgeDownUpAnimation.
                    downIndex = currentDateView.getDownIndex();
                    rowHeight = viewPager.getHeight() / (float)6;
                    int tag = downIndex / 7;
                    rowOffset = tag * rowHeight;
                    maxOffset = rowHeight * 5;
                    if (((LinearLayout.LayoutParams)listLayout.getLayoutParams()).topMargin < 0)
                    {
                        isExpanded = false;
                        Date cur = currentDateView.getCurDate();
                        for (int i = 0; i < dateViews.size(); i++)
                        {
                            dateViews.get(i).setCurDate(cur);
                            dateViews.get(i).scrollMonth(i - currentPage);
                            dateViews.get(i).setY(0);
                        }
                        animateLayoutMargins(pagerLayout, listLayout, ((LinearLayout.LayoutParams)pagerLayout.getLayoutParams()).topMargin, 0,
                            ((LinearLayout.LayoutParams)pagerLayout.getLayoutParams()).bottomMargin, 0, ((LinearLayout.LayoutParams)listLayout.getLayoutParams()).topMargin,
                            0);
                    }
                    else
                    {
                        isExpanded = true;
                        animateLayoutMargins(pagerLayout, listLayout, 0, -(int)rowOffset, 0, (int)rowOffset, 0, -(int)maxOffset);
                    }
                    break;
                case R.id.calendar_bar_ll1:
                case R.id.calendar_bar_ll2:
                case R.id.calendar_bar_ll3:
                case R.id.calendar_bar_ll4:
                case R.id.calendar_bar_ll5:
                case R.id.calendar_bar_ll6:
                    L.logTagged("UI_CALENDAR", logPrefix + "click bottom button:" + barLayouts.indexOf((LinearLayout)v));
                    int distance = 0;
                    // Finds the selected bar by its background (only the selected one has one),
                    // then distance is the number of weeks from it to the tapped bar; e.g.
                    // selected 2 and tapped 5 give 3.
                    for (int i = 0; i < 6; i++)
                    {
                        if (barButtonTexts.get(i).getBackground() != null)
                        {
                            distance = i;
                            break;
                        }
                    }
                    distance = barLayouts.indexOf((LinearLayout)v) - distance;
                    if (distance != 0)
                    {
                        // Past the last page: the last page is given the date (pageCount - 1 -
                        // currentPage) weeks ahead and the pager moves there. That appends pages,
                        // and onPageSelected adds the rest of the weeks and moves on to jumpIndex.
                        // E.g. page 58 with distance 3 gives +1 week on page 59, then +2 more on
                        // page 61.
                        if (currentPage + distance > pageCount - 1)
                        {
                            calendar.setTimeInMillis(selectedTime);
                            calendar.add(Calendar.WEEK_OF_MONTH, (pageCount - 1) - currentPage);
                            Date resultTime = calendar.getTime();
                            dateViews.get(pageCount - 1).setSelectedStartDate(resultTime);
                            dateViews.get(pageCount - 1).setDownIndex(dateViews.get(pageCount - 1).indexOfDate(resultTime));
                            isBoundsJump = true;
                            isFlinging = true;
                            jumpIndex = currentPage + distance;
                            viewPager.setCurrentItem(pageCount - 1);
                        }
                        else if (currentPage + distance < 0)
                        {
                            // Before the first page a jump a month back is used instead.
                            jumpByMonths(-1);
                        }
                        else
                        {
                            // In range: the target page gets the date distance weeks from
                            // selectedTime and is shown directly.
                            isFlinging = true;
                            calendar.setTimeInMillis(selectedTime);
                            calendar.add(Calendar.WEEK_OF_MONTH, distance);
                            Date resultTime = calendar.getTime();
                            dateViews.get(currentPage + distance).setSelectedStartDate(resultTime);
                            dateViews.get(currentPage + distance).setDownIndex(
                                dateViews.get(currentPage + distance).indexOfDate(resultTime));
                            viewPager.setCurrentItem(currentPage + distance);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * <touch handling of the schedule list area>
     */
    private View.OnTouchListener listTouchListener = new View.OnTouchListener()
    {
        private float touchStartY;
        private boolean listCanMove = false;
        @Override
        public boolean onTouch(View v, MotionEvent e)
        {
            int action = e.getAction();
            int vId = v.getId();
            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getX();
                    touchStartY = e.getY();
                    // list is shorter than the space below the pull bar
                    if (scheduleListView.getHeight() < listLayout.getHeight() - pullLayout.getHeight() - 5)
                    {
                        L.infoWithTag("UI_CALENDAR", logPrefix + "down isFullList");
                        listCanMove = true;
                        downY = touchStartY;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Direction is taken against the touch start for the scroll listener's
                    // end-of-list check.
                    if (e.getY() > touchStartY)
                    {
                        isScrollUp = false;
                    }
                    else
                    {
                        isScrollUp = true;
                    }
                    // The list hit its end in the drag direction, so the drag restarts here and
                    // may now fold or unfold.
                    if (isScrollStopped)
                    {
                        L.infoWithTag("UI_CALENDAR", logPrefix + "isScrollStop");
                        downY = e.getY();
                        isScrollStopped = false;
                        listCanMove = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    upX = e.getX();
                    // A swipe of more than 200 px to the left selects the next day; to the right,
                    // the previous day.
                    if (upX - downX < -200.0F)
                    {
                        currentDateView.nextDay();
                        // When the day can be moved within the page, only the list reloads.
                        // Otherwise the next page is preselected with tomorrow and shown, with
                        // isFlinging set so the pager listener keeps that date.
                        if (currentDateView.getCanMove())
                        {
                            if (isWeekMode)
                            {
                                titleText.setText(currentDateView.getYearAndmonthAndDay());
                            }
                            loadScheduleList(currentDateView.getSelectedStartDate());
                            selectedTime = currentDateView.getSelectedStartDate().getTime();
                        }
                        else
                        {
                            isFlinging = true;
                            calendar.setTime(currentDateView.getSelectedStartDate());
                            calendar.add(Calendar.DATE, 1);
                            Date dateTime = calendar.getTime();
                            dateViews.get(currentPage + 1).setSelectedStartDate(dateTime);
                            dateViews.get(currentPage + 1).setDownIndex(dateViews.get(currentPage + 1).indexOfDate(dateTime));
                            dateViews.get(currentPage + 1).invalidate();
                            viewPager.setCurrentItem(currentPage + 1);
                        }
                        scheduleListView.clearFocus();
                        return true;
                    }
                    else if (upX - downX > 200.0F)
                    {
                        currentDateView.previousDay();
                        if (currentDateView.getCanMove())
                        {
                            if (isWeekMode)
                            {
                                titleText.setText(currentDateView.getYearAndmonthAndDay());
                            }
                            loadScheduleList(currentDateView.getSelectedStartDate());
                            selectedTime = currentDateView.getSelectedStartDate().getTime();
                        }
                        else
                        {
                            // On the first page the center page is first rebuilt around the date,
                            // which moves currentPage to 50 so page currentPage - 1 exists.
                            if (currentPage - 1 < 0)
                            {
                                showDateOnCurrentPage(currentDateView.getSelectedStartDate());
                            }
                            isFlinging = true;
                            calendar.setTime(currentDateView.getSelectedStartDate());
                            calendar.add(Calendar.DATE, -1);
                            Date dateTime = calendar.getTime();
                            dateViews.get(currentPage - 1).setSelectedStartDate(dateTime);
                            dateViews.get(currentPage - 1).setDownIndex(dateViews.get(currentPage - 1).indexOfDate(dateTime));
                            dateViews.get(currentPage - 1).invalidate();
                            viewPager.setCurrentItem(currentPage - 1);
                        }
                        scheduleListView.clearFocus();
                        return true;
                    }
                    else
                    {
                        // Not a sideways swipe: a vertical release of more than 200 px may fold or
                        // unfold, but only if the drag was allowed; the flags reset for the next
                        // gesture.
                        if (listCanMove)
                        {
                            L.infoWithTag("UI_CALENDAR", logPrefix + "listCanMove");
                            touchY = e.getY();
                            judgeDownUpAnimation(200);
                            isScrollStopped = false;
                            listCanMove = false;
                        }
                    }
                    break;
                default:
                    break;
            }
            // The container consumes its events, while the ListView's events go on so it still
            // scrolls and handles row clicks.
            if (vId == R.id.calendar_list_ll)
            {
                return true;
            }
            return false;
        }
    };

    private CalendarDateView.OnItemClickListener dateItemClickListener = new CalendarDateView.OnItemClickListener()
    {
        @Override
        public void onItemClick(Date selectDate)
        {
            L.logTagged("UI_CALENDAR", logPrefix + "onItemClick selectDate:" + selectDate);
            // Taps during the fold animation are ignored so the selection and layout don't
            // disagree.
            if (!isAnimating)
            {
                trackSelectedDay();
                long tempTime = selectDate.getTime();
                downIndex = currentDateView.getDownIndex();
                // Tapping the already selected day reloads nothing but still runs the month jump
                // below.
                if (tempTime != selectedTime)
                {
                    titleText.setText(isWeekMode ? currentDateView.getYearAndmonthAndDay() : currentDateView.getYearAndmonth());
                    if (isPhone)
                    {
                        loadScheduleList(selectDate);
                    }
                    else
                    {
                        // Tablets reload the chart only when the previously selected day isn't in
                        // the displayed week.
                        int pre = currentDateView.indexOfDate(new Date(selectedTime));
                        if (!currentDateView.isInCurrentWeek(pre))
                        {
                            loadWeekMap(selectDate);
                        }
                    }
                    // in month view a cell of another month keeps the old time
                    if (!((currentDateView.isPrevMonthCell(downIndex) || currentDateView.isNextMonthCell(downIndex)) && !isWeekMode))
                    {
                        selectedTime = tempTime;
                    }
                }
                // In month view a tap on another month's cell moves the pager. On tablets the view
                // then folds into week view at the tapped row.
                if (!isWeekMode)
                {
                    jumpMonth(selectDate);
                    if (!isPhone)
                    {
                        downIndex = currentDateView.getDownIndex();
                        rowHeight = viewPager.getHeight() / (float)6;
                        int tag = downIndex / 7;
                        rowOffset = tag * rowHeight;
                        maxOffset = rowHeight * 5;
                        isExpanded = true;
                        animateLayoutMargins(pagerLayout, listLayout, 0, -(int)rowOffset, 0, (int)rowOffset, 0, -(int)maxOffset);
                    }
                }
                TrackerSendUtil.getInstance().sendTracker("clickCalendarDate", "AnyMail", "Click scheduleCell, show calendarDetailView", null);
            }
        }
    };

    /**
     * <load static web message into WeekChart>
     */
    class UpdateScheduleMapAsyncTask extends AsyncTask<Date, Void, Date[]>
    {
        @Override
        protected Date[] doInBackground(Date... params)
        {
            // The overrides only forward to the helper methods below.
            return queryWeekInBackground(params);
        }

        @Override
        protected void onPostExecute(Date[] result)
        {
            showWeekChart(result);
        }

        @Override
        protected void onProgressUpdate(Void... values)
        {
            reportProgress(values);
        }

        protected Date[] queryWeekInBackground(Date... params)
        {
            L.infoWithTag("UI_CALENDAR", logPrefix + "UpdateScheduleMapAsyncTask doInBackground");
            // Computes the Sunday-to-Saturday range of the requested day, then builds the JSON
            // into the shared weekJson before the page is loaded.
            calculateWeekRange(params[0]);
            weekJson = getJsonData();
            return params;
        }

        protected void reportProgress(Void... values)
        {
            if (!isCancelled())
            {
                super.onProgressUpdate(values);
            }
        }

        protected void showWeekChart(Date[] dateTimes)
        {
            L.infoWithTag("UI_CALENDAR", logPrefix + "webShow");
            if (!isCancelled())
            {
                // Reloading the page makes its script call back for drawWeekChart, which reads the
                // weekJson set in the background step.
                webView.loadUrl("file:///android_asset/www/weekChart.html");
                animateDateDirection(dateTimes[0].getTime(), dateTimes[1].getTime());
                super.onPostExecute(dateTimes);
            }
        }
    }

    /**
     * <load WebView Map>
     */
    private void loadWeekMap(Date selectTime)
    {
        // The previous task is cancelled so an older week can't overwrite the newer chart; the
        // current selectedTime goes along as the previous day for the slide direction.
        if (weekMapTask != null)
        {
            L.infoWithTag("UI_CALENDAR", logPrefix + "updateMapTask canceled!!!");
            weekMapTask.cancel(true);
        }
        weekMapTask = new UpdateScheduleMapAsyncTask();
        weekMapTask.execute(selectTime, new Date(selectedTime));
    }

    /**
     * <inject JS Object>
     */
    @SuppressLint("JavascriptInterface")
    private void initWebView()
    {
        // Registered under "jsInterface" for the prompt bridge below; the same class is also
        // exposed directly as "webview".
        jsInterfaces.put("jsInterface", new JavaScriptInterface());
        WebSettings webSettings = webView.getSettings();
        webSettings.setSavePassword(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        // open LocalStorage
        webSettings.setDomStorageEnabled(true);
        webView.addJavascriptInterface(new JavaScriptInterface(), "webview");
        webView.setWebChromeClient(new WebChromeClient()
        {
            // The page can send a JSON prompt with "obj" naming a registered object and "func"
            // naming a method; only "drawWeekChart" is carried out on this path.
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result)
            {
                L.infoWithTag("UI_CALENDAR", logPrefix + " message = " + message + " defaultValue = " + defaultValue);
                try
                {
                    JSONObject msgJson = new JSONObject(message);
                    String objStr = msgJson.optString("obj");
                    L.infoWithTag("UI_CALENDAR", logPrefix + "objStr = " + objStr);
                    Object obj = jsInterfaces.get(objStr);
                    if (obj instanceof JavaScriptInterface)
                    {
                        JavaScriptInterface js = (JavaScriptInterface)obj;
                        String methodName = msgJson.optString("func");
                        L.infoWithTag("UI_CALENDAR", logPrefix + "JavaScriptInterface methodName = " + methodName);
                        if (!TextUtils.isEmpty(methodName))
                        {
                            if (methodName.equals("drawWeekChart"))
                            {
                                js.drawWeekChart();
                            }
                            else if (methodName.equals("openCalendarDetail"))
                            {
                            }
                        }
                        else
                        {
                            L.infoWithTag("UI_CALENDAR", logPrefix + "onJsPrompt methodName is empty or null");
                        }
                    }
                    else
                    {
                        L.infoWithTag("UI_CALENDAR", logPrefix + "obj is not a instance of JavaScriptInterface");
                    }
                }
                catch (JSONException e)
                {
                    L.logWithLevel(1, logPrefix + "onJsPrompt JSONException");
                }
                // The prompt is always cancelled and reported as handled, so no prompt dialog
                // appears, even after a parse error.
                result.cancel();
                return true;
            }
        });
    }

    /**
     * <methods exposed to the week chart page>
     */
    class JavaScriptInterface
    {
        @JavascriptInterface
        public void drawWeekChart()
        {
            // Bridge methods are called off the UI thread, so the script call is posted to the UI
            // handler before it touches the WebView.
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Passes the week JSON as a single-quoted string argument of the page's
                    // drawWeekTask function.
                    JsUtil.evaluate(webView, "drawWeekTask(\'" + weekJson + "\');");
                }
            });
        }

        @JavascriptInterface
        public void openCalendarDetail(String id, String exceptionStart, String startTime, String endTime)
        {
            // A JavaScript undefined arrives as the text "undefined" and is sent as "0", as the
            // phone list does; the times are turned into Unix seconds.
            String exception = exceptionStart.equals("undefined") ? "0" : toUnixSeconds(exceptionStart);
            String start = toUnixSeconds(startTime);
            String end = toUnixSeconds(endTime);
            L.logTagged("UI_CALENDAR", logPrefix + "JS toDetailSchedule");
            Intent intent = new Intent(CalendarMonthActivity.this, CalendarScheduleDetailActivity.class);
            intent.putExtra("schedule_id", id);
            intent.putExtra("exceptionStart", exception);
            intent.putExtra("currentStartTime", start);
            intent.putExtra("currentEndTime", end);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }

    /**
     * <change time format>
     */
    private String toUnixSeconds(String formatStr)
    {
        // Parses "yyyy-MM-dd HH:mm:ss" and drops the milliseconds; e.g. 1500 ms past a whole
        // second keeps only that second.
        return String.valueOf(DateUtil.parseDate(formatStr, "yyyy-MM-dd HH:mm:ss").getTime() / 1000);
    }

    /**
     * <load week Json Data>
     */
    public String getJsonData()
    {
        L.infoWithTag("UI_CALENDAR", logPrefix + "getJsonData");
        // The end is one second past Saturday 23:59:59, so the query and the JSON span the full
        // week up to the following midnight.
        String json = DateUtil.getScheduleJson(CalendarBSImpl.getInstance().getScheduleList(weekStart, weekEnd + 1000L, queryLimit, null), weekStart, weekEnd + 1000L);
        // Escaped angle brackets are turned back into characters, then backslashes are doubled and
        // each slash is given backslashes, so the text stays intact when placed in the script
        // string.
        return json.replace("\\u003c", "<").replace("\\u003e", ">").replace("\\", "\\\\").replace("/", "\\\\/");
    }

    /**
     * <calculate start and end of the week containing the date>
     */
    private void calculateWeekRange(Date dateTime)
    {
        L.infoWithTag("UI_CALENDAR", logPrefix + "calculateWeekDate:" + dateTime);
        calendar.setTime(dateTime);
        // DAY_OF_WEEK counts from Sunday = 1, so tag is days since Sunday; e.g. a Wednesday (4)
        // steps back 3 days, and adding 6 reaches Saturday.
        int tag = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        calendar.add(Calendar.DATE, -tag);
        String startDay = DateUtil.formatDate(calendar.getTime(), "yyyy-MM-dd") + " 00:00:00";
        weekStart = DateUtil.parseDate(startDay, "yyyy-MM-dd HH:mm:ss").getTime();
        calendar.add(Calendar.DATE, 6);
        String endDay = DateUtil.formatDate(calendar.getTime(), "yyyy-MM-dd") + " 23:59:59";
        weekEnd = DateUtil.parseDate(endDay, "yyyy-MM-dd HH:mm:ss").getTime();
    }

    public static boolean isNeedRefresh()
    {
        // Checked and cleared by onResume; onCreate sets it so the first resume loads data.
        return needRefresh;
    }

    public static void setNeedRefresh(boolean needRefresh)
    {
        CalendarMonthActivity.needRefresh = needRefresh;
    }

    /**
     * <animates the margins of the pager and the list>
     */
    private static class AnimatorUpdateListenerImplementation implements ValueAnimator.AnimatorUpdateListener
    {
        /**
         * Static, so it holds only the two views and numbers it is given, not the activity.
         */
        private IntEvaluator evaluator = new IntEvaluator();
        private final int listTopEnd;
        private final int pagerTopStart;
        private final int pagerBottomEnd;
        private final int pagerTopEnd;
        private final View listView;
        private final int pagerBottomStart;
        private final View pagerView;
        private final int listTopStart;

        private AnimatorUpdateListenerImplementation(int listTopEnd, int pagerTopStart, int pagerBottomEnd, int pagerTopEnd, View listView, int pagerBottomStart,
            View pagerView, int listTopStart)
        {
            this.listTopEnd = listTopEnd;
            this.pagerTopStart = pagerTopStart;
            this.pagerBottomEnd = pagerBottomEnd;
            this.pagerTopEnd = pagerTopEnd;
            this.listView = listView;
            this.pagerBottomStart = pagerBottomStart;
            this.pagerView = pagerView;
            this.listTopStart = listTopStart;
        }
        @Override
        public void onAnimationUpdate(ValueAnimator arg0)
        {
            // Turns the animated 1 to 100 into a fraction; e.g. 50 gives 0.5, so a top margin
            // going from 0 to -200 is at -100 at that frame.
            float value = (float)(Integer)arg0.getAnimatedValue() / 100;
            ((LinearLayout.LayoutParams)pagerView.getLayoutParams()).topMargin = evaluator.evaluate(value, pagerTopStart, pagerTopEnd);
            ((LinearLayout.LayoutParams)pagerView.getLayoutParams()).bottomMargin = evaluator.evaluate(value, pagerBottomStart, pagerBottomEnd);
            ((LinearLayout.LayoutParams)listView.getLayoutParams()).topMargin = evaluator.evaluate(value, listTopStart, listTopEnd);
            // Both views re-layout on every frame so the pager and list move together.
            pagerView.requestLayout();
            listView.requestLayout();
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    @Override
    protected void onResume()
    {
        L.logMethodStart();
        // Phones clear the dot cache first so days without schedules lose their dot, then reload
        // the list and the dots; tablets reload the chart. The flag is cleared so later resumes
        // skip this.
        if (needRefresh)
        {
            if (isPhone)
            {
                if (pointDates != null)
                {
                    pointDates.clear();
                }
                loadScheduleList(new Date(selectedTime));
                updatePointTask();
            }
            else
            {
                loadWeekMap(new Date(selectedTime));
            }
            setNeedRefresh(false);
        }
        L.logMethodEnd();
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        L.logTagged("UI_CALENDAR", logPrefix + "newConfig.orientation:" + newConfig.orientation);
        if (isPhone)
        {
            // Matches initViews: portrait gives the pager weight 1, landscape weight 0.
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                L.logTagged("UI_CALENDAR", logPrefix + "SCREEN_ORIENTATION_PORTRAIT");
                ((LinearLayout.LayoutParams)pagerLayout.getLayoutParams()).weight = 1;
                pagerLayout.requestLayout();
            }
            else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                L.logTagged("UI_CALENDAR", logPrefix + "SCREEN_ORIENTATION_LANDSCAPE");
                ((LinearLayout.LayoutParams)pagerLayout.getLayoutParams()).weight = 0;
                pagerLayout.requestLayout();
            }
            // The stored row offsets come from the old pager height, so week view is unfolded back
            // to month view with the same steps as a downward drag.
            if (isWeekMode)
            {
                isExpanded = false;
                Date cur = currentDateView.getCurDate();
                for (int i = 0; i < dateViews.size(); i++)
                {
                    dateViews.get(i).setCurDate(cur);
                    dateViews.get(i).scrollMonth(i - currentPage);
                    dateViews.get(i).setY(0);
                }
                animateLayoutMargins(pagerLayout, listLayout, ((LinearLayout.LayoutParams)pagerLayout.getLayoutParams()).topMargin, 0,
                    ((LinearLayout.LayoutParams)pagerLayout.getLayoutParams()).bottomMargin, 0, ((LinearLayout.LayoutParams)listLayout.getLayoutParams()).topMargin, 0);
            }
        }
        else
        {
            // Tablets only move the back and forward buttons: 100 px in portrait, 200 px in
            // landscape.
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                L.logTagged("UI_CALENDAR", logPrefix + "PAD------SCREEN_ORIENTATION_PORTRAIT");
                ((RelativeLayout.LayoutParams)backButtonLayout.getLayoutParams()).leftMargin = 100;
                ((RelativeLayout.LayoutParams)forwardButtonLayout.getLayoutParams()).rightMargin = 100;
                backButtonLayout.requestLayout();
                forwardButtonLayout.requestLayout();
            }
            else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                L.logTagged("UI_CALENDAR", logPrefix + "PAD------SCREEN_ORIENTATION_LANDSCAPE");
                ((RelativeLayout.LayoutParams)backButtonLayout.getLayoutParams()).leftMargin = 200;
                ((RelativeLayout.LayoutParams)forwardButtonLayout.getLayoutParams()).rightMargin = 200;
                backButtonLayout.requestLayout();
                forwardButtonLayout.requestLayout();
            }
        }
    }

    private class CalendarBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Reloads the same data as onResume with needRefresh set, for the selected day, while
            // the screen stays open.
            L.infoWithTag("UI_CALENDAR", logPrefix + "onReceove");
            if (isPhone)
            {
                if (pointDates == null)
                {
                    pointDates = new ArrayList<String>();
                }
                pointDates.clear();
                updatePointTask();
                loadScheduleList(new Date(selectedTime));
            }
            else
            {
                loadWeekMap(new Date(selectedTime));
            }
        }
    }

    /**
     * <update expand>
     */
    private void updateExpandIcon()
    {
        // The pull-bar image exists only on phones; the down arrow shows when folded into week
        // view, the up arrow otherwise.
        if (pullImageView != null)
        {
            if (!isExpanded)
            {
                pullImageView.setBackgroundResource(R.drawable.calendar_up);
            }
            else
            {
                pullImageView.setBackgroundResource(R.drawable.calendar_down);
            }
        }
    }

    /**
     * <judge if animating or not>
     */
    public static boolean isAnimating()
    {
        // Static so other classes can check it.
        return isAnimating;
    }

    /**
     * <read shared object>
     */
    public static Object getSharedObject()
    {
        return sharedObject;
    }

    /**
     * <set shared object>
     */
    public static void setSharedObject(Object sharedObject)
    {
        // onCreate stores a new object and onDestroy sets it back to null.
        CalendarMonthActivity.sharedObject = sharedObject;
    }
}
