package org.garbevel.mlink;

import android.app.NativeActivity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

/** The one screen: a NativeActivity showing the station's own native UI.
 * The station itself runs in DaemonService. */
public class MainActivity extends NativeActivity {

    /**
     * Name of the shared preferences file; it holds only the "battery_asked" flag from
     * askBatteryExemption().
     */
    private static final String PREFS = "prompts";

    /* the runtime-permission requests, told apart by their request code */
    private static final int REQ_PERMS = 1;     // notifications + microphone, at start
    private static final int REQ_LOCATION = 2;  // location, from requestLocation()
    private static final int REQ_BLUETOOTH = 3; // bluetooth, asked for the daemon

    /* the activity currently in the foreground, or null */
    private static volatile MainActivity front;

    /**
     * These are written by the insets listener on the UI thread and read through inset() from
     * another thread, hence volatile.
     */
    private volatile int insL, insT, insR, insB;   /* area the bars keep, in pixels */

    /* the last keyboard height passed on, so an unchanged height is not reported again */
    private volatile int kbdPx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /* ask for notifications and the microphone where not yet granted */
        java.util.ArrayList<String> ask = new java.util.ArrayList<>();
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so below that it is never
        // asked for.
        if (Build.VERSION.SDK_INT >= 33
                && !granted(android.Manifest.permission.POST_NOTIFICATIONS))
            ask.add(android.Manifest.permission.POST_NOTIFICATIONS);
        if (!granted(android.Manifest.permission.RECORD_AUDIO))
            ask.add(android.Manifest.permission.RECORD_AUDIO);
        // A result comes back only when something was asked for. With both already granted,
        // onRequestPermissionsResult does not run, so neither the notification file nor the
        // battery prompt is handled from here.
        if (!ask.isEmpty()) requestPermissions(ask.toArray(new String[0]), REQ_PERMS);

