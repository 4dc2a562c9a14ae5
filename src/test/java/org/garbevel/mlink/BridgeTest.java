package org.garbevel.mlink;

import static org.garbevel.mlink.Station.until;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import java.io.File;
import org.garbevel.mlink.stubs.ShadowSerialAdapter;
import org.robolectric.RuntimeEnvironment;
import org.garbevel.mlink.stubs.ShadowLocalSocketImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The bridges, reached through the service's real sockets. Method names stay short: the socket
 * path, under a temp dir named after the test, must fit in 108 bytes. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private ServiceController<DaemonService> service;
    private final File sock = Station.file("usbserial.sock");
    private final File gps = new File(ShadowLocalSocketImpl.ABSTRACT_DIR, PhoneGps.NAME);

    @Before public void start() throws Exception {
        service = Robolectric.buildService(DaemonService.class).create();
        until("the sockets", () -> sock.exists() && gps.exists());
    }

    @After public void stop() { service.destroy(); }

    @Test public void noPort() throws Exception {
        try (Client c = new Client(sock)) {
            assertEquals("ERR no such USB serial port (is the adapter plugged in?)", c.ask("DATA usb:nope 9600"));
        }
    }

    /** The system's answer to the permission dialog: the grant, and the permission broadcast. */
    private static void answer(UsbDevice d, boolean granted) {
        if (granted) usb().grantPermission(d);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("org.garbevel.mlink.USB_PERMISSION")
                .setPackage("org.garbevel.mlink").putExtra(UsbManager.EXTRA_DEVICE, d)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    private static UsbManager usb() { return RuntimeEnvironment.getApplication().getSystemService(UsbManager.class); }

    @Test public void loop() throws Exception {
        UsbDevice d = ShadowSerialAdapter.plug("/dev/bus/usb/001/002", 0x10c4, 0xea60, "1.00", ShadowSerialAdapter.VENDOR);
        try (Client data = new Client(sock)) {
            data.send("DATA usb:10c4:ea60:0 9600\n".getBytes());
            until("the permission dialog", () -> Station.read("usb_serial.txt").contains("pending"));
            answer(d, true);
            until("the grant", () -> Station.read("usb_serial.txt").contains("granted"));
            assertEquals("OK", data.in.readLine());
            assertEquals("hello", data.ask("hello"));
            try (Client ctl = new Client(sock)) {
                assertEquals("OK", ctl.ask("CTL usb:10c4:ea60:0"));
                assertEquals("OK", ctl.ask("LINES 1 0"));
            }
            ShadowSerialAdapter.Control last = ShadowSerialAdapter.CONTROLS.get(ShadowSerialAdapter.CONTROLS.size() - 1);
            assertEquals(0x07, last.request); // SET_MHS
            assertEquals(0x0301, last.value);  // DTR on, RTS off, both masked in
        }
    }

    @Test public void gpsNoFix() throws Exception {
        try (Client c = new Client(gps)) {
            assertEquals("{\"class\":\"VERSION\",\"release\":\"mlink-android\",\"proto_major\":3,\"proto_minor\":14}", c.in.readLine());
            assertEquals("{\"class\":\"TPV\",\"device\":\"android\",\"mode\":1}", c.in.readLine());
        }
    }
}
