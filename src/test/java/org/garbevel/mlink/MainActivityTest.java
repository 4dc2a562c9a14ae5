package org.garbevel.mlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Insets;
import android.hardware.usb.UsbManager;
import android.view.WindowInsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());

    private String nextAction() {
        Intent i = system.getNextStartedService();
        assertEquals(DaemonService.class.getName(), i.getComponent().getClassName());
        return String.valueOf(i.getAction());
    }

    @Test public void launchAsksUnpacksStartsTheServiceAndTracksInsets() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)).setup();
        MainActivity a = c.get();
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO },
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertTrue(Station.file("rigs/interfaces/cm108.ini").isFile());
        assertEquals("null", nextAction());
        assertEquals("org.garbevel.mlink.USB_ATTACHED", nextAction());
        assertEquals("org.garbevel.mlink.USB_RESUME", nextAction());
        a.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
        assertArrayEquals(new int[] { 1, 2, 3, 4 }, new int[] { a.inset(0), a.inset(1), a.inset(2), a.inset(3) });
        c.pause().stop().destroy();
    }
}
