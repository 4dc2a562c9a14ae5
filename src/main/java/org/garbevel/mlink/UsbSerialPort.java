/*
 * Turns one USB interface into a serial port for CP210x, FTDI or CDC-ACM chips. probe walks a
 * device's interfaces and builds one driver for each interface it recognizes. The caller then
 * hands a connection to open, which claims the interface, picks its bulk endpoints and runs the
 * chip's init. After that, setBaud, setLines, read and write all use the shared conn and
 * endpoints. Subclasses differ in the control requests they send, and FTDI also strips packet
 * headers on read.
 */
package org.garbevel.mlink;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/////////////////////
// Generic USB serial port (CP210x / FTDI / CDC-ACM)
abstract class UsbSerialPort {

    static final int TIMEOUT_MS = 500;

    final UsbDevice device;
    final UsbInterface iface;
    UsbDeviceConnection conn;
    UsbEndpoint in, out;
    /**
     * Mirror of the last values passed to setLines; each subclass stores them before sending its
     * request.
     */
    boolean rts, dtr;

    UsbSerialPort(UsbDevice d, UsbInterface i) { device = d; iface = i; }

    /**
     * wIndex for control requests; CdcAcm overrides it to address its communications interface
     * instead.
     */
    int ctlIndex() { return iface.getId(); }

