package org.garbevel.mlink;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Foreground service that runs the mlinkd binary, restarts it whenever it
 *  exits, and keeps the station notification up to date. */
public class DaemonService extends Service {
    private static final String TAG = "mlink-daemon";
    /** The daemon's listen port. */
    static final int PORT = 8488;
    private static final int NOTE_ID = 1;
    private static final int NOTE_RELEASE_ID = 2;
    static final String DOWNLOAD_URL = "https://release-site.example/download/";

    private volatile Process proc;
    private Thread runner;
    private volatile boolean stopping;
    /** Whether the current foreground promotion includes the microphone type. */
    private volatile boolean micForeground;

    private String releaseShown = "";
    private PowerManager.WakeLock wake;

    private AudioDevices audioDevices;
    private AudioIsolation audioIso;
    /** USB serial bridge; it is also handed the BLE bridge. */
    private UsbSerialBridge usbSerial;
    private BleBridge bleBridge;
    private PhoneGps phoneGps;

    /** Station alerts, shown inside the foreground note. */
    private StationAlerts alerts;
    /** The status text last put into the note, to re-post only on change. */
    private String noteText = "";

    @Override
    public void onCreate() {
        super.onCreate();
        // The old channel is retired; the station channel is silent.
        NotificationManager nm =
                getSystemService(NotificationManager.class);
        nm.deleteNotificationChannel(CHANNEL_OLD);
        NotificationChannel station =
                new NotificationChannel(CHANNEL, "Station running",
                        NotificationManager.IMPORTANCE_DEFAULT);
        station.setSound(null, null);
        station.enableVibration(false);
        station.setShowBadge(false);
        nm.createNotificationChannel(station);
        // Release notices get their own silent channel; the old one is retired.
        nm.deleteNotificationChannel(CHANNEL_RELEASE_OLD);
        NotificationChannel releases =
                new NotificationChannel(CHANNEL_RELEASE, "Release notices",
                        NotificationManager.IMPORTANCE_HIGH);
        releases.setSound(null, null);
        nm.createNotificationChannel(releases);
        StationAlerts.createChannels(nm);
        AlertPlayer.init(this);
        alerts = new StationAlerts(this, getFilesDir());
        // Posting to the main looper keeps refreshNote on the main thread, whatever thread the
        // callback comes from.
        alerts.start(() -> noteHandler.post(this::refreshNote));
        // The note must exist before promoteForeground, which passes it to startForeground.
        note = buildNote();
        noteHandler.postDelayed(noteTick, 5000);
        promoteForeground();
        PowerManager pm = getSystemService(PowerManager.class);
        // The wake lock is acquired without a timeout and is held until teardown releases it.
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mlink:daemon");
        wake.acquire();
        audioDevices = new AudioDevices(this, audioDevicesFile());
        audioDevices.start();
        audioIso = new AudioIsolation(this, new File(getFilesDir(), "audio_iso.txt"));
        audioIso.start();
        usbSerial = new UsbSerialBridge(this,
                new File(getFilesDir(), "usbserial.sock"), usbSerialFile());
        bleBridge = new BleBridge(this);
        usbSerial.setBle(bleBridge);
        usbSerial.setOnLateGrant(this::restartDaemon);
        usbSerial.start();
        PhoneVolume.init(this, phoneVolumeFile());
        PhoneVolume.refresh();
        registerReceiver(volumeReceiver,
                new IntentFilter("android.media.VOLUME_CHANGED_ACTION"),
                Context.RECEIVER_EXPORTED);
        // Poll the volume as well as listening for the broadcast.
        noteHandler.postDelayed(volumeTick, 2000);
        phoneGps = new PhoneGps(this);
        phoneGps.start();
        // Started last: the supervisor reads alerts when it builds the daemon's environment, and
        // Thread.start makes the earlier assignments visible to it.
        runner = new Thread(this::superviseDaemon, "mlinkd-supervisor");
        runner.start();
    }

