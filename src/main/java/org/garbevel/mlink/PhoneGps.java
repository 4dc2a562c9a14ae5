package org.garbevel.mlink;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The phone's location, served gpsd-style on the abstract local socket NAME.
 * Location updates run only while a client of this app's uid is connected and location
 * is allowed; a GPS fix is preferred over a network fix, and a missing fix is reported
 * as no-fix. */
final class PhoneGps {

    /**
     * LocalServerSocket binds this name in the Linux abstract namespace, not as a file.
     */
    static final String NAME = "org.garbevel.mlink.gps";
    private static final String TAG = "mlink-gps";
    /**
     * minDistance is 0 in both requests, so only these intervals limit the update rate.
     */
    static final long GPS_INTERVAL_MS = 5000L;
    static final long NET_INTERVAL_MS = 30000L;

    private final Context ctx;
    private final LocationManager lm;
    private final List<LocalSocket> clients = new ArrayList<>();
    private volatile LocalServerSocket server;
    private Thread acceptor;
    /**
     * Written only on the loc thread (listen, unlisten, reconsider); tick reads it there too.
     */
    private boolean listening;
    private volatile boolean stopping;
    /* the last fix times and TPV message, written from the location thread */
    private volatile long lastFixMs;
    private volatile long lastGpsMs;
    /**
     * Guarded by this. It pairs with freshTpv() and the initial write in serve().
     */
    private String lastTpv;

    private HandlerThread loc;
    private Handler locHandler;

    private final LocationListener gpsListener = new Listener(true);
    private final LocationListener netListener = new Listener(false);

    PhoneGps(Context c) {
        ctx = c;
        lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
    }

    void start() {
        loc = new HandlerThread("mlink-gps-loc");
        loc.start();
        locHandler = new Handler(loc.getLooper());
        acceptor = new Thread(this::acceptLoop, "mlink-gpsd");
        acceptor.start();
        /* periodic check for a stale fix */
        locHandler.postDelayed(this::tick, STALE_MS / 4);
    }

    void stop() {
        // Set first, so the accept loop ends and the failures caused by closing are not logged.
        stopping = true;
        try { if (server != null) server.close(); } catch (IOException e) {}
        synchronized (this) {
            for (LocalSocket s : clients)
                try { s.close(); } catch (IOException e) {}
            clients.clear();
        }
        // Posted because listening belongs to the loc thread. quitSafely still runs this
        // already-due message, but drops any pending delayed tick.
        locHandler.post(this::unlisten);
        loc.quitSafely();
    }

    /* a changed location permission makes the listening decision again */
    void permissionChanged() { if (locHandler != null) locHandler.post(this::reconsider); }

