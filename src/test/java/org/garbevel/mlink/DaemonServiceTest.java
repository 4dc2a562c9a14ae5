package org.garbevel.mlink;

import static org.garbevel.mlink.Station.read;
import static org.garbevel.mlink.Station.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import org.garbevel.mlink.stubs.Phone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DaemonServiceTest {
    private ServiceController<DaemonService> service;

    @After public void destroy() { if (service != null) service.destroy(); }

    private void start() { service = Robolectric.buildService(DaemonService.class).create(); }

    /** Daemon says something: a line appended to the stand-in's input. */
    private static void say(String line) throws Exception {
        Files.writeString(Station.file("data/mlinkd-say.txt").toPath(), line + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    @Test public void noteCarriesTheCollapsedLayout() {
        start();
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(R.layout.note_collapsed, n.contentView.getLayoutId());
    }

    @Test public void daemonIsRestartedAfterItExits() throws Exception {
        Phone.installDaemon();
        start();
        until("the daemon's first line", () -> read("daemon_status.txt").contains("mlinkd stand-in: --local-only --ws 0 --port 8488"));
        say("exit 3");
        until("the exit", () -> read("daemon_status.txt").startsWith("EXITED with status 3; restarting in 3 s"));
        until("the restart", () -> read("daemon_status.txt").startsWith("running"));
    }
}
