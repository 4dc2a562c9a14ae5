package org.garbevel.mlink;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.LocalSocket;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Bridges the laptop's companion byte stream to a MeshCore board over Bluetooth LE (Nordic UART service).
 *
 *   BLESCAN <seconds> → DEV <addr> <name> <rssi> <paired> <connected>*, END.
 *   Any other verb takes a Bluetooth address → OK, then frames from the board leave as '>' frames and '<'
 *       frames from the laptop become writes to the board.
 *
 * Failures are answered as readable sentences the screen can show.
 */
final class BleBridge {

    /** Nordic UART: the service MeshCore companion radios expose. */
    private static final UUID NUS = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /** laptop → board: what everyone writes to. */
    private static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    /** board → laptop: what the board notifies. */
    private static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Client Characteristic Configuration descriptor: writing it is what makes the board start
     * sending TX notifications.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Longest frame the companion protocol allows, both ways. */
    private static final int FRAME_MAX = 176;
    /** MTU to ask the board for. */
    private static final int WANT_MTU = 185;
    /** Longest opening a connection may take, pairing included. */
    private static final long TOTAL_MS = 70_000;
    /** Longest pairing may take. */
    private static final long BOND_MS = 50_000;
    /**
     * Longest wait for the board to acknowledge one write before the link is given up.
     */
    private static final long WRITE_MS = 5_000;
    /** Name prefix MeshCore boards advertise under. */
    private static final String NAME_PREFIX = "MeshCore-";
    private static final String NEED_PERMISSION = "mLink needs the Nearby devices permission: allow it when"
        + " Android asks, then scan again";
    private static final String TAG = "mlink-ble";

    private final Context ctx;
    /**
     * Volatile because the scan loop, the bond loop and every wait read it from threads other than
     * the one calling stop().
     */
    private volatile boolean stopping;
    /** The one Bluetooth connection there is: the board accepts one phone, so a second could only steal it. */
    private Session active;

    BleBridge(Context ctx) {
        this.ctx = ctx;
    }

    /** Shutting the run down must not wait on a board that is quiet. */
    void stop() {
        stopping = true;
        Session s;
        synchronized (this) {
            s = active;
        }
        if (s != null) s.shutdown();
    }

    // ── permission and adapter, phrased for the client's screen ─────────────

