/*
 * Loads one schedule, or one occurrence, from CalendarBSImpl when the screen opens and again after
 * a successful edit, then fills the detail views from it. Which actions appear depends on the
 * user's role and on the schedule status. Editing hands off to CalendarAddScheduleActivity.
 * Accept, refuse, cancel and delete run in ScheduleTask, which on success updates the device
 * calendar through CalendarContractUtil and flags the month view and the widget for refresh. The
 * working flag set by the task blocks every click until the task ends. The display, edit and
 * delete paths all share schedule, exceptionStart and the two current times.
 */
package com.huawei.anyoffice.mail.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.bd.CalendarScheduleBD;
import com.huawei.anyoffice.mail.bd.PersonBD;
import com.huawei.anyoffice.mail.bs.impl.CalendarBSImpl;
import com.huawei.anyoffice.mail.listener.OnButtonClickedListener;
import com.huawei.anyoffice.mail.listener.OnSelectedListener;
import com.huawei.anyoffice.mail.service.MessageService;
import com.huawei.anyoffice.mail.utils.CalendarContractUtil;
import com.huawei.anyoffice.mail.utils.DateUtil;
import com.huawei.anyoffice.mail.widget.CalendarWidget;
import com.huawei.anyoffice.mail.widget.Widget;

import java.util.Date;
import java.util.List;

/**
 * Detail of one schedule, or of one occurrence of a repeating schedule: subject, time, place,
 * organizer, invitees, repeat, reminder and remark. The organizer edits it and cancels or deletes
 * it; an invitee accepts or refuses it.
 */
public class CalendarScheduleDetailActivity extends SuperActivity implements View.OnClickListener {

    private static final String TAG = "UI_CALENDAR";

    /**
     * Request code for the edit screen; onActivityResult matches it so that it reloads only after
     * that screen saves.
     */
    private static final int REQUEST_EDIT = 1;

    /** Reminder minutes, in the order of R.array.array_remind. */
    private static final int[] REMIND_VALUES = {0, 5, 10, 15, 30, 60, 120, 1440, 2880};

    /**
     * Operation codes for ScheduleTask. OP_ACCEPT and OP_REFUSE keep the screen open and redraw
     * it; OP_CANCEL and OP_DELETE close it on success.
     */
    private static final int OP_ACCEPT = 0;

    private static final int OP_REFUSE = 1;

    private static final int OP_CANCEL = 2;

    private static final int OP_DELETE = 3;

    private String scheduleId;

    /** "0" for the whole schedule, else the start (seconds) of the occurrence shown. */
    private String exceptionStart;

    /**
     * Start and end, as epoch seconds in text, of the occurrence the caller showed. When they are
     * empty, the schedule's own start and end are used instead for display, for editing and in
     * occurrenceStart.
     */
    private String currentStartTime;

    private String currentEndTime;

    /**
     * Last reply read by loadSchedule. showSchedule runs only after a non-null reply whose
     * errorCode is "0", and isRepeating and occurrenceStart rely on this.
     */
    private CalendarScheduleBD schedule;

    private Widget widget;

    private TextView editText;

    private View deleteButton;

    private View bottomBar;

    private View acceptLayout;

    private View refuseLayout;

    private View overlapView;

