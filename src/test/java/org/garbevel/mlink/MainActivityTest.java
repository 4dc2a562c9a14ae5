/*
 * Robolectric tests of MainActivity's calls from the native screen and of resource unpacking.
 * Activities are built with Robolectric and their methods are called directly. Results are checked
 * through the shadow application's started-service queue, read by nextAction, and through started
 * activities, requested permissions and files under Station's directory. Work the activity posts
 * to the main looper runs in idle() before each check. The Recording subclass captures every
 * pushEdit to the native editor as a "session text selStart commit" string, so the editor tests
 * compare plain strings.
 */
package org.garbevel.mlink;

import static org.garbevel.mlink.Station.read;
import static org.garbevel.mlink.Station.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.widget.EditText;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Started services and granted permissions pile up on this shadow, so tests clear the starts
     * made at launch before reading nextAction.
     */
    private final ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());

    /** The activity, with what it hands the native UI's editor recorded. */
    public static class Recording extends MainActivity {
        final List<String> pushed = new ArrayList<>();

        /**
         * Does not call super; it keeps only session, text, selStart and commit, so selEnd and the
         * compose range go unchecked.
         */
        @Override void pushEdit(int session, String text, int selStart, int selEnd, int composeStart, int composeEnd, int commit) {
            pushed.add(session + " " + text + " " + selStart + " " + commit);
        }

        /**
         * Throws when nothing has been pushed yet.
         */
        String last() { return pushed.get(pushed.size() - 1); }

        EditText editor() {
            ViewGroup content = findViewById(android.R.id.content);
            // Assumes the editor is the last child added to the content view.
            return (EditText) content.getChildAt(content.getChildCount() - 1);
        }
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Pops the next started-service intent and fails unless it targets DaemonService; a missing
     * action becomes the string "null" for plain comparison.
     */
    private String nextAction() {
        Intent i = system.getNextStartedService();
        assertEquals(DaemonService.class.getName(), i.getComponent().getClassName());
        return String.valueOf(i.getAction());
    }

    private static void insets(MainActivity a, int imeBottom) {
        // System bars get left 1, top 2, right 3, bottom 4. The IME inset is visible only when
        // imeBottom is above zero, which the editor tests use to open and close the keyboard.
        a.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, imeBottom))
                .setVisible(WindowInsets.Type.ime(), imeBottom > 0).build());
    }

    @Test public void launchAsksUnpacksStartsTheServiceAndTracksInsets() {
        // Launched by a USB-attach intent, so the service should get a plain start, then
        // USB_ATTACHED, then USB_RESUME.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)).setup();
        MainActivity a = c.get();
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO },
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // Setup alone unpacks the resources.
        assertTrue(Station.file("rigs/interfaces/cm108.ini").isFile());
        assertEquals("null", nextAction());
        assertEquals("org.garbevel.mlink.USB_ATTACHED", nextAction());
        assertEquals("org.garbevel.mlink.USB_RESUME", nextAction());
        insets(a, 0);
        // inset(0) to inset(3) give left, top, right and bottom from the last system-bar insets
        // applied.
        assertArrayEquals(new int[] { 1, 2, 3, 4 }, new int[] { a.inset(0), a.inset(1), a.inset(2), a.inset(3) });
        c.pause().stop().destroy();
    }

    @Test public void phoneVolumeIsKeptFull() throws Exception {
        ServiceController<DaemonService> s = Robolectric.buildService(DaemonService.class).create();
        AudioManager am = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // Music volume 3, below the 15 the keep is expected to restore.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1, a.setPhoneVolumeKeep(1));
        // The state line is compared whole; its third field follows the keep setting, 1 here and 0
        // after it is turned off below.
        until("full volume", () -> read("phone_volume.txt").equals("15 15 1 0 ok\n"));
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        // Lowering the volume while keep is on must bring it back to 15.
        until("the tick", () -> am.getStreamVolume(AudioManager.STREAM_MUSIC) == 15);
        // an unchanged state is not written again
        Station.file("phone_volume.txt").delete();
        // A volume-change broadcast with nothing new must not recreate the deleted file.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        idle();
        assertFalse(Station.file("phone_volume.txt").exists());
        a.setPhoneVolumeKeep(0);
        until("keep off", () -> read("phone_volume.txt").equals("15 15 0 0 ok\n"));
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        // With keep off, a lowered volume stays until setPhoneVolumeFull raises it once.
        a.setPhoneVolumeFull();
        until("full once", () -> am.getStreamVolume(AudioManager.STREAM_MUSIC) == 15);
        s.destroy();
    }

    @Test public void editorTakesTextAndHandsItsStateOn() {
        Recording a = Robolectric.buildActivity(Recording.class).setup().get();
        // Seed AB, a length cap of 3, UPPER mode, session 7; the first push puts the cursor at 2,
        // the seed's end, with commit 0.
        a.editText("AB", 3, false, TextEditor.UPPER, 0, 7);
        idle();
        EditText t = a.editor();
        // UPPER maps to caps characters with no suggestions.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, t.getInputType());
        assertEquals("7 AB 2 0", a.last());
        // Appending CDE to AB under a cap of 3 keeps ABC, and the push shows the cursor at 3.
        t.append("CDE");
        assertEquals("7 ABC 3 0", a.last());
        // editDone pushes the final state with commit 1.
        a.editDone();
        idle();
        assertEquals("7 ABC 3 1", a.last());
        int pushes = a.pushed.size();
        // Once the session is finished, further done or cancel calls push nothing.
        a.editDone();
        a.editCancel();
        idle();
        assertEquals(pushes, a.pushed.size());
    }

    @Test public void editorModesCapAndEndings() {
        Recording a = Robolectric.buildActivity(Recording.class).setup().get();
        // The seed ABCDE is longer than the cap of 3; true adds MULTI_LINE to the free text type,
        // and F_NO_SUGGEST adds no suggestions.
        a.editText("ABCDE", 3, true, TextEditor.FREE, TextEditor.F_NO_SUGGEST, 1);
        idle();
        EditText t = a.editor();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE, t.getInputType());
        assertEquals("1 ABCDE 5 0", a.last()); // the seed stays whole
        t.append("F");
        // A seed already past the cap stays whole, but nothing more can be added.
        assertEquals("ABCDE", t.getText().toString());
        // a new session closes the old one, cancelled
        a.editText("1", 0, true, TextEditor.NUMBER, TextEditor.F_DECIMAL | TextEditor.F_NEGATIVE, 2);
        idle();
        assertTrue(a.pushed.contains("1 ABCDE 5 2"));
        // The same EditText is reused with its input type switched.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED, t.getInputType());
        // Back finishes once
        t.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The Back key-down only pushes the state, with commit 0.
        assertEquals("2 1 1 0", a.last());
        t.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The key-up finishes the session with commit 1.
        assertEquals("2 1 1 1", a.last());
        // the keyboard closing finishes, once it had been seen
        a.editText("", 0, false, TextEditor.PASSWORD, 0, 3);
        idle();
        // PASSWORD maps to the text password variation, and false adds no multi-line flag.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, t.getInputType());
        insets(a, 0);
        // A zero IME inset before the keyboard was ever visible does not finish the session.
        assertEquals("3  0 0", a.last());
        insets(a, 500);
        insets(a, 0);
        // Once the keyboard has been seen at 500, its closing finishes with commit 1.
        assertEquals("3  0 1", a.last());
    }

    @Test public void screenCallsOpenWhatTheyName() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops the launch-time starts so nextAction sees only this test's.
        system.clearStartedServices();
        // 1 means accepted; an https URL opens an ACTION_VIEW activity on that address.
        assertEquals(1, a.openUrl("https://example.org/manual"));
        idle();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.org/manual", i.getDataString());
        a.openAppSettings();
        idle();
        // openAppSettings targets this app's package URI.
        assertEquals("package:org.garbevel.mlink", shadowOf(a).getNextStartedActivity().getDataString());
        a.openNotificationSettings();
        a.startStation();
        a.askUsbPermission();
        idle();
        // The next activity is the notification settings one; startStation and askUsbPermission
        // reach the service as a plain start and USB_ASK_AGAIN.
        assertEquals("org.garbevel.mlink", shadowOf(a).getNextStartedActivity().getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals("null", nextAction());
        assertEquals("org.garbevel.mlink.USB_ASK_AGAIN", nextAction());
        // The test display gives 60 Hz, and without a location grant locationAllowed gives 0.
        assertEquals(60, a.displayHz(0));
        assertEquals(0, a.locationAllowed(0));
        a.requestLocation();
        idle();
        assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // notifications.txt follows whether notifications are enabled and is rewritten on resume.
        assertEquals("on\n", read("notifications.txt"));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        a.onResume();
        assertEquals("off\n", read("notifications.txt"));
    }

    @Test public void screenCallRulesRefusalsAndGrants() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        system.clearStartedServices();
        // A file URL and null are refused with 0.
        assertEquals(0, a.openUrl("file:///etc/passwd"));
        assertEquals(0, a.openUrl(null));
        Station.write("manual/index.html", "<p>manual</p>");
        Station.write("manual/notes.txt", "notes");
        File outside = File.createTempFile("page", ".html");
        String dir = Station.file("manual").getPath();
        // openPage refuses a .txt file, a page outside the manual dir, a path that climbs out of
        // it and a missing page. A ".." that lands back inside manual is accepted.
        assertEquals(0, a.openPage(dir + "/notes.txt"));
        assertEquals(0, a.openPage(outside.getPath()));
        assertEquals(0, a.openPage(dir + "/../../" + Station.file("").getParentFile().getName() + "/page.html"));
        assertEquals(0, a.openPage(dir + "/missing.html"));
        assertEquals(1, a.openPage(dir + "/../manual/index.html"));
        // the microphone granted: the daemon restarts, the battery prompt comes once
        a.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The denial that follows under the same request code must add nothing.
        a.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        // Only the grant restarts the daemon, once.
        assertEquals("org.garbevel.mlink.RESTART_DAEMON", nextAction());
        assertNull(system.getNextStartedService());
        idle();
        // After idling, the grant has also opened the battery-optimization request and then
        // ManualActivity.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).getNextStartedActivity().getAction());
        assertEquals(ManualActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // location granted: the service promotes itself again
        a.onRequestPermissionsResult(2, new String[0], new int[0]);
        // Request code 2 while location is still not allowed sends nothing.
        assertNull(system.getNextStartedService());
        system.grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(1, a.locationAllowed(0));
        // Coarse location alone makes locationAllowed give 1, so the same result now sends
        // PROMOTE_FOREGROUND.
        a.onRequestPermissionsResult(2, new String[0], new int[0]);
        assertEquals("org.garbevel.mlink.PROMOTE_FOREGROUND", nextAction());
    }

    @Test public void manualPageOpensInManualActivity() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Station.write("manual/index.html", "<p>manual</p>");
        String page = Station.file("manual/index.html").getCanonicalPath();
        assertEquals(1, a.openPage(page));
        idle();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ManualActivity.class.getName(), i.getComponent().getClassName());
        // Builds ManualActivity from the intent MainActivity started, so whatever openPage put in
        // it reaches the page.
        ManualActivity m = Robolectric.buildActivity(ManualActivity.class, i).setup().get();
        ViewGroup content = m.findViewById(android.R.id.content);
        // The WebView is the content view's first child.
        assertEquals("file://" + page, shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
    }

    @Test public void resourcesAreUnpackedOncePerStamp() throws Exception {
        Resources.unpack(RuntimeEnvironment.getApplication());
        // After the first unpack the stamp holds "1" and a newline.
        assertEquals("1\n", read("resources.stamp"));
        assertTrue(read("rigs/interfaces/cm108.ini").startsWith(";mlink: interface="));
    }

    @Test public void resourcesStampRules() throws Exception {
        Resources.unpack(RuntimeEnvironment.getApplication());
        // a matching stamp skips the copy
        Station.file("rigs/interfaces/cm108.ini").delete();
        Resources.unpack(RuntimeEnvironment.getApplication());
        assertFalse(Station.file("rigs/interfaces/cm108.ini").exists());
        // a failed copy leaves the stamp unwritten
        Station.file("resources.stamp").delete();
        // A directory occupying cm108.ini.part makes the unpack fail.
        Station.file("rigs/interfaces/cm108.ini.part").mkdirs();
        Resources.unpack(RuntimeEnvironment.getApplication());
        assertFalse(Station.file("resources.stamp").exists());
        // With no stamp, the next unpack copies again, and the file is back.
        Resources.unpack(RuntimeEnvironment.getApplication());
        assertTrue(Station.file("rigs/interfaces/cm108.ini").exists());
    }
}
