/*
 * Tests NetworkMonitor's reference counting of named sources. Starting registers a single
 * default-network callback, which the tests fetch from the shadow ConnectivityManager and call by
 * hand with shadow networks and capabilities. Stopping the last source unregisters the callback
 * and clears availability.
 */
package network.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager holds the registered callbacks, which the tests call as the
     * system would.
     */
    private final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    @Test
    public void followsTheDefaultNetworkUntilTheLastSourceStops() {
        NetworkMonitor monitor = new NetworkMonitor();
        monitor.start(context, "Origen.Monitor.Activity");
        monitor.start(context, "Origen.Monitor.Servicio");
        // Two sources share one callback: the second start does not register again.
        assertEquals(1, shadowOf(manager).getNetworkCallbacks().size());
        ConnectivityManager.NetworkCallback callback = shadowOf(manager).getNetworkCallbacks().iterator().next();
        Network network = ShadowNetwork.newInstance(1);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

        callback.onAvailable(network);
        callback.onCapabilitiesChanged(network, wifi);
        assertTrue(monitor.isNetworkAvailable());
        assertTrue(monitor.isWifiConnected());

        // Capabilities with no transport types are not Wi-Fi, and the label falls back to mobile
        // data.
        callback.onCapabilitiesChanged(network, ShadowNetworkCapabilities.newInstance());
        assertFalse(monitor.isWifiConnected());
        assertEquals("Datos Móviles", monitor.networkLabel);

        monitor.stop("Origen.Monitor.Activity");
        // With one source left, both the callback and the state stay in place.
        assertTrue(monitor.isNetworkAvailable());
        monitor.stop("Origen.Monitor.Servicio");
        assertFalse(monitor.isNetworkAvailable());
        assertTrue(shadowOf(manager).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void aLostNetworkIsNeitherAvailableNorWifi() {
        NetworkMonitor monitor = new NetworkMonitor();
        monitor.start(context, "Origen.Monitor.Servicio");
        ConnectivityManager.NetworkCallback callback = shadowOf(manager).getNetworkCallbacks().iterator().next();
        Network network = ShadowNetwork.newInstance(2);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        callback.onAvailable(network);
        callback.onCapabilitiesChanged(network, wifi);

        // Losing the same network clears both availability and Wi-Fi, even though Wi-Fi was
        // reported just before.
        callback.onLost(network);

        assertFalse(monitor.isNetworkAvailable());
        assertFalse(monitor.isWifiConnected());
        // Stopping the only source unregisters the callback.
        monitor.stop("Origen.Monitor.Servicio");
    }
}