    /**
     * True while a ScheduleTask runs. onClick ignores every tap meanwhile, so a second operation
     * cannot start on top of the first.
     */
    private boolean working = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the superclass's onCreate already finished the activity, no views are set up and
        // nothing is loaded.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.calendar_schedule_detail);
        Intent intent = getIntent();
        scheduleId = intent.getStringExtra("schedule_id");
        exceptionStart = intent.getStringExtra("exceptionStart");
        // A missing or empty extra means the whole schedule; every later test compares
        // exceptionStart against "0".
        if (TextUtils.isEmpty(exceptionStart)) {
            exceptionStart = "0";
        }
        currentStartTime = intent.getStringExtra("currentStartTime");
        currentEndTime = intent.getStringExtra("currentEndTime");
        L.infoWithTag(TAG, "CalendarScheduleDetailActivity -> onCreate scheduleId = " + scheduleId
                + " exceptionStart = " + exceptionStart + " fromType = " + intent.getStringExtra("fromType")
                + " pushType = " + intent.getStringExtra("pushType"));
        widget = new Widget(this);
        editText = (TextView) findViewById(R.id.schedule_bar_edit);
        deleteButton = findViewById(R.id.delete_schedule);
        bottomBar = findViewById(R.id.bottom_tools_bar);
        acceptLayout = findViewById(R.id.bottomBarAcceptLL);
        refuseLayout = findViewById(R.id.bottomBarRefuseLL);
        overlapView = findViewById(R.id.detail_overlap);
        findViewById(R.id.schedule_cancel).setOnClickListener(this);
        editText.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        acceptLayout.setOnClickListener(this);
        refuseLayout.setOnClickListener(this);
        loadSchedule();
    }

    /**
     * Reads the schedule, or the occurrence, from the engine and shows it; an unknown one closes
     * the screen.
     */
    private void loadSchedule() {
        // The whole schedule is read by id alone; an occurrence is read by id plus its start.
        if ("0".equals(exceptionStart)) {
            schedule = CalendarBSImpl.getInstance().getSchedule(scheduleId);
        } else {
            schedule = CalendarBSImpl.getInstance().getScheduleExceptionInfo(scheduleId, exceptionStart);
        }
        // A null reply or any error code other than "0" counts as an unknown schedule. This check
        // also runs after an edit, so a schedule removed there closes the screen.
        if (schedule == null || !"0".equals(schedule.getErrorCode())) {
            L.logWithTag(1, TAG, "CalendarScheduleDetailActivity -> no schedule " + scheduleId);
            widget.showToastResource(R.string.calendar_no_such_schedule, Toast.LENGTH_SHORT);
            finish();
            return;
        }
        showSchedule();
    }

    private void showSchedule() {
        // Times passed in by the caller win over the schedule's own, so an occurrence of a
        // repeating schedule shows its own day rather than the first one.
        Date start = toDate(TextUtils.isEmpty(currentStartTime) ? schedule.getStart() : currentStartTime);
        Date end = toDate(TextUtils.isEmpty(currentEndTime) ? schedule.getEnd() : currentEndTime);
        setText(R.id.monthTV, DateUtil.formatDate(start, "yyyy-MM"));
        setText(R.id.dayTV, DateUtil.formatDate(start, "dd"));
        setText(R.id.titleTV, orNone(schedule.getSubject()));
        String time;
        if ("1".equals(schedule.getIsAllDayEvent())) {
            time = DateUtil.formatDate(start, "yyyy-MM-dd") + " " + getString(R.string.allday);
        } else {
            // Days are compared as yyyyMMdd text. For example, 09:00 to 10:30 on one day ends in
            // "09:00 - 10:30", while an end on the next day repeats its full date.
            boolean sameDay = DateUtil.formatDate(start, "yyyyMMdd").equals(DateUtil.formatDate(end, "yyyyMMdd"));
            time = DateUtil.formatDate(start, "yyyy-MM-dd HH:mm") + " - "
                    + DateUtil.formatDate(end, sameDay ? "HH:mm" : "yyyy-MM-dd HH:mm");
        }
        setText(R.id.timeTV, time);
        setText(R.id.placeTV, orNone(schedule.getLocation()));
        PersonBD creator = schedule.getCreator();
        setText(R.id.organigerTV, orNone(creator == null ? null : nameOf(creator)));
        List<PersonBD> persons = schedule.getPersons();
        StringBuilder names = new StringBuilder();
        // A null invitee list counts as zero, which gives "none" for the names and "0" for the
        // count.
        int count = persons == null ? 0 : persons.size();
        for (int i = 0; i < count; i++) {
            names.append(i == 0 ? "" : ", ").append(nameOf(persons.get(i)));
        }
        setText(R.id.inviterTV, orNone(names.toString()));
        setText(R.id.invitenumTV, String.valueOf(count));
        setText(R.id.repeatTV, isRepeating() ? DateUtil.getRecurDescription(this, schedule) : getString(R.string.none));
        setText(R.id.remindTV, remindText(schedule.getTriggerTime()));
        setText(R.id.calendar_detail_meeting_content, orNone(schedule.getSummary()));
        String deadline = schedule.getDeadline();
        // The end date of repetition shows only for a repeating schedule whose deadline is set and
        // is not "0".
        boolean showDeadline = isRepeating() && !TextUtils.isEmpty(deadline) && !"0".equals(deadline);
        findViewById(R.id.detail_deadline_ll).setVisibility(showDeadline ? View.VISIBLE : View.GONE);
        if (showDeadline) {
            setText(R.id.detail_deadlineTimeTV, DateUtil.formatDate(toDate(deadline), "yyyy-MM-dd"));
        }
        // The organizer of a live schedule gets the edit entry but no answer bar, and an invitee
        // gets the answer bar. Status "-1" hides both.
        boolean organizer = "1".equals(schedule.getIsOrganizer());
        boolean cancelled = "-1".equals(schedule.getStatus());
        editText.setVisibility(organizer && !cancelled ? View.VISIBLE : View.GONE);
        bottomBar.setVisibility(!organizer && !cancelled ? View.VISIBLE : View.GONE);
        // Status "1" is accepted (confirmed) and "5" refused; the answer given already is not
        // offered again.
        acceptLayout.setEnabled(!"1".equals(schedule.getStatus()));
        refuseLayout.setEnabled(!"5".equals(schedule.getStatus()));
    }

    @Override
    public void onClick(View view) {
        if (working) {
            return;
        }
        switch (view.getId()) {
            case R.id.schedule_cancel:
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                break;
            case R.id.schedule_bar_edit:
                // A repeating schedule, or any occurrence, first asks whether to act on this
                // occurrence or on the whole series.
                if (isRepeating()) {
                    chooseOccurrenceOrAll(R.array.array_edit, false);
                } else {
                    startEdit(false);
                }
                break;
            case R.id.delete_schedule:
                if (isRepeating()) {
                    chooseOccurrenceOrAll(R.array.array_delete, true);
                } else {
                    confirmDelete();
                }
                break;
            case R.id.bottomBarAcceptLL:
                // Accept and refuse run without a dialog. The one-argument constructor passes
                // onlyThis as false.
                new ScheduleTask(OP_ACCEPT).execute();
                break;
            case R.id.bottomBarRefuseLL:
                new ScheduleTask(OP_REFUSE).execute();
                break;
            default:
                break;
        }
    }

    /** For a repeating schedule: item 0 is this occurrence only, item 1 the whole schedule. */
    private void chooseOccurrenceOrAll(int arrayId, final boolean delete) {
        widget.buildAlertDialog(getString(delete ? R.string.del_schedule : R.string.edit),
                getResources().getStringArray(arrayId));
        widget.setOnSelectedListener(new OnSelectedListener() {
            @Override
            public void onSelected(String content, int position) {
                // Position 0 is this occurrence; any other position acts on the whole schedule.
                boolean onlyThis = position == 0;
                if (delete) {
                    // Deleting one occurrence uses OP_DELETE with that occurrence's start. The
                    // whole schedule goes through deleteAllOperation with deleteStart "0".
                    new ScheduleTask(onlyThis ? OP_DELETE : deleteAllOperation(), onlyThis).execute();
                } else {
                    startEdit(onlyThis);
                }
            }
        });
        widget.showDialog();
    }

    private void confirmDelete() {
        widget.buildButtonDialog("", getString(R.string.del_schedule), getString(R.string.cancel), "",
                getString(R.string.affirm));
        widget.setOnButtonClickedListener(new OnButtonClickedListener() {
            @Override
            public void onButtonClicked(int position) {
                // Every button closes the dialog, but only the positive button starts the task.
                widget.hideButtonDialog();
                if (position == DialogInterface.BUTTON_POSITIVE) {
                    new ScheduleTask(deleteAllOperation(), false).execute();
                }
            }
        });
        widget.showButtonDialog();
    }

    /**
     * A whole schedule is cancelled (the engine tells a meeting's invitees); deleting works on
     * one occurrence only.
     */
    private int deleteAllOperation() {
        // Always OP_CANCEL, so the whole-schedule path in both dialogs ends in cancelSchedule.
        return OP_CANCEL;
    }

    private void startEdit(boolean onlyThis) {
        Intent intent = new Intent(this, CalendarAddScheduleActivity.class);
        intent.putExtra("schedule_id", scheduleId);
        intent.putExtra("is_edit", true);
        intent.putExtra("editOnly", onlyThis);
        // For one occurrence, the edit screen gets that occurrence's start as exceptionStart; for
        // the whole schedule it gets "0", the same convention this screen uses for its own extras.
        intent.putExtra("exceptionStart", onlyThis ? occurrenceStart() : "0");
        intent.putExtra("currentStartTime", TextUtils.isEmpty(currentStartTime) ? schedule.getStart() : currentStartTime);
        intent.putExtra("currentEndTime", TextUtils.isEmpty(currentEndTime) ? schedule.getEnd() : currentEndTime);
        startActivityForResult(intent, REQUEST_EDIT);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The edit screen answers RESULT_OK after a save, so the detail is read again.
        if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK) {
            // loadSchedule fetches again with the same id and exceptionStart, so the screen closes
            // if the edited schedule no longer exists.
            loadSchedule();
        }
    }

    /** The occurrence shown: its exception start, else its own start time. */
    private String occurrenceStart() {
        // For example, with exceptionStart "0" and no currentStartTime, a repeating schedule's own
        // start is returned. When an occurrence is shown, its exceptionStart is returned
        // unchanged.
        if (!"0".equals(exceptionStart)) {
            return exceptionStart;
        }
        return TextUtils.isEmpty(currentStartTime) ? schedule.getStart() : currentStartTime;
    }

    private boolean isRepeating() {
        String repeatMode = schedule.getRepeatMode();
        // && binds tighter than ||. Showing any occurrence counts as repeating; otherwise
        // repeatMode must be non-empty and not "0".
        return !"0".equals(exceptionStart) || !TextUtils.isEmpty(repeatMode) && !"0".equals(repeatMode);
    }

    private String remindText(String triggerTime) {
        String[] options = getResources().getStringArray(R.array.array_remind);
        try {
            // "30" matches index 4 and returns that option. A value not in REMIND_VALUES, such as
            // "45", falls through to none. Null or non-numeric text throws NumberFormatException
            // and also gives none.
            int minutes = Integer.parseInt(triggerTime);
            // The loop stops at the shorter of the two arrays, so a resource array shorter than
            // REMIND_VALUES never causes an index error.
            for (int i = 0; i < REMIND_VALUES.length && i < options.length; i++) {
                if (REMIND_VALUES[i] == minutes) {
                    return options[i];
                }
            }
        } catch (NumberFormatException e) {
            L.infoWithTag(TAG, "CalendarScheduleDetailActivity -> no reminder time");
        }
        return getString(R.string.none);
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    private String orNone(String text) {
        return TextUtils.isEmpty(text) ? getString(R.string.none) : text;
    }

    private static String nameOf(PersonBD person) {
        return TextUtils.isEmpty(person.getDisplayName()) ? person.getAddress() : person.getDisplayName();
    }

    /** Schedule times are epoch seconds. */
    private static Date toDate(String seconds) {
        try {
            // For example, "3600" becomes 3,600,000 ms after the epoch. Null or unparsable text
            // gives the current time instead of throwing.
            return new Date(Long.parseLong(seconds) * 1000);
        } catch (NumberFormatException e) {
            return new Date();
        }
    }

    /** Tells the calendar views and the home-screen widget that the schedules changed. */
    private void notifyScheduleChanged() {
        // Sets a static flag on CalendarMonthActivity rather than calling into it directly.
        CalendarMonthActivity.setNeedRefresh(true);
        // The widget refresh is broadcast only when MessageService holds a schedule list, and only
        // receivers that hold the named permission get it.
        if (MessageService.getScheduleList() != null) {
            Intent intent = new Intent(this, CalendarWidget.class);
            intent.setAction("calendar_widget_refresh");
            sendBroadcast(intent, "com.huawei.anyoffice.mail.REGISTER_BROADCAST");
        }
    }

    /**
     * Runs one answer, cancellation or deletion on the engine off the main thread.
     */
    private class ScheduleTask extends AsyncTask<Void, Void, String> {

        private final int operation;

        /** For OP_DELETE: the start of the occurrence deleted, "0" for the whole schedule. */
        private final String deleteStart;

        ScheduleTask(int operation) {
            this(operation, false);
        }

        ScheduleTask(int operation, boolean onlyThis) {
            this.operation = operation;
            // Resolved at construction on the main thread, from the schedule as it stood when the
            // user chose. "0" means the whole schedule.
            this.deleteStart = onlyThis ? occurrenceStart() : "0";
        }

        @Override
        protected void onPreExecute() {
            // Set before the background work starts and cleared in onPostExecute, so clicks stay
            // blocked for the whole run.
            working = true;
            overlapView.setVisibility(View.VISIBLE);
            widget.showMessage(overlapView, 2);
        }

        @Override
        protected String doInBackground(Void... params) {
            CalendarBSImpl bs = CalendarBSImpl.getInstance();
            switch (operation) {
                case OP_ACCEPT:
                    return bs.acceptSchedule(scheduleId);
                case OP_REFUSE:
                    // Refusal passes the occurrence being shown, or "0", while acceptance goes by
                    // id alone.
                    return bs.rejectSchedule(scheduleId, exceptionStart);
                case OP_CANCEL:
                    return bs.cancelSchedule(scheduleId);
                default:
                    // OP_DELETE reaches this default branch.
                    return bs.deleteScheduleForException(scheduleId, deleteStart);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            working = false;
            overlapView.setVisibility(View.GONE);
            widget.hideMessage();
            L.infoWithTag(TAG, "CalendarScheduleDetailActivity -> operation " + operation + " result = " + result);
            // Any result other than "0" is a failure. Cancel and delete share one failure message,
            // and the screen stays as it was.
            if (!"0".equals(result)) {
                int message = operation == OP_ACCEPT ? R.string.accept_schedule_failed
                        : operation == OP_REFUSE ? R.string.refuse_schedule_failed : R.string.delete_schedule_failed;
                widget.showToastResource(message, Toast.LENGTH_SHORT);
                return;
            }
            CalendarContractUtil calendar = CalendarContractUtil.getInstance(getApplicationContext());
            notifyScheduleChanged();
            if (operation == OP_ACCEPT || operation == OP_REFUSE) {
                // The status is set locally to "1" or "5" rather than fetched again, so
                // showSchedule disables the button just used.
                schedule.setStatus(operation == OP_ACCEPT ? "1" : "5");
                calendar.updateCalendarByScheduleId(scheduleId, exceptionStart);
                showSchedule();
            } else {
                // A cancellation removes the whole schedule from the device calendar; a deletion
                // removes only the occurrence at deleteStart.
                calendar.deleteScheduleById(scheduleId, operation == OP_CANCEL ? "0" : deleteStart);
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        }
    }
}
