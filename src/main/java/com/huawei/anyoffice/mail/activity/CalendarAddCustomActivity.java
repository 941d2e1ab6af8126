/*
 * Lets the user build a custom repeat rule for a calendar event and returns it to the launching
 * screen. onCreate reads the start date and a CalendarRecurBD from the intent, finds the views,
 * sets up the frequency and interval pickers, takes default day and month selections from the
 * start date, then loads any stored rule into the pickers, grids and week list. Every picker,
 * grid, list or toggle change updates the shared selection fields and calls updateSelectInfo,
 * which rebuilds the readable summary from the current widget state. The finish button runs
 * saveAndFinish, which writes the selection into the same rule object and returns it with the
 * summary as the activity result; cancel closes the screen without setting a result.
 */
package com.huawei.anyoffice.mail.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.CalendarRecurBD;
import com.huawei.anyoffice.mail.bd.Constant;
import com.huawei.anyoffice.mail.utils.DateUtil;
import com.huawei.anyoffice.mail.view.SlidButton;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Clicks on the two title rows, the finish and cancel layouts and the two monthly mode titles all
 * arrive in onClick and are told apart by identity. Grid, list, picker and toggle events use their
 * own listeners, which are registered in initScreenInfo and in the picker setup methods.
 */
public class CalendarAddCustomActivity extends SuperActivity implements OnClickListener {

    /**
     * Rows of the week list, one map per entry of R.array.array_week with the keys "name" and
     * "img". updateSelectInfo looks up each position held in selectedWeekDays here to get the day
     * name it prints.
     */
    private List<Map<String, Object>> weekItems;

    /**
     * Thirty-one cells whose "name" is the Integer day 1 to 31, so position p holds day p + 1.
     * saveAndFinish and the summary both read the day number from here by selectedMonthDayIndex.
     */
    private List<Map<String, Object>> monthDateItems;

    /**
     * Twelve cells for the yearly month grid, labelled from largeNumbers and addressed by
     * selectedMonthIndex.
     */
    private List<Map<String, Object>> monthNameItems;

    private GridView monthDateGrid;

    private GridView yearGrid;

    /**
     * Cell currently painted red in the day-of-month grid. The click listener repaints this cell
     * in the normal colours before highlighting the newly tapped one, so exactly one cell shows as
     * selected.
     */
    private View selectedMonthDateView;

    /**
     * Cell currently painted red in the yearly month grid, handled the same way as
     * selectedMonthDateView.
     */
    private View selectedYearView;

    private ListView weekListView;

    /**
     * Position 0 to 3 picks the frequency. The same position indexes frequencyOptions and
     * intervalUnits and drives the switch in both updateSelectInfo and saveAndFinish.
     */
    private NumberPicker frequencyPicker;

    private TextView repeatFrequencyText;

    /**
     * Repeat count from 1 to 99; saveAndFinish stores it as the rule's interval string.
     */
    private NumberPicker intervalCountPicker;

    /**
     * Holds one unit label at a time. setIntervalUnit and the frequency listener both shrink its
     * range to a single entry, so once set up its value stays 0.
     */
    private NumberPicker intervalTimePicker;

    private LinearLayout frequencyLayout;

    /**
     * Shown and hidden together with frequencySelectLayout when the frequency title row is tapped.
     */
    private View frequencyDividerLine;

    private LinearLayout frequencySelectLayout;

    private LinearLayout intervalLayout;

    private LinearLayout intervalSelectLayout;

    /**
     * Readable interval, the unit alone for a count of 1 or the count followed by the unit; for
     * frequency 0 with a count above 1 it is formatted into the summary.
     */
    private TextView intervalText;

    /**
     * Summary sentence rebuilt by updateSelectInfo; saveAndFinish returns its text to the caller
     * under the "from" extra.
     */
    private TextView selectInfoText;

    /* 底部显示周、月、年的选择模块起始 */
    private LinearLayout otherInfoContainer;

    private LinearLayout weekContainer;

    /**
     * Holds both the day-of-month grid and the week-of-month pickers; the two title rows switch
     * between them.
     */
    private LinearLayout monthContainer;

    private RelativeLayout scheduleDateTitle;

    private RelativeLayout weekTitle;

    /**
     * Its visibility is the mode flag for monthly rules: visible means day-of-month and type "2",
     * anything else means week-of-month and type "3". saveAndFinish and updateSelectInfo both test
     * it.
     */
    private ImageView scheduleDateImg;

    private ImageView weekDateImg;

    private LinearLayout monthWeekLayout;

    /**
     * Occurrence within the month as an index into monthNumbers. The last index is printed without
     * a number in the summary, and the value is saved as index + 1.
     */
    private NumberPicker weekNumPicker;

    /**
     * Index into monthWeekNames. Positions 7, 8 and 9 are expanded into several day positions in
     * selectedMonthDays by its listener.
     */
    private NumberPicker weekWeekPicker;

    private LinearLayout yearContainer;

    /**
     * When checked, a yearly rule is saved as a week of month inside the chosen month (type "6")
     * instead of type "5". Its public checked field is read and written directly by this class.
     */
    private SlidButton repeatToggle;

    private LinearLayout yearWeekLayout;

    /**
     * Occurrence picker for yearly rules, set up by setupYearWeekPicker and saved as its value +
     * 1.
     */
    private NumberPicker yearNumPicker;

    /**
     * Weekday picker for yearly rules; its listener rewrites selectedYearWeekDays.
     */
    private NumberPicker yearWeekPicker;

    // 自定义重复起始日期
    private String currentDate;

    private TextView titleView;

    // Menu item
    private LinearLayout finishLayout;

    private LinearLayout cancelLayout;

    /**
     * Each adapter is created once and reused, so switching frequency back and forth reattaches
     * the same rows instead of rebuilding them.
     */
    private SimpleAdapter weekAdapter;

    private SimpleAdapter monthDateAdapter;

    private SimpleAdapter yearMonthAdapter;

    /**
     * Launching intent, reused as the result intent, so the caller gets its own extras back
     * together with the updated rule and the summary.
     */
    private Intent intentData;

    /**
     * Rule handed in by the caller; showRecurInfo loads it into the screen and saveAndFinish
     * writes into this same object before returning it.
     */
    private CalendarRecurBD recurRule;

    // 选择的周
    private ArrayList<Integer> selectedWeekDays;

    // 选择的月
    private ArrayList<Integer> selectedMonthDays = new ArrayList<Integer>();

    // 选择的年月
    private ArrayList<Integer> selectedYearWeekDays = new ArrayList<Integer>();

    // 其他信息的下拉引用
    private String[] frequencyOptions;

    /**
     * Unit labels indexed by frequency position; shown in intervalTimePicker and joined to the
     * count in intervalText.
     */
    private String[] intervalUnits;

    /* 底部显示周、月、年的选择模块结束 */

    private int frequencyToggleCount = 1;

    /**
     * Tap counters for the frequency and interval title rows, both starting at 1: an even count
     * means that drop-down is open. Opening one resets the other counter to 1, so that row's next
     * tap opens it again.
     */
    private int intervalToggleCount = 1;

    /**
     * Zero-based index into monthDateItems, e.g. index 16 means day 17. It is seeded from the
     * start date and then replaced by a stored rule or a grid tap.
     */
    private int selectedMonthDayIndex = 0;

    /* yyyy年mm月 里面mm的index起始 */
    private int selectedMonthIndex = 0;

    /**
     * Labels for the occurrence pickers. The last entry is printed as its label alone in the
     * summary, while every earlier one is printed as a number with a suffix.
     */
    private String[] monthNumbers;

    /**
     * Day names for both weekday pickers. Positions 7 to 9, when picked, are expanded by the
     * listeners into several day positions.
     */
    private String[] monthWeekNames;

