package org.garbevel.mlink;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;

/** Helpers the tests share: the app's files, and waiting while the main looper runs. */
final class Station {
    private Station() {}

    static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    static String read(String name) {
        try { return Files.readString(file(name).toPath()); } catch (IOException e) { return ""; }
    }

    static void write(String name, String text) throws IOException {
        file(name).getParentFile().mkdirs();
        Files.write(file(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Waits up to 20 s for the condition, running the main looper at real time meanwhile. */
    static void until(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The pid of the daemon stand-in this test runs, or -1. */
    static long daemonPid() {
        String lib = RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir;
        return ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains(lib))
                .mapToLong(ProcessHandle::pid).findFirst().orElse(-1);
    }

    /** A notification's text and title, as shown. */
    static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }
}
