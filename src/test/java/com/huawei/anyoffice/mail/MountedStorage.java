/*
 * A Robolectric plugin that runs at each test's application setup. It makes a fresh storage folder
 * under the test's temp directory, points /mnt/sdcard at it through a symlink swapped in
 * atomically, and reports that folder to Android as mounted external storage. The link is shared
 * by the whole process and guarded by the class lock. A shutdown hook, added once, removes the
 * link.
 */
package com.huawei.anyoffice.mail;

import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * The device the tests run on has its emulated external storage (/storage/emulated/0, a new
 * folder each test) mounted from the start, as a phone does: each test's app then keeps its
 * files (the engine's among them) in that test's own storage, not in a folder shared by every run.
 * As on a phone, the legacy path /mnt/sdcard, which the app names where it looks for its logs,
 * leads to that storage: a link made for each test and removed when the test JVM ends.
 */
public class MountedStorage implements TestEnvironmentLifecyclePlugin {
    private static final Path LEGACY = Paths.get("/mnt/sdcard");
    private static Path linked;

    @Override
    public void onSetupApplicationState() {
        Path storage = RuntimeEnvironment.getTempDirectory().create("device").resolve("storage/emulated/0");
        try {
            Files.createDirectories(storage);
            link(storage);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static synchronized void link(Path storage) throws IOException {
        // NOFOLLOW_LINKS makes a dangling link left by an earlier run count as existing. Because
        // it is a link, it is replaced rather than refused.
        if (Files.exists(LEGACY, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(LEGACY)) {
            throw new IllegalStateException(LEGACY + " is a folder of this machine, not a test device's link");
        }
        // The pid in the temporary name keeps concurrent JVMs apart. The move then replaces
        // /mnt/sdcard in one step, so the path never goes missing in between.
        Path next = LEGACY.resolveSibling("sdcard." + ProcessHandle.current().pid());
        Files.deleteIfExists(next);
        Files.createSymbolicLink(next, storage);
        Files.move(next, LEGACY, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        // linked is null only on the first call in this JVM, so the hook is added once.
        if (linked == null) {
            Runtime.getRuntime().addShutdownHook(new Thread(MountedStorage::unlink));
        }
        linked = storage;
    }

    private static synchronized void unlink() {
        try {
            // The link is deleted only if it still points at this JVM's last folder. A link that
            // another JVM has made since is left in place.
            if (Files.isSymbolicLink(LEGACY) && Files.readSymbolicLink(LEGACY).equals(linked)) {
                Files.delete(LEGACY);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
