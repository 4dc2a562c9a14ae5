/*
 * Keeps the media stream at its maximum when a stored flag asks for it, and mirrors the volume
 * state into a status file. init() must run first: until then app is null, so keep() reports
 * false, setKeep() does nothing and manager() returns null. setFull() and refresh() share result
 * and lastLine under the class lock, and each ends in write().
 */
package org.garbevel.mlink;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

// Держит громкость медиа на телефоне на максимуме, если включён тумблер keep,
// и пишет состояние в файл, заданный через init().
//
//   строка: cur max keep fixed result
//   result: none — уровень не трогали; ok — выставили максимум; refused — не
//           вышло (volume fixed, SecurityException или уровень не дошёл до максимума).
final class PhoneVolume {
    private static final String TAG = "mlink-volume";
    private static final String PREFS = "mlink";
    private static final String KEY_KEEP = "keep_full_media_volume";
    private static final int STREAM = AudioManager.STREAM_MUSIC;

    private static Context app;
    private static File file;
    /**
     * Outcome of the last attempt. refresh() leaves it unchanged when it does not attempt, so the
     * file can keep saying ok or refused from an earlier call.
     */
    private static String result = "none";
    /**
     * Last line written, used by write() to skip rewriting an unchanged state.
     */
    private static String lastLine = "";

    private PhoneVolume() {}

    static synchronized void init(Context context, File target) {
        app = context.getApplicationContext();
        file = target;
    }

    static boolean keep() {
        return app != null && app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_KEEP, false);
    }

    static void setKeep(boolean on) {
        if (app == null) return;
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_KEEP, on).apply();
        // apply() updates the in-memory preferences at once, so refresh() already sees the new
        // flag; turning keep off only rewrites the file with keep 0.
        refresh();
    }

    /**
     * Attempts the maximum whatever keep says, then records the outcome.
     */
    static synchronized void setFull() {
        AudioManager am = manager();
        if (am == null) return;
        result = applyFull(am) ? "ok" : "refused";
        write(am);
    }

    // при включённом keep возвращает максимум, если уровень ниже него
    static synchronized void refresh() {
        AudioManager am = manager();
        if (am == null) return;
        // Example: with keep on, cur 7 and max 15, applyFull runs; at 15 of 15 nothing is set and
        // result stays as it was.
        if (keep() && !am.isVolumeFixed()
                && am.getStreamVolume(STREAM) < am.getStreamMaxVolume(STREAM)) {
            result = applyFull(am) ? "ok" : "refused";
        }
        write(am);
    }

    private static AudioManager manager() {
        return app == null ? null : app.getSystemService(AudioManager.class);
    }

    private static boolean applyFull(AudioManager am) {
        if (am.isVolumeFixed()) return false; // громкость зафиксирована системой
        try {
            am.setStreamVolume(STREAM, am.getStreamMaxVolume(STREAM), 0);
        } catch (SecurityException error) {
            Log.w(TAG, "setStreamVolume refused", error);
            return false;
        }
        // Success is judged by reading the level back, since the call can return without the
        // stream reaching its maximum.
        return am.getStreamVolume(STREAM) >= am.getStreamMaxVolume(STREAM);
    }

    private static void write(AudioManager am) {
        if (file == null) return;
        String line = am.getStreamVolume(STREAM) + " " + am.getStreamMaxVolume(STREAM)
                + " " + (keep() ? 1 : 0) + " " + (am.isVolumeFixed() ? 1 : 0) + " " + result + "\n";
        // An identical state means no disk write, e.g. repeated refresh() calls that each produce
        // 15 15 1 0 ok.
        if (line.equals(lastLine)) return;
        // The line goes to a .part sibling first and is then renamed over the target, so the
        // target is replaced by a complete line rather than written in place.
        File part = new File(file.getPath() + ".part");
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (IOException error) {
            Log.w(TAG, "cannot write " + part, error);
            return;
        }
        // lastLine is set only once the file holds the line, so a failed write is retried.
        if (!part.renameTo(file)) Log.w(TAG, "cannot replace " + file);
        else lastLine = line;
    }
}
