/*
 * Plays short synthesized alert tones through the built-in loudspeaker and vibrates instead
 * whenever the speaker is missing, refused as the preferred device, or the track is routed
 * elsewhere. init must run first to store the context; until then hasSpeaker returns false and
 * play does nothing. playTone takes a gain from the AlertTones settings and renders the PCM. play
 * hands that PCM to a single daemon thread. playNow builds a static AudioTrack, pins the speaker,
 * then reads the route back during the silent lead before letting the tone sound.
 */
package org.garbevel.mlink;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plays alert tones on the built-in loudspeaker only. When there is no
 * speaker, or the route cannot be confirmed as the speaker, the device
 * vibrates instead.
 */
public final class AlertPlayer {
    private AlertPlayer() {}

    private static final String TAG = "mlink-alert";
    /**
     * One worker thread means tones run one after another: playNow sleeps through each tone, so a
     * second alert waits in the queue instead of mixing. The thread is a daemon, so it does not
     * keep the process alive.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "mlink-alert-player");
        t.setDaemon(true);
        return t;
    });
    /** Poll interval while waiting for the routed device to be reported. */
    private static final int ROUTE_POLL_MS = 5;
    /** Silence written in front of the tone. */
    static final int LEAD_MS = 120;
    /**
     * volatile so that a context stored by init on one thread is seen by play on another; it stays
     * null until init runs.
     */
    private static volatile Context app;

    /**
     * Only the application context is kept, so the stored reference does not hold on to whatever
     * context the caller passed in.
     */
    static void init(Context c) { app = c.getApplicationContext(); }

    /** The built-in loudspeaker, or null when there is none. */
    static AudioDeviceInfo speaker(Context c) {
        AudioManager am = c.getSystemService(AudioManager.class);
        if (am == null) return null;
        // Returns the first listed output of speaker type.
        for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return d;
        }
        return null;
    }

    /** Whether a USB audio output (device, headset or accessory) is present. */
    static boolean usbOutputPresent(Context c) {
        AudioManager am = c.getSystemService(AudioManager.class);
        if (am == null) return false;
        // Used only when the route cannot be read back: if a USB output is present, an unknown
        // route is treated as not the speaker.
        for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (d.getType()) {
                case AudioDeviceInfo.TYPE_USB_DEVICE:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                case AudioDeviceInfo.TYPE_USB_ACCESSORY: return true;
            }
        }
        return false;
    }

    public static boolean hasSpeaker() {
        Context c = app;
        return c != null && speaker(c) != null;
    }

    /** Plays mono float PCM here, or vibrates when there is no speaker. */
    public static void play(float[] pcm, int rate, boolean alarm) {
        Context c = app;
        // A null context, null PCM or empty PCM returns with no sound and no vibration.
        if (c == null || pcm == null || pcm.length == 0) return;
        EXEC.execute(() -> {
            try {
                playNow(c, pcm, rate, alarm);
            } catch (RuntimeException e) {
                // Failures are only logged, so the caller never sees them.
                Log.w(TAG, "alert tone failed", e);
            }
        });
    }

    /** Plays the tone of a kind at the gain from the alert settings; nothing when muted. */
    static void playTone(Context c, int kind) {
        // The settings file is read again on every call, so edits take effect from the next tone.
        float gain = AlertTones.gain(AlertTones.settings(c.getFilesDir()), kind);
        if (gain <= 0f) return;
        play(AlertTones.render(kind, gain), AlertTones.RATE, AlertTones.isEmergencyClass(kind));
    }

    private static void vibrate(Context c, boolean alarm) {
        Vibrator v = c.getSystemService(Vibrator.class);
        if (v == null || !v.hasVibrator()) return;
        // three long buzzes for an alarm, one short one otherwise
        long[] pattern = alarm
            ? new long[] {0, 500, 200, 500, 200, 500}
            : new long[] {0, 200};
        // The pattern alternates off and on times in milliseconds, starting with a 0 ms delay; a
        // repeat index of -1 plays it once.
        v.vibrate(VibrationEffect.createWaveform(pattern, -1));
    }

    private static void playNow(Context c, float[] pcm, int rate, boolean alarm) {
        AudioDeviceInfo spk = speaker(c);
        if (spk == null) {
            Log.i(TAG, "no built-in speaker: vibrating only");
            vibrate(c, alarm);
            return;
        }
        // silence in front of the tone
        int lead = rate * LEAD_MS / 1000;
        float[] buf = new float[lead + pcm.length];
        System.arraycopy(pcm, 0, buf, lead, pcm.length);
        AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(alarm
                ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_NOTIFICATION_EVENT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        AudioFormat format = new AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
            .setSampleRate(rate)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build();
        AudioTrack track = new AudioTrack.Builder()
            .setAudioAttributes(attrs)
            .setAudioFormat(format)
            .setBufferSizeInBytes(buf.length * 4)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build();
        try {
            // pin the speaker before writing and playing
            if (!track.setPreferredDevice(spk)) {
                Log.w(TAG, "the built-in speaker was refused as the preferred device: not playing");
                vibrate(c, alarm);
                return;
            }
            track.write(buf, 0, buf.length, AudioTrack.WRITE_BLOCKING);
            track.play();
            boolean usbOutputPresent = usbOutputPresent(c);
            // wait up to 100 ms for the routed device to be reported
            boolean sawNonSpeaker = false;
            // The 100 ms deadline, polled every 5 ms, ends inside the 120 ms lead, so a wrong
            // route is caught while only silence has played.
            long deadline = System.nanoTime() + 100_000_000L;
            boolean decided = false;
            while (System.nanoTime() < deadline) {
                var dev = track.getRoutedDevice();
                if (dev == null) {
                    sleep(ROUTE_POLL_MS);
                    continue;
                }
                sawNonSpeaker = dev.getType() != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
                decided = true;
                break;
            }
            // a route other than the speaker, or no route read while a USB
            // output is present, stops the tone during the silent lead
            if ((decided && sawNonSpeaker)
                    || (!decided && usbOutputPresent)) {
                Log.e(TAG, "route is not the built-in speaker (known=" + decided
                    + ", usb output present=" + usbOutputPresent
                    + "): stopped before the tone");
                // Stopping drops the rest of the clip; the finally block still releases the track.
                track.stop();
                vibrate(c, alarm);
                return;
            }
            Log.i(TAG, "tone on the built-in speaker (route verified:"
                + (decided ? " read back" : " no USB output present")
                + "), " + (alarm ? "alarm" : "notification") + " usage");
            // Waits for the whole clip plus 60 ms before stopping. Example: a 110 ms chat tone is
            // 5280 frames; adding the 5760 lead frames gives 11040, so the wait is 11040 * 1000 /
            // 48000 + 60 = 290 ms.
            sleep(buf.length * 1000L / rate + 60);
            track.stop();
        } finally {
            // Runs on every return path, including the refused preference and the stopped route.
            track.release();
        }
    }

    private static void sleep(long ms) {
        // The interrupt flag is restored. Because sleep returns early, the track may be stopped
        // before the tone finishes.
        try { Thread.sleep(ms); } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
