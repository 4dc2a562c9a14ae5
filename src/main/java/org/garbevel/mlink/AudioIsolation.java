package org.garbevel.mlink;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.AudioRecordingConfiguration;
import android.media.Spatializer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Writes a snapshot of the shared audio state, as the system itself reports
 * it, to a file, one fact per line:
 *
 *   - android audio mode
 *   - communication device type
 *   - DND / interruption filter
 *   - global sound settings (mono / balance / usb routing / captions),
 *     spatializer, battery saver and background restriction
 *   - number of bluetooth outputs
 *   - active playback configurations (usage and device id)
 *   - active recording configurations (source, silenced flag, device id)
 *
 * The file is rewritten on audio callbacks and on a periodic tick, but only
 * when its content changed or the file is missing.
 */
final class AudioIsolation {

    private static final String TAG = "mlink-iso";
    private static final long TICK_MS = 1000;

    private final Context ctx;
    private final AudioManager am;
    private final File file;
    /**
     * The audio callbacks and the tick all run on the main looper.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * stop() may run on another thread than the tick, which checks this flag.
     */
    private volatile boolean running;
    private long seq;
    private String last = "";

    private AudioManager.AudioPlaybackCallback pbCb;
    private AudioManager.AudioRecordingCallback recCb;
    private AudioDeviceCallback devCb;