    void open(UsbDeviceConnection c) throws IOException {
        conn = c;
        if (!c.claimInterface(iface, true)) throw new IOException("cannot claim the USB interface");
        // Any non-IN bulk endpoint becomes out, and if several bulk endpoints share a direction,
        // the last one scanned wins.
        for (int i = 0; i < iface.getEndpointCount(); i++) {
            UsbEndpoint ep = iface.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep; else out = ep;
            }
        }
        if (in == null || out == null) throw new IOException("no bulk endpoints");
        init();
    }

    void close() {
        // Lines are dropped before release; any exception here ends the try and is ignored, and
        // conn is nulled in every case.
        try { if (conn != null) { setLines(false, false); conn.releaseInterface(iface); conn.close(); } }
        catch (Exception ignored) {}
        conn = null;
    }

    abstract String chip();
    abstract void init() throws IOException;
    abstract void setBaud(int baud) throws IOException;
    abstract void setLines(boolean rts, boolean dtr) throws IOException;

    /** Read payload bytes; a failed transfer reads as 0 bytes. */
    int read(byte[] dst, int timeoutMs) {
        // A timeout and a failure both read as 0, so callers cannot tell them apart.
        int n = conn.bulkTransfer(in, dst, dst.length, timeoutMs);
        return n < 0 ? 0 : n;
    }

    boolean write(byte[] buf, int len) {
        // Writes in pieces of eight max-size packets, e.g. 512 bytes for 64-byte packets. A short
        // transfer advances off by only n, so the next piece resends from there. A len of 0
        // returns true with no transfer.
        int off = 0, chunk = out.getMaxPacketSize() * 8;
        while (off < len) {
            byte[] part = java.util.Arrays.copyOfRange(buf, off, Math.min(len, off + chunk));
            int n = conn.bulkTransfer(out, part, part.length, 2000);
            if (n <= 0) return false;
            off += n;
        }
        return true;
    }

    // controlTransfer wrapper that turns a < 0 return into an IOException.
    int ctl(int rt, int req, int value, int index, byte[] buf) throws IOException {
        // A null buf is sent as a zero-length request.
        int n = conn.controlTransfer(rt, req, value, index, buf,
            buf == null ? 0 : buf.length, 2000);
        if (n < 0) throw new IOException("USB control request " + req + " failed");
        return n;
    }

    // Chip-specific implementations

    /**
     * CP210x (Silicon Labs), VID 0x10C4, interface class 0xFF.
     * Control requests go to the interface id.
     */
    static final class Cp210x extends UsbSerialPort {
        Cp210x(UsbDevice d, UsbInterface i) { super(d, i); }
        @Override String chip() { return "CP210x"; }
        @Override void init() throws IOException {
            ctl(0x41, 0x00, 0x0001, ctlIndex(), null);      // IFC_ENABLE
            ctl(0x41, 0x03, 0x0800, ctlIndex(), null);      // 8N1
        }
        @Override void setBaud(int b) throws IOException {
            // Baud rate as a 32-bit little-endian value.
            byte[] d = { (byte)b, (byte)(b>>8), (byte)(b>>16), (byte)(b>>24) };
            ctl(0x41, 0x1E, 0, ctlIndex(), d);              // SET_BAUDRATE
        }
        @Override void setLines(boolean r, boolean d) throws IOException {
            rts = r; dtr = d;
            ctl(0x41, 0x07, (r?0x02:0) | (d?0x01:0) | 0x0100 | 0x0200, ctlIndex(), null);
        }
    }

    /**
     * FTDI, VID 0x0403. Strips the 2-byte modem-status header on every packet.
     * Control index = port.
     */
    static final class Ftdi extends UsbSerialPort {
        private final boolean multi; private final int port;
        Ftdi(UsbDevice d, UsbInterface i, int ordinal) {
            // On multi-interface chips the port index is the probe ordinal plus 1;
            // single-interface chips use 0.
            super(d, i); multi = d.getInterfaceCount() > 1;
            port = multi ? ordinal + 1 : 0;
        }
        @Override String chip() { return "FTDI"; }
      	// bcdDevice 7.xx to 9.xx: high-speed chips, which are not handled here
        static boolean highSpeed(UsbDevice d) {
            String v = d.getVersion();
            return v != null && (v.startsWith("7.") || v.startsWith("8.") || v.startsWith("9."));
        }
        @Override void init() throws IOException {
            ctl(0x40, 0, 0, port, null);                    // RESET
            ctl(0x40, 4, 0x0008, port, null);               // 8N1
        }
        @Override void setBaud(int b) throws IOException {
            // Divisor in eighths of the 3 MHz base clock
            long div = (24_000_000L + b / 2) / b, e = div & 7;
            int frac = new int[]{0,3,2,4,1,5,6,7}[(int) e];
            // The low two bits of frac go in value bits 14 to 15, and its third bit goes in index
            // bit 8 (multi) or bit 0.
            ctl(0x40, 3, ((int) (div >> 3) & 0x3FFF) | ((frac & 3) << 14),
                ((frac >> 2) & 1) << (multi ? 8 : 0) | port, null);
        }
        @Override void setLines(boolean r, boolean d) throws IOException {
            rts = r; dtr = d;
            ctl(0x40, 1, (r?0x02:0) | (d?0x01:0) | 0x0100 | 0x0200, port, null);
        }
        @Override int read(byte[] dst, int timeoutMs) {
            // Each USB packet carries 2 modem bytes followed by payload
            int mp = in.getMaxPacketSize();
            // This allows two header bytes per packet's payload plus one extra packet, so the
            // payload never outgrows dst. Example: 256 with 64-byte packets gives 256 + 5 * 2 = 266.
            byte[] pkt = new byte[dst.length + (dst.length / (mp - 2) + 1) * 2];
            int n = conn.bulkTransfer(in, pkt, pkt.length, timeoutMs);
            // Two bytes or fewer is a bare header with no payload.
            if (n <= 2) return 0;
            int out = 0;
            // Walks the buffer one max-size packet at a time, with min handling a short final
            // packet. The first two bytes of each packet are skipped.
            for (int off = 0; off < n; off += mp) {
                int len = Math.min(mp, n - off);
                if (len > 2) { System.arraycopy(pkt, off + 2, dst, out, len - 2); out += len - 2; }
            }
            return out;
        }
    }

    /**
     * CDC-ACM: raw bulk data, standard line coding.
     * Control index = the Communications interface
     */
    static final class CdcAcm extends UsbSerialPort {
        private final UsbInterface comm;
        CdcAcm(UsbDevice d, UsbInterface data, UsbInterface commIface) { super(d, data); comm = commIface; }
        @Override String chip() { return "CDC-ACM"; }
        @Override int ctlIndex() { return comm.getId(); }
        @Override void init() throws IOException {
            // The data interface was already claimed by open; this also claims the communications
            // interface that control requests go to.
            if (!conn.claimInterface(comm, true)) throw new IOException("cannot claim the control interface");
        }
        @Override void setBaud(int b) throws IOException {
            // CDC line coding layout: rate as 4 little-endian bytes, then stop-bit format 0 (one
            // stop bit), parity 0 (none) and 8 data bits.
            byte[] lc = { (byte)b, (byte)(b>>8), (byte)(b>>16), (byte)(b>>24), 0,0, 8 };
            ctl(0x21, 0x20, 0, ctlIndex(), lc);            // SET_LINE_CODING
        }
        @Override void setLines(boolean r, boolean d) throws IOException {
            rts = r; dtr = d;   // keep our own mirror of the line state
            // In SET_CONTROL_LINE_STATE, bit 0 is DTR and bit 1 is RTS.
            ctl(0x21, 0x22, (d?0x01:0) | (r?0x02:0), ctlIndex(), null);
        }
    }

    // Probe: instantiate the right driver for each supported interface.
    static List<UsbSerialPort> probe(UsbDevice dev) {
        List<UsbSerialPort> ports = new ArrayList<>();
        int vid = dev.getVendorId();
        for (int n = 0; n < dev.getInterfaceCount(); n++) {
            UsbInterface ifc = dev.getInterface(n);
            if (vid == 0x10C4 && ifc.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC) {
                ports.add(new Cp210x(dev, ifc));
            } else if (vid == 0x0403 && ifc.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC
                     && !Ftdi.highSpeed(dev)) {
                // ports.size() counts the ports already found on this device and serves as the
                // FTDI ordinal.
                ports.add(new Ftdi(dev, ifc, ports.size()));
            } else if (ifc.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                UsbInterface comm = null;
                // Picks the ACM communications interface with the highest id below the data
                // interface's id. For example, data id 3 with candidates 0 and 2 picks 2.
                for (int j = 0; j < dev.getInterfaceCount(); j++) {
                    UsbInterface c = dev.getInterface(j);
                    if (c.getInterfaceClass() == UsbConstants.USB_CLASS_COMM
                        && c.getInterfaceSubclass() == 2    // ACM
                        && c.getId() < ifc.getId()
                        && (comm == null || c.getId() > comm.getId())) comm = c;
                }
                // A CDC data interface with no such communications interface is skipped.
                if (comm != null) ports.add(new CdcAcm(dev, ifc, comm));
            }
        }
        return ports;
    }
}
