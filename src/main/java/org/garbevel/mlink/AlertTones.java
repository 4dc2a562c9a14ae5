/*
 * Synthesizes alert tones as 48 kHz mono float PCM from fixed segment tables, and derives each
 * tone's gain from a small key=value settings file. A caller reads settings, asks gain for a kind
 * and, if it is positive, renders that kind at that gain. render sizes its buffer with frames, so
 * both must round each segment's frame count the same way. Kinds outside the table have no
 * segments and a gain of 0.
 */
package org.garbevel.mlink;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/** The synthesized alert tones: 48 kHz mono float PCM. Each segment is
 * faded in and out with a raised-cosine envelope. Emergency-class kinds
 * (emergency and drill) play with alarm usage. */
final class AlertTones {
    private AlertTones() {}

    static final int EMERGENCY = 1;
    static final int DRILL = 2;
    static final int CHAT = 3;
    static final int MAIL = 4;
    /** The station-errors sound. */
    static final int ERROR = 5;

    static final int RATE = 48000;
    /**
     * Amplitude at gain 1, so samples stay within plus or minus 0.5.
     */
    static final float PEAK = 0.5f;
    /** Emergency-class: emergency and drill. */
    static boolean isEmergencyClass(int kind) {
        return kind == EMERGENCY || kind == DRILL;
    }

    /** {frequency Hz, duration ms, fade ms}; freq 0 = silence. */
    private static final float[][] K_EMERGENCY = {
        {1400, 220, 6}, {950, 220, 6}, {1400, 220, 6}, {950, 220, 6},
        {1400, 220, 6}, {950, 220, 6}, {1400, 220, 6}, {950, 220, 6},
    };
    private static final float[][] K_DRILL = {{660, 600, 40}};
    private static final float[][] K_CHAT = {{880, 110, 8}};
    private static final float[][] K_MAIL = {{1320, 160, 8}};
    /** A step down with a short gap. */
    private static final float[][] K_ERROR = {{520, 170, 8}, {0, 40, 0}, {390, 220, 10}};

    private static float[][] segs(int kind) {
        switch (kind) {
            case EMERGENCY: return K_EMERGENCY;
            case DRILL: return K_DRILL;
            case CHAT: return K_CHAT;
            case MAIL: return K_MAIL;
            case ERROR: return K_ERROR;
            // Any other kind gets an empty table, so frames returns 0 and render returns an empty
            // array, which play ignores.
            default: return new float[0][];
        }
    }

    static int frames(int kind) {
        int n = 0;
        // The cast applies to seg[1] before the multiply: a 220 ms segment is 220 * 48000 / 1000 =
        // 10560 frames, so the eight emergency segments total 84480.
        for (float[] seg : segs(kind)) n += (int) seg[1] * RATE / 1000;
        return n;
    }

    /** Synthesizes a kind's float PCM frames at a gain clamped to 0..1. */
    static float[] render(int kind, float gain) {
        gain = Math.max(0, Math.min(1, gain));
        int total = frames(kind);
        float[] out = new float[total];
        int pos = 0;
        for (float[] seg : segs(kind)) {
            int n = (int) seg[1] * RATE / 1000;
            int fade = (int) seg[2] * RATE / 1000;
            // The fade is capped at half the segment so the rise and fall never overlap. The
            // drill's 40 ms fade is 1920 of its 28800 frames, so it is not capped.
            if (fade * 2 > n) fade = n / 2; // (an all-fade segment is a triangle)
            double f = seg[0];
            // Phase step per frame; the phase restarts at 0 in every segment, and each segment's
            // fades hide the jump.
            double w = 2 * Math.PI * f / RATE;
            for (int i = 0; i < n; i++) {
                double env = 1;
                // The rise goes from 0 at i = 0 toward 1 at i = fade. The fall mirrors it through
                // n - 1 - i, so the last frame of a faded segment is exactly 0.
                if (fade > 0 && i < fade) env = 0.5 - 0.5 * Math.cos(Math.PI * i / fade);
                else if (fade > 0 && i >= n - fade) {
                    env = 0.5 - 0.5 * Math.cos(Math.PI * (n - 1 - i) / fade);
                }
                // A frequency of 0 writes zeros whatever the envelope is.
                double s = seg[0] > 0 ? Math.sin(w * i) : 0;
                out[pos++] = (float) (s * env * PEAK * gain);
            }
        }
        return out;
    }

    static final class Settings {
        int masterPct = 80;
        int emergencyPct = 100;
        boolean stationErrors = true;
        boolean muteEveryday; // chat + mail
    }

    /** Reads the alert settings file; absent values keep the defaults:
     * master 80 percent, emergency 100 percent of the master, station
     * errors on, everyday-mute off. */
    static Settings settings(File filesDir) {
        Settings s = new Settings();
        File file = new File(filesDir, ".config/mLink/alerts.cfg");
        try (BufferedReader r = new BufferedReader(
                new FileReader(file))) {
            String line;
            while ((line = r.readLine()) != null) {
                int eq = line.indexOf('=');
                // Lines without '=' are skipped. The key is not trimmed, so a space before '='
                // makes it match no case.
                if (eq < 0) continue;
                String k = line.substring(0, eq);
                String v = line.substring(eq + 1).trim();
                try {
                    switch (k) {
                        case "master_pct": s.masterPct = Integer.parseInt(v); break;
                        case "emergency_pct": s.emergencyPct = Integer.parseInt(v); break;
                        // Any value other than "0" counts as on, including an empty one.
                        case "station_errors": s.stationErrors = !v.equals("0"); break;
                        case "mute_everyday": s.muteEveryday = !v.equals("0"); break;
                    }
                } catch (NumberFormatException ignored) { /* keep default */ }
            }
        } catch (IOException ignored) { /* absent = defaults */ }
        // Clamps master to 20..100 and emergency to 30..100, so neither can reach zero;
        // master_pct=5 becomes 20.
        s.masterPct = Math.max(20, Math.min(100, s.masterPct));
        s.emergencyPct = Math.max(30, Math.min(100, s.emergencyPct));
        return s;
    }

    /** The effective gain: master scales all; emergency-class is further
     * scaled by the emergency percentage. Chat and mail are muted by the
     * everyday mute, station errors by their own switch. */
    static float gain(Settings s, int kind) {
        float g = s.masterPct / 100f;
        // Example: master 80 and emergency 50 give 0.8 * 50 / 100 = 0.4. Emergency-class kinds
        // ignore both mute switches and have at least 0.2 * 0.3 = 0.06, so they are never silent.
        if (isEmergencyClass(kind)) return g * s.emergencyPct / 100f;
        switch (kind) {
            case CHAT:
            case MAIL: return s.muteEveryday ? 0 : g;
            case ERROR: return s.stationErrors ? g : 0;
            default: return 0;
        }
    }
}