    // polls every TICK_MS so changes without a callback are picked up;
    // write() skips unchanged content.
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!running) return;
            write();
            h.postDelayed(this, TICK_MS);
        }
    };

    AudioIsolation(Context ctx, File file) {
        // The application context is kept, so this object does not hold on to the caller's
        // context.
        this.ctx = ctx.getApplicationContext();
        this.am = ctx.getSystemService(AudioManager.class);
        this.file = file;
    }

    void start() {
        running = true;
        pbCb = new AudioManager.AudioPlaybackCallback() {
            @Override public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> c) { write(); }
        };
        recCb = new AudioManager.AudioRecordingCallback() {
            @Override public void onRecordingConfigChanged(List<AudioRecordingConfiguration> c) { write(); }
        };
        devCb = new AudioDeviceCallback() {
            @Override public void onAudioDevicesAdded(AudioDeviceInfo[] a) { write(); }
            @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] r) { write(); }
        };
        try {
            am.registerAudioPlaybackCallback(pbCb, h);
            am.registerAudioRecordingCallback(recCb, h);
            am.registerAudioDeviceCallback(devCb, h);
        } catch (RuntimeException e) {
            // no callback no watch - the periodic rewrite below still works
            Log.w(TAG, "cannot register an audio callback", e);
        }
        // The tick's first run comes only after TICK_MS.
        write(); // state right now, not "sometime"
        h.postDelayed(tick, TICK_MS);
    }

    void stop() {
        running = false;
        h.removeCallbacks(tick);
        try {
            if (pbCb != null) am.unregisterAudioPlaybackCallback(pbCb);
            if (recCb != null) am.unregisterAudioRecordingCallback(recCb);
            if (devCb != null) am.unregisterAudioDeviceCallback(devCb);
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot unregister an audio callback", e);
        }
        // Cleared so a second stop() has nothing to unregister.
        pbCb = null; recCb = null; devCb = null;
    }

    /**
     * -1 marks "no device" in the pb and rec lines.
     */
    private static int idOf(AudioDeviceInfo d) { return d == null ? -1 : d.getId(); }

    private static boolean isBluetoothOut(AudioDeviceInfo d) {
        int t = d.getType();
        if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) return true;
        // The BLE device types exist only from API 31.
        return Build.VERSION.SDK_INT >= 31
                && (t == AudioDeviceInfo.TYPE_BLE_HEADSET || t == AudioDeviceInfo.TYPE_BLE_SPEAKER);
    }

    // settings values as the system holds them; -1 when the key can't be read.
    private int systemInt(String key) {
        try { return Settings.System.getInt(ctx.getContentResolver(), key); }
        catch (Exception e) { return -1; }
    }

    private int secureInt(String key) {
        try { return Settings.Secure.getInt(ctx.getContentResolver(), key); }
        catch (Exception e) { return -1; }
    }

    /** The stereo balance (-100..100, 0 = centered), "x" when it can't be read. */
    private String balance() {
        try {
            float b = Settings.System.getFloat(ctx.getContentResolver(), "master_balance");
            // Stored as a fraction; 0.255 gives round(25.5) = 26, and -1.3 gives -130, clamped to
            // -100.
            return Integer.toString(Math.max(-100, Math.min(100, Math.round(b * 100f))));
        } catch (Exception e) { return "x"; }
    }

    /** 1 when the spatializer is available, enabled and would spatialize a
     *  mono float media probe, 0 otherwise; -1 below API 32 or when the
     *  system refuses to say. */
    private int spatial() {
        // Spatializer exists only from API 32.
        if (Build.VERSION.SDK_INT < 32) return -1;
        try {
            Spatializer s = am.getSpatializer();
            if (!s.isAvailable() || !s.isEnabled()) return 0;
            AudioFormat probe = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                    .setSampleRate(12000)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build();
            return s.canBeSpatialized(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA).build(), probe) ? 1 : 0;
        } catch (RuntimeException e) { return -1; }
    }

    /** Is the OS-wide battery saver on - 1/0, -1 when the manager is gone. */
    private int powerSave() {
        try { return ctx.getSystemService(PowerManager.class).isPowerSaveMode() ? 1 : 0; }
        catch (RuntimeException e) { return -1; }
    }

    /** Is background-app restriction on for this app - 1/0, -1 below
     *  API 28 or when the manager is gone. */
    private int backgroundRestricted() {
        if (Build.VERSION.SDK_INT < 28) return -1;
        try {
            return ctx.getSystemService(ActivityManager.class)
                    .isBackgroundRestricted() ? 1 : 0;
        } catch (RuntimeException e) { return -1; }
    }

    /**
     * Reached from start()'s thread and from the handler's thread; the lock keeps last, seq and
     * the shared .part file used by one caller at a time.
     */
    private synchronized void write() {
        StringBuilder b = new StringBuilder();
        int mode;
        // -1 when the mode can't be read.
        try { mode = am.getMode(); } catch (RuntimeException e) { mode = -1; }
        b.append("mode ").append(mode).append('\n');

        int comm = -1;
        // getCommunicationDevice exists only from API 31; the line carries the device type, not
        // its id.
        if (Build.VERSION.SDK_INT >= 31) {
            try {
                AudioDeviceInfo d = am.getCommunicationDevice();
                comm = d != null ? d.getType() : -1;
            } catch (RuntimeException ignored) {}
        }
        b.append("comm ").append(comm).append('\n');

        // DND / interruption filter, 0 when the manager is gone; clamped to
        // 0..4 so an unknown vendor value can't break the line.
        int dnd = 0;
        try { dnd = ctx.getSystemService(NotificationManager.class).getCurrentInterruptionFilter(); }
        catch (RuntimeException ignored) {}
        b.append("dnd ").append(Math.max(0, Math.min(4, dnd))).append('\n');

        // the global sound switches on one line; "x" = balance can't be
        // read, -1 = the setting can't be read.
        b.append("set mono=").append(systemInt("master_mono"))
         .append(" balance=").append(balance())
         .append(" usbroute_off=").append(secureInt("usb_audio_automatic_routing_disabled"))
         .append(" caption=").append(secureInt("odi_captions_enabled"))
         .append(" spatial=").append(spatial())
         .append(" psave=").append(powerSave())
         .append(" bgrestr=").append(backgroundRestricted())
         .append('\n');

        // Stays 0 when the output list can't be read; a failure inside the loop leaves the count
        // reached so far.
        int bt = 0;
        try {
            AudioDeviceInfo[] outs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo d : outs) if (isBluetoothOut(d)) bt++;
        } catch (RuntimeException ignored) {}
        b.append("bt ").append(bt).append('\n');

        try {
            // A failure here ends the pb lines early; lines already appended stay in the snapshot.
            for (AudioPlaybackConfiguration c : am.getActivePlaybackConfigurations()) {
                // A playback's device is reported only from API 31; -1 otherwise.
                int id = Build.VERSION.SDK_INT >= 31
                        ? idOf(c.getAudioDeviceInfo()) : -1;
                b.append("pb ").append(c.getAudioAttributes().getUsage())
                 .append(' ').append(id).append('\n');
            }
        } catch (RuntimeException ignored) {}

        // active recording configurations: audio source, silenced flag
        // (0 below API 29) and the device id (-1 when there is none).
        try {
            for (AudioRecordingConfiguration c : am.getActiveRecordingConfigurations()) {
                boolean silenced = Build.VERSION.SDK_INT >= 29 && c.isClientSilenced();
                b.append("rec ").append(c.getClientAudioSource())
                 .append(' ').append(silenced ? 1 : 0)
                 .append(' ').append(idOf(c.getAudioDevice())).append('\n');
            }
        } catch (RuntimeException ignored) {}

        // unchanged content is not rewritten unless the file is gone
        String snapshot = b.toString();
        // The snapshot never equals the initial empty last, because it always starts with a mode
        // line, so the first call after construction always writes.
        if (snapshot.equals(last) && file.exists()) return;
        // last is updated before the file is written, so when the write fails the same content is
        // only retried once it changes or the file is missing.
        last = snapshot;
        // seq counts actual writes only, starting at 1, so a reader can tell a rewrite even when
        // the snapshot text is the same.
        String body = "iso 1 " + (++seq) + "\n" + snapshot;
        // The body goes to a .part file and is renamed over the target, so a reader sees either
        // the old file or the new one, never a half-written one.
        File tmp = new File(file.getPath() + ".part");
        try {
            try (FileOutputStream f = new FileOutputStream(tmp)) {
                f.write(body.getBytes(StandardCharsets.UTF_8));
            }
            if (!tmp.renameTo(file)) Log.w(TAG, "cannot replace " + file);
        } catch (Exception e) {
            Log.w(TAG, "cannot write the audio isolation file", e);
        }
    }
}
