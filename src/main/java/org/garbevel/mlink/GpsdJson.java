/*
 * Builds gpsd TPV JSON lines by hand: noFix reports only mode 1, while tpv always writes mode, UTC
 * time and lat/lon, adds each optional field only when its value is not NaN, and ends every string
 * with a newline.
 */
package org.garbevel.mlink;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** gpsd's TPV sentence, written by hand because an Android phone has no gpsd to borrow it from. */
final class GpsdJson {
    private GpsdJson() {}

    /** No fix yet: gpsd says so rather than going quiet. */
    static String noFix() {
        return "{\"class\":\"TPV\",\"device\":\"android\",\"mode\":1}\n";
    }

    static String tpv(int mode, long timeMs, double lat, double lon,
                      double altHae, double altMsl, double track, double speed,
                      double eph, double epv) {
        StringBuilder b = new StringBuilder(256);
        b.append("{\"class\":\"TPV\",\"device\":\"android\",\"mode\":").append(mode);

        // SimpleDateFormat is not thread-safe, so each call builds its own formatter.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        b.append(",\"time\":\"").append(iso.format(new Date(timeMs))).append('"');
        // Locale.US keeps the decimal point a dot, as JSON needs, on phones whose locale writes
        // commas.
        b.append(String.format(Locale.US, ",\"lat\":%.7f,\"lon\":%.7f", lat, lon));

        // Altitudes are only reported with a 3D fix.
        if (mode == 3 && !Double.isNaN(altHae))
            b.append(String.format(Locale.US, ",\"altHAE\":%.1f", altHae));
        if (mode == 3 && !Double.isNaN(altMsl))
            b.append(String.format(Locale.US, ",\"altMSL\":%.1f,\"alt\":%.1f", altMsl, altMsl));
        // Track is skipped below 0.5 speed: speed 0.3 writes "speed":0.30 but no track.
        if (!Double.isNaN(track) && !Double.isNaN(speed) && speed > 0.5)
            b.append(String.format(Locale.US, ",\"track\":%.1f", track));
        if (!Double.isNaN(speed))
            b.append(String.format(Locale.US, ",\"speed\":%.2f", speed));
        // The single eph value also fills epx and epy.
        if (!Double.isNaN(eph))
            b.append(String.format(Locale.US, ",\"eph\":%.1f,\"epx\":%.1f,\"epy\":%.1f", eph, eph, eph));
        if (!Double.isNaN(epv))
            b.append(String.format(Locale.US, ",\"epv\":%.1f", epv));

        return b.append("}\n").toString();
    }
}