    static boolean allowed(Context c) {
        return c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
    private boolean fine() {
        return ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /* ---- the gpsd side: one accept thread, one thread per client blocking in read ---- */

    private void acceptLoop() {
        try {
            // If the name cannot be bound, nothing is served, but location listening can still be
            // started by later calls.
            server = new LocalServerSocket(NAME);
        } catch (IOException e) {
            Log.w(TAG, "cannot serve the phone's GPS on @" + NAME, e);
            return;
        }
        while (!stopping) {
            LocalSocket s;
            try {
                s = server.accept();
                /* only clients of this app's own uid are served */
                int peer;
                // A failed credentials lookup gives -1, which never matches our uid, so that
                // client is refused.
                try { peer = s.getPeerCredentials().getUid(); } catch (IOException e) { peer = -1; }
                if (peer != android.os.Process.myUid()) {
                    Log.w(TAG, "gps_peer_refused uid=" + peer);
                    try { s.close(); } catch (IOException x) {}
                    continue;
                }
            } catch (IOException e) {
                if (!stopping) Log.w(TAG, "accept", e);
                continue;
            }
            // One blocking reader thread per accepted client.
            new Thread(() -> serve(s), "mlink-gpsd-client").start();
        }
        // A stop that came before the bind found no server to close, so it is closed here.
        try { server.close(); } catch (IOException e) {}
    }

    private void serve(LocalSocket s) {
        try {
            OutputStream out = s.getOutputStream();
            out.write("{\"class\":\"VERSION\",\"release\":\"mlink-android\",\"proto_major\":3,\"proto_minor\":14}\n"
                    .getBytes(StandardCharsets.UTF_8));
            // The add and the first message happen under the same lock as broadcast(), so no
            // broadcast reaches the client before its first report.
            synchronized (this) {
                clients.add(s);
                locHandler.post(this::reconsider);
                /* a new client gets the cached fix while it is fresh, else no-fix */
                String t = freshTpv();
                out.write((t != null ? t : noFix()).getBytes(StandardCharsets.UTF_8));
            }
            /* the client's input is read and dropped until it hangs up */
            BufferedReader r = new BufferedReader(
                    new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            // Commands such as WATCH are not interpreted. Every connected client gets every
            // broadcast.
            while (r.readLine() != null) {}
        } catch (IOException e) {
            /* client gone */
        } finally {
            synchronized (this) { clients.remove(s); }
            try { s.close(); } catch (IOException e) {}
            // When the last client leaves, this stops location updates.
            locHandler.post(this::reconsider);
        }
    }

    private synchronized void broadcast(String msg) {
        byte[] b = msg.getBytes(StandardCharsets.UTF_8);
        // Iterates a copy so failed clients can be removed inside the loop. Their serve() thread
        // later removes them again, which does nothing.
        for (LocalSocket s : new ArrayList<>(clients))
            try { s.getOutputStream().write(b); }
            catch (IOException e) { clients.remove(s); try { s.close(); } catch (IOException x) {} }
    }
    private synchronized int clientCount() { return clients.size(); }

    /* ---- the location side ---------------------------------------------------- */

    private void reconsider() {
        boolean want = clientCount() > 0 && allowed(ctx);
        if (want == listening) {
            /* clients without a location permission get no-fix */
            if (!want && clientCount() > 0) broadcast(noFix());
            return;
        }
        if (want) listen(); else unlisten();
        if (!want) broadcast(noFix());
    }

    private void listen() {
        // Set even when no provider could be registered. tick() then keeps sending no-fix.
        listening = true;
        boolean any = false;
        try {
            // GPS needs fine location. A coarse-only grant gets just the fallback provider.
            if (fine() && lm.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        GPS_INTERVAL_MS, 0, gpsListener, loc.getLooper());
                any = true;
            }
            /* the fallback: "fused" from API 31 where present, else "network" */
            String fb = null;
            if (Build.VERSION.SDK_INT >= 31 && lm.getAllProviders().contains("fused"))
                fb = "fused";
            else if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
                fb = LocationManager.NETWORK_PROVIDER;
            if (fb != null) {
                lm.requestLocationUpdates(fb, NET_INTERVAL_MS, 0, netListener, loc.getLooper());
                any = true;
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "location updates refused", e);
        }
        Log.i(TAG, "listening for fixes, providers " + (any ? "ok" : "none"));
    }

    private void unlisten() {
        if (!listening) return;
        listening = false;
        try { lm.removeUpdates(gpsListener); lm.removeUpdates(netListener); }
        catch (RuntimeException e) {}
    }

    private void onFix(Location loc, boolean gps) {
        long now = System.currentTimeMillis();
        /* the fallback yields to a GPS fix that is not yet stale */
        if (!gps && now - lastGpsMs < STALE_MS) return;
        if (gps) lastGpsMs = now;
        lastFixMs = now;
        String t = tpv(loc, gps);
        synchronized (this) { lastTpv = t; }
        broadcast(t);
    }

    /* While listening, a fix older than STALE_MS is dropped and no-fix is sent. */
    private void tick() {
        if (stopping) return;
        // lastFixMs is 0 before the first fix, so a listener that has no fix yet sends no-fix on
        // every tick.
        if (listening && System.currentTimeMillis() - lastFixMs > STALE_MS) {
            synchronized (this) { lastTpv = null; }
            broadcast(noFix());
        }
        // Reschedules itself until stopping is set or the looper quits.
        locHandler.postDelayed(this::tick, STALE_MS / 4);
    }

    private synchronized String freshTpv() {
        // A cached fix counts as fresh up to and including 20 s old.
        return lastTpv != null && System.currentTimeMillis() - lastFixMs <= STALE_MS ? lastTpv : null;
    }

    static final long STALE_MS = 20000L;

    /* the protocol formatting itself is in GpsdJson */
    static String noFix() { return GpsdJson.noFix(); }

    static String tpv(Location l, boolean gps) {
        boolean alt = l.hasAltitude();
        boolean msl = Build.VERSION.SDK_INT >= 34 && l.hasMslAltitude();
        // Mode 3 is used only for a GPS fix with altitude, otherwise 2. A fix time of 0 is
        // replaced by now. Fields without a value are passed as NaN, and MSL altitude is read only
        // from API 34.
        return GpsdJson.tpv(
            gps && alt ? 3 : 2,
            l.getTime() > 0 ? l.getTime() : System.currentTimeMillis(),
            l.getLatitude(),
            l.getLongitude(),
            alt ? l.getAltitude() : Double.NaN,
            msl ? l.getMslAltitudeMeters() : Double.NaN,
            l.hasBearing() ? l.getBearing() : Double.NaN,
            l.hasSpeed() ? l.getSpeed() : Double.NaN,
            l.hasAccuracy() ? l.getAccuracy() : Double.NaN,
            l.hasVerticalAccuracy() ? l.getVerticalAccuracyMeters() : Double.NaN
        );
    }

    private final class Listener implements LocationListener {
        private final boolean gps;
        Listener(boolean g) { gps = g; }
        /**
         * Runs on the loc looper, because both requests were registered with loc.getLooper().
         */
        @Override public void onLocationChanged(Location l) { onFix(l, gps); }
        @Override public void onProviderEnabled(String p) {}
        @Override public void onProviderDisabled(String p) {}
        @Override public void onStatusChanged(String p, int s, Bundle e) {}
    }
}
