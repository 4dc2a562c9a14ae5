package org.garbevel.mlink;

import static org.garbevel.mlink.Station.read;
import static org.garbevel.mlink.Station.text;
import static org.garbevel.mlink.Station.title;
import static org.garbevel.mlink.Station.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.Permission;
import java.util.concurrent.atomic.AtomicInteger;
import java.io.File;
import org.garbevel.mlink.stubs.Phone;
import org.garbevel.mlink.stubs.ShadowLocalSocketImpl;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DaemonServiceTest {
    private ServiceController<DaemonService> service;
    private final NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

    @After public void destroy() { if (service != null) service.destroy(); }

    private void start(boolean daemon) throws Exception {
        if (daemon) Phone.installDaemon();
        service = Robolectric.buildService(DaemonService.class).create();
        if (daemon) until("the daemon's first line", () -> read("daemon_status.txt").contains("mlinkd stand-in"));
    }

    private void command(String action) {
        // Calls onStartCommand directly rather than through startService, with flags 0 and start
        // id 2.
        service.get().onStartCommand(new Intent(action), 0, 2);
    }

    /** The daemon says a line: appended to the stand-in's input. */
    private static void say(String line) throws Exception {
        // CREATE and APPEND let the first call make the file and keep later lines in order after
        // it.
        Files.writeString(Station.file("data/mlinkd-say.txt").toPath(), line + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** Says a line, then a marker, and waits for the marker: the line has been handled. */
    private static void sayAndWait(String line) throws Exception {
        // nanoTime makes each marker unique, so a marker logged by an earlier call cannot end this
        // wait.
        String marker = "marker " + System.nanoTime();
        say(line);
        say(marker);
        until(marker, () -> ShadowLog.getLogsForTag("mlink-daemon").stream().anyMatch(l -> l.msg.equals(marker)));
    }

    /**
     * Null when no notification with that id is posted, which the release tests assert.
     */
    private Notification note(int id) { return shadowOf(nm).getNotification(id); }

    /**
     * Attention JSON with one unread mail from N0CALL, subject hi; the note tests expect it to
     * give the alert count and the "Mail from N0CALL: hi" line.
     */
    private static final String MAIL = "{\"unread_mail\":1,\"mail_recent\":[{\"id\":7,\"from\":\"N0CALL\",\"subject\":\"hi\"}]}";

    /** The text a view of the note shows. */
    private static String shown(RemoteViews views, int id) {
        Context app = RuntimeEnvironment.getApplication();
        // RemoteViews must be applied to real views before their text can be read; the cast
        // assumes the id names a TextView.
        return ((TextView) views.apply(app, new FrameLayout(app)).findViewById(id)).getText().toString();
    }

    @Test public void daemonRunsWithItsEnvironmentAndIsRestarted() throws Exception {
        start(true);
        String first = read("daemon_status.txt").split("\n")[1];
        // Pins the daemon's flags and that MLINK_ATTENTION_FILE points at attention.json; the
        // trailing space leaves room for more variables after it.
        assertTrue(first, first.startsWith("mlinkd stand-in: --local-only --ws 0 --port 8488 MLINK_ATTENTION_FILE="
                + Station.file("attention.json") + " "));
        // the stand-in reads what it is told from MLINK_DATA_DIR
        say("exit 3");
        // The status names the exit code and the 3 s delay before the supervisor runs the daemon
        // again.
        until("the exit", () -> read("daemon_status.txt").startsWith("EXITED with status 3; restarting in 3 s"));
        until("the restart", () -> read("daemon_status.txt").startsWith("running"));
    }

    @Test public void supervisorNamesSignalsAndStopsRespawningWhenStopping() throws Exception {
        start(true);
        // Sends SIGSEGV to the live daemon's pid with the system kill command; the status must
        // then name signal 11.
        new ProcessBuilder("kill", "-SEGV", Long.toString(Station.daemonPid())).start().waitFor();
        until("the crash", () -> read("daemon_status.txt").startsWith("EXITED by signal 11 (SIGSEGV: a crash)"));
        until("the restart", () -> read("daemon_status.txt").startsWith("running") && Station.daemonPid() > 0);
        service.destroy();
        service = null;
        // -1 from daemonPid means no daemon process; destroying the service must end the daemon at
        // once.
        assertEquals(-1, Station.daemonPid());
        // 3.5 s outlasts the 3 s restart delay, so a respawn scheduled before destroy would show
        // up here.
        Thread.sleep(3500);
        assertEquals(-1, Station.daemonPid());
    }

    @Test public void noteShowsTheStateAndAlertsAndComesBack() throws Exception {
        start(true);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(R.layout.note_collapsed, n.contentView.getLayoutId());
        until("listening", () -> text(note(1)).equals("Listening. No USB radio connected"));
        // An empty attention file comes first, and the test waits for alerts_seen.txt before
        // writing MAIL, so the mail is seen as new against that baseline.
        Station.write("attention.json", "{}");
        until("the baseline", () -> Station.file("alerts_seen.txt").exists());
        Station.write("attention.json", MAIL);
        until("the alert counts", () -> shown(note(1).contentView, R.id.note_status)
                .equals("1 unread mail | Listening. No USB radio connected"));
        assertEquals("Mail from N0CALL: hi", shown(note(1).bigContentView, R.id.note_more));
        // After the note is cancelled, REPOST_NOTE must post it again at once.
        nm.cancel(1);
        command("org.garbevel.mlink.REPOST_NOTE");
        assertEquals("Listening. No USB radio connected", text(note(1)));
        // With fine location granted, PROMOTE_FOREGROUND is expected to log a line ending " +
        // location".
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        command("org.garbevel.mlink.PROMOTE_FOREGROUND");
        assertTrue(ShadowLog.getLogsForTag("mlink-daemon").stream().anyMatch(l -> l.msg.endsWith(" + location")));
    }

    @Test public void noteFollowsTheStateAndIsRepostedOnlyOnChange() throws Exception {
        start(false);
        assertEquals("Starting...", text(note(1)));
        until("the failed start", () -> text(note(1)).equals("The station daemon stopped; restarting"));
        Notification n = note(1);
        // Running the main looper 6 s passes the 3 s restart delay; assertSame shows an unchanged
        // text posted no new Notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertSame(n, note(1));
        Station.write("attention.json", "{}");
        until("the baseline", () -> Station.file("alerts_seen.txt").exists());
        Station.write("attention.json", MAIL);
        // Only a real change, the mail alert, yields a new Notification object.
        until("the alert", () -> note(1) != n);
    }

    @Test public void stopTearsDownOnceAndEndsTheProcess() throws Exception {
        AtomicInteger exits = new AtomicInteger();
        boolean[] before = {false};
        // checkPermission allows everything, while checkExit records each exit and throws, so
        // System.exit cannot end the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) {}

            @Override public void checkExit(int status) {
                // Captured at exit time: status 0, no notifications left and a STATION_STOPPED
                // broadcast already sent, proving teardown ran before the exit.
                before[0] = status == 0 && nm.getActiveNotifications().length == 0 && shadowOf(RuntimeEnvironment.getApplication())
                        .getBroadcastIntents().stream().anyMatch(i -> "org.garbevel.mlink.STATION_STOPPED".equals(i.getAction()));
                exits.incrementAndGet();
                throw new SecurityException("the test's JVM stays");
            }
        });
        try {
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            start(true);
            // The phone GPS socket shows up as a file under the stub's abstract-socket dir while
            // the service runs, and it must be gone after the stop.
            File gps = new File(ShadowLocalSocketImpl.ABSTRACT_DIR, PhoneGps.NAME);
            until("the GPS socket", gps::exists);
            command("org.garbevel.mlink.STOP_STATION");
            // The second STOP_STATION must not start another teardown; the single exit counted
            // below checks this.
            command("org.garbevel.mlink.STOP_STATION");
            assertEquals("Stopping...", text(note(1)));
            until("the end of the process", () -> exits.get() > 0);
            // A 1 s wait after the first exit gives a second exit time to be counted.
            Thread.sleep(1000);
            assertEquals(1, exits.get());
            assertTrue(before[0]);
            assertEquals(-1, Station.daemonPid());
            assertFalse(gps.exists());
            // Runs queued main-looper work so the activity's finishing is visible.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screen.get().isFinishing());
        } finally {
            // Removes the security manager even when an assertion fails.
            System.setSecurityManager(null);
        }
    }

    @Test public void releaseVerdictPostsChangesAndCancelsTheNotice() throws Exception {
        start(true);
        // 172800 s is two days; the expected date 1970-01-03 shows it is added to a clock reading
        // zero.
        sayAndWait("release_gate_verdict status=out_of_date latest=2.1 deadline_s=172800");
        assertEquals("A newer mLink release is out", title(note(2)));
        assertTrue(text(note(2)), text(note(2)).contains(" before 1970-01-03 UTC,"));
        sayAndWait("release_gate_verdict status=build_expiring latest=2.1 deadline_s=172800");
        assertEquals("This mLink build expires on 1970-01-03 UTC", title(note(2)));
        // status=current cancels notice 2.
        sayAndWait("release_gate_verdict status=current latest=2.1");
        assertNull(note(2));
    }

    @Test public void releaseVerdictReadsQuotedValuesAndIgnoresRepeats() throws Exception {
        start(true);
        // Quoted values are read without their quotes, including one that holds a space.
        sayAndWait("release_gate_verdict status=\"locked_listen_only\" latest=\"2.1 beta\"");
        assertEquals("mLink is listen-only: install a newer build", title(note(2)));
        nm.cancel(2);
        // Repeating the same verdict after a cancel posts nothing.
        sayAndWait("release_gate_verdict status=\"locked_listen_only\" latest=\"2.1 beta\"");
        assertNull(note(2));
        // xstatus must not be read as status, and a non-numeric deadline_s gives an empty date,
        // hence the double space.
        sayAndWait("release_gate_verdict xstatus=current status=out_of_date deadline_s=soon");
        assertTrue(text(note(2)), text(note(2)).contains(" before  UTC,"));
    }
}
