/*
 * Checks InternetConnectionCheck's reports for the network states that the ConnectivityManager
 * shadow can give. check starts a check and polls ifChecked every 10 ms for up to 500 tries, about
 * five seconds, and fails if it never completes. The default shadow network is expected to report
 * connected with error code 0. No active network gives 100, and a disconnected Wi-Fi network gives
 * 101.
 */
package com.bellator.internetConnectionCheckLibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

// google.com resolves to this machine through the hosts file that surefire gives.
@RunWith(RobolectricTestRunner.class)
public class InternetConnectionCheckTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void check() throws InterruptedException {
        // The second argument is true here, while StartExample passes false.
        InternetConnectionCheck.checkConnection(context, true);
        for (int i = 0; i < 500 && !InternetConnectionCheck.ifChecked(); i++) {
            Thread.sleep(10);
        }
        assertTrue(InternetConnectionCheck.ifChecked());
    }

    private ShadowConnectivityManager network() {
        return shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    @Test
    public void connectedNetworkWithAResolvingHostIsConnected() throws Exception {
        check();
        assertTrue(InternetConnectionCheck.ifConnectionExists());
        assertEquals(0, InternetConnectionCheck.getErrorCode());
    }

    @Test
    public void missingOrUnconnectedNetworkGivesItsErrorCode() throws Exception {
        // A null active network is expected to give error code 100.
        network().setActiveNetworkInfo(null);
        check();
        assertFalse(InternetConnectionCheck.ifConnectionExists());
        assertEquals(100, InternetConnectionCheck.getErrorCode());

        // A Wi-Fi network in the DISCONNECTED state is expected to give 101 instead of 100.
        network().setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        check();
        assertFalse(InternetConnectionCheck.ifConnectionExists());
        assertEquals(101, InternetConnectionCheck.getErrorCode());
    }
}