    private boolean has(String permission) {
        // Before API 31 the Bluetooth permissions are install-time, so only location is ever
        // missing there.
        return ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** What is not yet granted: scanning and connecting are separate prompts from API 31 up. */
    private String[] missing(boolean scan) {
        List<String> need = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 31) {
            if (scan && !has(Manifest.permission.BLUETOOTH_SCAN)) need.add(Manifest.permission.BLUETOOTH_SCAN);
            if (!has(Manifest.permission.BLUETOOTH_CONNECT)) need.add(Manifest.permission.BLUETOOTH_CONNECT);
        } else if (scan && !has(Manifest.permission.ACCESS_FINE_LOCATION)) {
            need.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return need.toArray(new String[0]);
    }

    /** Why this phone cannot do Bluetooth for the laptop right now. Also asks, where asking can help. */
    private String check(boolean scan) {
        String[] need = missing(scan);
        if (need.length > 0) {
            MainActivity.askBluetooth(need);
            return NEED_PERMISSION;
        }
        // The null check on the manager happens only here; adapter() relies on check() having
        // passed first.
        BluetoothAdapter a = ctx.getSystemService(BluetoothManager.class) == null ? null
            : ctx.getSystemService(BluetoothManager.class).getAdapter();
        if (a == null) return "this device has no Bluetooth";
        if (!a.isEnabled()) return "Bluetooth is switched off: switch it on in Android's settings, then try again";
        return null;
    }

    private BluetoothAdapter adapter() {
        return ctx.getSystemService(BluetoothManager.class).getAdapter();
    }

    // ── the verbs BleBridge drives ──────────────────────────────────────────

    /** Runs one BLE* verb; a connect turns the socket into the byte stream to the board. */
    void serve(LocalSocket sock, InputStream in, OutputStream out, String[] parts) throws IOException {
        try {
            if (parts[0].equals("BLESCAN")) scan(out, parts[1]);
            else connect(sock, in, out, parts[1]);
        } catch (SecurityException e) {
            // SecurityException must be caught before RuntimeException, its superclass, or it
            // would get the generic message.
            reply(out, "ERR " + NEED_PERMISSION);
        } catch (RuntimeException e) {
            Log.w(TAG, parts[0], e);
            reply(out, "ERR Bluetooth failed: " + e);
        }
    }

    private static void reply(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Does this advertisement belong to a MeshCore board? */
    private static boolean looksLikeMeshCore(String name, boolean hasNus) {
        return hasNus || (name != null && name.startsWith(NAME_PREFIX));
    }

    private void scan(OutputStream out, String arg) throws IOException {
        int sec;
        try { sec = Integer.parseInt(arg); } catch (NumberFormatException e) { sec = 5; }
        // Clamped to 1..30 seconds: "0" scans for 1, "90" for 30, and a non-number for 5.
        sec = Math.max(1, Math.min(30, sec));

        String problem = check(true);
        if (problem != null) { reply(out, "ERR " + problem); return; }

        BluetoothAdapter adapter = adapter();
        BluetoothManager mgr = ctx.getSystemService(BluetoothManager.class);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) { reply(out, "ERR Bluetooth is not ready: try again in a moment"); return; }

        // Keyed by address, so a board heard again only updates its name and signal. Insertion
        // order keeps first-heard order. Scan callbacks arrive on another thread, hence the
        // locking.
        Map<String, Seen> found = new LinkedHashMap<>();
        // An array so the callback can set it. 0 means no failure was reported.
        int[] scanFailed = {0};
        ScanCallback cb = new ScanCallback() {
            @Override public void onScanResult(int callbackType, ScanResult r) {
                BluetoothDevice d = r.getDevice();
                // The advertised name first, Android's cached name when the advertisement has none.
                String name = r.getScanRecord() != null && r.getScanRecord().getDeviceName() != null
                    ? r.getScanRecord().getDeviceName() : d.getName();
                boolean hasNus = false;
                if (r.getScanRecord() != null && r.getScanRecord().getServiceUuids() != null) {
                    for (ParcelUuid u : r.getScanRecord().getServiceUuids()) {
                        if (NUS.equals(u.getUuid())) hasNus = true;
                    }
                }
                if (!looksLikeMeshCore(name, hasNus)) return;
                synchronized (found) {
                    Seen s = found.get(d.getAddress());
                    if (s == null) { s = new Seen(); s.address = d.getAddress(); found.put(s.address, s); }
                    if (name != null) s.name = name;
                    s.rssi = r.getRssi();
                }
            }
            @Override public void onScanFailed(int errorCode) { scanFailed[0] = errorCode; }
        };
        scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), cb);

        long deadline = System.currentTimeMillis() + sec * 1000L;
        while (!stopping && scanFailed[0] == 0 && System.currentTimeMillis() < deadline) {
            try { Thread.sleep(100); } catch (InterruptedException e) { break; }
        }
        // A failure to stop is ignored, so what was found is still reported.
        try { scanner.stopScan(cb); } catch (RuntimeException ignored) { }

        if (scanFailed[0] != 0) {
            reply(out, "ERR Android would not start the Bluetooth scan (code " + scanFailed[0]
                + "): try again in a moment");
            return;
        }

        // Boards this phone is already bonded to count too, even when they were not heard in this scan.
        for (BluetoothDevice d : adapter.getBondedDevices()) {
            String name = d.getName();
            if (!looksLikeMeshCore(name, false)) continue;
            synchronized (found) {
                if (!found.containsKey(d.getAddress())) {
                    Seen s = new Seen();
                    s.address = d.getAddress();
                    s.name = name;
                    s.rssi = 0; // bonded, not heard
                    found.put(s.address, s);
                }
            }
        }

