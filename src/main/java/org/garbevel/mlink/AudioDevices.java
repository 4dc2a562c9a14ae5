/*
 * Mirrors the current audio devices into a tab-separated text file, written once in start and
 * again on every add or remove callback until stop. Callbacks arrive on the main looper, and write
 * is synchronized, so two rewrites never interleave. Each line holds the device id, 'c' for a
 * source or 'p' otherwise, and a label that is unique within its direction.
 */
package org.garbevel.mlink;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/** Keeps a file listing the audio devices, one line per device: id,
 * 'c' (source) or 'p' (sink), and label. Rewritten on every device change. */
final class AudioDevices {
    private final Context ctx;
    private final AudioManager am;
    private final File file;
    private AudioDeviceCallback cb;

    private static final String TAG = "mlink-audio";

    AudioDevices(Context ctx, File file) {
        this.ctx = ctx;
        this.am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        this.file = file;
    }

    void start() {
        write();
        cb = new AudioDeviceCallback() {
            @Override public void onAudioDevicesAdded(AudioDeviceInfo[] added) { write(); }
            @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) { write(); }
        };
        // Callbacks run on the main thread.
        am.registerAudioDeviceCallback(cb, new Handler(Looper.getMainLooper()));
    }

    void stop() {
        // Calling stop without a registered callback does nothing.
        if (cb != null) am.unregisterAudioDeviceCallback(cb);
        cb = null;
    }

    /** A readable name for a device type. */
    static String typeName(int t) {
        switch (t) {
            case AudioDeviceInfo.TYPE_BUILTIN_MIC: return "built-in microphone";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "built-in speaker";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET: return "wired headset";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: return "wired headphones";
            case AudioDeviceInfo.TYPE_LINE_ANALOG: return "line in/out";
            case AudioDeviceInfo.TYPE_USB_DEVICE: return "USB audio";
            case AudioDeviceInfo.TYPE_USB_HEADSET: return "USB headset";
            case AudioDeviceInfo.TYPE_USB_ACCESSORY: return "USB accessory";
            // Both Bluetooth types share one name, so their labels may collide and get a numbered
            // suffix.
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: return "Bluetooth";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: return "Bluetooth";
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return "earpiece";
            case AudioDeviceInfo.TYPE_REMOTE_SUBMIX: return "remote submix";
            default: return "audio";
        }
    }

    private synchronized void write() {
        StringBuilder sb = new StringBuilder();
        Set<String> labels = new HashSet<>();
        for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_ALL)) {
            if (d.getType() == AudioDeviceInfo.TYPE_TELEPHONY
                    || d.getType() == AudioDeviceInfo.TYPE_REMOTE_SUBMIX) continue;
            // Every device that is not a source is listed as 'p'.
            char pre = d.isSource() ? 'c' : 'p';
            String base = d.getProductName() + " (" + typeName(d.getType()) + ")";
            // Tabs and newlines in the product name would break the line format, so they become
            // spaces.
            base = base.replace('\t', ' ').replace('\n', ' ');
            // labels are made unique per direction by a " #n" suffix
            String label = pre + base;
            // The set holds labels with their direction prefix, so a microphone and a speaker with
            // the same name do not clash. A second sink named "X (USB audio)" becomes "X (USB
            // audio) #2".
            for (int i = 2; !labels.add(label); i++) label = pre + base + " #" + i;
            // Drops the direction character: with no suffix added this is just base, otherwise the
            // suffixed label without its first character.
            String wire = label.length() - 1 == base.length() ? base : label.substring(1);
            sb.append(d.getId()).append('\t').append(pre).append('\t')
                .append(wire).append('\n');
        }
        try {
            // written to a side file, then renamed over the list
            File part = new File(file.getPath() + ".part");
            try (FileOutputStream out = new FileOutputStream(part)) {
                out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!part.renameTo(file)) Log.w(TAG, "cannot replace " + file);
            Log.i(TAG, "audio devices:\n" + sb);
        } catch (Exception e) {
            // Any failure is only logged, and the file keeps its previous contents.
            Log.w(TAG, "cannot write the device list", e);
        }
    }
}
