package org.garbevel.mlink;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DaemonServiceTest {
    @Test public void noteCarriesTheCollapsedLayout() {
        ServiceController<DaemonService> c = Robolectric.buildService(DaemonService.class).create();
        Notification n = Shadows.shadowOf(c.get()).getLastForegroundNotification();
        assertEquals(R.layout.note_collapsed, n.contentView.getLayoutId());
        c.destroy();
    }
}
