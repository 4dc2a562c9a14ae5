/*
 * Exercises the service's bridges by connecting to its real Unix sockets and speaking their line
 * protocols, with USB adapters, Bluetooth boards and location fixes supplied through Robolectric
 * shadows and the project's own stubs. The USB bridge socket answers DATA, CTL, AUDIO, BLE and
 * BLESCAN requests; the gps socket streams gpsd-style JSON lines. Each test starts the service
 * after Phone.installDaemon and waits for both socket files, and destroys it afterwards.
 * Permission dialogs are answered by granting through UsbManager and sending the permission
 * broadcast, and progress is read from the status files usb_serial.txt and usbaudio.txt.
 */
package org.garbevel.mlink;

import static org.garbevel.mlink.Station.read;
import static org.garbevel.mlink.Station.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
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
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import org.garbevel.mlink.stubs.Phone;
import org.garbevel.mlink.stubs.ShadowLocalSocketImpl;
import org.garbevel.mlink.stubs.ShadowSerialAdapter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** The bridges, reached through the service's real sockets. Method names stay short: the socket
 * path, under a temp dir named after the test, must fit in 108 bytes. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usb = app.getSystemService(UsbManager.class);
    private ServiceController<DaemonService> service;
    /**
     * The bridge socket file; BLE requests go through it too.
     */
    private final File sock = Station.file("usbserial.sock");
    private final File gps = new File(ShadowLocalSocketImpl.ABSTRACT_DIR, PhoneGps.NAME);

    /**
     * Port name: vendor id, product id and a port number; a second identical adapter is named with
     * "#2" appended.
     */
    private static final String CP210X = "usb:10c4:ea60:0";
    private static final UUID NUS = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");

    @Before public void start() throws Exception {
        // Installed before the service starts.
        Phone.installDaemon();
        service = Robolectric.buildService(DaemonService.class).create();
        // Both sockets must exist before any test connects.
        until("the sockets", () -> sock.exists() && gps.exists());
    }

    @After public void stop() { service.destroy(); }

    private static UsbDevice cp210x(String name) {
        return ShadowSerialAdapter.plug(name, 0x10c4, 0xea60, "1.00", ShadowSerialAdapter.VENDOR);
    }

    /** The system's answer to the permission dialog: the grant, and the permission broadcast. */
    private void answer(UsbDevice d, boolean granted) {
        // UsbManager must already report the grant when the broadcast arrives, so the grant comes
        // first.
        if (granted) usb.grantPermission(d);
        // Addressed to this package only, with the device and the granted flag as the system sends
        // them.
        app.sendBroadcast(new Intent("org.garbevel.mlink.USB_PERMISSION").setPackage("org.garbevel.mlink")
                .putExtra(UsbManager.EXTRA_DEVICE, d).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    private static String permission(String list, String name) {
        // Rows are tab-separated with the permission state last; a missing port gives "".
        for (String line : read(list).split("\n")) if (line.startsWith(name + "\t")) return line.substring(line.lastIndexOf('\t') + 1);
        return "";
    }

    private static void waitPermission(String list, String name, String state) throws InterruptedException {
        until(name + " " + state, () -> permission(list, name).equals(state));
    }

    private Client dataPipe(UsbDevice d, String port) throws Exception {
        Client c = new Client(sock);
        c.send(("DATA " + port + " 9600\n").getBytes());
        // Only an adapter without permission raises a dialog, so only then is the pending state
        // awaited and granted.
        if (!usb.hasPermission(d)) {
            waitPermission("usb_serial.txt", port, "pending");
            answer(d, true);
        }
        // OK is the bridge's answer once the port is open at 9600 baud.
        assertEquals("OK", c.in.readLine());
        return c;
    }

    private static Notification note() {
        // Notification id 1 is the one whose text is checked after a USB radio connects.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(1);
    }

    @Test public void noPort() throws Exception {
        try (Client c = new Client(sock)) {
            assertEquals("ERR no such USB serial port (is the adapter plugged in?)", c.ask("DATA usb:nope 9600"));
        }
    }

    @Test public void loop() throws Exception {
        UsbDevice d = cp210x("/dev/bus/usb/001/002");
        // A freshly plugged adapter gets its permission dialog unasked.
        waitPermission("usb_serial.txt", CP210X, "pending");
        // Product id 0xea60 is 60000 in decimal, the number in the name column.
        assertEquals(CP210X + "\t10c4\tea60\tAdapter 60000\tBench\t\t0\tCP210x\tpending", read("usb_serial.txt").trim());
        try (Client data = dataPipe(d, CP210X)) {
            // The adapter loops written bytes back, so the echo proves the pipe in both
            // directions.
            assertEquals("hello", data.ask("hello"));
            try (Client ctl = new Client(sock)) {
                // A second connection takes control of the open port while the data pipe stays up.
                assertEquals("OK", ctl.ask("CTL " + CP210X));
                assertEquals("OK", ctl.ask("LINES 1 0"));
                assertEquals("OK", ctl.ask("BAUD 19200"));
            }
            List<ShadowSerialAdapter.Control> sent = ShadowSerialAdapter.CONTROLS;
            assertEquals(0x07, sent.get(sent.size() - 2).request); // SET_MHS
            assertEquals(0x0301, sent.get(sent.size() - 2).value);  // DTR on, RTS off, both masked in
            // 0x4b00 = 19200, sent low byte first.
            assertArrayEquals(new byte[] {0, 0x4b, 0, 0}, sent.get(sent.size() - 1).data);
            until("the note", () -> Station.text(note()).equals("Listening. USB radio connected"));
            // The serial column holds "SN" plus the hash code of the device path, and the state is
            // granted once the pipe opened.
            assertTrue(read("usb_serial.txt").contains("\tSN" + "/dev/bus/usb/001/002".hashCode() + "\t0\tCP210x\tgranted"));
            // the port closing under the pipe, as the station stops, ends the pipe too
            service.destroy();
            // Non-blocking, so the wait below can poll for end of stream: -1 or an IOException
            // both mean the pipe closed.
            data.channel.configureBlocking(false);
            until("the pipe's end", () -> {
                try { return data.channel.read(ByteBuffer.allocate(1)) < 0; } catch (java.io.IOException x) { return true; }
            });
        }
    }

    @Test public void requests() throws Exception {
        UsbDevice d = cp210x("/dev/bus/usb/001/002");
        // Same vendor and product ids, so it is listed as the "#2" port.
        UsbDevice twin = cp210x("/dev/bus/usb/001/003");
        // Granted in advance, so dataPipe needs no dialog.
        usb.grantPermission(d);
        until("the twin", () -> read("usb_serial.txt").contains(CP210X + "#2\t"));
        try (Client c = new Client(sock); Client c2 = new Client(sock); Client c3 = new Client(sock);
             Client data = dataPipe(d, CP210X); Client busy = new Client(sock); Client ctl = new Client(sock)) {
            assertEquals("ERR bad request", c.ask("HELLO"));
            // DATA without a baud rate is malformed.
            assertEquals("ERR bad request", c2.ask("DATA " + CP210X));
            // CTL needs the port opened by a DATA pipe first.
            assertEquals("ERR port not open", c3.ask("CTL " + CP210X + "#2"));
            assertEquals("ERR port busy", busy.ask("DATA " + CP210X + " 9600"));
            assertEquals("OK", ctl.ask("CTL " + CP210X));
            // LINES takes two values.
            assertEquals("ERR unknown command", ctl.ask("LINES 1"));
        }
        // two requests for one port while its dialog is up: one opens it, the other finds it busy
        try (Client a = new Client(sock); Client b = new Client(sock)) {
            a.send(("DATA " + CP210X + "#2 9600\n").getBytes());
            b.send(("DATA " + CP210X + "#2 9600\n").getBytes());
            waitPermission("usb_serial.txt", CP210X + "#2", "pending");
            // Gives the second request time to be waiting too before the one dialog is answered.
            Thread.sleep(500);
            answer(twin, true);
            String[] got = {a.in.readLine(), b.in.readLine()};
            // Sorted because which connection wins is not fixed.
            java.util.Arrays.sort(got);
            assertArrayEquals(new String[] {"ERR port busy", "OK"}, got);
        }
    }

    @Test public void perms() throws Exception {
        UsbDevice a = cp210x("/dev/bus/usb/001/002");
        UsbDevice b = ShadowSerialAdapter.plug("/dev/bus/usb/001/003", 0x0403, 0x6001, "6.00", ShadowSerialAdapter.VENDOR);
        waitPermission("usb_serial.txt", CP210X, "pending");
        Thread.sleep(500);
        // While one dialog is up the second adapter stays at none.
        assertEquals("none", permission("usb_serial.txt", "usb:0403:6001:0")); // one dialog at a time
        answer(a, false);
        // Only after the first answer does the second device get its dialog.
        waitPermission("usb_serial.txt", "usb:0403:6001:0", "pending");
        answer(b, false);
        waitPermission("usb_serial.txt", "usb:0403:6001:0", "denied");
        try (Client c = new Client(sock)) {
            assertEquals("ERR USB permission was not given", c.ask("DATA " + CP210X + " 9600"));
        }
        until("the daemon", () -> Station.daemonPid() > 0);
        // The running daemon's pid, to tell a restart apart.
        long pid = Station.daemonPid();
        // USB_ASK_AGAIN raises the denied adapter's dialog once more.
        service.get().onStartCommand(new Intent("org.garbevel.mlink.USB_ASK_AGAIN"), 0, 2);
        waitPermission("usb_serial.txt", CP210X, "pending");
        answer(a, true); // a late grant restarts the daemon, once
        // A new nonzero pid shows the daemon restarted.
        until("the restart", () -> Station.daemonPid() > 0 && Station.daemonPid() != pid);
        answer(b, true);
        // Grants b as well, then allows time for a second restart to show; exactly one "mlinkd
        // exited" log line proves there was none.
        Thread.sleep(1500);
        assertEquals(1, ShadowLog.getLogsForTag("mlink-daemon").stream().filter(l -> l.msg.startsWith("mlinkd exited")).count());
    }

    @Test public void sound() throws Exception {
        UsbDevice cm108 = ShadowSerialAdapter.plug("/dev/bus/usb/001/005", 0x0d8c, 0x0012, "1.00", ShadowSerialAdapter.AUDIO);
        UsbDevice other = ShadowSerialAdapter.plug("/dev/bus/usb/001/006", 0x1234, 0x5678, "1.00", ShadowSerialAdapter.AUDIO);
        waitPermission("usbaudio.txt", "0d8c:0012", "pending"); // named by rigs/interfaces/cm108.ini
        // Sound adapters are listed by vendor:product with their path; 0x0012 is 18, as in the
        // name column.
        assertTrue(read("usbaudio.txt").contains("0d8c:0012\t/dev/bus/usb/001/005\tAdapter 18\tpending\n"));
        try (Client c = new Client(sock); Client c2 = new Client(sock); Client c3 = new Client(sock);
             Client c4 = new Client(sock); Client c5 = new Client(sock)) {
            assertEquals("ERR no such USB sound device", c.ask("AUDIO 0d8c:9999"));
            // The dialog is still pending, so the request is refused for now.
            assertEquals("ERR USB permission not given yet", c2.ask("AUDIO 0d8c:0012"));
            answer(cm108, false);
            waitPermission("usbaudio.txt", "0d8c:0012", "denied");
            // A refusal points the user at asking again.
            assertEquals("ERR USB permission was refused (Ask again in the radio settings)", c3.ask("AUDIO 0d8c:0012"));
            // Asking for the second device does not open it yet; its dialog is awaited next, after
            // the first was answered.
            assertEquals("ERR USB permission not given yet", c4.ask("AUDIO 1234:5678"));
            waitPermission("usbaudio.txt", "1234:5678", "pending");
            answer(other, true);
            assertEquals("OK", c5.ask("AUDIO 1234:5678"));
        }
    }

    private UsbSerialPort open(UsbDevice d, int port) throws Exception {
        // probe lists a device's serial ports, and port picks one by index.
        UsbSerialPort p = UsbSerialPort.probe(d).get(port);
        p.open(usb.openDevice(d));
        return p;
    }

    /** The control requests sent since the last check: type, request, value and index. */
    private static void assertControls(int[][] want) {
        List<ShadowSerialAdapter.Control> sent = ShadowSerialAdapter.CONTROLS;
        int[][] got = new int[sent.size()][];
        for (int i = 0; i < got.length; i++)
            got[i] = new int[] {sent.get(i).requestType, sent.get(i).request, sent.get(i).value, sent.get(i).index};
        // Cleared here, so each call checks only what came after the previous one.
        sent.clear();
        assertArrayEquals(want, got);
    }

    @Test public void chips() throws Exception {
        // Dropped so control indexes below count from this test's first request.
        ShadowSerialAdapter.CONTROLS.clear();
        UsbSerialPort cp = open(cp210x("/dev/bus/usb/001/002"), 0);
        cp.setBaud(9600);
        cp.setLines(true, false);
        // The third request carries the baud rate: 0x2580 = 9600, low byte first.
        assertArrayEquals(new byte[] {(byte) 0x80, 0x25, 0, 0}, ShadowSerialAdapter.CONTROLS.get(2).data);
        assertControls(new int[][] {{0x41, 0x00, 1, 0}, {0x41, 0x03, 0x800, 0}, {0x41, 0x1e, 0, 0}, {0x41, 0x07, 0x302, 0}});
        // FTDI: the divisor with its fraction; a multi-port chip numbers its ports from 1
        UsbSerialPort ftdi = open(ShadowSerialAdapter.plug("/dev/bus/usb/001/003", 0x0403, 0x6010, "5.00",
                ShadowSerialAdapter.VENDOR, ShadowSerialAdapter.VENDOR), 1);
        ftdi.setBaud(14400);
        ftdi.setLines(false, true);
        // The second port of the FTDI chip is addressed with index 2.
        assertControls(new int[][] {{0x40, 0, 0, 2}, {0x40, 4, 8, 2}, {0x40, 3, 208, 0x102}, {0x40, 1, 0x301, 2}});
        UsbSerialPort single = open(ShadowSerialAdapter.plug("/dev/bus/usb/001/004", 0x0403, 0x6001, "6.00",
                ShadowSerialAdapter.VENDOR), 0);
        single.setBaud(9600);
        assertControls(new int[][] {{0x40, 0, 0, 0}, {0x40, 4, 8, 0}, {0x40, 3, 0x4138, 0}});
        // FTDI reads drop each packet's two status bytes; writes go in chunks
        byte[] sent = new byte[1000];
        // Byte values wrap every 256, so 1000 bytes mix every value.
        for (int i = 0; i < sent.length; i++) sent[i] = (byte) i;
        assertTrue(single.write(sent, sent.length));
        java.io.ByteArrayOutputStream got = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[256];
        // Reads until all bytes are back or a 500 ms read returns nothing.
        for (int r; got.size() < sent.length && (r = single.read(buf, 500)) > 0; ) got.write(buf, 0, r);
        assertArrayEquals(sent, got.toByteArray());
        // CDC-ACM: line coding and control lines on the communications interface
        UsbSerialPort acm = open(ShadowSerialAdapter.plug("/dev/bus/usb/001/007", 0x2341, 0x0043, "1.00",
                ShadowSerialAdapter.ACM, ShadowSerialAdapter.CDC_DATA), 0);
        acm.setBaud(9600);
        acm.setLines(true, true);
        // The line coding starts with 9600 as four bytes, low byte first.
        assertArrayEquals(new byte[] {(byte) 0x80, 0x25, 0, 0, 0, 0, 8}, ShadowSerialAdapter.CONTROLS.get(0).data);
        // CDC SET_LINE_CODING, then SET_CONTROL_LINE_STATE with value 3, DTR and RTS both on.
        assertControls(new int[][] {{0x21, 0x20, 0, 0}, {0x21, 0x22, 3, 0}});
    }

    /** Lines from a peer that speaks unasked, read on a thread of their own. */
    private static LinkedBlockingQueue<String> listen(Client c) {
        LinkedBlockingQueue<String> q = new LinkedBlockingQueue<>();
        // Queues each line until the peer closes or the read fails.
        Thread t = new Thread(() -> {
            try { for (String l; (l = c.in.readLine()) != null; ) q.add(l); } catch (java.io.IOException ignored) {}
        });
        // A daemon thread, so one left blocked in readLine does not keep the test run alive.
        t.setDaemon(true);
        t.start();
        return q;
    }

    /** The next line that holds the given text; lines before it are passed over. */
    private static String await(LinkedBlockingQueue<String> q, String part) throws InterruptedException {
        // A one-element array because the lambda cannot assign a local.
        String[] got = {null};
        until(part, () -> {
            // Lines without the text are dropped from the queue, not put back.
            for (String l; got[0] == null && (l = q.poll()) != null; ) if (l.contains(part)) got[0] = l;
            return got[0] != null;
        });
        return got[0];
    }

    private static Location fix(String provider, double lat) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(-0.1);
        l.setAltitude(12);
        l.setAccuracy(4);
        // Time 1000 ms prints as 1970-01-01T00:00:01.000Z.
        l.setTime(1000);
        // Stamped with the current elapsed time so the fix counts as fresh.
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return l;
    }

    private static final String VERSION = "{\"class\":\"VERSION\",\"release\":\"mlink-android\",\"proto_major\":3,\"proto_minor\":14}";
    /**
     * gpsd mode 1: no fix.
     */
    private static final String NO_FIX = "{\"class\":\"TPV\",\"device\":\"android\",\"mode\":1}";

    @Test public void gps() throws Exception {
        try (Client c = new Client(gps)) {
            // Without location permission a client still gets the version line and a no-fix
            // report.
            assertEquals(VERSION, c.in.readLine());
            assertEquals(NO_FIX, c.in.readLine());
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        try (Client c = new Client(gps)) {
            LinkedBlockingQueue<String> q = listen(c);
            await(q, "VERSION");
            // Fixes are simulated only after the bridge registered its GPS listener, or they would
            // be lost.
            until("listening", () -> !shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
            shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 51.5));
            assertEquals("{\"class\":\"TPV\",\"device\":\"android\",\"mode\":3,\"time\":\"1970-01-01T00:00:01.000Z\","
                    + "\"lat\":51.5000000,\"lon\":-0.1000000,\"altHAE\":12.0,\"eph\":4.0,\"epx\":4.0,\"epy\":4.0}",
                    await(q, "\"mode\":3"));
        }
    }

    @Test public void gpsRules() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        // The network-side provider is fused when present, else network.
        String net = lm.getAllProviders().contains("fused") ? "fused" : LocationManager.NETWORK_PROVIDER;
        try (Client c = new Client(gps)) {
            LinkedBlockingQueue<String> q = listen(c);
            await(q, "VERSION");
            until("listening", () -> !shadowOf(lm).getLocationUpdateListeners(net).isEmpty());
            shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 1));
            await(q, "\"lat\":1.0");
            // a network fix yields to a fresh GPS fix; a new client gets the fresh fix at once
            shadowOf(lm).simulateLocation(fix(net, 2));
            try (Client c2 = new Client(gps)) {
                assertEquals(VERSION, c2.in.readLine());
                // The new client gets the held GPS fix at once, as mode 3.
                assertTrue(c2.in.readLine().contains("\"mode\":3,"));
            }
            // stale: no fix, and the network fix counts again (past the network's own interval)
            Thread.sleep(PhoneGps.STALE_MS);
            // Idles past the network interval so the bridge's stale check has run.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(PhoneGps.NET_INTERVAL_MS));
            q.clear();
            await(q, NO_FIX);
            shadowOf(lm).simulateLocation(fix(net, 2));
            // A network fix alone reports mode 2.
            assertTrue(await(q, "\"lat\":2.0").contains("\"mode\":2,"));
            // another user's client is refused
            Files.setPosixFilePermissions(gps.toPath(), PosixFilePermissions.fromString("rwxrwxrwx"));
            java.lang.Process other = new ProcessBuilder("runuser", "-u", "nobody", "--", "/usr/bin/python3", "-c",
                    "import socket; s = socket.socket(socket.AF_UNIX); s.connect('" + gps + "'); print(repr(s.recv(100)))")
                    .redirectErrorStream(true).start();
            // b'' means the connection was closed before any line was sent.
            assertEquals("b''", new String(other.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
            // location taken away: no fix
            shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            // PROMOTE_FOREGROUND makes the service check its permissions again.
            service.get().onStartCommand(new Intent("org.garbevel.mlink.PROMOTE_FOREGROUND"), 0, 2);
            await(q, NO_FIX);
            until("not listening", () -> shadowOf(lm).getLocationUpdateListeners(net).isEmpty());
        }
        // A direct call: time 0 prints as the epoch, lat and lon get seven decimals, speed two,
        // and the line ends with a newline.
        assertEquals("{\"class\":\"TPV\",\"device\":\"android\",\"mode\":2,\"time\":\"1970-01-01T00:00:00.000Z\","
                + "\"lat\":1.0000000,\"lon\":2.0000000,\"speed\":0.20,\"epv\":3.0}\n",
                GpsdJson.tpv(2, 0, 1, 2, 10, 9, 90, 0.2, Double.NaN, 3));
    }

    /** A MeshCore board, bonded to the phone. */
    private BluetoothDevice board(String address) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice d = adapter.getRemoteDevice(address);
        // The name ends in the last five characters of the address, so AA:BB:CC:DD:EE:01 gives
        // MeshCore-EE:01.
        shadowOf(d).setName("MeshCore-" + address.substring(12));
        shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
        return d;
    }

    /** Asks the bridge for the board and answers as the board does, with or without the UART service. */
    private BluetoothGatt connect(Client c, BluetoothDevice d, boolean uart) throws Exception {
        c.send(("BLE " + d.getAddress() + "\n").getBytes());
        // The bridge has started a GATT connection to the board.
        until("the connection", () -> !shadowOf(d).getBluetoothGatts().isEmpty());
        BluetoothGatt g = shadowOf(d).getBluetoothGatts().get(0);
        // With uart false the board offers only the standard Battery Service, 0x180f.
        BluetoothGattService svc = new BluetoothGattService(uart ? NUS : UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        if (uart) {
            // The board's notify characteristic, with the standard 0x2902 descriptor that turns
            // notifications on.
            BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            tx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            svc.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            svc.addCharacteristic(tx);
            // Lets the bridge enable notifications on it.
            shadowOf(g).allowCharacteristicNotification(tx);
        }
        shadowOf(g).addDiscoverableService(svc);
        // Reports the link up, which starts service discovery.
        shadowOf(g).notifyConnection(d.getAddress());
        return g;
    }

    @Test public void ble() throws Exception {
        BluetoothDevice d = board("AA:BB:CC:DD:EE:01");
        BluetoothLeScanner scanner = app.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner();
        // heard: a board by its name, an unnamed one by its UART service, and something else
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        byte[] nus = {0x11, 0x07, (byte) 0x9e, (byte) 0xca, (byte) 0xdc, 0x24, 0x0e, (byte) 0xe5, (byte) 0xa9, (byte) 0xe0,
                (byte) 0x93, (byte) 0xf3, (byte) 0xa3, (byte) 0xb5, 0x01, 0x00, 0x40, 0x6e};
        shadowOf(scanner).addScanResult(new ScanResult(d, null, -50, 0));
        shadowOf(scanner).addScanResult(new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:09"), ScanRecord.parseFromBytes(nus), -70, 0));
        shadowOf(scanner).addScanResult(new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:10"), null, -40, 0));
        try (Client c = new Client(sock)) {
            // BLESCAN 1 answers with DEV lines and then END; the lines are sorted because their
            // order is not fixed.
            String[] heard = {c.ask("BLESCAN 1"), c.in.readLine()};
            java.util.Arrays.sort(heard);
            // The third device has no name and no UART service, so it is not listed.
            assertArrayEquals(new String[] {"DEV AA:BB:CC:DD:EE:01\tMeshCore-EE:01\t-50\t1\t0",
                    "DEV AA:BB:CC:DD:EE:09\t\t-70\t0\t0"}, heard);
            assertEquals("END", c.in.readLine());
        }
        try (Client c = new Client(sock)) {
            BluetoothGatt g = connect(c, d, true);
            assertEquals("OK", c.in.readLine());
            // A client frame: '<', the length as two bytes low first (3, 0), then the payload.
            c.send(new byte[] {'<', 3, 0, 1, 2, 3});
            // The payload alone is written to the board.
            until("the write", () -> java.util.Arrays.equals(new byte[] {1, 2, 3}, shadowOf(g).getLatestWrittenBytes()));
            BluetoothGattCharacteristic tx = g.getService(NUS).getCharacteristic(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"));
            tx.setValue(new byte[] {9, 8});
            shadowOf(g).getGattCallback().onCharacteristicChanged(g, tx);
            ByteBuffer frame = ByteBuffer.allocate(5);
            while (frame.hasRemaining()) c.channel.read(frame);
            // A notification from the board comes back framed the same way with '>': length 2,
            // then 9 and 8.
            assertArrayEquals(new byte[] {'>', 2, 0, 9, 8}, frame.array());
        }
    }

    @Test public void bleRules() throws Exception {
        BluetoothDevice d = board("AA:BB:CC:DD:EE:02");
        try (Client c = new Client(sock); Client c2 = new Client(sock); Client bad = new Client(sock)) {
            assertEquals("ERR that is not a Bluetooth address", bad.ask("BLE nowhere"));
            connect(c, d, true);
            assertEquals("OK", c.in.readLine());
            // Only one Bluetooth link at a time.
            assertEquals("ERR another Bluetooth connection is open: close it first", c2.ask("BLE " + d.getAddress()));
            c.send(new byte[] {'>', 1, 0}); // a malformed frame ends the link
            // The bridge closes the socket, so readLine sees end of stream.
            assertNull(c.in.readLine());
        }
        Thread.sleep(200); // the link is let go of just after its socket closes
        try (Client c = new Client(sock)) {
            connect(c, board("AA:BB:CC:DD:EE:03"), false);
            // Without the UART service the bridge refuses the board.
            assertEquals("ERR that board is not a MeshCore companion (no Nordic UART service)", c.in.readLine());
        }
        try (Client c = new Client(sock)) { // a board that keeps the default MTU
            BluetoothDevice small = board("AA:BB:CC:DD:EE:04");
            c.send(("BLE " + small.getAddress() + "\n").getBytes());
            until("the connection", () -> !shadowOf(small).getBluetoothGatts().isEmpty());
            Thread.sleep(200); // the bridge takes the connection in hand
            BluetoothGatt g = shadowOf(small).getBluetoothGatts().get(0);
            BluetoothGattCallback cb = shadowOf(g).getGattCallback();
            // Taking the callback away stops the shadow answering the MTU request, so the board
            // keeps the default MTU.
            shadowOf(g).setGattCallback(null); // no MTU exchange: nothing answers by itself
            // The bridge's callback is driven by hand: connected, then services found.
            cb.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            cb.onServicesDiscovered(g, BluetoothGatt.GATT_SUCCESS);
            assertEquals("ERR the board agreed to Bluetooth packets of only 20 bytes; mLink needs 176", c.in.readLine());
        }
        try (Client c = new Client(sock)) {
            long t = System.currentTimeMillis();
            c.send("BLESCAN 0\n".getBytes());
            assertEquals("END", c.in.readLine()); // nothing heard in the one second
            long took = System.currentTimeMillis() - t;
            // A scan of 0 still listens for one second, and must end within four.
            assertTrue(took + " ms", took >= 1000 && took < 4000);
        }
        // Bluetooth off is refused before scanning.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        try (Client c = new Client(sock)) {
            assertEquals("ERR Bluetooth is switched off: switch it on in Android's settings, then try again", c.ask("BLESCAN 1"));
        }
        // Without BLUETOOTH_CONNECT the BLE request is refused with a hint to allow Nearby
        // devices.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        try (Client c = new Client(sock)) {
            assertEquals("ERR mLink needs the Nearby devices permission: allow it when Android asks, then scan again",
                    c.ask("BLE " + d.getAddress()));
        }
    }
}