    /**
     * Month labels for the yearly grid; buildMonthNameItems reads the first twelve.
     */
    private String[] largeNumbers;

    /**
     * Month names used in the yearly summary, indexed by selectedMonthIndex.
     */
    private String[] yearMonthIndex;

    /**
     * Frequency position passed to setIntervalUnit for each group of rule types; entry i is simply
     * i.
     */
    private int[] recurTypeIndexes = {0, 1, 2, 3};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        L.logWithTag(3, "UI_CALENDAR",
                "CalendarAddCustomActivity -> onCreate start.");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_custom_repeat);
        intentData = getIntent();

        // Without an intent nothing below runs, so the layout is shown with no listeners attached.
        if (null != intentData) {
            // The start date is kept only when the extra is non-empty. Later code parses it with
            // the yyyy/MM/dd pattern.
            if (!TextUtils.isEmpty(intentData.getStringExtra("currentTime"))) {
                currentDate = intentData.getStringExtra("currentTime");
            }

            recurRule = (CalendarRecurBD) intentData.getSerializableExtra("calendarRecurBD");
            // Without a rule to edit, setup stops here: no views are looked up and no listeners
            // are attached, so only the bare layout is shown.
            if (null == recurRule) {
                L.logWithTag(1, "UI_CALENDAR",
                        "calendar recur is null");
                return;
            }
            // 初始化下拉and切换数据
            frequencyOptions = this.getResources().getStringArray(R.array.array_frequency);
            // All these arrays must be loaded before the picker setup below, because
            // showProtocolChangedDialog and showRecurInfo index into them.
            intervalUnits = this.getResources().getStringArray(R.array.array_interval);
            monthNumbers = this.getResources().getStringArray(R.array.array_month_num);
            monthWeekNames = this.getResources().getStringArray(R.array.array_month_week);
            largeNumbers = this.getResources().getStringArray(R.array.large_num_index);
            yearMonthIndex = this.getResources().getStringArray(R.array.year_month_index);

            // Order matters here. Views must be found before listeners are attached, pickers need
            // their ranges before stored values are set, and the start-date defaults are applied
            // before showRecurInfo may overwrite them with stored values.
            initScreenInfo();
            showProtocolChangedDialog();
            initAppNames();
            showRecurInfo(recurRule);
            L.logWithTag(3, "UI_CALENDAR",
                    "CalendarAddCustomActivity -> onCreate end.");
        }

    }

    /**
     * 初始化屏幕的显示
     */
    private void initScreenInfo() {
        L.logWithTag(3, "UI_CALENDAR",
                "CalendarAddCustomActivity -> findViews start.");
        titleView = (TextView) findViewById(R.id.schedule_bar_title);

        finishLayout = (LinearLayout) findViewById(R.id.schedule_finish);

        cancelLayout = (LinearLayout) findViewById(R.id.schedule_cancel);

        frequencyPicker = (NumberPicker) findViewById(R.id.frequencyNP);

        intervalCountPicker = (NumberPicker) findViewById(R.id.intervalCountNP);

        intervalTimePicker = (NumberPicker) findViewById(R.id.intervalTimeNP);
        // 重复方式标题
        frequencyLayout = (LinearLayout) findViewById(R.id.frequencyLayout);
        // Tapping a title row toggles its drop-down in onClick.
        frequencyLayout.setOnClickListener(this);
        // 重复方式分割线
        frequencyDividerLine = findViewById(R.id.frequency_diver_line);
        // 重复方式下拉框
        frequencySelectLayout = (LinearLayout) findViewById(R.id.frequencySelectLayout);
        // 重复间隔标题
        intervalLayout = (LinearLayout) findViewById(R.id.intervalLayout);
        intervalLayout.setOnClickListener(this);
        // 重复间隔下拉框
        intervalSelectLayout = (LinearLayout) findViewById(R.id.intervalSelectLayout);
        // 重复方式文本
        repeatFrequencyText = (TextView) findViewById(R.id.repeatFrequencyTv);
        // 重复间隔文本
        intervalText = (TextView) findViewById(R.id.intervalTv);
        // 重复事件展示
        selectInfoText = (TextView) findViewById(R.id.select_info_txt);
        // 其他选项
        otherInfoContainer = (LinearLayout) findViewById(R.id.other_info_container);
        // 周选择picker
        weekContainer = (LinearLayout) findViewById(R.id.week_container);
        weekListView = (ListView) findViewById(R.id.week_list_view);

        weekListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's check icon doubles as the selection state that initWeekAdapter later
                // reads back.
                ImageView selectImg = (ImageView) view.findViewById(R.id.select_img);

                // Tapping a selected day removes it unless it is the only one left, so at least
                // one day always stays selected; tapping an unselected day adds it. The list is
                // not sorted here, because updateSelectInfo sorts it before building the text.
                if (selectedWeekDays.contains(position)) {
                    // 至少保留一个选中的星期
                    if (selectedWeekDays.size() != 1) {
                        selectImg.setVisibility(View.GONE);
                        // Removes every entry equal to the tapped position, duplicates included.
                        for (Iterator<Integer> iterator = selectedWeekDays.iterator(); iterator
                                .hasNext();) {
                            if (iterator.next().intValue() == position) {
                                iterator.remove();
                            }
                        }
                    }
                }
                else {
                    selectImg.setVisibility(View.VISIBLE);
                    selectedWeekDays.add(position);
                }
                updateSelectInfo();
            }

        });

        // 月选择picker
        monthContainer = (LinearLayout) findViewById(R.id.month_container);

        scheduleDateTitle = (RelativeLayout) findViewById(R.id.schedule_date_title);
        scheduleDateTitle.setOnClickListener(this);
        weekTitle = (RelativeLayout) findViewById(R.id.week_title);
        weekTitle.setOnClickListener(this);
        scheduleDateImg = (ImageView) findViewById(R.id.schedule_date_img);
        weekDateImg = (ImageView) findViewById(R.id.week_date_img);
        monthDateGrid = (GridView) findViewById(R.id.month_date_gridveiw);

        monthDateGrid.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position becomes the saved day index directly, position p meaning day
                // p + 1.
                selectedMonthDayIndex = position;
                Button button = null;
                // If no cell has been recorded yet, the tapped cell is highlighted and the grid's
                // first visible cell is reset to the normal colours. Otherwise the recorded cell
                // is reset first and the tapped one is then highlighted and recorded.
                if (null == selectedMonthDateView) {
                    selectedMonthDateView = view;
                    button = (Button) view.findViewById(R.id.date_grid_btn);

                    button.setBackgroundColor(Color.RED);
                    button.setTextColor(Color.WHITE);
                    button = (Button) monthDateGrid.getChildAt(0).findViewById(R.id.date_grid_btn);
                    button.setBackgroundColor(Color.TRANSPARENT);
                    button.setTextColor(Color.BLACK);
                }
                else {
                    button = (Button) selectedMonthDateView.findViewById(R.id.date_grid_btn);
                    button.setBackgroundColor(Color.TRANSPARENT);
                    button.setTextColor(Color.BLACK);
                    selectedMonthDateView = view;
                    button = (Button) view.findViewById(R.id.date_grid_btn);
                    button.setBackgroundColor(Color.RED);
                    button.setTextColor(Color.WHITE);
                }
                updateSelectInfo();
            }

        });

        monthWeekLayout = (LinearLayout) findViewById(R.id.month_week);
        weekNumPicker = (NumberPicker) findViewById(R.id.week_num_picker);
        weekWeekPicker = (NumberPicker) findViewById(R.id.week_week_picker);
        // 年容器
        yearContainer = (LinearLayout) findViewById(R.id.year_container);

        yearGrid = (GridView) findViewById(R.id.year_gridveiw);

        yearGrid.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 to 11 becomes the month index used in the summary and saved as
                // position + 1, and the highlight moves just as in the day grid.
                selectedMonthIndex = position;
                Button button = null;
                if (null == selectedYearView) {
                    selectedYearView = view;
                    button = (Button) view.findViewById(R.id.date_grid_btn);

                    button.setBackgroundColor(Color.RED);
                    button.setTextColor(Color.WHITE);
                    button = (Button) yearGrid.getChildAt(0).findViewById(R.id.date_grid_btn);
                    button.setBackgroundColor(Color.TRANSPARENT);
                    button.setTextColor(Color.BLACK);
                }
                else {
                    button = (Button) selectedYearView.findViewById(R.id.date_grid_btn);
                    button.setBackgroundColor(Color.TRANSPARENT);
                    button.setTextColor(Color.BLACK);
                    selectedYearView = view;
                    button = (Button) view.findViewById(R.id.date_grid_btn);
                    button.setBackgroundColor(Color.RED);
                    button.setTextColor(Color.WHITE);
                }
                updateSelectInfo();
            }

        });

        repeatToggle = (SlidButton) findViewById(R.id.year_sBtn_login);
        yearWeekLayout = (LinearLayout) findViewById(R.id.year_week);
        yearNumPicker = (NumberPicker) findViewById(R.id.year_num_picker);
        yearWeekPicker = (NumberPicker) findViewById(R.id.year_week_picker);

        // Blocking descendant focus keeps the picker's inner text field from taking focus, so the
        // soft keyboard does not open for it.
        yearWeekPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Checking the toggle shows the yearly week-of-month pickers and configures them again;
        // unchecking hides them. saveAndFinish reads repeatToggle.checked, not the layout's
        // visibility.
        repeatToggle.setOnChangedListener(new SlidButton.OnChangedListener() {

            @Override
            public void onChanged(boolean checkState) {
                // 监听的改变方法
                if (checkState) {
                    yearWeekLayout.setVisibility(View.VISIBLE);
                    setupYearWeekPicker();

                }
                else {
                    yearWeekLayout.setVisibility(View.GONE);
                }
                updateSelectInfo();
            }
        });

        L.logWithTag(3, "UI_CALENDAR",
                "CalendarAddCustomActivity -> findViews end.");
    }

    /**
     * 设置按钮监听并初始化重复方式、重复间隔选择器
     */
    private void showProtocolChangedDialog() {
        L.logWithTag(3, "UI_CALENDAR",
                "CalendarAddCustomActivity -> initViews start.");
        // Finish and cancel are handled in onClick by comparing the clicked view with these
        // layouts.
        finishLayout.setOnClickListener(this);
        cancelLayout.setOnClickListener(this);

        // Both pickers get their ranges and listeners here, before showRecurInfo writes stored
        // values into them.
        showWorkerWarmPoint();
        setupIntervalPicker();
        L.logWithTag(3, "UI_CALENDAR",
                "CalendarAddCustomActivity -> initViews end.");
    }

    /**
     * 初始化标题及默认选中的日期、月份
     */
    private void initAppNames() {
        L.logWithTag(3, "UI_CALENDAR",
                "CalendarAddCustomActivity -> initData start.");

        titleView.setText(R.string.repeat_custom);

        // The start date's day and month become the default selections, e.g. the 17th gives
        // selectedMonthDayIndex 16, and March gives selectedMonthIndex 2 because Calendar.MONTH
        // counts from 0.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtil.parseDate(currentDate, "yyyy/MM/dd"));

        selectedMonthDayIndex = calendar.get(Calendar.DATE) - 1;
        selectedMonthIndex = calendar.get(Calendar.MONTH);

        // At this point the pickers still hold their starting values, so the summary reflects
        // frequency 0 with a count of 1 until showRecurInfo runs.
        updateSelectInfo();

        L.logWithTag(3, "UI_CALENDAR",
                "CalendarAddCustomActivity -> initData end.");
    }

    /**
     * Loads a stored rule into the widgets by branching on its recur type: "1" loads week days,
     * "2" a day of month, "3" a week of month with a weekday, "5" a month of the year, and "6" a
     * month with a week of month. An empty type only sets the first interval unit. Each handled
     * branch sets the frequency picker, interval text and unit, and shows the matching container.
     * Integer.parseInt throws on a missing or non-numeric stored field.
     */
    private void showRecurInfo(CalendarRecurBD calendarRecurBD) {
        if (TextUtils.isEmpty(calendarRecurBD.getRecurType())) {
            setIntervalUnit(recurTypeIndexes[0]);
            L.logWithTag(3, "CalendarAddCustomActivity",
                    "CalendarAddCustomActivity -> showDefaultSelect calendarRecurBD is not value");

        }
        else {
            String recurType = calendarRecurBD.getRecurType();
            int intervalNum = Integer.parseInt(calendarRecurBD.getInterval());
            intervalCountPicker.setValue(intervalNum);
            // Any non-empty type shows the extras area, including type "0".
            otherInfoContainer.setVisibility(View.VISIBLE);

            if (recurType.equals("0")) {
                frequencyPicker.setValue(0);
                intervalText.setText(intervalNum + intervalUnits[0]);
                repeatFrequencyText.setText(frequencyOptions[0]);
                setIntervalUnit(recurTypeIndexes[0]);
            }
            else if (recurType.equals("1")) {
                frequencyPicker.setValue(1);

                intervalText.setText(intervalNum + intervalUnits[1]);
                repeatFrequencyText.setText(frequencyOptions[1]);
                weekContainer.setVisibility(View.VISIBLE);

                // A fresh list here means initWeekAdapter will not replace these days with the
                // start date's weekday.
                selectedWeekDays = new ArrayList<Integer>();
                selectedWeekDays
                        .addAll(DateUtil.toUIDayList(Integer.parseInt(calendarRecurBD
                                .getDayOfWeek())));
                initWeekAdapter();

                setIntervalUnit(recurTypeIndexes[1]);
            }
            else if (recurType.equals("2")) {
                frequencyPicker.setValue(2);
                intervalText.setText(intervalNum + intervalUnits[2]);
                repeatFrequencyText.setText(frequencyOptions[2]);
                intervalTimePicker.setValue(2);

                // The stored day 1 to 31 becomes grid index 0 to 30, e.g. "17" gives 16.
                selectedMonthDayIndex = Integer.parseInt(calendarRecurBD.getDayOfMonth()) - 1;

                monthContainer.setVisibility(View.VISIBLE);

                showMonthDates();

                setIntervalUnit(recurTypeIndexes[2]);
            }
            else if (recurType.equals("3")) {
                // Types "2" and "3" share frequency position 2 and differ only in which monthly
                // mode is shown.
                frequencyPicker.setValue(2);
                intervalText.setText(intervalNum + intervalUnits[2]);
                repeatFrequencyText.setText(frequencyOptions[2]);
                intervalTimePicker.setValue(2);

                monthContainer.setVisibility(View.VISIBLE);

                // Shows the week-of-month title marker. showMonthWeekPickers does not change
                // either title marker itself, unlike the onClick path.
                weekDateImg.setVisibility(View.VISIBLE);

                showMonthWeekPickers();

                // The stored week of month counts from 1 and the picker from 0, so a stored "2"
                // gives index 1.
                weekNumPicker.setValue(Integer.parseInt(calendarRecurBD.getWeekOfMonth()) - 1);
                // The stored day-of-week value is converted by
                // DateUtil.convertDayOfWeekToRecurCode before being used as the picker position.
                weekWeekPicker.setValue(DateUtil.convertDayOfWeekToRecurCode(Integer
                        .parseInt(calendarRecurBD.getDayOfWeek())));
                // The weekday list is seeded before the stored value is set, so it is reset here
                // from the stored days.
                selectedMonthDays.clear();
                selectedMonthDays.addAll(DateUtil.toUIDayList(Integer.parseInt(calendarRecurBD
                        .getDayOfWeek())));

                setIntervalUnit(recurTypeIndexes[2]);
            }
            else if (recurType.equals("5")) {
                frequencyPicker.setValue(3);
                intervalText.setText(intervalNum + intervalUnits[3]);
                repeatFrequencyText.setText(frequencyOptions[3]);
                intervalTimePicker.setValue(3);

                /* 1月……12月：的index(0~11) */
                selectedMonthIndex = Integer.parseInt(calendarRecurBD.getMonthOfYear()) - 1;

                // Only the yearly container stays visible; the month index was set from the stored
                // one-based month just above.
                yearContainer.setVisibility(View.VISIBLE);

                weekContainer.setVisibility(View.GONE);

                monthContainer.setVisibility(View.GONE);

                showYearMonths();
                setIntervalUnit(recurTypeIndexes[3]);
            }
            else if (recurType.equals("6")) {
                frequencyPicker.setValue(3);
                intervalText.setText(intervalNum + intervalUnits[3]);
                repeatFrequencyText.setText(frequencyOptions[3]);
                intervalTimePicker.setValue(3);
                // Setting the field directly does not fire the toggle listener, so the week layout
                // is shown and its pickers are set up explicitly on the next lines.
                repeatToggle.checked = true;

                yearContainer.setVisibility(View.VISIBLE);
                yearWeekLayout.setVisibility(View.VISIBLE);
                setupYearWeekPicker();

                // Picker positions come from the stored one-based week of month, just as for type
                // "3".
                yearNumPicker.setValue(Integer.parseInt(calendarRecurBD.getWeekOfMonth()) - 1);
                yearWeekPicker.setValue(DateUtil.convertDayOfWeekToRecurCode(Integer
                        .parseInt(calendarRecurBD.getDayOfWeek())));
                selectedMonthIndex = Integer.parseInt(calendarRecurBD.getMonthOfYear()) - 1;
                showYearMonths();
                setIntervalUnit(recurTypeIndexes[3]);
            }
            // Runs for every non-empty type; a type outside the handled values only gets the count
            // and the extras area.
            updateSelectInfo();
        }
    }

    /**
     * Cuts the unit picker down to the single label for frequency position index, e.g. index 2
     * shows only intervalUnits[2]. With both minimum and maximum at 0, NumberPicker brings the
     * final setValue(index) back to 0 whether it wraps or clamps.
     */
    private void setIntervalUnit(int index) {
        String[] intervalUnit = {intervalUnits[index]};
        intervalTimePicker.setDisplayedValues(intervalUnit);
        intervalTimePicker.setMinValue(0);
        intervalTimePicker.setMaxValue(intervalUnit.length - 1);
        intervalTimePicker.setValue(index);
    }

    /**
     * 初始化重复方式选择器
     */
    private void showWorkerWarmPoint() {

        // Frequency labels come from frequencyOptions; the listener below keeps every dependent
        // widget in step with the chosen position.
        frequencyPicker.setDisplayedValues(frequencyOptions);
        frequencyPicker.setMinValue(0);
        frequencyPicker.setMaxValue(frequencyOptions.length - 1);
        // Reapplies the current value so that it falls inside the range just set.
        frequencyPicker.setValue(frequencyPicker.getValue());
        frequencyPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        frequencyPicker.setOnValueChangedListener(new OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                frequencyPicker.setValue(newVal);
                repeatFrequencyText.setText(frequencyOptions[newVal]);

                /* 重复间隔进行切换 */
                String[] intervalUnit = {intervalUnits[newVal]};
                // The unit picker is cut to one label again, so
                // intervalUnit[intervalTimePicker.getValue()] below reads index 0.
                intervalTimePicker.setDisplayedValues(intervalUnit);
                intervalTimePicker.setMinValue(0);
                intervalTimePicker.setMaxValue(intervalUnit.length - 1);
                intervalTimePicker.setValue(newVal);

                // Position 2 puts the R.string.individual text between the count and the unit,
                // e.g. 3 gives "3", that text and the unit. Other positions show the unit alone
                // for a count of 1 and prefix the count otherwise.
                if (newVal == 2) {
                    String invervalText = String.format("%d%s%s",
                            intervalCountPicker.getValue(), getString(R.string.individual),
                            intervalUnit[intervalTimePicker.getValue()]);
                    intervalText.setText(invervalText);
                }
                else {

                    int value = intervalCountPicker.getValue();
                    if (value == 1) {

                        intervalText.setText(intervalUnit[intervalTimePicker.getValue()]);

                    }
                    else {

                        intervalText.setText(value + intervalUnit[intervalTimePicker.getValue()]);

                    }
                }

                // Position 0 hides all extra options; 1 to 3 show only their own container and
                // rebuild its content, which re-runs the adapter setup and the delayed highlight
                // each time.
                switch (newVal) {
                    case 0:
                        otherInfoContainer.setVisibility(View.GONE);
                        break;
                    case 1:
                        otherInfoContainer.setVisibility(View.VISIBLE);
                        weekContainer.setVisibility(View.VISIBLE);
                        monthContainer.setVisibility(View.GONE);
                        yearContainer.setVisibility(View.GONE);
                        /* 初始化周适配器数据并设置 */
                        initWeekAdapter();
                        break;
                    case 2:
                        otherInfoContainer.setVisibility(View.VISIBLE);
                        weekContainer.setVisibility(View.GONE);
                        monthContainer.setVisibility(View.VISIBLE);
                        yearContainer.setVisibility(View.GONE);
                        /* 初始化月适配器数据并设置 */
                        showMonthDates();
                        break;
                    case 3:
                        otherInfoContainer.setVisibility(View.VISIBLE);
                        yearContainer.setVisibility(View.VISIBLE);
                        weekContainer.setVisibility(View.GONE);
                        monthContainer.setVisibility(View.GONE);
                        showYearMonths();
                        break;
                    default:
                        break;
                }
                updateSelectInfo();
            }

        });
    }

    /**
     * Count picker from 1 to 99, starting at 1. Its listener rebuilds intervalText with the same
     * rule as the frequency listener, using intervalUnits at the current frequency position, e.g.
     * count 3 at frequency 1 gives "3" followed by intervalUnits[1].
     */
    private void setupIntervalPicker() {
        intervalCountPicker.setMinValue(1);
        intervalCountPicker.setMaxValue(99);
        intervalCountPicker.setValue(1);
        intervalCountPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        intervalCountPicker.setOnValueChangedListener(new OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                intervalCountPicker.setValue(newVal);
                if (frequencyPicker.getValue() == 2) {
                    String invervalText = String.format("%d%s%s",
                            newVal, getString(R.string.individual),
                            intervalUnits[frequencyPicker.getValue()]);
                    intervalText.setText(invervalText);
                }
                else {
                    if (newVal == 1) {
                        intervalText.setText(intervalUnits[frequencyPicker.getValue()]);
                    }
                    else {
                        intervalText.setText(newVal + intervalUnits[frequencyPicker.getValue()]);
                    }

                }
                updateSelectInfo();
            }

        });
    }

    /**
     * LinearLayout clicks toggle a drop-down or end the screen; RelativeLayout clicks switch the
     * monthly mode between day-of-month and week-of-month.
     */
    @Override
    public void onClick(View v) {
        if (v instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout) v;
            if (layout == frequencyLayout) {
                // Example: the first tap makes the count 2 and opens the list; the second makes it
                // 3 and closes it. Opening also hides the interval list and resets its counter.
                frequencyToggleCount++;
                if (frequencyToggleCount % 2 == 0) {
                    intervalToggleCount = 1;
                    frequencyDividerLine.setVisibility(View.VISIBLE);
                    frequencySelectLayout.setVisibility(View.VISIBLE);
                    intervalSelectLayout.setVisibility(View.GONE);
                }
                else {
                    frequencyDividerLine.setVisibility(View.GONE);
                    frequencySelectLayout.setVisibility(View.GONE);
                }
            }
            else if (v == intervalLayout) {
                intervalToggleCount++;
                if (intervalToggleCount % 2 == 0) {
                    // Mirror of the frequency row: opening the interval list hides the frequency
                    // list and divider and resets the frequency counter to 1.
                    frequencyToggleCount = 1;
                    intervalSelectLayout.setVisibility(View.VISIBLE);
                    frequencyDividerLine.setVisibility(View.GONE);
                    frequencySelectLayout.setVisibility(View.GONE);
                }
                else {
                    intervalSelectLayout.setVisibility(View.GONE);
                }
            }
            else if (layout == finishLayout) {
                /* 完成按钮 */
                L.logTagged("UI_CALENDAR",
                        "CalendarAddCustomActivityclick editLL");

                // The keyboard is hidden before the activity ends, on both finish and cancel.
                hideSoftInput();
                saveAndFinish();

            }
            else if (layout == cancelLayout) {
                /* 取消按钮 */
                L.logTagged("UI_CALENDAR",
                        "CalendarAddCustomActivity click headBackLL");

                hideSoftInput();
                // Cancel sets no result, so the caller receives the default canceled result.
                finish();

            }
        }
        else if (v instanceof RelativeLayout) {
            RelativeLayout layout = (RelativeLayout) v;
            // The day title makes scheduleDateImg visible, which switches both saving and the
            // summary to day-of-month; the week title hides it for week-of-month.
            if (layout == scheduleDateTitle) {
                scheduleDateImg.setVisibility(View.VISIBLE);
                weekDateImg.setVisibility(View.GONE);
                showMonthDates();
            }
            else if (layout == weekTitle) {
                scheduleDateImg.setVisibility(View.GONE);
                weekDateImg.setVisibility(View.VISIBLE);
                showMonthWeekPickers();
            }
        }
    }

    /**
     * Writes the chosen options into recurRule and returns it, with the summary text, in
     * intentData under CALENDAR_CUSTOM_RESULTCODE. Only the fields of the chosen type are set; fields left
     * from an earlier type stay in the rule.
     */
    private void saveAndFinish() {
        // The result is registered on intentData before its extras are filled in below; both refer
        // to the same intent object.
        setResult(Constant.CALENDAR_CUSTOM_RESULTCODE, intentData);

        L.infoWithTag("UI_CALENDAR", "CalendarAddCustomActivity finish");
        int frequencyNPValue = frequencyPicker.getValue();
        int intervalNPValue = intervalCountPicker.getValue();
        // The count is stored as a decimal string, e.g. 3 becomes "3".
        recurRule.setInterval("" + intervalNPValue);
        L.logWithTag(3, "CalendarAddCustomActivity", "finishClick frequencyNPValue "
                + frequencyNPValue);
        switch (frequencyNPValue) {
            case 0:
                recurRule.setRecurType("0");
                break;
            case 1:
                recurRule.setDayOfWeek(DateUtil.transToCDayOfWeek(selectedWeekDays));
                recurRule.setRecurType("1");
                break;
            case 2:
                // scheduleDateImg visibility picks the monthly mode, matching the test
                // updateSelectInfo used for the summary.
                if (scheduleDateImg.getVisibility() == View.VISIBLE) {
                    recurRule.setRecurType("2");
                    // The grid position maps back to its day number, e.g. index 16 stores "17".
                    int dayOfMonth = (Integer) monthDateItems.get(selectedMonthDayIndex).get(
                            "name");
                    L.logWithTag(3, "CalendarAddCustomActivity",
                            "finishClick dayOfMonth = " + dayOfMonth);
                    recurRule.setDayOfMonth("" + dayOfMonth);
                }
                else {
                    recurRule.setRecurType("3");
                    // The zero-based occurrence position is stored one-based, e.g. index 0 becomes
                    // "1".
                    int weekOneOfMonth = weekNumPicker.getValue() + 1;
                    String dayOfWeek = DateUtil.transToCDayOfWeek(selectedMonthDays);
                    recurRule.setWeekOfMonth("" + weekOneOfMonth);
                    recurRule.setDayOfWeek(dayOfWeek);
                }
                break;
            case 3:
                // With the toggle on, the week of month comes from yearNumPicker and the weekday
                // set from selectedYearWeekDays.
                if (repeatToggle.checked) {
                    recurRule.setRecurType("6");
                    recurRule.setMonthOfYear("" + (selectedMonthIndex + 1));
                    recurRule.setWeekOfMonth("" + (yearNumPicker.getValue() + 1));
                    String dayOfWeek = DateUtil.transToCDayOfWeek(selectedYearWeekDays);
                    recurRule.setDayOfWeek(dayOfWeek);
                }
                else {
                    recurRule.setRecurType("5");
                    recurRule.setMonthOfYear("" + (selectedMonthIndex + 1));
                    // Without the toggle, the yearly rule repeats on the start date's day of the
                    // month within the chosen month.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(DateUtil.parseDate(currentDate,
                            "yyyy/MM/dd"));
                    recurRule.setDayOfMonth("" + calendar.get(Calendar.DATE));
                }

                break;
            default:
                break;
        }

        // The summary text is sent back under "from" next to the updated rule.
        intentData.putExtra("from", selectInfoText.getText().toString());

        intentData.putExtra("calendarRecurBD", recurRule);

        finish();
    }

    /**
     * Hides the keyboard using the focused view's window token; when nothing has focus or the
     * input method is not active, it does nothing.
     */
    private void hideSoftInput() {
        L.infoWithTag("UI_CALENDAR",
                "CalendarAddCustomActivityhideSoftInput");

        InputMethodManager imManager =
                (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imManager.isActive() && getCurrentFocus() != null) {
            imManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 更新选择信息
     */
    private void updateSelectInfo() {
        // Rebuilds the summary from the current widget and field state alone, so it can be called
        // after any change; each frequency branch sets the text and returns.
        int frequencyValue = frequencyPicker.getValue();
        int intervalValue = intervalCountPicker.getValue();

        String from = "";

        String resultString = "";
        String weekNum = "";
        String monthNum = "";
        String yearNum = "";
        String datePre = "";
        String dateEnd = "";

        // Connector and suffix strings are looked up on every call and joined in code, then
        // formatted into the weekly, monthly or yearly template.
        String constStr_and = this.getResources().getString(R.string.calendar_and);
        String constStr_and2 = this.getResources().getString(R.string.calendar_and2);
        String constStr_in = this.getResources().getString(R.string.calendar_in);
        String constStr_on = this.getResources().getString(R.string.calendar_on);
        String constStr_of = this.getResources().getString(R.string.calendar_of);
        String constStr_day_st = this.getResources().getString(R.string.calendar_day_st);
        String constStr_day_nd = this.getResources().getString(R.string.calendar_day_nd);
        String constStr_day_rd = this.getResources().getString(R.string.calendar_day_rd);
        String constStr_day_th = this.getResources().getString(R.string.calendar_day_th);
        String constStr_week = this.getResources().getString(R.string.calendar_week);
        String constStr_weeks = this.getResources().getString(R.string.calendar_weeks);
        String constStr_month = this.getResources().getString(R.string.calendar_month);
        String constStr_months = this.getResources().getString(R.string.calendar_months);
        String constStr_year = this.getResources().getString(R.string.calendar_year1);
        String constStr_years = this.getResources().getString(R.string.calendar_years);
        String constStr_de = this.getResources().getString(R.string.calendar_de);
        String constStr_num = this.getResources().getString(R.string.calendar_num);
        String constStr_count_st = this.getResources().getString(R.string.calendar_count_st);
        String constStr_count_nd = this.getResources().getString(R.string.calendar_count_nd);
        String constStr_count_rd = this.getResources().getString(R.string.calendar_count_rd);
        String constStr_count_th = this.getResources().getString(R.string.calendar_count_th);
        // Cleared first, so if a checked exception ends the method the summary stays empty.
        this.selectInfoText.setText("");

        try {
            switch (frequencyValue) {
                case 0:
                    // A count of 1 uses the fixed select_every_info text; otherwise intervalText
                    // is formatted into select_info.
                    if (intervalCountPicker.getValue() == 1) {
                        selectInfoText.setText(R.string.select_every_info);
                    }
                    else {
                        from = String.format(this.getString(R.string.select_info),
                                intervalText.getText().toString());
                        selectInfoText.setText(from);
                    }
                    return;
                case 1:
                    StringBuilder stringBuilder = new StringBuilder();
                    resultString = this.getResources().getString(R.string.calendar_weekly);
                    // With no days selected, the weekly template gets empty strings for both of
                    // its parts.
                    if (null != selectedWeekDays && !selectedWeekDays.isEmpty()) {
                        // Sorting changes selectedWeekDays in place into ascending positions, so
                        // day names are printed in list order.
                        Collections.sort(selectedWeekDays, new ComparatorImplementation());
                        int size = selectedWeekDays.size();

                        // A count of 1 gives the singular week string; otherwise the count is
                        // prefixed to the plural, e.g. 2 gives "2" followed by calendar_weeks.
                        weekNum = (intervalValue == 1) ? constStr_week : intervalValue
                                + constStr_weeks;

                        // A single day prints just its name; two days are joined by calendar_and2.
                        if (size == 1) {
                            int index = selectedWeekDays.get(0).intValue();

                            String week = (String) weekItems.get(index).get("name");

                            stringBuilder.append(week);
                        }
                        else if (size == 2) {
                            int firstIndex = selectedWeekDays.get(0).intValue();
                            int secondIndex = selectedWeekDays.get(1).intValue();

                            String week1 = (String) weekItems.get(firstIndex).get("name");
                            String week2 = (String) weekItems.get(secondIndex).get("name");

                            stringBuilder.append(week1).append(constStr_and2).append(week2);

                        }
                        else {
                            // For three or more days, all but the last two are followed by
                            // calendar_and, the second to last gets no connector, and the last is
                            // prefixed with calendar_and2, e.g. positions 1, 3, 5 give name1, and,
                            // name3, and2, name5.
                            for (int i = 0; i < size; i++) {
                                String week;
                                int index = selectedWeekDays.get(i).intValue();
                                week = (String) weekItems.get(index).get("name");

                                if (i != size - 1) {
                                    stringBuilder.append(week);

                                    if (i != size - 2) {

                                        stringBuilder.append(constStr_and);

                                    }
                                }
                                else {
                                    stringBuilder.append(constStr_and2 + week);
                                }
                            }
                        }

                        resultString = String.format(resultString, weekNum,
                                stringBuilder.toString());
                    }
                    else {
                        resultString = String.format(resultString, "", stringBuilder.toString());
                    }
                    selectInfoText.setText(resultString);

                    return;
                case 2:
                    resultString = this.getResources().getString(R.string.calendar_monthly);
                    // monthNum is the singular month text for a count of 1 and the count plus the
                    // plural otherwise; the day part follows the same rules in both branches.
                    if (intervalValue == 1) {
                        String day;
                        if (scheduleDateImg.getVisibility() == View.VISIBLE) {
                            day = (Integer) monthDateItems.get(selectedMonthDayIndex).get(
                                    "name")
                                    +"";
                            monthNum = constStr_month+ constStr_on;
                            int num = Integer.valueOf(day);
                            // The ordinal suffix is chosen by the last digit, e.g. 22 takes
                            // calendar_day_nd and 15 takes calendar_day_th.
                            if (num % 10 == 1) {
                                datePre = num+ constStr_day_st;
                            }
                            else if (num % 10 == 2) {
                                datePre = num+ constStr_day_nd;
                            }
                            else if (num % 10 == 3) {
                                datePre = num+ constStr_day_rd;
                            }
                            else {
                                datePre = num+ constStr_day_th;
                            }
                        }
                        else {
                            monthNum = constStr_month+ constStr_on;
                            // The last occurrence position prints its label straight before the
                            // day name with no number; other positions print calendar_num, the
                            // one-based position and a suffix chosen by the last digit, e.g. index
                            // 2 gives 3 with calendar_count_rd.
                            if (weekNumPicker.getValue() == monthNumbers.length - 1) {
                                datePre = "";
                                dateEnd = monthNumbers[weekNumPicker.getValue()]
                                        + monthWeekNames[weekWeekPicker.getValue()];
                            }
                            else if ((weekNumPicker.getValue() + 1) % 10 == 1) {
                                datePre = constStr_num
                                        + (weekNumPicker.getValue() + 1) + constStr_count_st;
                                dateEnd = monthWeekNames[weekWeekPicker.getValue()];
                            }
                            else if ((weekNumPicker.getValue() + 1) % 10 == 2) {
                                datePre = constStr_num
                                        + (weekNumPicker.getValue() + 1) + constStr_count_nd;
                                dateEnd = monthWeekNames[weekWeekPicker.getValue()];
                            }
                            else if ((weekNumPicker.getValue() + 1) % 10 == 3) {
                                datePre = constStr_num
                                        + (weekNumPicker.getValue() + 1) + constStr_count_rd;
                                dateEnd = monthWeekNames[weekWeekPicker.getValue()];
                            }
                            else {
                                datePre = constStr_num
                                        + (weekNumPicker.getValue() + 1) + constStr_count_th;
                                dateEnd = monthWeekNames[weekWeekPicker.getValue()];
                            }

                        }
                    }
                    else {
                        if (scheduleDateImg.getVisibility() == View.VISIBLE) {
                            monthNum = intervalCountPicker.getValue() + constStr_months
                                    + constStr_on;
                            String day = (Integer) monthDateItems.get(selectedMonthDayIndex).get(
                                    "name")
                                    + "";
                            int num = Integer.valueOf(day);
                            if (num % 10 == 1) {
                                datePre = num + constStr_day_st;
                            }
                            else if (num % 10 == 2) {
                                datePre = num+ constStr_day_nd;
                            }
                            else if (num % 10 == 3) {
                                datePre = num+ constStr_day_rd;
                            }
                            else {
                                datePre = num+ constStr_day_th;
                            }

                        }
                        else {
                            monthNum = intervalCountPicker.getValue() + constStr_months
                                    + constStr_on;
                            if (weekNumPicker.getValue() == monthNumbers.length - 1) {
                                datePre = "";
                                dateEnd = monthNumbers[weekNumPicker.getValue()]
                                        + monthWeekNames[weekWeekPicker.getValue()];
                            }
                            else if ((weekNumPicker.getValue() + 1) % 10 == 1) {
                                datePre = constStr_num
                                        + (weekNumPicker.getValue() + 1) + constStr_count_st;
                                dateEnd = monthWeekNames[weekWeekPicker.getValue()];
                            }
                            else if ((weekNumPicker.getValue() + 1) % 10 == 2) {
                                datePre = constStr_num
                                        + (weekNumPicker.getValue() + 1) + constStr_count_nd;
                                dateEnd = monthWeekNames[weekWeekPicker.getValue()];
                            }
                            else if ((weekNumPicker.getValue() + 1) % 10 == 3) {
                                datePre = constStr_num
                                        + (weekNumPicker.getValue() + 1) + constStr_count_rd;
                                dateEnd = monthWeekNames[weekWeekPicker.getValue()];
                            }
                            else {
                                datePre = constStr_num
                                        + (weekNumPicker.getValue() + 1) + constStr_count_th;
                                dateEnd = monthWeekNames[weekWeekPicker.getValue()];
                            }

                        }
                    }
                    // The monthly template receives the month part and the joined day part.
                    resultString = String.format(resultString, monthNum, datePre + dateEnd);
                    selectInfoText.setText(resultString);
                    return;
                case 3:
                    resultString = this.getResources().getString(R.string.calendar_yearly);
                    // Yearly text: a count of 1 uses calendar_year1 and more uses the count with
                    // calendar_years. With the toggle on, the occurrence and weekday are added,
                    // and every occurrence below the last takes calendar_count_st.
                    if (intervalValue == 1) {
                        yearNum = constStr_year;
                        // With the toggle on, the first month puts calendar_on before calendar_de
                        // and ends with calendar_of, while other months at a count of 1 get
                        // calendar_de alone and no calendar_of.
                        if (selectedMonthIndex == 0) {
                            if (repeatToggle.checked) {
                                monthNum = yearMonthIndex[0];
                                datePre = constStr_on+ constStr_de;
                                if (yearNumPicker.getValue() == monthNumbers.length - 1) {
                                    dateEnd = monthNumbers[yearNumPicker.getValue()]
                                            + monthWeekNames[yearWeekPicker.getValue()]
                                            + constStr_of;
                                }
                                else {
                                    dateEnd = constStr_num
                                            + (yearNumPicker.getValue() + 1)
                                            + constStr_count_st + monthWeekNames[yearWeekPicker.getValue()]
                                             + constStr_of;
                                }

                            }
                            else {
                                monthNum = constStr_in+ yearMonthIndex[0];
                            }

                        }
                        else {
                            monthNum = yearMonthIndex[selectedMonthIndex];
                            if (repeatToggle.checked) {
                                datePre = constStr_de;
                                if (yearNumPicker.getValue() == monthNumbers.length - 1) {
                                    dateEnd = monthNumbers[yearNumPicker.getValue()]
                                            + monthWeekNames[yearWeekPicker.getValue()];
                                }
                                else {
                                    dateEnd = constStr_num
                                            + (yearNumPicker.getValue() + 1)
                                            + constStr_count_st + monthWeekNames[yearWeekPicker.getValue()];
                                }

                            }
                            else {
                                monthNum = constStr_in + monthNum;
                            }
                        }
                    }
                    else {
                        yearNum = intervalValue + constStr_years;
                        if (selectedMonthIndex == 0) {
                            if (repeatToggle.checked) {
                                monthNum = yearMonthIndex[0];
                                datePre = constStr_on+ constStr_de;
                                if (yearNumPicker.getValue() == monthNumbers.length - 1) {
                                    dateEnd = monthNumbers[yearNumPicker.getValue()]
                                            + monthWeekNames[yearWeekPicker.getValue()]
                                            + constStr_of;
                                }
                                else {
                                    dateEnd = constStr_num
                                            + (yearNumPicker.getValue() + 1)
                                            + constStr_count_st + monthWeekNames[yearWeekPicker.getValue()]
                                             + constStr_of;
                                }

                            }

                        }
                        else {
                            if (repeatToggle.checked) {
                                monthNum = yearMonthIndex[selectedMonthIndex];
                                datePre = constStr_on+ constStr_de;
                                if (yearNumPicker.getValue() == monthNumbers.length - 1) {
                                    dateEnd = monthNumbers[yearNumPicker.getValue()]
                                            + monthWeekNames[yearWeekPicker.getValue()]
                                            + constStr_of;
                                }
                                else {
                                    dateEnd = constStr_num
                                            + (yearNumPicker.getValue() + 1)
                                            + constStr_count_st + monthWeekNames[yearWeekPicker.getValue()]
                                            + constStr_of;
                                }

                            }
                            else {
                                monthNum = constStr_in + yearMonthIndex[selectedMonthIndex];

                            }
                        }

                    }
                    // 中文时月份在前，其他语言时月份在后
                    if ((getResources().getConfiguration().locale.getLanguage().endsWith("zh"))) {
                        resultString = String.format(resultString, yearNum, monthNum + datePre
                                + dateEnd);
                    }
                    else {
                        resultString = String.format(resultString, yearNum, datePre + dateEnd
                                + monthNum);
                    }
                    selectInfoText.setText(resultString);
                    return;
                default:
                    return;
            }
        }
        catch (RuntimeException e) {
            // Runtime exceptions, such as index errors from the lookups above, are passed on
            // unchanged; only checked exceptions are logged and swallowed.
            throw e;
        }
        catch (Exception e) {
            L.logWithTag(1, "UI_CALENDAR",
                    "CalendarAddCustomActivityinitSelectInfo error");
            return;
        }
    }

    /**
     * 初始化周Adapter
     */
    private void initWeekAdapter() {
        // The adapter and its rows are built once; later calls just reattach the same adapter.
        if (null == weekAdapter) {
            weekAdapter =
                    new SimpleAdapter(CalendarAddCustomActivity.this, buildWeekItems(),
                            R.layout.week_item, new String[] {"name", "img"}, new int[] {
                                    R.id.week_name, R.id.select_img});
        }
        weekAdapter.notifyDataSetChanged();
        weekListView.setAdapter(weekAdapter);
        // When no days are known yet, the start date's Calendar.DAY_OF_WEEK is turned into list
        // positions by DateUtil.recurCodeToDayList.
        if (null == selectedWeekDays) {
            selectedWeekDays = new ArrayList<Integer>();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(DateUtil.parseDate(currentDate, "yyyy/MM/dd"));
            // 一星期的第几天
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

            selectedWeekDays.addAll(DateUtil.recurCodeToDayList(dayOfWeek));
        }

        // List rows exist only after layout, so marking waits 100 ms. Stored positions get their
        // icon shown, then selectedWeekDays is rebuilt from the visible icons, which orders it by
        // position and leaves one entry per row. If the list still has no rows, nothing changes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (weekListView.getChildCount() > 0) {
                    for (Iterator<Integer> iterator = selectedWeekDays.iterator(); iterator
                            .hasNext();) {
                        int index = iterator.next();
                        ImageView selectImg =
                                (ImageView) weekListView.getChildAt(index).findViewById(
                                        R.id.select_img);
                        selectImg.setVisibility(View.VISIBLE);
                    }
                    selectedWeekDays.clear();
                    for (int i = 0; i < weekListView.getChildCount(); i++) {
                        ImageView selectImg = (ImageView) weekListView.getChildAt(i)
                                .findViewById(R.id.select_img);

                        if (selectImg.getVisibility() == View.VISIBLE) {
                            selectedWeekDays.add(i);
                        }
                    }
                }

            }

        }, 100);

    }

    /**
     * Every row gets the same check drawable, and selection is shown by the icon's visibility
     * rather than by the data. Rows follow the order of R.array.array_week, and the list position
     * is the value held in selectedWeekDays.
     */
    private List<Map<String, Object>> buildWeekItems() {
        weekItems = new ArrayList<Map<String, Object>>();
        String[] array = getResources().getStringArray(R.array.array_week);
        if (null != array) {
            int length = array.length;

            for (int i = 0; i < length; i++) {
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("name", array[i]);
                item.put("img", Integer.valueOf(R.drawable.page_check));
                weekItems.add(item);
            }
        }

        return weekItems;
    }

    /**
     * Switches the monthly area to day-of-month mode and attaches the 31-cell grid. After 100 ms
     * it highlights the cell at selectedMonthDayIndex and records it as selectedMonthDateView so
     * the next tap can reset it; the summary is refreshed only once that highlight is applied.
     */
    private void showMonthDates() {
        monthWeekLayout.setVisibility(View.GONE);
        monthDateGrid.setVisibility(View.VISIBLE);
        // This visibility is what saveAndFinish reads to store type "2".
        scheduleDateImg.setVisibility(View.VISIBLE);
        weekDateImg.setVisibility(View.GONE);
        if (null == monthDateAdapter) {
            monthDateAdapter =
                    new SimpleAdapter(CalendarAddCustomActivity.this, buildMonthDateItems(),
                            R.layout.month_week_grid_item, new String[] {"name"},
                            new int[] {R.id.date_grid_btn});
        }
        monthDateAdapter.notifyDataSetChanged();
        monthDateGrid.setAdapter(monthDateAdapter);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (monthDateGrid.getChildCount() > 0) {
                    selectedMonthDateView = monthDateGrid.getChildAt(selectedMonthDayIndex);
                    Button button =
                            (Button) monthDateGrid.getChildAt(selectedMonthDayIndex)
                                    .findViewById(R.id.date_grid_btn);
                    button.setBackgroundColor(Color.RED);
                    button.setTextColor(Color.WHITE);
                    updateSelectInfo();
                }

            }

        }, 100);

    }

    /**
     * Days 1 to 31 are stored as Integer values, so saveAndFinish and the summary can cast them
     * back without parsing.
     */
    private List<Map<String, Object>> buildMonthDateItems() {
        monthDateItems = new ArrayList<Map<String, Object>>();
        for (int i = 1; i <= 31; i++) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("name", i);
            monthDateItems.add(item);
        }

        return monthDateItems;
    }

    /**
     * Sets up the occurrence and weekday pickers with their listeners. Calling it again replaces
     * the listeners and keeps the current positions.
     */
    private void showMonthWeekPickers() {
        // 切换为按“第几个星期几”选择
        monthDateGrid.setVisibility(View.GONE);
        monthWeekLayout.setVisibility(View.VISIBLE);

        weekNumPicker.setDisplayedValues(monthNumbers);
        weekNumPicker.setMinValue(0);
        weekNumPicker.setMaxValue(monthNumbers.length - 1);
        weekNumPicker.setValue(weekNumPicker.getValue());
        weekNumPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        weekNumPicker.setOnValueChangedListener(new OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                weekNumPicker.setValue(newVal);
                updateSelectInfo();
            }

        });

        weekWeekPicker.setDisplayedValues(monthWeekNames);
        weekWeekPicker.setMinValue(0);
        weekWeekPicker.setMaxValue(monthWeekNames.length - 1);
        weekWeekPicker.setValue(weekWeekPicker.getValue());

        weekWeekPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Seeds the day list with the picker's current position only when it is empty, so later
        // calls keep the existing selection.
        if (selectedMonthDays.isEmpty()) {
            selectedMonthDays.add(weekWeekPicker.getValue());
        }
        weekWeekPicker.setOnValueChangedListener(new OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                selectedMonthDays.clear();
                // Positions 7, 8 and 9 expand into several day positions: 7 gives 0 to 6, 8 gives
                // 1 to 5, and 9 gives 0 and 6. Any other position selects only itself.
                if (newVal == 7) {
                    for (int i = 0; i < 7; i++) {
                        selectedMonthDays.add(i);
                    }
                }
                else if (newVal == 8) {
                    for (int i = 1; i < 6; i++) {
                        selectedMonthDays.add(i);
                    }
                }
                else if (newVal == 9) {
                    selectedMonthDays.add(0);
                    selectedMonthDays.add(6);
                }
                else {
                    selectedMonthDays.add(newVal);
                }
                weekWeekPicker.setValue(newVal);
                L.logWithTag(3, "UI_CALENDAR", "weekWeekNP value = "
                        + newVal);
                updateSelectInfo();
            }

        });
        updateSelectInfo();
    }

    /**
     * Attaches the twelve-month grid, which is built only once. After 100 ms it highlights the
     * cell at selectedMonthIndex, records it in selectedYearView and refreshes the summary.
     */
    private void showYearMonths() {
        if (null == yearMonthAdapter) {
            yearMonthAdapter =
                    new SimpleAdapter(CalendarAddCustomActivity.this, buildMonthNameItems(),
                            R.layout.month_week_grid_item, new String[] {"name"},
                            new int[] {R.id.date_grid_btn});
        }
        yearMonthAdapter.notifyDataSetChanged();
        yearGrid.setAdapter(yearMonthAdapter);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (yearGrid.getChildCount() > 0) {
                    selectedYearView = yearGrid.getChildAt(selectedMonthIndex);
                    Button button =
                            (Button) yearGrid.getChildAt(selectedMonthIndex)
                                    .findViewById(R.id.date_grid_btn);
                    button.setBackgroundColor(Color.RED);
                    button.setTextColor(Color.WHITE);
                    updateSelectInfo();
                }

            }

        }, 100);

    }

    /**
     * Labels come from largeNumbers[0] to largeNumbers[11], so that array needs at least twelve
     * entries.
     */
    private List<Map<String, Object>> buildMonthNameItems() {
        monthNameItems = new ArrayList<Map<String, Object>>();
        for (int i = 1; i <= 12; i++) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("name", largeNumbers[i - 1]);
            monthNameItems.add(item);
        }

        return monthNameItems;
    }

    /**
     * Configures the yearly occurrence and weekday pickers; it runs each time the toggle is
     * switched on and when a type "6" rule is loaded.
     */
    private void setupYearWeekPicker() {
        yearNumPicker.setDisplayedValues(monthNumbers);
        yearNumPicker.setMinValue(0);
        yearNumPicker.setMaxValue(monthNumbers.length - 1);
        // The yearly occurrence picker starts from the monthly occurrence picker's current
        // position.
        yearNumPicker.setValue(weekNumPicker.getValue());
        yearNumPicker.setOnValueChangedListener(new OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                yearNumPicker.setValue(newVal);
                updateSelectInfo();
            }

        });

        yearWeekPicker.setDisplayedValues(monthWeekNames);
        yearWeekPicker.setMinValue(0);
        yearWeekPicker.setMaxValue(monthWeekNames.length - 1);
        yearWeekPicker.setValue(yearWeekPicker.getValue());

        // The day set defaults to the stored rule's day-of-week when present and to code 0
        // otherwise, converted by DateUtil.toUIDayList. It only fills an empty list, so earlier
        // picks are kept.
        int recurCode = 0;
        if (recurRule != null && recurRule.getDayOfWeek() != null) {
            recurCode = Integer.parseInt(recurRule.getDayOfWeek());
        }

        ArrayList<Integer> dayList = DateUtil.toUIDayList(recurCode);

        if (selectedYearWeekDays.isEmpty()) {
            selectedYearWeekDays.addAll(dayList);
        }

        yearWeekPicker.setOnValueChangedListener(new OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                
                // Same expansion as the monthly weekday picker: 7 gives 0 to 6, 8 gives 1 to 5,
                // and 9 gives 0 and 6.
                selectedYearWeekDays.clear();
                if (newVal == 7) {
                    for (int i = 0; i < 7; i++) {
                        selectedYearWeekDays.add(i);
                    }
                }
                else if (newVal == 8) {
                    for (int i = 1; i < 6; i++) {
                        selectedYearWeekDays.add(i);
                    }
                }
                else if (newVal == 9) {
                    selectedYearWeekDays.add(0);
                    selectedYearWeekDays.add(6);
                }
                else {
                    selectedYearWeekDays.add(newVal);
                }
                L.logWithTag(3, "UI_CALENDAR",
                        "yearWeekNP newValue = " + newVal);
                yearWeekPicker.setValue(newVal);
                updateSelectInfo();
            }

        });
    }

    /**
     * Orders week positions ascending for the summary text; the subtraction cannot overflow
     * because the values are small list positions.
     */
    private static class ComparatorImplementation implements Serializable,
            Comparator<Integer> {

        private static final long serialVersionUID = 1L;

        @Override
        public int compare(Integer obj1, Integer obj2) {
            return obj1 - obj2;
        }
    }
}
