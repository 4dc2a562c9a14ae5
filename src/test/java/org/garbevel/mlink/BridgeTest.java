package org.garbevel.mlink;

import static org.garbevel.mlink.Station.until;
import static org.junit.Assert.assertEquals;

import java.io.File;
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

    @Test public void gpsNoFix() throws Exception {
        try (Client c = new Client(gps)) {
            assertEquals("{\"class\":\"VERSION\",\"release\":\"mlink-android\",\"proto_major\":3,\"proto_minor\":14}", c.in.readLine());
            assertEquals("{\"class\":\"TPV\",\"device\":\"android\",\"mode\":1}", c.in.readLine());
        }
    }
}
