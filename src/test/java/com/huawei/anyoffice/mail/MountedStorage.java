package com.huawei.anyoffice.mail;

import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The device the tests run on has its emulated external storage (/storage/emulated/0, a new
 * folder each test) mounted from the start, as a phone does: each test's app then keeps its
 * files (the engine's among them) in that test's own storage, not in a folder shared by every run.
 */
public class MountedStorage implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        Path storage = RuntimeEnvironment.getTempDirectory().create("device").resolve("storage/emulated/0");
        try {
            Files.createDirectories(storage);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }
}