    /** Called on a late USB grant: kill the daemon so the supervisor
     *  respawns it. */
    private void restartDaemon() {
        Process p = proc;
        // A late grant during teardown is ignored, so it cannot race the teardown's own destroy.
        if (p != null && !stopping) p.destroy();
    }

    private final BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        public void onReceive(Context c, Intent i) {
            PhoneVolume.refresh();
        }
    };
    private final Runnable volumeTick = new Runnable() {
        public void run() {
            PhoneVolume.refresh();
            // Polling stops once stopping is set; otherwise it repeats every 2 s.
            if (!stopping) noteHandler.postDelayed(this, 2000);
        }
    };

    private final Handler noteHandler = new Handler(Looper.getMainLooper());
    static final String CHANNEL = "station";
    private static final String CHANNEL_OLD = "daemon"; // retired; deleted at start
    private static final String CHANNEL_RELEASE = "release_silent";
    private static final String CHANNEL_RELEASE_OLD = "release"; // retired; deleted at start
    private Notification note;
    private String noteSig = "";
    private final Runnable noteTick = new Runnable() {
        public void run() {
            if (stopping) return;
            if (alerts != null) alerts.poll();
            String st = stateText();
            // Re-post only when the status text or the alert signature differs from the last built
            // note.
            if (!st.equals(noteText)
                    || (alerts != null && !alerts.signature().equals(noteSig))) {
                note = buildNote();
                getSystemService(NotificationManager.class)
                        .notify(NOTE_ID, note);
            }
            noteHandler.postDelayed(this, 5000);
        }
    };

    private void refreshNote() {
        if (stopping || alerts == null) return;
        String sig = alerts.signature();
        // Only alert changes are checked here. A status-only change waits for the next 5 s
        // noteTick.
        if (sig.equals(noteSig)) return; // alerts unchanged: leave the note alone
        note = buildNote();
        getSystemService(NotificationManager.class).notify(NOTE_ID, note);
    }

    private String stateText() {
        if (stopping) return "Stopping...";
        String s;
        synchronized (this) { s = state; }
        // Prefix mapping: EXITED and CANNOT read as restarting, and running reads as listening.
        // Anything else, including "starting: ..." and a foreground refusal, reads as
        // "Starting...".
        if (s.startsWith("EXITED") || s.startsWith("CANNOT")) {
            return "The station daemon stopped; restarting";
        }
        if (!s.startsWith("running")) return "Starting...";
        // buildNote first runs in onCreate before usbSerial is assigned, so 0 ports is reported
        // then.
        int usb = usbSerial == null ? 0 : usbSerial.openPorts();
        return usb > 0 ? "Listening. USB radio connected"
                         : "Listening. No USB radio connected";
    }

    private Notification buildNote() {
        // buildNote also resets noteText and noteSig. These are the baselines noteTick and
        // refreshNote compare against, even when the built note is not posted.
        noteText = stateText();
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 2,
                new Intent(this, DaemonService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE);
        // Swiping the note away re-posts it.
        PendingIntent undo = PendingIntent.getService(this, 3,
                new Intent(this, DaemonService.class).setAction(ACTION_REPOST),
                PendingIntent.FLAG_IMMUTABLE);
        // Alert counts and lines ride in the foreground note.
        String alertCounts = alerts != null ? alerts.noteCounts() : "";
        String alertLines = alerts != null ? alerts.noteLines() : "";
        noteSig = alerts != null ? alerts.signature() : "";
        String collapsed = alertCounts.isEmpty() ? noteText
                : alertCounts + " | " + noteText;
        String expanded = (alertCounts.isEmpty() ? "" : alertCounts + ".\n")
                + noteText + ".\n"
                + "Tap to open mLink. \"Stop mLink\" shuts the station down.";
        // Layout and view ids are resolved by name at run time, so a renamed layout or view must
        // be renamed here too. getIdentifier returns 0 for a missing name.
        java.util.function.Function<String, Integer> id = name ->
                getResources().getIdentifier(name, "id", getPackageName());
        int collapsedLayout =
                getResources().getIdentifier("note_collapsed", "layout", getPackageName());
        RemoteViews collapsedView = new RemoteViews(getPackageName(), collapsedLayout);
        collapsedView.setTextViewText(id.apply("note_title"), "mLink station running");
        collapsedView.setTextViewText(id.apply("note_status"), collapsed);
        collapsedView.setOnClickPendingIntent(id.apply("note_stop"), stop);
        // The expanded view reuses the collapsed layout, then turns on multi-line text and the
        // extra alert line and hides the stop button.
        RemoteViews expandedView = new RemoteViews(getPackageName(), collapsedLayout);
        expandedView.setTextViewText(id.apply("note_title"), "mLink station running");
        expandedView.setTextViewText(id.apply("note_status"), expanded);
        expandedView.setBoolean(id.apply("note_status"), "setSingleLine", false);
        if (!alertLines.isEmpty()) {
            expandedView.setTextViewText(id.apply("note_more"), alertLines);
            expandedView.setViewVisibility(id.apply("note_more"), View.VISIBLE);
        }
        // The expanded view hides its own stop button; the action row carries it.
        expandedView.setViewVisibility(id.apply("note_stop"), View.GONE);
        // setOnlyAlertOnce keeps the frequent re-posts from sounding again, and setOngoing keeps
        // the note from being cleared with the others.
        Notification.Builder b = new Notification.Builder(this, CHANNEL)
                .setContentTitle("mLink station running").setContentText(noteText)
                .setStyle(new Notification.DecoratedCustomViewStyle())
                .setCustomContentView(collapsedView).setCustomBigContentView(expandedView)
                .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                .setContentIntent(open).setDeleteIntent(undo)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setShowWhen(false).setOnlyAlertOnce(true).setOngoing(true)
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(this,
                                android.R.drawable.ic_menu_close_clear_cancel),
                        "Stop mLink", stop).build());
        // FOREGROUND_SERVICE_IMMEDIATE exists only from Android 12 (API 31).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Show the note at once instead of after the default delay.
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return b.build();
    }

    /** Become a foreground service of type specialUse, adding the
     *  microphone and location types when they are allowed; a refused
     *  combination falls back to fewer types, and finally to specialUse
     *  alone. */
    private void promoteForeground() {
        boolean mic = checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        boolean gps = Build.VERSION.SDK_INT >= 30 && PhoneGps.allowed(this);
        int special = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
        if (Build.VERSION.SDK_INT >= 30) {
            int micType = mic ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0;
            int gpsType = gps ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0;
            // With mic and gps both false, all three entries equal specialUse and are skipped,
            // leaving the plain call below. With only mic, the first two entries are both
            // microphone|specialUse, so a refusal of the first skips the second.
            int[] types = { micType | special | gpsType, micType | special, gpsType | special };
            int refused = -1;
            for (int type : types) {
                // specialUse alone is the fallback below; skip an attempt
                // identical to the one just refused.
                if (type == special || type == refused) continue;
                try {
                    startForeground(NOTE_ID, note, type);
                    micForeground = (type & ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE) != 0;
                    Log.i(TAG, "foreground: specialUse"
                            + (micForeground ? " + microphone" : "")
                            + ((type & ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION) != 0
                                    ? " + location" : ""));
                    return;
                } catch (RuntimeException e) {
                    Log.w(TAG, "foreground type " + type + " refused, trying fewer", e);
                    // Kept among the last log lines, so the daemon's state line stays as it is.
                    tailLine("foreground type refused: " + e);
                    writeStatus();
                    refused = type;
                }
            }
        }
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                // Typed startForeground needs API 29; older systems get the untyped call.
                startForeground(NOTE_ID, note, special);
            } else {
                startForeground(NOTE_ID, note);
            }
            Log.i(TAG, "foreground: specialUse");
        } catch (RuntimeException e) {
            Log.e(TAG, "startForeground refused", e);
            status("startForeground refused: " + e);
        }
    }

    static final String ACTION_STOP =
            "org.garbevel.mlink.STOP_STATION";
    static final String ACTION_STOPPED =
            "org.garbevel.mlink.STATION_STOPPED";
    static final String ACTION_REPOST =
            "org.garbevel.mlink.REPOST_NOTE";
    /** A USB device was attached; the bridge rescans. */
    static final String ACTION_USB_ATTACHED =
            "org.garbevel.mlink.USB_ATTACHED";
    /** The app was resumed; passed on to the USB bridge. */
    static final String ACTION_USB_RESUME =
            "org.garbevel.mlink.USB_RESUME";
    /** Ask for the USB permission again. */
    static final String ACTION_USB_ASK =
            "org.garbevel.mlink.USB_ASK_AGAIN";
    /** Re-promote the foreground service after a permission change. */
    static final String ACTION_PROMOTE =
            "org.garbevel.mlink.PROMOTE_FOREGROUND";
    /** Re-run the daemon; the supervisor respawns it. */
    static final String ACTION_RESTART_DAEMON =
            "org.garbevel.mlink.RESTART_DAEMON";
    static final String ACTION_VOLUME =
            "org.garbevel.mlink.VOLUME_REFRESH";
    private final AtomicBoolean tornDown = new AtomicBoolean();
    private final AtomicBoolean stopStarted
            = new AtomicBoolean();

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopStation();
            // NOT_STICKY stops the system from recreating the service after the user chose to stop
            // it.
            return START_NOT_STICKY; // no respawn after the stop tap
        }
        if (intent != null && ACTION_REPOST.equals(intent.getAction())) {
            // A swipe re-posts the note.
            if (!stopping) {
                note = buildNote();
                // startForeground with the rebuilt note posts it again under NOTE_ID.
                promoteForeground();
            }
            return START_STICKY;
        }
        if (intent != null && ACTION_USB_ATTACHED.equals(intent.getAction())) {
            if (usbSerial != null) usbSerial.rescan();
            return START_STICKY;
        }
        if (intent != null && ACTION_USB_RESUME.equals(intent.getAction())) {
            if (usbSerial != null) usbSerial.appResumed();
            return START_STICKY;
        }
        if (intent != null && ACTION_USB_ASK.equals(intent.getAction())) {
            if (usbSerial != null) usbSerial.askAgain();
            return START_STICKY;
        }
        if (intent != null && ACTION_PROMOTE.equals(intent.getAction())) {
            promoteForeground();
            if (phoneGps != null) phoneGps.permissionChanged();
            return START_STICKY;
        }
        if (intent != null && ACTION_RESTART_DAEMON.equals(intent.getAction())) {
            // Re-promote first, then kill the daemon so the supervisor
            // respawns it.
            promoteForeground();
            Process p = proc;
            if (p != null) p.destroy();
        }
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        // Passing null removes noteTick, volumeTick and any pending refreshNote posts in one call.
        noteHandler.removeCallbacksAndMessages(null); // no note re-posts while going down
        teardown(3000);
        super.onDestroy();
    }

    /** Stops the station: the note shows "Stopping..." at once, the
     *  teardown runs off the main thread, then the notices are removed,
     *  the UI is told and the app process ends. */
    private void stopStation() {
        // stopStation and teardown each have their own once-only flag. A later onDestroy then
        // finds teardown already claimed and does not repeat it.
        if (!stopStarted.compareAndSet(false, true)) return; // repeated taps must not launch overlapping killers
        stopping = true;
        noteHandler.removeCallbacksAndMessages(null);
        note = buildNote();
        getSystemService(NotificationManager.class).notify(NOTE_ID, note);
        new Thread(() -> {
            teardown(10000);
            NotificationManager nm =
                    getSystemService(NotificationManager.class);
            stopForeground(STOP_FOREGROUND_REMOVE); // detach and remove the foreground notification
            nm.cancel(NOTE_ID);
            nm.cancel(NOTE_RELEASE_ID);
            nm.cancel(StationAlerts.ID_MAIL);
            nm.cancel(StationAlerts.ID_TEXT);
            nm.cancel(StationAlerts.ID_SUMMARY);
            nm.cancel(StationAlerts.ID_EMERG);
            // Tell the app UI that the station stopped.
            sendBroadcast(new Intent(ACTION_STOPPED).setPackage(getPackageName()));
            // The short delay lets the last IPC complete before the process ends.
            stopSelf();
            try { Thread.sleep(700); } catch (InterruptedException ignored) {}
            Log.i(TAG, "station stopped; ending the app process");
            // This ends the whole app process, every component with it, not just this service.
            System.exit(0);
        }, "mlink-stop").start();
    }

    /** Stops the daemon (SIGTERM, then SIGKILL if it has not exited after
     *  timeoutMs), waits for the supervisor, then stops the bridges and
     *  releases the wake lock. Runs only once. */
    private void teardown(long timeoutMs) {
        // The first caller wins, whether stopStation with 10 s or onDestroy with 3 s. A second
        // caller returns at once, even while the first is still waiting on the daemon.
        if (!tornDown.compareAndSet(false, true)) return;
        // This is set before the daemon is killed, so the supervisor sees it when the process ends
        // and breaks out instead of respawning.
        stopping = true;
        Process p = proc;
        if (p != null) {
            p.destroy();
            try {
                // Worst case is timeoutMs + 2 s for SIGKILL + 2 s for the join. That is 14 s on
                // the stop thread, and 7 s on the main thread from onDestroy.
                if (!p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                    Log.w(TAG, "mlinkd did not exit in " + timeoutMs
                            + " ms after SIGTERM; killing that PID");
                    p.destroyForcibly();
                    p.waitFor(2000, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }
        if (runner != null) {
            // The join is bounded. The supervisor may be in its 3 s sleep and is not interrupted,
            // so it can outlive this wait; it still exits because stopping is set.
            try { runner.join(2000); } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }
        noteHandler.removeCallbacks(volumeTick);
        // unregisterReceiver throws if the receiver is not registered, for example when onCreate
        // failed before registering it.
        try { unregisterReceiver(volumeReceiver); } catch (RuntimeException ignored) {}
        if (bleBridge != null) bleBridge.stop();
        if (usbSerial != null) usbSerial.stop();
        if (audioDevices != null) audioDevices.stop();
        if (audioIso != null) audioIso.stop();
        if (phoneGps != null) phoneGps.stop();
        if (alerts != null) alerts.stop();
        if (wake != null && wake.isHeld()) wake.release();
    }

    /** Files shared with the daemon; their paths are passed in its environment. */
    private File usbSerialFile() {
        return new File(getFilesDir(), "usb_serial.txt");
    }
    private File phoneVolumeFile() {
        return new File(getFilesDir(), "phone_volume.txt");
    }

    private File audioDevicesFile() {
        return new File(getFilesDir(), "audio_devices.txt");
    }

    // ---- the supervisor: run mlinkd, restart it, relay logs ----

    private String state = "starting";
    private final ArrayDeque<String> tail = new ArrayDeque<>();

    /**
     * state is read under the same lock in stateText, so the note never sees a torn update.
     */
    private synchronized void status(String s) {
        state = s;
        writeStatus();
    }

    private synchronized void tailLine(String line) {
        if (line.length() > 300) line = line.substring(0, 300);
        // Strip ANSI color codes.
        tail.addLast(line.replaceAll("\u001B\\[[0-9;]*m", ""));
        while (tail.size() > 12) tail.removeFirst();
    }

    /** Writes the state line and the last log lines to daemon_status.txt. */
    private synchronized void writeStatus() {
        StringBuilder sb = new StringBuilder(state).append('\n');
        for (String s : tail) sb.append(s).append('\n');
        try (FileOutputStream o = new FileOutputStream(
                new File(getFilesDir(), "daemon_status.txt"))) {
            o.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) { Log.w(TAG, "cannot write daemon_status.txt", e); }
    }

    private void superviseDaemon() {
        File bin = new File(getApplicationInfo().nativeLibraryDir, "libmlinkd.so");
        // Report a missing or non-executable binary before the first launch.
        status("starting: " + bin + (bin.exists() ? "" : " (MISSING: the system did not unpack it)")
                + (bin.exists() && !bin.canExecute() ? " (NOT EXECUTABLE)" : "")
                + ", abi " + Build.SUPPORTED_ABIS[0] + ", Android "
                + Build.VERSION.RELEASE);
        File data = new File(getFilesDir(), "data");
        data.mkdirs();
        // Unpacked before the first launch, since the environment points the daemon at the rigs,
        // CA bundle and resources it produces.
        Resources.unpack(this);
        while (!stopping) {
            try {
                List<String> cmd = new ArrayList<>();
                cmd.add(bin.getAbsolutePath());
                cmd.add("--local-only");
                cmd.add("--ws");
                cmd.add("0");
                cmd.add("--port");
                cmd.add(Integer.toString(PORT));
                ProcessBuilder pb = new ProcessBuilder(cmd);
                Map<String, String> env = pb.environment();
                env.put("MLINK_DATA_DIR", data.getAbsolutePath());
                env.put("HOME", getFilesDir().getAbsolutePath());
                env.put("MLINK_AUDIO_DEVICES_FILE", audioDevicesFile().getAbsolutePath());
                env.put("MLINK_USB_SERIAL_FILE", usbSerialFile().getAbsolutePath());
                env.put("MLINK_USB_AUDIO_FILE", new File(usbSerialFile().getParentFile(), "usbaudio.txt").getAbsolutePath());
                // alerts is assigned in onCreate before this thread starts, so the attention file
                // is always passed.
                if (alerts != null)
                    env.put("MLINK_ATTENTION_FILE", alerts.file().getAbsolutePath());
                env.put("MLINK_PHONE_VOLUME_FILE", phoneVolumeFile().getAbsolutePath());
                env.put("MLINK_AUDIO_ISO_FILE",
                        new File(getFilesDir(), "audio_iso.txt").getAbsolutePath());
                env.put("MLINK_USB_SERIAL_SOCK",
                        new File(getFilesDir(), "usbserial.sock").getAbsolutePath());
                env.put("MLINK_RIGS_DIR", Resources.rigsDir(this).getAbsolutePath());
                env.put("MLINK_CA_BUNDLE", Resources.caBundle(this).getAbsolutePath());
                env.put("MLINK_RESOURCES_DIR",
                        new File(getFilesDir(), "resources").getAbsolutePath());
                pb.directory(getFilesDir());
                // Merging stderr into stdout lets one reader drain both. An undrained pipe could
                // fill and block the daemon.
                pb.redirectErrorStream(true);
                if (stopping) return; // a fast start-stop-start: don't spawn into it
                Log.i(TAG, "starting " + bin);
                Process process = pb.start();
                // proc is volatile because teardown and restart read it from other threads to
                // destroy the process. A stop that came after the check above may have read the
                // old proc, so this process is ended here.
                proc = process;
                if (stopping) process.destroy();
                status("running (pid unknown to the app; last log lines below)");
                try (BufferedReader r = new BufferedReader(
                        new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        Log.i(TAG, line);
                        // The tail is never cleared across restarts, so the early writeStatus
                        // below happens only for the first three lines since the service started;
                        // each status() call still rewrites the file.
                        tailLine(line);
                        // Rewrite the status file only for the first lines,
                        // not on every line.
                        if (tail.size() <= 3) writeStatus();
                        // Verdict lines are handled on this supervisor thread, the only one that
                        // touches releaseShown.
                        if (line.contains("release_gate_verdict")) onReleaseVerdict(line);
                    }
                }
                // readLine returned null because the daemon closed its output; waitFor then
                // collects the exit code.
                int rc = process.waitFor();
                Log.w(TAG, "mlinkd exited rc=" + rc);
                // rc > 128 means termination by a signal: name it.
                String how;
                // For example, rc 137 gives signal 9 (SIGKILL) and rc 139 gives signal 11
                // (SIGSEGV).
                if (rc > 128) {
                    int sig = rc - 128;
                    how = "by signal " + sig + signalName(sig);
                } else {
                    how = "with status " + rc;
                }
                status("EXITED " + how + "; restarting in 3 s. Last log lines:");
            } catch (Exception e) {
                Log.e(TAG, "cannot run mlinkd", e);
                status("CANNOT RUN the daemon: " + e);
            }
            if (stopping) break;
            // An interrupt ends the supervisor instead of retrying.
            try { Thread.sleep(3000); } catch (InterruptedException e) { break; }
        }
    }

    /** Explanations for a few signals, appended to the exit status. */
    private static String signalName(int sig) {
        switch (sig) {
            case 6:  return " (SIGABRT: the daemon aborted)";
            case 9:  return " (SIGKILL: the system killed it)";
            case 11: return " (SIGSEGV: a crash)";
            case 31: return " (SIGSYS: a system call the app is not allowed to make)";
            default: return "";
        }
    }

    /** Posts or cancels the release notice for a "release_gate_verdict"
     *  log line; the notice opens the download page. */
    private void onReleaseVerdict(String line) {
        String status = "", latest = ""; long deadline = 0;
        String date = "";
        Matcher m = KV.matcher(line);
        while (m.find()) { String v = m.group(2) != null ? m.group(2) : m.group(3);
            switch (m.group(1)) { case "status": status = v; break;
                case "latest": latest = v; break;
                // The deadline is reset before parsing, so an unparsable value leaves 0.
                case "deadline_s": deadline = 0; try { deadline = Long.parseLong(v); } catch (NumberFormatException ignored) {} break; } }
        // A change of the deadline's day also re-posts the notice.
        String sig = status + "/" + latest + "/" + (deadline / 86400);
        // sig always contains two slashes, so it never equals the initial "" and the first verdict
        // is always handled. For example, a deadline of 172800 s gives day 2 in the signature, and
        // repeated identical verdicts are ignored.
        if (sig.equals(releaseShown)) return;
        releaseShown = sig;
        NotificationManager nm = getSystemService(NotificationManager.class);
        // A date is formatted only for a positive deadline; seconds are turned into milliseconds
        // by the factor 1000.
        if (deadline > 0) {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = fmt.format(new Date(deadline * 1000));
        }
        String title, text;
        switch (status) {
            case "out_of_date":
                title = "A newer mLink release is out";
                text = "Install it from " + DOWNLOAD_URL + " before " + date
                        + " UTC, when this build stops transmitting.";
                break;
            case "build_expiring":
                title = "This mLink build expires on " + date + " UTC";
                text = "Get the newest build from " + DOWNLOAD_URL + " (tap to open).";
                break;
            case "locked_listen_only":
                title = "mLink is listen-only: install a newer build";
                text = "This build has expired or is out of date and cannot"
                        + " transmit (emergency too). Tap to open " + DOWNLOAD_URL;
                break;
            // Any other status, including none at all, removes an earlier release notice.
            default:
                nm.cancel(NOTE_RELEASE_ID);
                return;
        }
        PendingIntent tapGet = PendingIntent.getActivity(this, 1,
                new Intent(Intent.ACTION_VIEW, Uri.parse(DOWNLOAD_URL))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE);
        Notification note = new Notification.Builder(this, CHANNEL_RELEASE)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentIntent(tapGet).setAutoCancel(false).build();
        nm.notify(NOTE_RELEASE_ID, note);
        Log.i(TAG, "release notice posted: " + status);
    }

    /**
     * Keys must start at a word boundary, so "xstatus=" is not matched. A value is either quoted
     * (group 2, may be empty) or bare up to whitespace (group 3). For example,
     * status="out_of_date" deadline_s=172800 gives out_of_date and 172800.
     */
    private static final Pattern KV = Pattern.compile(
            "\\b(status|deadline_s|latest)=(?:\"([^\"]*)\"|(\\S*))");
}
