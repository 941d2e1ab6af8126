/*
 * Checks that the test host boots the manifest's application class, that the native log setup
 * returned 0, and that the compiled R constant for the notification icon equals the id found by
 * name at run time.
 */
package com.huawei.anyoffice.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host: Robolectric runs the manifest's application with the app's resources and libraries. */
@RunWith(RobolectricTestRunner.class)
public class AppHostTest {
    @Test
    public void applicationRunsWithItsResourcesAndNativeLibraries() {
        // Fails if the manifest names an application class other than AnyMailApplication.
        assertTrue(RuntimeEnvironment.getApplication() instanceof AnyMailApplication);
        // L.Init is native: libanyoffice_Log forwards it to the engine, which opened the log file.
        assertEquals(0, AnyMailApplication.getLogInitResult());
        // A mismatch would mean the packaged resources differ from the ones R was generated from.
        assertEquals(R.drawable.notification_icon,
            RuntimeEnvironment.getApplication().getResources().getIdentifier("notification_icon", "drawable",
                RuntimeEnvironment.getApplication().getPackageName()));
    }
}