        // Mark which boards are paired and which are already connected to this phone.
        List<BluetoothDevice> connected = mgr.getConnectedDevices(BluetoothProfile.GATT);
        synchronized (found) {
            for (Seen s : found.values()) {
                BluetoothDevice d = adapter.getRemoteDevice(s.address);
                s.paired = d.getBondState() == BluetoothDevice.BOND_BONDED;
                for (BluetoothDevice c : connected) {
                    if (c.getAddress().equals(s.address)) s.connected = true;
                }
                // Tabs and newlines in a name would split the tab-separated fields or the line.
                // s.name is never null here: it starts as "" and is only overwritten with non-null
                // names.
                reply(out, "DEV " + s.address + "\t"
                    + s.name.replace('\t', ' ').replace('\n', ' ') + "\t"
                    + s.rssi + "\t" + (s.paired ? 1 : 0) + "\t" + (s.connected ? 1 : 0));
            }
        }
        reply(out, "END");
    }

    private static final class Seen {
        String address;
        String name = "";
        int rssi;
        boolean paired, connected;
    }

    private void connect(LocalSocket sock, InputStream in, OutputStream out, String address)
            throws IOException {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) { reply(out, "ERR that is not a Bluetooth address"); return; }
        String problem = check(false);
        if (problem != null) { reply(out, "ERR " + problem); return; }

        // On the conflict below this Session is dropped unused: its constructor only looks the
        // device up.
        Session s = new Session(sock, out, address);
        synchronized (this) {
            if (active != null) { reply(out, "ERR another Bluetooth connection is open: close it first"); return; }
            active = s;
        }
        try {
            String opened = s.open();
            if (opened != null) { reply(out, "ERR " + opened); return; }
            // OK goes out before any board frame can be written to the same stream.
            synchronized (out) {
                reply(out, "OK");
                s.ready = true; // from here a board disconnect also closes the laptop's socket
            }
            s.pump(in); // returns when either end lets go
        } finally {
            // Runs on every exit, including a failed open. active is cleared only if it still
            // holds this session.
            s.shutdown();
            synchronized (this) {
                if (active == s) active = null;
            }
        }
    }

    /** One laptop held to one board: single-use, because the board will take one phone. */
    private final class Session extends BluetoothGattCallback {
        private final LocalSocket sock;
        private final OutputStream out;
        private final BluetoothDevice dev;
        private BluetoothGatt gatt;
        private BluetoothGattCharacteristic rx, tx;

        private volatile boolean ready;
        /**
         * Guards error, closed and the progress flags, which are set on Bluetooth callback threads
         * and read by the waiting thread.
         */
        private final Object lock = new Object();
        private String error;
        private boolean closed;
        private boolean connected, servicesDone, notifyOn, writeDone;
        private int writeStatus, mtu = 23;

        Session(LocalSocket sock, OutputStream out, String address) {
            this.sock = sock;
            this.out = out;
            this.dev = adapter().getRemoteDevice(address);
        }

        /**
         * Returns whether done holds, so a step that completed just as an error arrived still
         * counts. The 200 ms cap lets a stop be noticed even without a notify.
         */
        private boolean waitFor(long deadline, BooleanSupplier done) {
            synchronized (lock) {
                while (!done.getAsBoolean() && error == null && !closed && !stopping) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) return false;
                    try { lock.wait(Math.min(left, 200)); } catch (InterruptedException e) { return false; }
                }
                return done.getAsBoolean();
            }
        }

        /** Explains a failed wait: the recorded error, the stop, a disconnect, or else the fallback. */
        private String why(String fallback) {
            synchronized (lock) {
                if (error != null) return error;
                if (stopping) return "the station is stopping";
                if (closed) return "the board disconnected: it may be out of range, or another phone holds it";
                return fallback;
            }
        }

        /** Pair, connect, settle the MTU, turn the notifications on — or say which of those failed. */
        String open() {
            long deadline = System.currentTimeMillis() + TOTAL_MS;

            if (dev.getBondState() != BluetoothDevice.BOND_BONDED) {
                if (!dev.createBond()) return "Android would not start pairing with the board: switch Bluetooth off"
                    + " and on, then try again";
                // Pairing gets at most BOND_MS, but never more than what is left of the whole
                // opening budget.
                long bondDeadline = Math.min(deadline, System.currentTimeMillis() + BOND_MS);
                // The wait ends when the state leaves BONDING, on a stop, or at the deadline,
                // whichever comes first.
                while (dev.getBondState() == BluetoothDevice.BOND_BONDING
                        && !stopping && System.currentTimeMillis() < bondDeadline) {
                    try { Thread.sleep(200); } catch (InterruptedException e) { return "interrupted"; }
                }
                if (dev.getBondState() != BluetoothDevice.BOND_BONDED) {
                    return stopping ? "the station is stopping" : "pairing did not finish: enter the board's PIN"
                        + " when Android asks (123456 unless the board shows another)";
                }
            }

            // autoConnect false asks for a direct connection now. TRANSPORT_LE keeps a dual-mode
            // board from being reached over classic Bluetooth.
            gatt = dev.connectGatt(ctx, false, this, BluetoothDevice.TRANSPORT_LE);
            if (gatt == null) return "Android would not start the Bluetooth connection";

            if (!waitFor(deadline, () -> servicesDone)) {
                return why("the board did not answer: is it on, in range and free of other phones?");
            }
            // Services are only discovered after the MTU exchange, so mtu is settled here. The ATT
            // header takes 3 bytes: the default 23 leaves 20-byte packets and is refused, while a
            // granted 185 passes.
            if (mtu - 3 < FRAME_MAX) {
                return "the board agreed to Bluetooth packets of only " + (mtu - 3) + " bytes; mLink needs " + FRAME_MAX;
            }
            if (!waitFor(deadline, () -> notifyOn)) {
                return why("the board did not accept the notifications: pair it again in Android's Bluetooth settings");
            }
            return null;
        }

        private void enableNotify() {
            BluetoothGattService svc = gatt.getService(NUS);
            if (svc != null) { rx = svc.getCharacteristic(RX); tx = svc.getCharacteristic(TX); }
            if (rx == null || tx == null) {
                fail("that board is not a MeshCore companion (no Nordic UART service)");
                return;
            }
            BluetoothGattDescriptor cccd = tx.getDescriptor(CCCD);
            // Both steps are needed: the local flag routes notifications to this callback, and the
            // descriptor write asks the board to send them.
            if (cccd == null || !gatt.setCharacteristicNotification(tx, true)) {
                fail("the board would not turn on its notifications");
                return;
            }
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!gatt.writeDescriptor(cccd)) fail("the board would not turn on its notifications");
        }

        /**
         * Keeps the first error only, since later ones are usually its consequences.
         */
        private void fail(String why) {
            synchronized (lock) {
                if (error == null) error = why;
                lock.notifyAll();
            }
        }

        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                synchronized (lock) { connected = true; }
                // Services are discovered once the MTU is settled, or at once when it cannot be asked for.
                if (!g.requestMtu(WANT_MTU)) g.discoverServices();
                return;
            }
            synchronized (lock) {
                // A failure code is blamed only if the link never came up. A later drop just marks
                // the session closed.
                if (!connected && error == null && status != BluetoothGatt.GATT_SUCCESS) {
                    error = "Bluetooth connection failed (code " + status
                        + "): is the board on and free of other phones?";
                }
                closed = true;
                lock.notifyAll();
            }
            // Once OK has gone out, closing the socket unblocks pump's read, so a board dropping
            // away also ends the laptop's link.
            if (ready) closeSocket();
        }

        @Override public void onMtuChanged(BluetoothGatt g, int m, int status) {
            // On failure mtu keeps its earlier value. Discovery goes ahead either way, so open()
            // reaches its MTU check.
            synchronized (lock) { if (status == BluetoothGatt.GATT_SUCCESS) mtu = m; }
            g.discoverServices();
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("the board's services could not be read (code " + status + ")");
                return;
            }
            // servicesDone is raised before the descriptor write, so open() can check the MTU
            // while that write is in flight.
            synchronized (lock) { servicesDone = true; lock.notifyAll(); }
            enableNotify();
        }

        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            synchronized (lock) {
                if (status == BluetoothGatt.GATT_SUCCESS) notifyOn = true;
                else if (error == null) error = "the board refused its notifications (code " + status
                    + "): remove the board in Android's Bluetooth settings, then try again";
                lock.notifyAll();
            }
        }

        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            if (!TX.equals(c.getUuid())) return;
            byte[] v = c.getValue();
            // Empty or oversized notifications are dropped rather than framed.
            if (v == null || v.length == 0 || v.length > FRAME_MAX) return;
            byte[] frame = new byte[3 + v.length];
            frame[0] = '>';
            // Length is little-endian: 176 bytes go out as 0xB0 0x00.
            frame[1] = (byte) (v.length & 0xFF);
            frame[2] = (byte) (v.length >> 8);
            System.arraycopy(v, 0, frame, 3, v.length);
            try {
                // Holding out keeps a frame's bytes from mixing with another write to the same
                // stream. A frame from before the OK line is dropped: it would break the reply.
                synchronized (out) {
                    if (!ready) return;
                    out.write(frame);
                    out.flush();
                }
            } catch (IOException e) {
                shutdown(); // the laptop has gone: nobody is left to hear the board
            }
        }

        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            synchronized (lock) { writeStatus = status; writeDone = true; lock.notifyAll(); }
        }

        private void closeSocket() {
            try { sock.shutdownInput(); } catch (IOException ignored) { }
            try { sock.close(); } catch (IOException ignored) { }
        }

        /** Relays '<' frames from the laptop to the board until either end lets go. */
        void pump(InputStream in) {
            try {
                byte[] prefix = new byte[3], buf = new byte[FRAME_MAX];
                while (!stopping) {
                    if (!readFully(in, prefix, 3)) return; // the laptop let go
                    int n = (prefix[1] & 0xFF) | ((prefix[2] & 0xFF) << 8);
                    // Any malformed prefix ends the link: there is no way to find the next frame
                    // boundary.
                    if (prefix[0] != '<' || n < 1 || n > FRAME_MAX) return;
                    if (!readFully(in, buf, n)) return;

                    // setValue sends the whole array, and buf is FRAME_MAX long, so the payload is
                    // copied to exactly n bytes.
                    byte[] payload = new byte[n];
                    System.arraycopy(buf, 0, payload, 0, n);
                    // Cleared before the write is issued, so an earlier completion cannot count
                    // for this one.
                    synchronized (lock) { writeDone = false; }
                    // Write with response: onCharacteristicWrite then reports the board's
                    // acknowledgement, and only one write is outstanding at a time.
                    rx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    rx.setValue(payload);
                    if (!gatt.writeCharacteristic(rx)) return;
                    if (!waitFor(System.currentTimeMillis() + WRITE_MS, () -> writeDone)) return;
                    synchronized (lock) { if (writeStatus != BluetoothGatt.GATT_SUCCESS) return; }
                }
            } catch (IOException ignored) { /* the socket closing under the read is shutdown(), not failure */
            } catch (RuntimeException ignored) {
            }
        }

        void shutdown() {
            BluetoothGatt g;
            // gatt is taken and nulled under the lock, so only the first of several shutdown calls
            // disconnects and closes it. Setting closed ends every wait.
            synchronized (lock) { g = gatt; gatt = null; closed = true; lock.notifyAll(); }
            if (g != null) {
                try { g.disconnect(); } catch (RuntimeException ignored) { }
                try { g.close(); } catch (RuntimeException ignored) { }
            }
            closeSocket();
        }
    }

    /** Fills the buffer or ends: false means the socket ended, which is a normal way for a link to end. */
    private static boolean readFully(InputStream in, byte[] buf, int n) throws IOException {
        int got = 0;
        while (got < n) {
            // read may return fewer bytes than asked for, hence the loop. n of 0 returns true at
            // once.
            int r = in.read(buf, got, n - got);
            if (r < 0) return false;
            got += r;
        }
        return true;
    }
}
