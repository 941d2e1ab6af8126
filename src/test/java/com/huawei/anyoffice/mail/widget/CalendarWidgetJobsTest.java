/*
 * Takes a widget from creation to deletion. It creates the widget through ShadowAppWidgetManager
 * and signs in from its button. It then sets up the mail account and adds an all-day schedule,
 * reads the list through the app's own factory, and forces a reload by clearing the stored list.
 * Finally it opens the row, deletes the schedule and checks that a fresh factory lists nothing.
 */
package com.huawei.anyoffice.mail.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.huawei.anyoffice.mail.AppDriver;
import com.huawei.anyoffice.mail.MailServerRule;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.CalendarMonthActivity;
import com.huawei.anyoffice.mail.activity.CalendarScheduleDetailActivity;
import com.huawei.anyoffice.mail.activity.CalendarSteps;
import com.huawei.anyoffice.mail.activity.SettingsEmailLoginActivity;
import com.huawei.anyoffice.mail.activity.StartGuideActivity;
import com.huawei.anyoffice.mail.adapter.CalendarRemoteViewsService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The home-screen calendar widget as Robolectric's AppWidgetManager hosts it. Placed before
 * the app is set up it offers the sign-in; afterwards it lists the coming schedules, opens the one
 * tapped and reloads on its refresh button. Robolectric attaches no collection adapter to a
 * widget's list (that needs a launcher's host view), so the test binds the app's
 * RemoteViewsService to the list as a launcher's host does.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarWidgetJobsTest {
    @Rule
    public final MailServerRule server = new MailServerRule();

    private final AppDriver driver = new AppDriver();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The shadow hosts the widget and turns its RemoteViews into real Views that the test can
     * query and click.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * This holds the id that createWidget returns; view() and shown() depend on it, so the widget
     * must be created first.
     */
    private int widget;

    /**
     * Each id is looked up through getViewFor every time instead of keeping a View, so each check
     * sees the widget as it was last rendered. An id missing from the layout gives null, and
     * shown() then throws.
     */
    private View view(int id) {
        return widgets.getViewFor(widget).findViewById(id);
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    /** The widget's rows, as the launcher gets them from the app's RemoteViewsService. */
    private RemoteViewsService.RemoteViewsFactory rows() {
        // The same explicit intent goes to buildService and onGetViewFactory, as when a host binds
        // to the service.
        Intent bind = new Intent(app, CalendarRemoteViewsService.class);
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(CalendarRemoteViewsService.class, bind)
            .create().get().onGetViewFactory(bind);
        // onCreate then onDataSetChanged is the order a host uses, so getCount reflects loaded
        // data. Each call to rows() builds a new service and factory, so it always reads the
        // current data.
        rows.onCreate();
        rows.onDataSetChanged();
        return rows;
    }

    /**
     * What a launcher's host puts behind the widget's list: the rows the app's factory makes,
     * applied as collection rows, laid out in the list.
     */
    private void bindRows(ListView list) {
        RemoteViewsService.RemoteViewsFactory rows = rows();
        // getItem returns null because nothing here reads items; ids and views come straight from
        // the factory.
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return rows.getCount();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return rows.getItemId(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews row = rows.getViewAt(position);
                // The row is marked as a collection child before apply, as a host marks list rows,
                // so it is applied under the same rules as in a launcher's list.
                row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return row.apply(app, parent);
            }
        });
        // A ListView creates child views only during layout. Measuring and laying it out at a
        // fixed 480 by 800 is what lets getChildAt(0) return the first row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetSignsInListsOpensAndRefreshes() {
        driver.grantPermissions();
        widget = widgets.createWidget(CalendarWidget.class, R.layout.calendar_appwidget_view);
        // Before the app is set up, the widget shows only the sign-in button, and its list stays
        // GONE.
        driver.until("the sign-in button", AppDriver.TIMEOUT, () -> shown(R.id.widget_login_btn));
        assertEquals(View.GONE, view(R.id.widget_calendar_listview).getVisibility());
        // The widget's button starts sign-in. The next steps pass the gateway sign-in, the start
        // guide's config button and the mail account form, and end in the month view.
        view(R.id.widget_login_btn).performClick();
        driver.signInAtGateway(server.login(), server.password());
        driver.waitFor(StartGuideActivity.class, AppDriver.TIMEOUT);
        driver.tap(driver.view(R.id.config_btn));
        driver.waitFor(SettingsEmailLoginActivity.class, AppDriver.TIMEOUT);
        driver.fillMailAccount(server, server.password());
        driver.tap(driver.view(R.id.next_btn));
        driver.waitFor(CalendarMonthActivity.class, AppDriver.TIMEOUT);

        // One Calendar instance gives both the schedule's day and the group header expected below.
        Calendar today = Calendar.getInstance();
        CalendarSteps.newAllDay(driver, "Demo", today);
        CalendarSteps.save(driver, CalendarMonthActivity.class);
        // The list is ready only once the widget has replaced the sign-in button with the list
        // after the save.
        driver.until("the list", AppDriver.TIMEOUT, () -> shown(R.id.widget_calendar_listview) && !shown(R.id.widget_login_btn));
        ListView list = (ListView) view(R.id.widget_calendar_listview);
        bindRows(list);
        // There is exactly one row for the single schedule; the group header is read from that
        // same row, not from a row of its own.
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("Demo", text(row, R.id.widget_calendar_tag_title));
        // "All day" is a literal rather than a resource, so this check relies on the English
        // default locale that Robolectric runs with.
        assertEquals("All day", text(row, R.id.widget_calendar_tag_startTime));
        // The header is the month and day followed by the weekday name, formatted in the default
        // locale.
        assertEquals(new SimpleDateFormat("MM.dd EEEE").format(today.getTime()), text(row, R.id.calendar_group_list_item_tag));

        // The reload shows by its effect, the list stored again from the engine. A tap while
        // another reload runs is turned away with the button shown again, so the user taps again.
        SharedPreferences stored = app.getSharedPreferences("ScheduleList", Context.MODE_PRIVATE);
        // commit writes synchronously, unlike apply, so the key is gone before the loop reads it;
        // finding Demo again can only come from a reload.
        stored.edit().remove("ScheduleListJson").commit();
        driver.until("the reload", AppDriver.TIMEOUT, () -> {
            // The empty default lets a missing key read as no match.
            if (stored.getString("ScheduleListJson", "").contains("Demo")) {
                return true;
            }
            // Refresh is clicked only while it is visible, and a round with no stored list clicks
            // again, so a turned-away tap is retried.
            if (shown(R.id.widget_calendar_refresh)) {
                view(R.id.widget_calendar_refresh).performClick();
            }
            return false;
        });
        // The stored list can be back before the widget's views finish updating, so the test waits
        // for the refreshing indicator to hide and the list to show.
        driver.until("the reloaded list", AppDriver.TIMEOUT,
            () -> !shown(R.id.widget_calendar_refreshing) && shown(R.id.widget_calendar_listview));

        // The row bound before the reload is clicked with position 0 and id 0, and it must still
        // lead to the schedule's detail screen.
        list.performItemClick(row, 0, 0);
        driver.waitFor(CalendarScheduleDetailActivity.class, AppDriver.TIMEOUT);
        assertEquals("Demo", driver.text(R.id.titleTV));
        driver.tap(driver.view(R.id.delete_schedule));
        driver.tap(driver.inDialog(R.id.rightBtn));
        // Once the delete is confirmed in the dialog, the month view shows its no-schedule layout.
        driver.until("no schedule", AppDriver.TIMEOUT, () -> shown(R.id.no_schedule_info_layout));
        // A fresh factory over the current data has no rows, so the delete has reached what the
        // widget lists.
        assertEquals(0, rows().getCount());
    }
}