        /* the station service announces its stop with a broadcast; the screen then goes too */
        stopReceiver = new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { finishAndRemoveTask(); }
        };
        IntentFilter f = new IntentFilter(DaemonService.ACTION_STOPPED);
        // RECEIVER_NOT_EXPORTED exists from API 33. It keeps broadcasts from other apps out of
        // this receiver.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(stopReceiver, f, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(stopReceiver, f);
        /* black system bars */
        getWindow().setStatusBarColor(0xff000000);
        getWindow().setNavigationBarColor(0xff000000);
        /* Unpack before super.onCreate(): NativeActivity loads the station library there,
         * and the files are on disk before it can ask for them. */
        try { Resources.unpack(this); }
        catch (RuntimeException e) { writeStatus("cannot unpack the resources: " + e); }
        // A failed start is only recorded in the status file. The screen still comes up without
        // the service.
        try { startForegroundService(new Intent(this, DaemonService.class)); }
        catch (RuntimeException e) { writeStatus("the station service would not start: " + e); }
        super.onCreate(savedInstanceState);
        /* launched by a plugged-in USB device: tell the service */
        usbAttached(getIntent());

        View content = getWindow().getDecorView();
        /* Keep the insets of the system bars and the display cutout where the native side
         * reads them, and, from API 30, the keyboard height from the IME insets. */
        content.setOnApplyWindowInsetsListener((v, ins) -> {
            int l, t, r, b;
            if (Build.VERSION.SDK_INT >= 30) {
                Insets ci = ins.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                l = ci.left; t = ci.top; r = ci.right; b = ci.bottom;
            } else {
                l = ins.getSystemWindowInsetLeft();
                t = ins.getSystemWindowInsetTop();
                r = ins.getSystemWindowInsetRight();
                b = ins.getSystemWindowInsetBottom();
            }
            insL = l; insT = t; insR = r; insB = b;
            // Below API 30 the keyboard height comes from the global layout listener instead. A
            // hidden keyboard reports 0 even if IME insets are present.
            if (Build.VERSION.SDK_INT >= 30)
                keyboardHeight(ins.isVisible(WindowInsets.Type.ime())
                        ? ins.getInsets(WindowInsets.Type.ime()).bottom : 0);
            // The insets are returned unconsumed, so the views below still see them.
            return ins;
        });
        // This runs the listener once with the current insets, without waiting for them to change.
        content.requestApplyInsets();
        if (Build.VERSION.SDK_INT < 30) {
            /* no keyboard insets here: the keyboard height is read off the visible frame */
            content.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                android.graphics.Rect vis = new android.graphics.Rect();
                content.getWindowVisibleDisplayFrame(vis);
                // For example, with a height of 2400, vis.bottom of 1500, bar of 126 and density
                // 2.75: kbd is 900, against a threshold of 126+220=346, so 900 is reported. With
                // only the nav bar, vis.bottom is 2274, giving 126, which is reported as 0.
                int kbd = content.getHeight() - vis.bottom;
                float dp = getResources().getDisplayMetrics().density;
                /* up to the bottom bar plus 80dp counts as no keyboard; the bar is the stable
                 * inset, since insB here also holds a keyboard that the window resizes for */
                int bar = content.getRootWindowInsets().getStableInsetBottom();
                if (kbd <= bar + (int)(80 * dp)) kbd = 0;
                keyboardHeight(kbd);
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set here and cleared in onPause only while it is still this instance, so a newer
        // instance resumed in between keeps its place.
        front = this;
        /* may have changed in the settings during the pause */
        writeNotificationState();
        // Sent on every resume, not only after a USB event.
        serviceAction(DaemonService.ACTION_USB_RESUME);
        PhoneVolume.refresh();
    }

    @Override
    protected void onPause() {
        if (front == this) front = null;
        super.onPause();
    }

    /* the daemon asks for bluetooth permissions through the foreground activity, if any */
    static void askBluetooth(final String[] perms) {
        // Read once, so a concurrent onPause cannot null it between the check and the use. Without
        // a foreground activity the request is dropped.
        final MainActivity a = front;
        if (a == null) return;
        // The result arrives with REQ_BLUETOOTH and onRequestPermissionsResult ignores it.
        a.runOnUiThread(() -> a.requestPermissions(perms, REQ_BLUETOOTH));
    }

    /* Tell the station service something happened; a failure goes to the status file. */
    private void serviceAction(String action) {
        try { startService(new Intent(this, DaemonService.class).setAction(action)); }
        catch (RuntimeException e) { writeStatus("cannot tell the station service (" + action + "): " + e); }
    }

    public void askUsbPermission() {
        runOnUiThread(() -> serviceAction(DaemonService.ACTION_USB_ASK));
    }

    /* phone volume changes run on a thread of their own, off the caller's thread */
    public void setPhoneVolumeFull() {
        // Each call starts its own thread, so two quick calls have no fixed order.
        new Thread(PhoneVolume::setFull, "phone-volume").start();
    }

    public int setPhoneVolumeKeep(final int keep) {
        // Any nonzero keep means true. The 1 is returned before the change has run.
        new Thread(() -> PhoneVolume.setKeep(keep != 0), "phone-volume").start();
        return 1;
    }

    /* Put the notification state where the service looks: notifications.txt, on|off.
     * A channel "station" with importance none counts as off; any error counts as on. */
    private void writeNotificationState() {
        boolean on = true;
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            // This is the app-wide switch. A missing "station" channel leaves this value alone.
            on = nm.areNotificationsEnabled();
            NotificationChannel ch = nm.getNotificationChannel(DaemonService.CHANNEL);
            if (ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE)
                on = false;
        }
        catch (RuntimeException e) { on = true; }
        // The file is overwritten, not appended, so it holds one line.
        try (java.io.FileOutputStream fo = new java.io.FileOutputStream(
                new java.io.File(getFilesDir(), "notifications.txt"))) {
            fo.write((on ? "on\n" : "off\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        catch (Exception e) {}
    }

    /* opens the system's notification settings of this app */
    public void openNotificationSettings() {
        runOnUiThread(() -> {
            try { startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())); }
            catch (RuntimeException e) { writeStatus("cannot open the notification settings: " + e); }
        });
    }

    /* A USB device attached intent is passed on to the station service. */
    private void usbAttached(Intent i) {
        // Null intents and every other action are ignored.
        if (i == null || !UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(i.getAction())) return;
        try { startService(new Intent(this, DaemonService.class).setAction(DaemonService.ACTION_USB_ATTACHED)); }
        catch (RuntimeException e) { writeStatus("cannot tell the station service about the USB device: " + e); }
    }
    /* the new intent replaces the old one, so getIntent() reads the latest */
    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        setIntent(i);
        usbAttached(i);
    }

    /* ---- text editing for the station ---- */
    private TextEditor editor;

    /* the station opens the edit box; TextEditor is created on first use */
    public void editText(String text, int cap, boolean multiline, int mode, int flags, int session) {
        // Created on the UI thread path of the first edit and kept for the activity's lifetime.
        if (editor == null) editor = new TextEditor(this);
        editor.show(text, cap, multiline, mode, flags, session);
    }

    public void editDone() {
        // Before any editText there is no editor, so done and cancel do nothing.
        if (editor != null) editor.done();
    }

    public void editCancel() {
        if (editor != null) editor.cancel();
    }

    /* hands the edit state to the station; ignored without the native library */
    void pushEdit(int session, String text, int selStart, int selEnd, int composeStart, int composeEnd, int commit) {
        try { nativeEditState(session, text, selStart, selEnd, composeStart, composeEnd, commit); }
        catch (UnsatisfiedLinkError e) { /* no native library loaded */ }
    }

    private native void nativeEditState(int session, String text, int selStart, int selEnd, int composeStart, int composeEnd, int commit);

    /* A changed keyboard height (0 when hidden) goes to the station and the editor. */
    private native void nativeEditKbd(int px);
    private void keyboardHeight(int px) {
        // kbdPx starts at 0, so a keyboard that is hidden from the start is never reported.
        if (px == kbdPx) return;
        kbdPx = px;
        try { nativeEditKbd(px); }
        catch (UnsatisfiedLinkError e) {}
        // The editor is told even when the native call failed.
        if (editor != null) editor.keyboard(px);
    }

    private BroadcastReceiver stopReceiver;
    @Override protected void onDestroy() {
        if (editor != null) editor.cancel();
        // Nulled after unregistering, so a second onDestroy does not unregister twice.
        if (stopReceiver != null) {
            try { unregisterReceiver(stopReceiver); } catch (RuntimeException e) {}
            stopReceiver = null;
        }
        super.onDestroy();
    }

    /* the inset call -- side: 0 left, 1 top, 2 right, anything else bottom */
    public int inset(int side) {
        // Side 3 and every out-of-range value give the bottom inset.
        switch (side) {
            case 0: return insL;
            case 1: return insT;
            case 2: return insR;
            default: return insB;
        }
    }

    /* the default display's refresh rate, rounded; 0 when it cannot be read */
    public int displayHz(int unused) {
        // Rounded to the nearest integer; 59.94 becomes 60. The argument is not used.
        try { return Math.round(getWindowManager().getDefaultDisplay().getRefreshRate()); }
        catch (RuntimeException e) { return 0; }
    }

    /* starts the station service from the UI thread */
    public void startStation() {
        runOnUiThread(() -> {
            try { startForegroundService(new Intent(this, DaemonService.class)); }
            catch (RuntimeException e) { writeStatus("the station service would not start: " + e); }
        });
    }

    /* Writes a status line to daemon_status.txt. Best effort. */
    private void writeStatus(String text) {
        try (java.io.FileOutputStream fo = new java.io.FileOutputStream(
                new java.io.File(getFilesDir(), "daemon_status.txt"))) {
            // Overwritten each time, so only the last status line remains.
            fo.write((text + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception e) {}
    }

    /**
     * The flag is cleared before super sees it, so the window never goes fullscreen whoever set
     * it.
     */
    @Override public void onWindowAttributesChanged (WindowManager.LayoutParams params) {
        /* keeps the window out of fullscreen mode */
        if((params.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN)!=0) {
            params.flags = params.flags & ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        super.onWindowAttributesChanged(params);
    }

    private boolean granted(String p) {
        return checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
    }

    /* ---- location, optional and asked on demand ---- */
    public void requestLocation() {
        runOnUiThread(() -> {
            // Only fine location skips the request. With coarse alone, both are asked for again.
            if (granted(android.Manifest.permission.ACCESS_FINE_LOCATION)) return;
            requestPermissions(new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION,
                                              android.Manifest.permission.ACCESS_COARSE_LOCATION }, REQ_LOCATION);
        });
    }

    /* 1 with any location grant, else 0 */
    public int locationAllowed(int silently) { return PhoneGps.allowed(this) ? 1 : 0; }

    /* Opens an http or https link in a browser; other links are refused with 0. */
    public int openUrl(String s) {
        if (s == null || !(s.startsWith("https://") || s.startsWith("http://"))) return 0;
        runOnUiThread(() -> {
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(s))); }
            catch (RuntimeException e) { writeStatus("cannot open the browser: no app here opens web addresses"); }
        });
        return 1;
    }

    /* Opens a manual page in ManualActivity. Only an existing .html file under files/ is
     * accepted; the path is made canonical first, so ".." cannot leave that directory. */
    public int openPage(String path) {
        if (path == null || !path.endsWith(".html")) return 0;
        try {
            // The trailing slash keeps a sibling directory whose name starts with the same text
            // from passing the prefix test.
            String base = getFilesDir().getCanonicalPath() + "/";
            java.io.File f = new java.io.File(path).getCanonicalFile();
            // Paths outside files/, missing files and directories all give 0.
            if (!f.getPath().startsWith(base) || !f.isFile()) return 0;
            final Intent intent =
                    new Intent(this, ManualActivity.class).putExtra("path", f.getPath());
            runOnUiThread(() -> {
                try { startActivity(intent); }
                catch (RuntimeException e) { writeStatus("cannot open the manual: " + e); }
            });
            return 1;
        } catch (java.io.IOException e) {
            return 0;
        }
    }

    /* the system's details page of this app */
    public void openAppSettings() {
        runOnUiThread(() -> {
            try { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName()))); }
            catch (RuntimeException e) { writeStatus("cannot open the app settings: " + e); }
        });
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        // Bluetooth results are left to whoever asked; nothing is done here.
        if (code == REQ_BLUETOOTH) return;
        if (code == REQ_LOCATION) {
            /* with location granted, the service is told to promote itself */
            if (PhoneGps.allowed(this))
                try { startService(new Intent(this, DaemonService.class)
                        .setAction(DaemonService.ACTION_PROMOTE)); }
                catch (RuntimeException e) { writeStatus("cannot tell the station service about the location grant: " + e); }
            return;
        }
        /* a granted microphone restarts the daemon */
        for (int i = 0; i < perms.length; i++)
            if (android.Manifest.permission.RECORD_AUDIO.equals(perms[i])
                    && res[i] == PackageManager.PERMISSION_GRANTED)
                try { startService(new Intent(this, DaemonService.class)
                        .setAction(DaemonService.ACTION_RESTART_DAEMON)); }
                catch (RuntimeException e) { writeStatus("cannot restart the daemon service: " + e); }
        // Reached for REQ_PERMS and any other code except location and bluetooth.
        writeNotificationState();
        askBatteryExemption();
    }

    /* asks once for the battery optimization exemption, unless already exempt */
    private void askBatteryExemption() {
        try {
            android.content.SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
            PowerManager pm = getSystemService(PowerManager.class);
            // The flag is checked first, so the prompt appears at most once, even if it was
            // declined.
            if (prefs.getBoolean("battery_asked", false)) return;
            if (pm.isIgnoringBatteryOptimizations(getPackageName())) return;
            // The flag is set before startActivity, so a failing start still counts as asked.
            prefs.edit().putBoolean("battery_asked", true).apply();
            startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName())));
        } catch (RuntimeException e) {}
    }
}
