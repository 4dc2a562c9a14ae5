package org.garbevel.mlink.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.garbevel.mlink.DaemonService;
import org.garbevel.mlink.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/** Stand-in for the phone: it does Android's part in starting mLink and no more. It installs the
 * daemon stand-in, launches MainActivity, runs DaemonService for the intent the activity starts
 * and hands it every later startService intent, and keeps the main looper going for
 * -Dmlink.seconds (30 by default), printing the files dir, the notifications, and
 * daemon_status.txt's state line with the daemon's first line. Then it destroys both, as Android
 * does when the app is swiped away.
 * Run: mvn -q test -Dtest=Phone -Dmlink.seconds=30 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    /** Copies stubs/mlinkd to libmlinkd.so in a nativeLibraryDir set on the application info. */
    public static void installDaemon() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File lib = new File(app.getFilesDir().getParentFile(), "lib");
        lib.mkdirs();
        File so = new File(lib, "libmlinkd.so");
        Files.copy(Paths.get(System.getProperty("basedir", "."), "stubs", "mlinkd"), so.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        so.setExecutable(true);
        app.getApplicationInfo().nativeLibraryDir = lib.getPath();
    }

    @Test
    public void run() throws Exception {
        installDaemon();
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication system = shadowOf(app);
        long end = System.currentTimeMillis() + 1000L * Long.getLong("mlink.seconds", 30);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        ServiceController<DaemonService> service =
                Robolectric.buildService(DaemonService.class, system.getNextStartedService()).create();
        System.out.println("files dir: " + app.getFilesDir());
        Map<Integer, String> shown = new HashMap<>();
        String status = "";
        int startId = 1;
        File statusFile = new File(app.getFilesDir(), "daemon_status.txt");
        while (System.currentTimeMillis() < end) {
            for (Intent i; (i = system.getNextStartedService()) != null; )
                service.get().onStartCommand(i, 0, ++startId);
            for (StatusBarNotification s : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
                Notification n = s.getNotification();
                String line = n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT);
                if (!line.equals(shown.put(s.getId(), line))) System.out.println("note " + s.getId() + " " + line);
            }
            // the state line, and the daemon's own first line once it has one
            List<String> lines = statusFile.isFile() ? Files.readAllLines(statusFile.toPath()) : List.of();
            String head = String.join(" / ", lines.subList(0, Math.min(2, lines.size())));
            if (!head.equals(status)) System.out.println("daemon_status.txt: " + (status = head));
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        activity.pause().stop().destroy();
        service.destroy();
    }
}
