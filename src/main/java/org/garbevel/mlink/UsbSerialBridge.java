package org.garbevel.mlink;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Bridges USB serial adapters and USB sound devices to clients on a
// local socket.
//
// The plugged-in serial ports are listed in a file, and the USB sound
// devices in another beside it. Every connection to the local socket
// carries one request line:
//
//   - DATA <port> <baud>: the connection becomes a pipe to and from
//     the serial port, opened with DTR and RTS off.
//
//   - CTL <port>: newline-separated commands for an open port:
//     BAUD <n>, or LINES <dtr> <rts>, each answered OK or ERR <reason>.
//
//   - AUDIO <vid:pid>: the OK reply carries the USB sound device's
//     file descriptor.
//
//   - BLESCAN / BLE: handed to the BLE bridge.
//
// USB permission dialogs are asked one device at a time. When a grant
// arrives after a DATA connection was refused for lack of permission,
// the late-grant callback is run.
final class UsbSerialBridge {

    private static final String TAG = "mlink-usbserial";
    private static final String ACTION_PERMISSION = "org.garbevel.mlink.USB_PERMISSION";
    private static final int P_NONE = 0;          // never asked
    private static final int P_PENDING = 1;       // asked, still on screen
    private static final int P_GRANTED = 2;
    private static final int P_DENIED = 3;
    private static final int READ_WAIT_MS = 1000; // read timeout of the device -> pipe thread

    private final Context ctx;
    private final UsbManager usb;
    private final File sock;
    private final File listFile;
    private final Map<String, UsbSerialPort> open = new HashMap<>();
    private final Map<String, Integer> perm = new HashMap<>();
    // Sound devices a client asked to open; they join the permission
    // queue.
    private final Set<String> audioAsked = new HashSet<>();
    private final Object wake = new Object();
    private LocalServerSocket server;
    private LocalSocket bound;
    private volatile boolean stopping;
    private BleBridge ble;
    private String lastList;
    // Where the USB sound devices are listed for the plugin, and the
    // last listing written there.
    private File audioFile;
    private String lastAudio;
    // Set when a DATA connection was refused for lack of permission.
    // A late grant is only reported then.
    private volatile boolean refusedForPermission;
    private Runnable onLateGrant;

    // One serial port of a plugged-in adapter, under its listed name.
    private static final class Entry {
        String name;
        UsbDevice dev;
        UsbSerialPort port;
    }

    UsbSerialBridge(Context ctx, File sock, File listFile) {
        this.ctx = ctx;
        this.usb = ctx.getSystemService(UsbManager.class);
        this.sock = sock;
        this.listFile = listFile;
        // The sound list sits beside the serial port list.
        this.audioFile = new File(listFile.getParentFile(), "usbaudio.txt");
    }

    // The BLE bridge that serves BLESCAN and BLE requests.
    void setBle(BleBridge b) {
        this.ble = b;
    }

    // Run when a permission finally arrives after a refused connection.
    void setOnLateGrant(Runnable r) {
        this.onLateGrant = r;
    }

    void start() {
        // Only broadcasts from inside this app reach the receiver.
        ctx.registerReceiver(permReceiver, new IntentFilter(ACTION_PERMISSION),
                Context.RECEIVER_NOT_EXPORTED);
        // A leftover socket file would make bind fail.
        sock.delete();
        new Thread(this::listLoop, "usbserial-list").start();
        new Thread(this::acceptLoop, "usbserial-accept").start();
    }

    // Wakes the list loop, so the listing and the dialog queue are
    // made current now, not on the next sweep.
    void rescan() {
        synchronized (wake) {
            wake.notifyAll();
        }
    }

    int openPorts() {
        synchronized (open) {
            return open.size();
        }
    }

    void stop() {
        stopping = true;
        // Wakes the list loop so it sees stopping without waiting out its three seconds.
        rescan(); // let the sweep thread end
        try {
            ctx.unregisterReceiver(permReceiver);
        } catch (RuntimeException ignored) {
        }
        try {
            if (server != null)
                // close() wakes a blocked accept() with an exception.
                server.close();
        } catch (Exception ignored) {
        }
        synchronized (open) {
            for (UsbSerialPort p : open.values())
                p.close();
            open.clear();
        }
        sock.delete();
    }

