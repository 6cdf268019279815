/*
 * Keeps a process-wide view of connectivity for two callers, an activity and a service, each
 * identified by a fixed source string. On API 24 and up, the first start registers a
 * default-network callback that writes the availability, WiFi and label fields. On those levels,
 * stop tears the callback down only once neither source remains active. Below API 24, the queries
 * instead read getActiveNetworkInfo on each call, using the ConnectivityManager fetched on the
 * first start.
 */
package network.monitor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.annotation.NonNull;

public class NetworkMonitor {
    /**
     * Created lazily by getInstance; start and stop both mutate this one shared object.
     */
    public static NetworkMonitor instance;
    public ConnectivityManager connectivityManager = null;

    // ─── Registro de orígenes activos ────────────────────────────────────────
    public final SourceTracker sourceTracker = new SourceTracker();

    // ─── Estado ───────────────────────────────────────────────────────────────
    public boolean initialized = false;
    /**
     * Written only by the network callback on API 24 and up, and reset by stop. They keep their
     * defaults until the system first reports a default network.
     */
    public boolean networkAvailable = false;
    public boolean wifiActive = false;
    public String networkLabel = "";

    /**
     * Inicia el monitoreo para un origen dado
     * ("Origen.Monitor.Activity" o "Origen.Monitor.Servicio").
     */
    public void start(@NonNull Context context, @NonNull String source) {
        // Sources are plain booleans, not counts, so two starts from the same source are undone by
        // a single stop. An unrecognised string changes no flag but still triggers the first-time
        // setup.
        sourceTracker.activate(source);

        if (!initialized) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(@NonNull Network network) {
                        super.onAvailable(network);
                        networkAvailable = true;
                    }

                    @Override
                    public void onCapabilitiesChanged(
                            @NonNull Network network,
                            @NonNull NetworkCapabilities capabilities
                    ) {
                        super.onCapabilitiesChanged(network, capabilities);
                        wifiActive = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                        // The label is reassigned only when the transport kind changes.
                        if (!networkLabel.equals(wifiActive ? "WiFi" : "Datos Móviles")) {
                            networkLabel = wifiActive ? "WiFi" : "Datos Móviles";
                        }
                    }

                    @Override
                    public void onLost(@NonNull Network network) {
                        super.onLost(network);
                        networkAvailable = false;
                    }
                };
                connectivityManager.registerDefaultNetworkCallback(networkCallback);
            }

            // Set on every API level, so later starts skip setup. Below API 24 nothing clears it,
            // because stop releases resources only on API 24 and up.
            initialized = true;
        }
    }

    /**
     * Detiene el monitoreo para un origen dado.
     * En API 24+ solo libera los recursos cuando NINGÚN origen siga activo.
     *
     * @param source "Origen.Monitor.Activity" o "Origen.Monitor.Servicio"
     */
    public void stop(@NonNull String source) {
        sourceTracker.deactivate(source);

        // Below API 24, stop only clears the source flag and leaves the ConnectivityManager in
        // place for the polling queries.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // Solo liberar si ningún origen sigue activo
            if (!sourceTracker.isActive()) {
                if (connectivityManager != null && networkCallback != null) {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                }
                initialized = false;
                connectivityManager = null;
                networkCallback = null;
                networkAvailable = false;
                wifiActive = false;
                networkLabel = "";
            }
        }
    }

    // ─── Consultas de estado ──────────────────────────────────────────────────

    /**
     * @return true si hay red disponible (cualquier tipo).
     */
    public Boolean isNetworkAvailable() {
        // Returns a boxed Boolean. On API 24 and up the value comes from the cached callback flag;
        // below that, from a fresh query.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N
                ? networkAvailable
                : hasActiveNetwork();
    }

    /**
     * @return true si la conexión activa es WiFi.
     */
    public Boolean isWifiConnected() {
        // On API 24 and up, WiFi counts only while a network is also available, because onLost
        // resets networkAvailable but not wifiActive.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N
                ? (networkAvailable && wifiActive)
                : hasActiveWifi();
    }

    public ConnectivityManager.NetworkCallback networkCallback = null;

    // ─── API < 24 ─────────────────────────────────────────────────────────────

    public final boolean hasActiveWifi() {
        // Returns false before the first start, when no ConnectivityManager has been fetched yet.
        if (connectivityManager == null) return false;
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null
                && info.isConnectedOrConnecting()
                && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public final boolean hasActiveNetwork() {
        if (connectivityManager == null) return false;
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    // ─── Singleton ────────────────────────────────────────────────────────────

    public static NetworkMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkMonitor();
        }
        return instance;
    }

    // ─── Tracker interno ──────────────────────────────────────────────────────

    /**
     * Registra qué orígenes están activos y decide cuándo es seguro
     * liberar los recursos del monitor.
     */
    public static class SourceTracker {
        public boolean serviceActive = false;
        public boolean activityActive = false;

        public void activate(@NonNull String source) {
            switch (source) {
                case "Origen.Monitor.Servicio" -> serviceActive = true;
                case "Origen.Monitor.Activity" -> activityActive = true;
            }
        }

        public void deactivate(@NonNull String source) {
            switch (source) {
                case "Origen.Monitor.Servicio" -> serviceActive = false;
                case "Origen.Monitor.Activity" -> activityActive = false;
            }
        }

        public boolean isActive() {
            return serviceActive || activityActive;
        }
    }
}
