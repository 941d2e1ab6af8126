package com.huawei.anyoffice.mail;

import android.os.Environment;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The device the tests run on has its external storage mounted from the start, as a phone
 * does: each test's app then keeps its files (the engine's among them) in that test's own
 * emulated storage, not in a fixed folder shared by every run.
 */
public class MountedStorage implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }
}