    // Every port of every plugged-in device that UsbSerialPort can
    // drive, named usb:<vid>:<pid>:<interface>.
    private List<Entry> enumerate() {
        List<Entry> out = new ArrayList<>();
        // Two ports with the same name (the same chip plugged in
        // twice) get a #n suffix on the later ones.
        Map<String, Integer> seen = new HashMap<>();
        for (UsbDevice d : usb.getDeviceList().values()) {
            for (UsbSerialPort p : UsbSerialPort.probe(d)) {
                String name = String.format(Locale.US, "usb:%04x:%04x:%d",
                        d.getVendorId(), d.getProductId(), p.iface.getId());
                // The first "usb:0403:6001:0" keeps its name; a second port with the same name
                // becomes "usb:0403:6001:0#2".
                int n = seen.merge(name, 1, Integer::sum);
                Entry e = new Entry();
                e.name = n == 1 ? name : name + "#" + n;
                e.dev = d;
                e.port = p;
                out.add(e);
            }
        }
        return out;
    }

    private void listLoop() {
        while (!stopping) {
            try {
                StringBuilder sb = new StringBuilder();
                List<Entry> entries = enumerate();
                prunePerm();
                askNext(false); // ask for the next device never asked
                writeAudioList();
                for (Entry e : entries) {
                    // Without the permission the serial field stays empty.
                    String serial = "";
                    String prod = e.dev.getProductName();
                    String man = e.dev.getManufacturerName();
                    // The serial number can only be read once the
                    // permission has been given.
                    if (usb.hasPermission(e.dev)) {
                        try {
                            serial = e.dev.getSerialNumber();
                        } catch (SecurityException ignored) {
                        }
                    }
                    // name vid pid product manufacturer serial iface chip permission
                    sb.append(e.name).append('\t')
                            .append(String.format(Locale.US, "%04x", e.dev.getVendorId())).append('\t')
                            .append(String.format(Locale.US, "%04x", e.dev.getProductId())).append('\t')
                            .append(clean(prod)).append('\t').append(clean(man)).append('\t')
                            .append(clean(serial)).append('\t').append(e.port.iface.getId())
                            .append('\t').append(e.port.chip()).append('\t')
                            .append(permName(permState(e.dev))).append('\n');
                }
                String s = sb.toString();
                if (!s.equals(lastList)) {
                    // Replace the file atomically, so the service
                    // never reads half of it.
                    File tmp = new File(listFile.getPath() + ".part");
                    try (FileOutputStream fos = new FileOutputStream(tmp)) {
                        fos.write(s.getBytes(StandardCharsets.UTF_8));
                    }
                    // lastList is updated only after a successful rename, so a failed write is
                    // retried on the next sweep.
                    if (!tmp.renameTo(listFile)) {
                        Log.w(TAG, "cannot replace " + listFile);
                    } else {
                        lastList = s;
                        Log.i(TAG, "usb serial ports:\n" + s);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "port list", e);
            }
            try {
                synchronized (wake) {
                    // A sweep runs every three seconds at most; a wake sent while a sweep is
                    // running is not kept and waits for the next timeout.
                    wake.wait(3000);
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // The listings are tab-separated; a field must not carry either
    // tabs or newlines into them.
    private static String clean(String s) {
        return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ');
    }

    // Whether the device has an audio class interface.
    private static boolean hasAudioInterface(UsbDevice d) {
        for (int i = 0; i < d.getInterfaceCount(); i++)
            if (d.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO)
                return true;
        return false;
    }

    // The lower-case vid:pid of a USB device, the same notation the
    // interface files use.
    private static String usbId(UsbDevice d) {
        return String.format(Locale.US, "%04x:%04x", d.getVendorId(), d.getProductId());
    }

    // USB sound chips some interface file asks for. Only these, and
    // sound devices a client asked to open, get permission prompts, so
    // a phone's built-in codec does not earn one just by being there.
    private static final Pattern AUDIO_CHIP = Pattern.compile(
            "^;mlink:\\s*interface=[^|]*\\|audio\\|[^|]*\\|[^|]*\\|[^|]*usb=([0-9a-fA-F]{4}):([0-9a-fA-F]{4})");

    private Set<String> wantedAudioChips() {
        Set<String> out = new HashSet<>();
        File[] files = new File(Resources.rigsDir(ctx), "interfaces").listFiles();
        // listFiles gives null when the directory is missing.
        if (files == null) return out;
        for (File f : files) {
            if (!f.getName().toLowerCase(Locale.US).endsWith(".ini")) continue;
            try (BufferedReader r = new BufferedReader(new FileReader(f))) {
                String l;
                while ((l = r.readLine()) != null) {
                    Matcher m = AUDIO_CHIP.matcher(l.trim());
                    // Lower-cased to compare with usbId.
                    if (m.find()) out.add((m.group(1) + ":" + m.group(2)).toLowerCase(Locale.US));
                }
            } catch (Exception e) {
                Log.w(TAG, "interface file " + f, e);
            }
        }
        return out;
    }

    // The plugged-in USB sound devices an interface file lists.
    private List<UsbDevice> audioChips() {
        List<UsbDevice> out = new ArrayList<>();
        Set<String> wanted = wantedAudioChips();
        // With no chip wanted, the device list is not read at all.
        if (wanted.isEmpty()) return out;
        for (UsbDevice d : usb.getDeviceList().values())
            if (hasAudioInterface(d) && wanted.contains(usbId(d)))
                out.add(d);
        return out;
    }

    // USB sound devices for the plugin to list. No serial number is
    // in it: reading one needs the permission first.
    private void writeAudioList() {
        StringBuilder sb = new StringBuilder();
        for (UsbDevice d : usb.getDeviceList().values()) {
            if (!hasAudioInterface(d)) continue;
            sb.append(usbId(d)).append('\t')
                    .append(clean(d.getDeviceName())).append('\t')
                    .append(clean(d.getProductName())).append('\t')
                    .append(permName(permState(d))).append('\n');
        }
        String s = sb.toString();
        if (s.equals(lastAudio)) return;
        try {
            File tmp = new File(audioFile.getPath() + ".part");
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(s.getBytes(StandardCharsets.UTF_8));
            }
            if (!tmp.renameTo(audioFile)) {
                Log.w(TAG, "cannot replace " + audioFile);
            } else {
                lastAudio = s;
                Log.i(TAG, "usb sound devices:\n" + s);
            }
        } catch (Exception e) {
            Log.w(TAG, "usb sound list", e);
        }
    }

    // Hands a USB sound device to the client: the OK reply carries the
    // device's file descriptor over the socket, and this side keeps
    // the connection open until the client answers or closes the
    // socket.
    private void serveAudio(LocalSocket s, InputStream in, OutputStream out, String vidpid)
            throws Exception {
        UsbDevice found = null;
        for (UsbDevice d : usb.getDeviceList().values())
            if (hasAudioInterface(d) && usbId(d).equalsIgnoreCase(vidpid)) {
                found = d;
                break;
            }
        if (found == null) {
            reply(out, "ERR no such USB sound device");
            return;
        }
        // Remember the device, so the permission queue asks for it too.
        synchronized (audioAsked) {
            audioAsked.add(found.getDeviceName());
        }
        if (!usb.hasPermission(found)) {
            int st = permState(found);
            if (st == P_DENIED) {
                reply(out, "ERR USB permission was refused (Ask again in the radio settings)");
                return;
            }
            // Never asked: ask now; the client has to try again later.
            if (st == P_NONE) requestNow(found);
            reply(out, "ERR USB permission not given yet");
            return;
        }
        UsbDeviceConnection conn = usb.openDevice(found);
        if (conn == null) {
            reply(out, "ERR cannot open the USB device");
            return;
        }
        ParcelFileDescriptor pfd = null;
        try {
            // The ParcelFileDescriptor is closed as well as the connection in the finally block
            // below.
            pfd = ParcelFileDescriptor.fromFd(conn.getFileDescriptor());
            // The descriptor rides only on the OK reply; clearing it keeps any later write from
            // carrying it again.
            s.setFileDescriptorsForSend(new FileDescriptor[]{pfd.getFileDescriptor()});
            reply(out, "OK");
            s.setFileDescriptorsForSend(null);
            // Hold the descriptor until the client answers or closes
            // the socket, at most 30 seconds.
            s.setSoTimeout(30000);
            readLine(in);
        } finally {
            if (pfd != null)
                try {
                    pfd.close();
                } catch (Exception ignored) {
                }
            conn.close();
        }
    }

    private void acceptLoop() {
        try {
            bound = new LocalSocket(LocalSocket.SOCKET_STREAM);
            bound.bind(new LocalSocketAddress(sock.getAbsolutePath(),
                    LocalSocketAddress.Namespace.FILESYSTEM));
            server = new LocalServerSocket(bound.getFileDescriptor());
        } catch (Exception e) {
            Log.e(TAG, "cannot listen on " + sock, e);
            return;
        }
        Log.i(TAG, "listening on " + sock);
        while (!stopping) {
            try {
                LocalSocket c = server.accept();
                // One thread per connection; a blocked DATA pipe holds no one else up.
                new Thread(() -> serve(c), "usbserial-conn").start();
            } catch (Exception e) {
                // Closing the listener at shutdown also lands here.
                if (!stopping) Log.w(TAG, "accept", e);
                return;
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (sb.length() >= 256) break;
            sb.append((char) c);
        }
        // Returns null only at end of stream with nothing read, and never more than 256
        // characters; a partial last line without a newline is still returned.
        return c < 0 && sb.length() == 0 ? null : sb.toString().trim();
    }

    private static void reply(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private Entry find(String name) {
        for (Entry e : enumerate()) {
            if (e.name.equals(name)) return e;
        }
        return null;
    }

    // One request per connection: a data pipe turned into the serial
    // port, a control connection for an open port, a USB sound device,
    // or a request for the BLE bridge.
    private void serve(LocalSocket s) {
        UsbSerialPort port = null;
        String name = null;
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            // At end of stream readLine gives null, which becomes the single word "null", so an
            // empty connection gets "ERR bad request" rather than a null pointer.
            String[] rq = String.valueOf(readLine(in)).split(" ");
            if (rq.length < 2) {
                reply(out, "ERR bad request");
                return;
            }
            if (rq[0].equals("CTL")) {
                UsbSerialPort ctlPort;
                synchronized (open) {
                    ctlPort = open.get(rq[1]);
                }
                if (ctlPort == null) {
                    reply(out, "ERR port not open");
                    return;
                }
                reply(out, "OK");
                String l;
                while ((l = readLine(in)) != null) {
                    String[] w = l.split(" ");
                    try {
                        // split always yields at least one word, so w[0] exists even for an empty
                        // line.
                        if (w[0].equals("BAUD") && w.length == 2) ctlPort.setBaud(Integer.parseInt(w[1]));
                        else if (w[0].equals("LINES") && w.length == 3)
                            ctlPort.setLines(w[2].equals("1"), w[1].equals("1")); // LINES <dtr> <rts>
                        else {
                            reply(out, "ERR unknown command");
                            continue;
                        }
                        reply(out, "OK");
                    } catch (Exception e) {
                        reply(out, "ERR " + e.getMessage());
                    }
                }
                return;
            }
            if (rq[0].equals("AUDIO") && rq.length == 2) {
                serveAudio(s, in, out, rq[1]);
                return;
            }
            if ((rq[0].equals("BLESCAN") || rq[0].equals("BLE")) && rq.length == 2) {
                if (ble == null) {
                    reply(out, "ERR this app has no Bluetooth bridge");
                    return;
                }
                ble.serve(s, in, out, rq);
                return;
            }
            if (!rq[0].equals("DATA") || rq.length != 3) {
                reply(out, "ERR bad request");
                return;
            }
            // The devices are probed again for every DATA request, so the name must match the
            // current listing.
            Entry e = find(rq[1]);
            if (e == null) {
                reply(out, "ERR no such USB serial port (is the adapter plugged in?)");
                return;
            }
            // Block here until the permission dialog is answered; a
            // refusal is remembered so a late grant can be reported.
            if (!waitForPermission(e.dev)) {
                // Only DATA refusals set this flag; AUDIO refusals do not.
                refusedForPermission = true;
                reply(out, "ERR USB permission was not given");
                return;
            }
            // Checked and taken in one step, so of two requests for the same port only one opens
            // it.
            synchronized (open) {
                if (open.containsKey(e.name)) {
                    reply(out, "ERR port busy");
                    return;
                }
                open.put(e.name, e.port);
            }
            name = e.name;
            port = e.port;
            UsbDeviceConnection conn = usb.openDevice(e.dev);
            if (conn == null) {
                reply(out, "ERR cannot open the USB device");
                return;
            }
            UsbSerialPort dataPort = e.port;
            try {
                // From here the port owns the connection; on failure closing the port also
                // releases it.
                dataPort.open(conn); // the connection is now the port's own
                // A non-numeric baud throws here and is answered as ERR with the exception's
                // message.
                dataPort.setBaud(Integer.parseInt(rq[2]));
                // DTR and RTS off.
                dataPort.setLines(false, false);
            } catch (Exception err) {
                dataPort.close();
                reply(out, "ERR " + err.getMessage());
                return;
            }
            reply(out, "OK");
            // Device -> pipe runs on its own thread.
            new Thread(() -> {
                byte[] buf = new byte[1024];
                try {
                    while (!stopping) {
                        int n = dataPort.read(buf, READ_WAIT_MS);
                        if (n > 0) {
                            out.write(buf, 0, n);
                            out.flush();
                        } else if (dataPort.conn == null) break; // port closed
                    }
                } catch (Exception ignored) {
                }
                // However the device side ends, the pipe ends with it: the loop below sees the
                // end of its input and releases the port, and the client sees the socket close.
                try {
                    s.shutdownInput();
                } catch (Exception ignored) {
                }
            }, "usbserial-rx").start();
            // pipe -> device runs here until the pipe closes.
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                // A failed write to the device ends the pipe and releases the port.
                if (!dataPort.write(buf, n)) break;
            }
        } catch (Exception e) {
            Log.w(TAG, "connection", e);
        } finally {
            // port is set only after the port was put in open, so an earlier failure never removes
            // a port another connection holds.
            if (port != null) {
                synchronized (open) {
                    open.remove(name);
                }
                port.close();
            }
            try {
                s.close();
            } catch (Exception ignored) {
            }
        }
    }

    // A device's permission state: the system's grant first, then our
    // own record of what was asked.
    private int permState(UsbDevice d) {
        if (usb.hasPermission(d)) return P_GRANTED;
        synchronized (perm) {
            Integer p = perm.get(d.getDeviceName());
            // A stored P_GRANTED that the system no longer reports counts as never asked, so the
            // device re-enters the queue; an unknown device is also never asked.
            return p == null || p == P_GRANTED ? P_NONE : p;
        }
    }

    private static String permName(int st) {
        return st == P_GRANTED ? "granted" : st == P_DENIED ? "denied" : st == P_PENDING ? "pending" : "none";
    }

    private void setPerm(UsbDevice d, int st) {
        synchronized (perm) {
            perm.put(d.getDeviceName(), st);
            perm.notifyAll();
        }
    }

    // Forget the devices that are no longer there.
    private void prunePerm() {
        Set<String> live = new HashSet<>();
        for (UsbDevice d : usb.getDeviceList().values()) live.add(d.getDeviceName());
        synchronized (perm) {
            perm.keySet().retainAll(live);
        }
        synchronized (audioAsked) {
            audioAsked.retainAll(live);
        }
    }

    // The devices we ask permission for: the serial adapters we drive,
    // the USB sound chips an interface file lists, and the sound
    // devices a client asked to open.
    private List<UsbDevice> drivable() {
        List<UsbDevice> out = new ArrayList<>();
        for (Entry e : enumerate())
            if (!out.contains(e.dev)) out.add(e.dev);
        for (UsbDevice d : audioChips())
            if (!out.contains(d)) out.add(d);
        Set<String> asked;
        synchronized (audioAsked) {
            asked = new HashSet<>(audioAsked);
        }
        for (UsbDevice d : usb.getDeviceList().values())
            if (asked.contains(d.getDeviceName()) && !out.contains(d))
                out.add(d);
        return out;
    }

    // Puts up the next permission dialog. While a device is pending it
    // is asked again only when seizeOrphan is set, and nothing else is
    // asked; otherwise the first device never asked is asked.
    private void askNext(boolean seizeOrphan) {
        UsbDevice orphan = null;
        UsbDevice fresh = null;
        for (UsbDevice d : drivable()) {
            int st = permState(d);
            // Only the first pending and the first never-asked device are kept; while any device
            // is pending no new dialog is started, so dialogs come one at a time.
            if (st == P_PENDING && orphan == null) orphan = d;
            if (st == P_NONE && fresh == null) fresh = d;
        }
        if (orphan != null) {
            if (seizeOrphan) requestNow(orphan);
            return;
        }
        if (fresh != null) {
            requestNow(fresh);
        }
    }

    private void requestNow(UsbDevice d) {
        setPerm(d, P_PENDING);
        try {
            // FLAG_MUTABLE lets the system fill in the device and grant extras the receiver reads.
            // The fixed request code and the same intent give back the same PendingIntent on every
            // call.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, 3,
                    new Intent(ACTION_PERMISSION).setPackage(ctx.getPackageName()),
                    PendingIntent.FLAG_MUTABLE);
            usb.requestPermission(d, pi);
        } catch (RuntimeException e) {
            // No dialog was put up: back to never asked.
            Log.w(TAG, "requestPermission", e);
            setPerm(d, P_NONE);
        }
    }

    // The app is in front again: a device left pending is asked again,
    // and the listing refreshed.
    void appResumed() {
        // A dialog may have been dismissed while the app was away; seizeOrphan re-asks the device
        // still marked pending.
        askNext(true);
        rescan();
    }

    // "Ask again in the radio settings", tapped by the person.
    void askAgain() {
        for (UsbDevice d : drivable()) {
            // A given permission stands; everything else, refusals
            // included, is asked again.
            if (permState(d) != P_GRANTED) setPerm(d, P_NONE);
        }
        askNext(true);
        rescan();
    }

    // Blocks until the device's permission is granted (true), or it is
    // refused, cannot be asked for, or a minute has passed (false).
    private boolean waitForPermission(UsbDevice d) {
        long deadline = System.currentTimeMillis() + 60_000L;
        // The perm lock is held across permState and requestNow, which lock it again on the same
        // thread; perm.wait releases it, so the receiver's setPerm can get in and notify.
        synchronized (perm) {
            while (true) {
                int st = permState(d);
                if (st == P_GRANTED) return true;
                if (st == P_DENIED) return false;
                if (st == P_NONE) {
                    requestNow(d);
                    // requestNow drops the state back to P_NONE when the dialog could not be put
                    // up; without this check the loop would ask again forever.
                    if (permState(d) == P_NONE) return false; // no dialog could be put up
                    continue;
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return false;
                try {
                    // The wait is capped at one second so the system's grant is re-read even when
                    // no broadcast wakes this thread.
                    perm.wait(Math.min(left, 1000));
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
    }

    private final BroadcastReceiver permReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // The system's answer to a permission request.
            UsbDevice d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            if (d != null) {
                setPerm(d, granted ? P_GRANTED : P_DENIED);
            } else {
                // With no device in the answer, waiters are still woken so they re-read the
                // system's grant.
                synchronized (perm) {
                    perm.notifyAll();
                }
            }
            rescan();
            // Only a grant after a refused DATA connection is reported, and the flag is cleared so
            // one refusal leads to at most one report.
            if (granted && refusedForPermission) {
                refusedForPermission = false; // one report is enough
                Runnable l = onLateGrant;
                if (l != null) l.run();
            }
            // Ask for the next device on its own thread, off the
            // receiver.
            new Thread(() -> askNext(false), "usbserial-next").start();
        }
    };
}
