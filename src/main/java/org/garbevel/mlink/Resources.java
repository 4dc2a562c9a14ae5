/*
 * Copies the files listed in the APK's resources.list into the app's files directory, skipping the
 * copy entirely when the stored stamp equals the manifest's. unpack() reads the manifest, compares
 * stamps, copies each path through a .part file and renames it into place, and writes the new
 * stamp only when every path succeeded. rigsDir() and caBundle() only build paths under the same
 * files directory; they neither create nor check them. The class lock keeps two callers from
 * copying the same files at once.
 */
package org.garbevel.mlink;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// Раскладывает ресурсы из APK в файлы приложения. Манифестом служит
// assets/resources.list: первая строка — штамп, дальше пути. Штамп хранится
// в resources.stamp: совпадает → раскладка уже сделана, ничего не трогаем.
// Пути с ".." отбрасываются.
final class Resources {
    private static final String TAG = "mlink-resources";

    private Resources() {}

    static File rigsDir(Context context) {
        return new File(context.getFilesDir(), "rigs");
    }

    static File caBundle(Context context) {
        return new File(context.getFilesDir(), "resources/ca-bundle.pem");
    }

    static synchronized void unpack(Context context) {
        File files = context.getFilesDir();
        AssetManager assets = context.getAssets();
        List<String> paths = new ArrayList<>();
        String stamp = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                assets.open("resources.list"), StandardCharsets.UTF_8))) {
            // Lines are trimmed and blank ones skipped; the first remaining line is the stamp,
            // e.g. lines "v3", "", "rigs/a.txt" give stamp v3 and one path.
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty()) continue;
                if (stamp == null) stamp = line;
                else paths.add(line);
            }
        } catch (Exception error) {
            Log.w(TAG, "no resources.list in the APK", error);
            return;
        }
        // An empty manifest leaves everything untouched.
        if (stamp == null) return;
        File stampFile = new File(files, "resources.stamp");
        try (BufferedReader reader = new BufferedReader(new FileReader(stampFile))) {
            // Only the first line of the stored stamp is compared; a missing or unreadable file
            // falls through to a full copy.
            if (stamp.equals(reader.readLine())) return; // раскладка уже на месте
        } catch (Exception ignored) {
            // нет штампа → первая раскладка
        }
        int ok = 0;
        int failed = 0;
        for (String path : paths) {
            // A rejected path counts as failed, which keeps the stamp from being written.
            if (path.contains("..")) { failed++; continue; }
            File target = new File(files, path);
            File part = new File(files, path + ".part");
            File dir = target.getParentFile();
            // Parent folders are created for nested paths such as rigs/a.txt.
            if (dir != null) dir.mkdirs();
            try (InputStream in = assets.open(path);
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[65536];
                // Copies in 64 KiB chunks until read reports end of stream.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            } catch (Exception error) {
                Log.w(TAG, "cannot unpack " + path, error);
                // The partial copy is removed so the next run starts clean; an existing target
                // stays as it was.
                part.delete();
                failed++;
                continue;
            }
            if (part.renameTo(target)) ok++;
            else { part.delete(); failed++; }
        }
        Log.i(TAG, "resources unpacked: " + ok + " ok, " + failed + " failed (stamp " + stamp + ")");
        // Any failure leaves the old stamp or none, so the next call copies every listed path
        // again.
        if (failed == 0) {
            try (OutputStream out = new FileOutputStream(stampFile)) {
                out.write((stamp + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (Exception error) {
                Log.w(TAG, "cannot write the stamp", error);
            }
        }
    }
}
