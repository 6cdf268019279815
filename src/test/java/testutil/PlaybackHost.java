/*
 * Sets up what playback needs on a Robolectric host. It registers an MP3 decoder that copies input
 * to output, builds a RadioServer that streams the app's alarm asset, and writes featured-station
 * files before loading them through StationManager. It also reports a Wi-Fi or mobile network to
 * every registered callback. until() advances the looper in small steps so that the player's
 * threads and main-thread callbacks can both make progress.
 */
package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import app.radio.StationManager;
import app.settings.AppSettings;
import radio.RadioServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The device around the player: an MP3 decoder (Robolectric's media codec shadows, passing the data through), the
 * network, and a radio station (the stand-in radio server streaming the app's alarma.mp3, 32 kbps).
 */
public final class PlaybackHost implements AutoCloseable {
    public final Context context = RuntimeEnvironment.getApplication();
    public final RadioServer radio;

    public PlaybackHost() throws Exception {
        // Clears the decoder lookup cache so that the codec registered below is found, rather than
        // a result cached earlier.
        MediaCodecUtil.clearDecoderInfoCache();
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.mp3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()).build());
        // Both buffers are 64 KiB, and the callback copies input to output unchanged.
        ShadowMediaCodec.addDecoder("host.mp3.decoder", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
        try (InputStream in = context.getAssets().open("alarma.mp3")) {
            // The whole asset is read into memory, and the input stream is closed once the server
            // holds the bytes.
            radio = new RadioServer(in.readAllBytes(), 32);
        }
    }

    /** The station files as an update leaves them: featured stations 1.. with these stream URLs, then loaded. */
    public void putStations(String... streamUrls) throws Exception {
        StringBuilder featured = new StringBuilder("<Contenido>");
        for (int i = 0; i < streamUrls.length; i++) {
            // Ids and names count from 1, so the first URL becomes station 1, "Radio 1".
            featured.append("<Emisora><Id>").append(i + 1).append("</Id><Nombre>Radio ").append(i + 1)
                    .append("</Nombre><Comentario>Musik</Comentario><PaginaWeb>https://radio").append(i + 1)
                    .append(".example</PaginaWeb><UrlImagen>https://stations.invalid/logo.png</UrlImagen><UrlStream>")
                    .append(streamUrls[i].replace("&", "&amp;")).append("</UrlStream><NewUrlStream>-</NewUrlStream><Favorito>0</Favorito></Emisora>");
        }
        File dir = new File(context.getFilesDir(), "Emisoras");
        dir.mkdirs();
        Files.writeString(new File(dir, "destacadas.xml").toPath(), featured + "</Contenido>");
        Files.writeString(new File(dir, "locales.xml").toPath(), "<Contenido></Contenido>");
        Files.writeString(new File(dir, "favoritas.xml").toPath(), "<Contenido></Contenido>");
        AppSettings.getInstance().setUltActualizacion(context, System.currentTimeMillis());
        // The wait ends only when the featured list is ready and row 0 has a view, which means the
        // list has been laid out.
        StationManager.getInstance().refreshAsync(context);
        AppLauncher.idleUntil(() -> StationManager.getInstance().isFeaturedReady() && featuredRow(0) != null);
    }

    /** The default network comes up, on Wi-Fi or on mobile data, as the system reports it to registered callbacks. */
    public void connect(boolean wifi) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every call reports network 1, so a later call changes the same network's transport
        // instead of adding another network.
        Network network = ShadowNetwork.newInstance(1);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        // Each callback is told the network is available before it gets the capabilities, the
        // order NetworkMonitorTest also uses.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(network);
            callback.onCapabilitiesChanged(network, capabilities);
        }
    }

    public View featuredRow(int position) {
        RecyclerView.LayoutManager rows = StationManager.getInstance().linearFeaturedManager;
        // Null both before the layout manager exists and while that row has no view.
        return rows == null ? null : rows.findViewByPosition(position);
    }

    /** Lets the clock run in 10 ms steps (the player's threads work on it) until the condition holds, 60 s of it at most. */
    public static void until(BooleanSupplier condition) {
        // The condition is checked before every step, so a condition that already holds returns
        // without moving the clock.
        for (int step = 0; !condition.getAsBoolean(); step++) {
            // 6000 steps of 10 ms give 60 s of looper time, not of wall time.
            if (step == 6000) {
                throw new AssertionError("condition not reached in 60 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // A 2 ms real sleep lets the player's threads run between clock steps.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public void close() throws Exception {
        radio.close();
    }
}
