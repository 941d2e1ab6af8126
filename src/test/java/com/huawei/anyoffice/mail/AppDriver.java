/*
 * Test helper that stands in for the system under Robolectric. The stack field is the task's back
 * stack. step() is the heartbeat that drains the started and stopped services, self-stops and
 * started activities, pops finished screens, and advances the looper clock. settle(), until(),
 * waitFor() and tap() all run step(), so a test must keep calling them for the app to make
 * progress. Intents that resolve to no activity of the app are kept in outside for tests to take
 * in order.
 */
package com.huawei.anyoffice.mail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.test.platform.app.InstrumentationRegistry;

import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.activity.SettingsEmailLoginActivity;
import com.huawei.anyoffice.mail.activity.StartActivity;
import com.huawei.anyoffice.mail.activity.StartGuideActivity;
import com.huawei.anyoffice.sdk.ui.LoginAuthActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a user would under Robolectric: launches StartActivity as the launcher does,
 * starts each activity and service the app asks for, keeps the main looper running while the app's own
 * threads work, and types into and taps the views on the screen on top.
 */
public class AppDriver {
    /**
     * These are the runtime permissions granted by grantPermissions() before launch, so permission
     * checks in the app pass without any prompt.
     */
    public static final String[] PERMISSIONS = {"android.permission.WRITE_EXTERNAL_STORAGE",
        "android.permission.READ_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE",
        "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS",
        "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR",
        "android.permission.CAMERA"};

    /**
     * In milliseconds. This is the default wait used by signIn() and the other waits.
     */
    public static final long TIMEOUT = 30000;
    /**
     * This is how far, in milliseconds, each step() advances the main looper's clock, after
     * sleeping the same real time.
     */
    private static final long STEP_MILLIS = 20;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The activity controllers in start order. The last one is the screen on top.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * The running services, keyed by class name. An entry leaves this map when the service is
     * stopped or stops itself with its latest start id.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Each service's latest start id: its stopSelf(id) for an older start leaves it running, as on a phone. */
    private final Map<String, Integer> lastStarts = new HashMap<>();
    /**
     * Every intent that no activity of the app resolves, in the order it was sent.
     */
    private final List<Intent> outside = new ArrayList<>();
    /**
     * A cursor into outside. nextOutsideIntent() returns the entry at this index and then advances
     * it.
     */
    private int outsideTaken;
    /**
     * A counter shared by all services, so start ids are unique and only increase across the whole
     * run.
     */
    private int serviceStarts;
    /** The service starts the app has asked for (each naming its class), oldest first; a test may take them. */
    public final List<Intent> startRequests = new ArrayList<>();

