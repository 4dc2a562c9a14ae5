/*
 * Drives StationAlerts, AlertPlayer and AlertTones under Robolectric by writing the files the
 * daemon writes (attention.json, notification_prefs.txt, alerts_seen.txt, alerts.cfg), then
 * checking posted notifications by id and the tones played. Each test starts with a built-in
 * speaker as the only output, no played clips and the app in the background. Tests that call
 * start() get a StationAlerts whose refresh callback bumps a counter, and attention() waits on
 * that counter to know a snapshot was read. Played tones are told apart only by clip length, so
 * tonesAre checks both kinds and order. The titles asserted show id 10 for mail, 11 and 12 for
 * messages and 20 for emergencies.
 */
package org.garbevel.mlink;

import static org.garbevel.mlink.Station.read;
import static org.garbevel.mlink.Station.until;
import static org.garbevel.mlink.Station.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;
import android.os.Process;
import android.os.Vibrator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.garbevel.mlink.stubs.ShadowSpeaker;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final AudioManager am = app.getSystemService(AudioManager.class);
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * Counts refreshes reported by StationAlerts; attention() waits for it to rise.
     */
    private final AtomicInteger refreshes = new AtomicInteger();
    private StationAlerts alerts;

    /**
     * Left without its closing brace so snapshots can be spliced: MAIL + "}" is one mail snapshot,
     * and MAIL + "," + another snapshot with its leading "{" cut off joins both into one object.
     */
    private static final String MAIL = "{\"unread_mail\":1,\"mail_recent\":[{\"id\":7,\"from\":\"N0CALL\",\"subject\":\"hi\"}]";
    /**
     * SOS and DRILL are whole snapshots, each holding one emergency call keyed by seq and crc16;
     * markSeen("emergency", 3, 77) later names SOS's pair.
     */
    private static final String SOS = "{\"emerg_calls\":[{\"seq\":3,\"crc16\":77,\"call_kind\":\"sos\",\"who\":\"W1AW\"}]}";
    private static final String DRILL = "{\"emerg_calls\":[{\"seq\":4,\"crc16\":9,\"call_kind\":\"drill\",\"who\":\"\"}]}";

    /**
     * Like MAIL, one incoming text returned without its closing brace; ms comes from now() so each
     * text is newer than the last.
     */
    private static String text(long ms, String from) {
        return "{\"texts\":[{\"ms\":" + ms + ",\"from\":\"" + from + "\",\"to_us\":true,\"body\":\"hello\"}]";
    }

    /** An audio device of the phone, a sink or a source. */
    static AudioDeviceInfo device(int type, int role) {
        AudioDeviceInfo d = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // The builder call sets only the type, so the sink or source role is written by reflection
        // into the device's port field mRole.
        ReflectionHelpers.setField(AudioPort.class, ReflectionHelpers.getField(d, "mPort"), "mRole", role);
        return d;
    }

    private static final AudioDeviceInfo SPEAKER = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioPort.ROLE_SINK);

    @Before public void speaker() {
        shadowOf(am).setOutputDevices(List.of(SPEAKER));
        ShadowSpeaker.PLAYED.clear();
        // Re-initialised per test because the output devices were just reset above.
        AlertPlayer.init(app);
        // Background by default, so alerts post; tests switch to front(true) to check that nothing
        // is posted then.
        front(false);
    }

    @After public void stop() { if (alerts != null) alerts.stop(); }

    private void front(boolean front) {
        // Registers this process as the only running one, at foreground or cached importance, so
        // the alert code sees the app in front or not.
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo();
        p.pid = Process.myPid();
        p.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(p));
    }

    /** StationAlerts, started as DaemonService starts it. */
    private void start() {
        // The notification channels exist before the first refresh can post anything.
        StationAlerts.createChannels(nm);
        alerts = new StationAlerts(app, app.getFilesDir());
        alerts.start(refreshes::incrementAndGet);
    }

    /** Writes attention.json as the daemon does and waits until a refresh has read it. */
    private void attention(String json) throws Exception {
        write("attention.json", json);
        // Two rounds: a refresh already under way when the file was written could satisfy one wait
        // on its own, but not two in a row.
        for (int i = 0; i < 2; i++) {
            // Taken before poll() so a refresh finishing between the poll and the wait still
            // counts.
            int before = refreshes.get();
            alerts.poll();
            until("a refresh", () -> refreshes.get() > before);
        }
    }

    /** A message time after every earlier one. */
    private static long now() throws InterruptedException {
        // The 5 ms sleep makes the returned time strictly later than any earlier now() or
        // markSeen.
        Thread.sleep(5);
        return System.currentTimeMillis();
    }

    /** The kinds of the tones played so far, told apart by their length. */
    private static List<Integer> tones() {
        List<Integer> kinds = new ArrayList<>();
        // Every played clip is lead frames of lead-in followed by the tone, so length = lead +
        // frames(k) identifies kind k.
        int lead = AlertTones.RATE * AlertPlayer.LEAD_MS / 1000;
        // Copied first because the player may append clips while this loop runs; a clip matching
        // no kind from 1 to 5 is skipped.
        for (float[] clip : new ArrayList<>(ShadowSpeaker.PLAYED))
            for (int k = 1; k <= 5; k++) if (clip.length == lead + AlertTones.frames(k)) kinds.add(k);
        return kinds;
    }

    private static void tonesAre(Integer... kinds) throws InterruptedException {
        // Waits only for enough tones, then sleeps so an extra tone has time to show, and the
        // exact comparison fails on it.
        until("tones " + Arrays.toString(kinds), () -> tones().size() >= kinds.length);
        Thread.sleep(2500); // a tone queued behind a long one would show by now
        assertEquals(Arrays.asList(kinds), tones());
    }

    /**
     * Null when the notification was never posted or has been cancelled.
     */
    private Notification note(int id) { return shadowOf(nm).getNotification(id); }

    private String title(int id) { return Station.title(note(id)); }

    @Test public void stationAlertsFollowAttentionJson() throws Exception {
        shadowOf(am).setOutputDevices(List.of()); // its tones buzz, so none is left playing for the next test
        // The real service, so StationAlerts runs as it does in the app.
        ServiceController<DaemonService> s = Robolectric.buildService(DaemonService.class).create();
        write("attention.json", "{}");
        // alerts_seen.txt appearing shows the empty first snapshot was taken as the baseline.
        until("the baseline", () -> Station.file("alerts_seen.txt").exists());
        // The splice yields
        // {"unread_mail":1,"mail_recent":[...],"texts":[...],"emerg_calls":[...]}: each
        // substring(1) drops a "{", and only SOS's end closes the object.
        write("attention.json", MAIL + "," + text(now(), "K1ABC").substring(1) + "," + SOS.substring(1));
        until("the notifications", () -> note(10) != null && note(11) != null && note(12) != null && note(20) != null);
        assertEquals("New mail", title(10));
        assertEquals("Message from K1ABC", title(11));
        assertEquals("EMERGENCY call heard", title(20));
        // mail=0 mutes mail, and the posted mail notification is withdrawn.
        write("notification_prefs.txt", "mail=0\n");
        until("mail muted", () -> note(10) == null);
        // Marks SOS's seq 3 and crc16 77 seen; the pair is stored as emerg_seen=3:77.
        StationAlerts.markSeen("emergency", 3, 77);
        until("the emergency seen", () -> note(20) == null);
        assertTrue(read("alerts_seen.txt").contains("emerg_seen=3:77"));
        // a tapped message notification opens its chat in the native UI
        android.content.Intent tap = shadowOf(note(11).contentIntent).getSavedIntent();
        // Starting MainActivity with the notification's saved intent hands it the chat request.
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertEquals("chat:K1ABC", StationAlerts.takeOpenRequest());
        // The open request is taken once; a second take returns the empty string.
        assertEquals("", StationAlerts.takeOpenRequest());
        // An empty snapshot cancels both message notifications.
        write("attention.json", "{}");
        until("all cancelled", () -> note(11) == null && note(12) == null);
        s.destroy();
    }

    @Test public void backlogIsOnlyABaselineUnlessAlertsWereSeenBefore() throws Exception {
        start();
        // No alerts_seen.txt yet: the mail is posted, and the final tonesAre shows it sounded
        // nothing.
        attention(MAIL + "}");
        assertEquals("New mail", title(10));
        alerts.stop();
        // A watermark of 5 marks alerts as seen before, and mail id 7 is above it, so the restart
        // sounds the mail tone.
        write("alerts_seen.txt", "mail_alerted_id=5\n");
        start();
        attention(MAIL + "}");
        tonesAre(AlertTones.MAIL);
    }

    @Test public void freshAlertsSoundOnceAndNotInFront() throws Exception {
        start();
        // The first snapshot is only the baseline.
        attention("{}");
        attention(MAIL + "}");
        // Same mail id 7 again: no second tone.
        attention(MAIL + ",\"unread_mail\":1}");
        attention(text(now(), "K1ABC") + "}");
        // The texts-only snapshot has no mail, so the mail notification is gone.
        assertNull(note(10));
        assertEquals("Message from K1ABC", title(11));
        assertEquals("1 new message", Station.text(note(12)));
        tonesAre(AlertTones.MAIL, AlertTones.CHAT);
        // muted texts post nothing; in front nothing is posted, but the watermarks move
        write("notification_prefs.txt", " text=0 \n");
        attention(text(now(), "K1ABC") + "}");
        assertNull(note(11));
        assertNull(note(12));
        front(true);
        // In front, mail id 8 is not posted, yet the watermark still moves to 8.
        attention("{\"unread_mail\":1,\"mail_recent\":[{\"id\":8,\"from\":\"N0CALL\",\"subject\":\"\"}]}");
        assertNull(note(10));
        assertTrue(read("alerts_seen.txt").contains("mail_alerted_id=8"));
        // a broken file keeps the last good snapshot
        front(false);
        // Unparsable JSON: the last good snapshot stays, so mail 8 is posted again now in the
        // background, with no tone since its id is already alerted.
        attention("{\"unread_mail\":");
        assertNotNull(note(10));
        assertEquals("1 unread mail", alerts.noteCounts());
        // markSeen("chat") moves the watermark
        write("notification_prefs.txt", "");
        attention(text(now(), "K1ABC") + "}");
        assertNotNull(note(11));
        // Lets markSeen's moment fall after the message's ms.
        Thread.sleep(5);
        StationAlerts.markSeen("chat", 0, 0);
        until("the chat seen", () -> note(11) == null);
        // The muted text and the mail seen in front added no tones.
        tonesAre(AlertTones.MAIL, AlertTones.CHAT, AlertTones.CHAT);
    }

    @Test public void emergenciesRepeatUntilSeen() throws Exception {
        start();
        attention("{}");
        // A drill call with no caller gets its own title and tone.
        attention(DRILL);
        assertEquals("Emergency DRILL heard", title(20));
        tonesAre(AlertTones.DRILL);
        // DRILL.substring(16) skips {"emerg_calls":[ and starts at {"seq":4, so "]}" in SOS
        // becomes ",{drill}]}": one list with both calls.
        String both = SOS.replace("]}", "," + DRILL.substring(16));
        attention(both);
        assertEquals("EMERGENCY: 2 calls heard", title(20));
        // The drill now names a caller; across these two snapshots one emergency tone is added.
        attention(both.replace("\"who\":\"\"", "\"who\":\"K1ABC\""));
        tonesAre(AlertTones.DRILL, AlertTones.EMERGENCY);
        // After the repeat interval, an unseen emergency sounds again.
        Thread.sleep(StationAlerts.EMERG_REPEAT_MS);
        attention(both);
        tonesAre(AlertTones.DRILL, AlertTones.EMERGENCY, AlertTones.EMERGENCY);
        // Both calls must be seen, each by its seq and crc16, before the notification goes.
        StationAlerts.markSeen("emergency", 3, 77);
        StationAlerts.markSeen("emergency", 4, 9);
        until("seen", () -> note(20) == null);
        alerts.stop();
        // The seen pairs persist, so a restarted StationAlerts posts nothing for SOS.
        start();
        attention(SOS);
        assertNull(note(20));
    }

    @Test public void tonePlaysOnTheSpeakerAtTheSetGain() throws Exception {
        assertTrue(AlertPlayer.hasSpeaker());
        // master_pct=50 gives a gain of 0.5.
        write(".config/mLink/alerts.cfg", "master_pct=50\n");
        AlertPlayer.playTone(app, AlertTones.CHAT);
        tonesAre(AlertTones.CHAT);
        float[] clip = ShadowSpeaker.PLAYED.get(0);
        int lead = AlertTones.RATE * AlertPlayer.LEAD_MS / 1000;
        // After the lead-in, the samples equal the tone rendered at that gain exactly.
        assertArrayEquals(AlertTones.render(AlertTones.CHAT, 0.5f), Arrays.copyOfRange(clip, lead, clip.length), 0f);
    }

    @Test public void playerVibratesUnlessTheSpeakerPlays() throws Exception {
        Vibrator v = app.getSystemService(Vibrator.class);
        shadowOf(am).setOutputDevices(List.of());
        assertFalse(AlertPlayer.hasSpeaker());
        // With no speaker, the third argument true gives the long alarm pattern.
        AlertPlayer.play(new float[] {0.1f}, AlertTones.RATE, true);
        until("the alarm buzz", () -> shadowOf(v).isVibrating());
        // Vibrator pattern: a 0 ms wait, then three 500 ms buzzes with 200 ms gaps.
        assertArrayEquals(new long[] {0, 500, 200, 500, 200, 500}, shadowOf(v).getPattern());
        // a speaker refused as the preferred device
        shadowOf(am).setOutputDevices(List.of(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioPort.ROLE_NONE)));
        v.cancel();
        AlertPlayer.play(new float[] {0.1f}, AlertTones.RATE, false);
        until("the short buzz", () -> shadowOf(v).isVibrating());
        // routed elsewhere
        shadowOf(am).setOutputDevices(List.of(SPEAKER));
        // The track reports a USB device as its route, so the player buzzes instead of playing.
        ShadowAudioTrack.setRoutedDevice(device(AudioDeviceInfo.TYPE_USB_DEVICE, AudioPort.ROLE_SINK));
        v.cancel();
        AlertPlayer.play(new float[] {0.1f}, AlertTones.RATE, false);
        until("the buzz instead", () -> shadowOf(v).isVibrating());
        // The short pattern: one 200 ms buzz.
        assertArrayEquals(new long[] {0, 200}, shadowOf(v).getPattern());
    }

    @Test public void toneTablesAndSettings() throws Exception {
        for (int k = 1; k <= 5; k++) {
            // Each of the kinds 1 to 5 renders frames(k) samples ending on silence.
            float[] pcm = AlertTones.render(k, 1f);
            assertEquals(AlertTones.frames(k), pcm.length);
            assertEquals(0f, pcm[pcm.length - 1], 0f);
        }
        // An unknown kind renders nothing.
        assertEquals(0, AlertTones.render(9, 1f).length);
        write(".config/mLink/alerts.cfg", "master_pct=5\nemergency_pct=500\nmute_everyday=1\nstation_errors=0\n");
        AlertTones.Settings s = AlertTones.settings(app.getFilesDir());
        // master_pct=5 is raised to 20 and emergency_pct=500 lowered to 100.
        assertEquals(20, s.masterPct);
        assertEquals(100, s.emergencyPct);
        // mute_everyday=1 silences the chat tone, station_errors=0 the error tone; unknown kind 9
        // is always 0.
        assertEquals(0f, AlertTones.gain(s, AlertTones.CHAT), 0f);
        assertEquals(0f, AlertTones.gain(s, AlertTones.ERROR), 0f);
        assertEquals(0f, AlertTones.gain(s, 9), 0f);
        // The drill tone follows the 20% master.
        assertEquals(0.2f, AlertTones.gain(s, AlertTones.DRILL), 1e-6f);
        write(".config/mLink/alerts.cfg", "master_pct=200\nemergency_pct=0\n");
        s = AlertTones.settings(app.getFilesDir());
        // emergency_pct=0 still leaves the emergency tone at 0.3, while master_pct=200 plays mail
        // at full gain 1.
        assertEquals(0.3f, AlertTones.gain(s, AlertTones.EMERGENCY), 1e-6f);
        assertEquals(1f, AlertTones.gain(s, AlertTones.MAIL), 0f);
    }

    @Test public void audioDeviceListFollowsTheDevices() throws Exception {
        AudioDeviceInfo headset = device(AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioPort.ROLE_SINK);
        // Two identical USB outputs and a telephony output, for the naming and filtering below.
        shadowOf(am).setOutputDevices(List.of(SPEAKER, device(AudioDeviceInfo.TYPE_USB_DEVICE, AudioPort.ROLE_SINK),
                device(AudioDeviceInfo.TYPE_USB_DEVICE, AudioPort.ROLE_SINK), device(AudioDeviceInfo.TYPE_TELEPHONY, AudioPort.ROLE_SINK)));
        shadowOf(am).setInputDevices(List.of(device(AudioDeviceInfo.TYPE_USB_DEVICE, AudioPort.ROLE_SOURCE),
                device(AudioDeviceInfo.TYPE_REMOTE_SUBMIX, AudioPort.ROLE_SOURCE)));
        ServiceController<DaemonService> s = Robolectric.buildService(DaemonService.class).create();
        // Inputs are marked c and outputs p; the telephony output and the remote-submix input are
        // absent, and the second USB output gets " #2".
        String before = "0\tc\trobolectric (USB audio)\n0\tp\trobolectric (built-in speaker)\n"
                + "0\tp\trobolectric (USB audio)\n0\tp\trobolectric (USB audio) #2\n";
        assertEquals(before, read("audio_devices.txt"));
        // The list is rewritten when devices are added or removed.
        shadowOf(am).addOutputDevice(headset, true);
        until("the added device", () -> read("audio_devices.txt").equals(before + "0\tp\trobolectric (wired headset)\n"));
        shadowOf(am).removeOutputDevice(headset, true);
        until("the removed device", () -> read("audio_devices.txt").equals(before));
        s.destroy();
    }

    @Test public void audioIsolationIsRewrittenOnlyOnChange() throws Exception {
        ServiceController<DaemonService> s = Robolectric.buildService(DaemonService.class).create();
        // The third number on the iso line counts rewrites; mode 0 is the normal audio mode.
        assertTrue(read("audio_iso.txt"), read("audio_iso.txt").startsWith("iso 1 1\nmode 0\ncomm -1\ndnd 1\n"));
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // MODE_IN_COMMUNICATION is mode 3, and the change rewrites the file once.
        until("the new mode", () -> read("audio_iso.txt").startsWith("iso 1 2\nmode 3\n"));
        // Three idle seconds with no change leave the count at 2.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertTrue(read("audio_iso.txt").startsWith("iso 1 2\n"));
        // A deleted file is written again, with the count at 3.
        Station.file("audio_iso.txt").delete();
        until("the file back", () -> read("audio_iso.txt").startsWith("iso 1 3\nmode 3\n"));
        s.destroy();
    }
}
