package org.garbevel.mlink.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/** Stand-in for a USB serial adapter with a loopback plug on its data lines, as on a bench: a
 * shadow of UsbDeviceConnection. Claims keep the claimed set; each control request is recorded
 * in CONTROLS and answered with its data length; bytes sent on a bulk OUT endpoint come back on
 * the bulk IN endpoint of the same number (an FTDI chip puts its two status bytes before each
 * packet), and a bulk IN read waits up to its timeout, giving 0 bytes when nothing came.
 * plug() puts such a device (or a USB sound device) on Robolectric's ShadowUsbManager. */
@Implements(UsbDeviceConnection.class)
public class ShadowSerialAdapter {
    /** An interface of a plugged device: class and subclass; data interfaces get bulk endpoints. */
    public static final int[] VENDOR = {UsbConstants.USB_CLASS_VENDOR_SPEC, 0},
            ACM = {UsbConstants.USB_CLASS_COMM, 2}, CDC_DATA = {UsbConstants.USB_CLASS_CDC_DATA, 0},
            AUDIO = {UsbConstants.USB_CLASS_AUDIO, 1};
    public static final int PACKET = 64;

    /** One control request as the adapter saw it. */
    public static final class Control {
        public final int requestType, request, value, index;
        public final byte[] data;

        Control(int requestType, int request, int value, int index, byte[] data) {
            this.requestType = requestType; this.request = request; this.value = value; this.index = index; this.data = data;
        }
    }

    /** Every control request any adapter received, in order. */
    public static final List<Control> CONTROLS = Collections.synchronizedList(new ArrayList<>());

    @RealObject private UsbDeviceConnection real;
    private final Set<Integer> claimed = new HashSet<>();
    /** Bytes sent out on each endpoint number, waiting to come back in. */
    private final Map<Integer, ByteArrayOutputStream> loops = new HashMap<>();

    /** Plugs a device with the given interfaces in, its permission not yet granted. */
    public static UsbDevice plug(String name, int vid, int pid, String version, int[]... ifaces) {
        UsbConfiguration config = new UsbConfiguration(1, "config", 0x80, 50);
        UsbInterface[] list = new UsbInterface[ifaces.length];
        for (int i = 0; i < ifaces.length; i++) {
            list[i] = new UsbInterface(i, 0, "iface" + i, ifaces[i][0], ifaces[i][1], 0);
            boolean data = ifaces[i] == VENDOR || ifaces[i] == CDC_DATA;
            list[i].setEndpoints(data ? new UsbEndpoint[] {
                    new UsbEndpoint(0x80 | (i + 1), UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0),
                    new UsbEndpoint(i + 1, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0)} : new UsbEndpoint[0]);
        }
        config.setInterfaces(list);
        String serial = "SN" + name.hashCode();
        UsbDevice d = new UsbDevice.Builder(name, vid, pid, 0, 0, 0, "Bench", "Adapter " + pid, version,
                new UsbConfiguration[] {config}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return serial; }
                });
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(d, false);
        return d;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        synchronized (claimed) { return claimed.add(intf.getId()) || force; }
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        synchronized (claimed) { return claimed.remove(intf.getId()); }
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        CONTROLS.add(new Control(requestType, request, value, index,
                buffer == null ? new byte[0] : java.util.Arrays.copyOf(buffer, length)));
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        ByteArrayOutputStream loop;
        synchronized (loops) { loop = loops.computeIfAbsent(endpoint.getEndpointNumber(), k -> new ByteArrayOutputStream()); }
        synchronized (loop) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                loop.write(buffer, offset, length);
                loop.notifyAll();
                return length;
            }
            long end = System.currentTimeMillis() + timeout;
            try {
                for (long left = timeout; loop.size() == 0 && left > 0; left = end - System.currentTimeMillis()) loop.wait(left);
            } catch (InterruptedException e) {
                return -1;
            }
            boolean ftdi = ReflectionHelpers.<UsbDevice>getField(real, "mDevice").getVendorId() == 0x0403;
            byte[] have = loop.toByteArray();
            int taken = 0, n = 0;
            while (taken < have.length && n < length - (ftdi ? 2 : 0)) {
                if (ftdi) { buffer[offset + n++] = 0x01; buffer[offset + n++] = 0x60; }
                int chunk = Math.min(Math.min(have.length - taken, length - n), ftdi ? PACKET - 2 : length);
                System.arraycopy(have, taken, buffer, offset + n, chunk);
                taken += chunk;
                n += chunk;
            }
            loop.reset();
            loop.write(have, taken, have.length - taken);
            return n;
        }
    }
}