    /** Grants the runtime permissions a user allows at the first start. */
    public AppDriver grantPermissions() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        return this;
    }

    /** Launches StartActivity with the launcher's intent. */
    public Activity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(app, StartActivity.class.getName());
        return start(launcher);
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent intent) {
        try {
            // The activity class is loaded from the intent's component. An intent without a
            // component would fail here, so only explicit intents reach this method.
            Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            // The previous top is paused before the new screen is created, which matches the order
            // of a real screen transition.
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).pause();
            }
            stack.add(controller);
            controller.create();
            // A screen that finishes in onCreate is not started or resumed. It stays on the stack
            // until the next step() finds it finishing and removes it.
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * From a new install to the mail list, as a user does: launch, gateway sign-in, the set-up
     * guide, then the mail account with the server's address and ports under "advanced".
     */
    public MailMainActivity signIn(MailServerRule server) {
        // The steps must run in this order, because each waitFor blocks until the screen that the
        // next step uses is on top. Each wait fails with an AssertionError after TIMEOUT.
        grantPermissions();
        launch();
        signInAtGateway(server.login(), server.password());
        waitFor(StartGuideActivity.class, TIMEOUT);
        tap(view(R.id.config_btn));
        waitFor(SettingsEmailLoginActivity.class, TIMEOUT);
        fillMailAccount(server, server.password());
        tap(view(R.id.next_btn));
        return waitFor(MailMainActivity.class, TIMEOUT);
    }

    /** Types the gateway user and password on the sign-in screen and signs in. */
    public void signInAtGateway(String user, String password) {
        // The sign-in views are found by tag rather than id, because they come from the
        // LoginAuthActivity screen and not from the app's own R ids.
        waitFor(LoginAuthActivity.class, TIMEOUT);
        type(viewWithTag("gateway_user"), user);
        type(viewWithTag("gateway_password"), password);
        tap(viewWithTag("gateway_sign_in"));
    }

    /** Fills the mail login screen: user, address, password, and the server under "advanced". */
    public void fillMailAccount(MailServerRule server, String password) {
        type(view(R.id.guide_user), server.login());
        type(view(R.id.guide_email), server.address());
        type(view(R.id.guide_pwd), password);
        // Tapping the advanced section comes before the server fields are typed, and advancefinish
        // closes the section once they are filled.
        tap(view(R.id.advanceLayout));
        type(view(R.id.id_ed_send_address), server.host());
        type(view(R.id.id_ed_send_port), String.valueOf(server.smtpPort()));
        type(view(R.id.id_ed_receive_address), server.host());
        type(view(R.id.id_ed_receive_port), String.valueOf(server.imapPort()));
        tap(view(R.id.advancefinish));
    }

    /** Creates a service the app starts (once, as the system does; by its class or its action) and hands it the start. */
    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        // An intent with no component is resolved by its action through the package manager. An
        // intent that resolves to nothing is dropped without being recorded.
        ResolveInfo found = intent.getComponent() == null ? app.getPackageManager().resolveService(intent, 0) : null;
        if (intent.getComponent() == null && found == null) {
            return;
        }
        String name = found != null ? found.serviceInfo.name : intent.getComponent().getClassName();
        // The recorded copy gets the resolved class name, so tests can tell which service was
        // asked for even when the app used an action.
        startRequests.add(new Intent(intent).setClassName(app, name));
        ServiceController<? extends Service> controller = services.get(name);
        try {
            if (controller == null) {
                // The service is built and created only on its first start. Later starts reuse it
                // and only deliver onStartCommand again.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
        } catch (ClassNotFoundException e) {
            // An unknown class still leaves its request in startRequests, but no service is
            // created and no start id is used.
            return;
        }
        // Example: A is started with id 1, B with id 2, then A again with id 3. lastStarts then
        // holds A as 3, so A calling stopSelf(1) keeps it running in step(), while stopSelf(3)
        // destroys it.
        lastStarts.put(name, ++serviceStarts);
        controller.withIntent(intent).startCommand(0, serviceStarts);
    }

    /** The running service of the given class, or null. */
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        // Returns null before the first start and after the service has been stopped or has
        // stopped itself.
        return controller == null ? null : type.cast(controller.get());
    }

    /** Runs the main looper for the given time, starting the activities the app asks for. */
    public Activity settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The loop is a do-while, so even a zero time runs one step.
        do {
            step();
        } while (System.currentTimeMillis() < end);
        return top();
    }

    /** Runs the app until the condition holds; fails after the timeout. */
    public Activity until(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before each step, so a condition that already holds returns at
        // once without running the app.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; on top: " + top());
            }
            step();
        }
        return top();
    }

    /**
     * The user goes to the home screen: the launcher's task is in front, and the screen on top is
     * paused and stopped.
     */
    public void goHome() {
        Activity screen = top();
        // A fake task list with a foreign home component on top lets app code that checks the
        // running tasks see another app in front. The screen is paused and stopped but stays on
        // the stack.
        ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
        home.topActivity = new ComponentName("com.example.home", "com.example.home.Home");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(home));
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(screen);
        system.callActivityOnStop(screen);
    }

    /** Runs the app until an activity of the given class is on top. */
    public <T extends Activity> T waitFor(Class<T> type, long millis) {
        // Because the check uses isInstance, a subclass of the requested type also counts as on
        // top.
        until(type.getSimpleName(), millis, () -> type.isInstance(top()));
        return type.cast(top());
    }

    private void step() {
        // Work the app has already posted runs first, so any services and activities it asks for
        // along the way are handled in this same step.
        ShadowLooper.idleMainLooper();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            startService(next);
        }
        while ((next = shadowOf(app).getNextStoppedService()) != null) {
            // A stopService call destroys the service only if it is running. A stop for an unknown
            // service is ignored.
            ServiceController<? extends Service> stopped = services.remove(next.getComponent().getClassName());
            if (stopped != null) {
                stopped.destroy();
            }
        }
        // A service is destroyed here only when it stopped itself with the id of its latest start,
        // as the lastStarts comment describes.
        services.entrySet().removeIf(service -> {
            ShadowService shadow = shadowOf(service.getValue().get());
            boolean done = shadow.isStoppedBySelf() && shadow.getStopSelfId() == lastStarts.get(service.getKey());
            if (done) {
                service.getValue().destroy();
            }
            return done;
        });
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            // The activity is run here only when it is explicit and resolves within the app.
            // Anything else, such as the dialer or a browser, is only recorded as an outside
            // intent.
            if (next.getComponent() != null
                && app.getPackageManager().resolveActivity(next, 0) != null) {
                start(next);
            } else {
                outside.add(next);
            }
            // The looper is idled after each start, so work posted by the new screen can start
            // further activities within the same loop.
            ShadowLooper.idleMainLooper();
        }
        // The loop goes from the top down, so removing an entry leaves the indices still to be
        // visited valid.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (activity.isFinishing() || activity.isDestroyed()) {
                ActivityController<? extends Activity> gone = stack.remove(i);
                // A screen that was already destroyed skips the pause, stop and destroy calls.
                if (!activity.isDestroyed()) {
                    gone.pause().stop().destroy();
                }
                // This condition holds only when the removed screen was the top one and another
                // screen lies below it. Only then is a result delivered and the screen below
                // resumed.
                if (i == stack.size() && i > 0) {
                    Activity opener = stack.get(i - 1).get();
                    try {
                        // The result a finished screen set goes back to the one that asked for it.
                        shadowOf(opener).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
                            shadowOf(activity).getResultIntent());
                    } catch (RuntimeException notForResult) {
                        // it was started without asking for a result
                    }
                    stack.get(i - 1).resume();
                }
            }
        }
        // The main looper's clock moves on as the app's own threads' time does.
        try {
            // Sleeping real time lets the app's background threads make progress at the same rate
            // as the looper clock advances.
            Thread.sleep(STEP_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowLooper.idleMainLooper(STEP_MILLIS, TimeUnit.MILLISECONDS);
    }

    /** Closes the screens from the top down and stops the services, as when the app's process ends. */
    public void endProcess() {
        // Each step() removes the finished top screen, so the loop ends once the stack is empty.
        while (top() != null) {
            top().finish();
            step();
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
    }

    /** The activity on top, or null when none is left. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public View view(int id) {
        // Only the top screen's own view hierarchy is searched. The assertion message names the
        // id's resource entry.
        View view = top().findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + app.getResources().getResourceEntryName(id) + " on " + top());
        }
        return view;
    }

    public View viewWithTag(Object tag) {
        // The search starts from the decor view, so views outside the content area are also found.
        View view = top().getWindow().getDecorView().findViewWithTag(tag);
        if (view == null) {
            throw new AssertionError("no view tagged " + tag + " on " + top());
        }
        return view;
    }

    public void type(View field, String text) {
        ((EditText) field).setText(text);
    }

    public void tap(View view) {
        // performClick returns false when the view has no click listener, so a tap with no effect
        // fails the test instead of passing silently.
        if (!view.performClick()) {
            throw new AssertionError("nothing happened on tapping " + view);
        }
        step();
    }

    /** Taps the item at a position of a list or grid (its headers counted), as a finger on its row does. */
    public void tapItem(AdapterView<?> list, int position) {
        // Example: with the first visible position at 3, position 5 is child 2. A position outside
        // the visible rows gets a row built by the adapter instead.
        int shown = position - list.getFirstVisiblePosition();
        View row = shown >= 0 && shown < list.getChildCount() ? list.getChildAt(shown)
            : list.getAdapter().getView(position, null, list);
        if (!list.performItemClick(row, position, list.getItemIdAtPosition(position))) {
            throw new AssertionError("nothing happened on tapping item " + position + " of " + list);
        }
        step();
    }

    public String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The dialog shown last (the app's own Dialogs and AlertDialogs). */
    public Dialog dialog() {
        // Only the dialog shown last is checked. An earlier dialog that is still open is not
        // returned.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            throw new AssertionError("no dialog showing on " + top());
        }
        return dialog;
    }

    /** A view of the dialog shown last. */
    public View inDialog(int id) {
        View view = dialog().findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + app.getResources().getResourceEntryName(id) + " in the dialog");
        }
        return view;
    }

    /** The popup window shown last (menus, cards). */
    public PopupWindow popup() {
        // As with dialogs, only the last popup is considered, and it must still be showing.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (popup == null || !popup.isShowing()) {
            throw new AssertionError("no popup showing on " + top());
        }
        return popup;
    }

    /** The text of the last toast (the app's own toast view, or a plain one), or null. */
    public String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // If the toast has a custom view containing the R.id.toast text, that text is returned
        // trimmed. Otherwise the plain toast text is returned, which may be null when no toast was
        // shown.
        View text = toast == null || toast.getView() == null ? null : toast.getView().findViewById(R.id.toast);
        return text instanceof TextView ? ((TextView) text).getText().toString().trim()
            : ShadowToast.getTextOfLatestToast();
    }

    /** The intents the app sent to other apps (dialer, messages, browser, share), oldest first. */
    public List<Intent> outsideIntents() {
        // This returns the live list, not a copy, so intents sent later also appear in it.
        return outside;
    }

    /** Runs the app until it sends another app an intent the test has not taken yet, and takes it (oldest first). */
    public Intent nextOutsideIntent(long millis) {
        // Waits until there is an untaken entry, then hands out the oldest untaken one.
        until("an intent to another app", millis, () -> outside.size() > outsideTaken);
        return outside.get(outsideTaken++);
    }

    /** Saves a picture of the window on top. */
    public File screenshot(File file) throws IOException {
        View root = top().getWindow().getDecorView();
        // A window that has not been laid out has size 0, so it is drawn at 480 by 800 instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Missing parent folders are created. The try-with-resources closes the stream even if
        // compress fails, and PNG ignores the quality value of 100 because it is lossless.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
