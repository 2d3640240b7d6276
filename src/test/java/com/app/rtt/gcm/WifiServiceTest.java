/*
 * Checks that creating WifiService registers exactly three new receivers, for connectivity
 * changes, power connect and disconnect, and the com.app.rtt.wifichangestate action. It also
 * checks that destroying the service brings the registered-receiver count back to what it was.
 */
package com.app.rtt.gcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.app.realtimetracker.ExControl;
import com.app.realtimetracker.Receiver_NetworkChange;
import com.app.realtimetracker.Receiver_PowerConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WifiServiceTest {
    @Test
    public void registersReceiversWhileRunning() {
        Application app = RuntimeEnvironment.getApplication();
        // Snapshot taken first, so only receivers added by the service's create are counted.
        List<ShadowApplication.Wrapper> before = shadowOf(app).getRegisteredReceivers();
        ServiceController<WifiService> service = Robolectric.buildService(WifiService.class).create();
        Map<Class<?>, IntentFilter> added = new HashMap<>();
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            if (!before.contains(w)) added.put(w.getBroadcastReceiver().getClass(), w.getIntentFilter());
        assertEquals(3, added.size());
        assertTrue(added.get(Receiver_NetworkChange.class).hasAction(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(added.get(Receiver_PowerConnection.class).hasAction(Intent.ACTION_POWER_CONNECTED));
        assertTrue(added.get(Receiver_PowerConnection.class).hasAction(Intent.ACTION_POWER_DISCONNECTED));
        assertTrue(added.get(ExControl.class).hasAction("com.app.rtt.wifichangestate"));
        service.destroy();
        // Only the count is compared, so every receiver added in create must be removed in
        // destroy.
        assertEquals(before.size(), shadowOf(app).getRegisteredReceivers().size());
    }
}
