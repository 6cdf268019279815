/*
 * Finds a song cover in two HTTP steps on a single worker thread and hands the outcome back on the
 * main thread. search normalizes the title, then the worker queries the search service and reads
 * the image address from its JSON answer. It downloads and decodes that image and posts title,
 * bitmap and address to the listener through the main-looper handler. Every failure inside the
 * worker collapses into a null result, so each submitted search reaches the listener once.
 */
package app.covers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import brivorio.miradiode.R;
import network.http.HttpGetRequest;
import network.http.HttpResponse;
import prefs.PrefsStore;

/**
 * Looks up the cover of a song title. The cover search service, whose address is the string
 * urlBuscadorCaratulas (or the preference of that name), is asked GET address?q=title and answers {"image": "cover address"}; the
 * image at that address is the cover.
 */
public class CoverSearcher {
    public final Context context;
    public final CoverSearchListener listener;
    // One worker thread, so the results come in the order of the searches.
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());

    public CoverSearcher(Context context, CoverSearchListener listener) {
        // Keeps the application context, so a pending search holds no reference to the caller's
        // screen.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * Searches in the background and always reports to the listener, with null cover and url when
     * none was found. The title is searched and reported without its accents: "Canción" becomes
     * "Cancion".
     */
    public void search(String title) {
        // NFD splits each accented letter into its base letter plus combining marks, and the ASCII
        // filter then drops the marks along with any other non-ASCII character, such as an emoji.
        final String titulo = Normalizer.normalize(title, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
        executor.execute(() -> {
            Bitmap cover = null;
            String url = null;
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("q", titulo);
                // The base address is the preference urlBuscadorCaratulas when one is set, else the string of that name.
                String direccion = PrefsStore.getPreferences(context).getString("urlBuscadorCaratulas", context.getString(R.string.urlBuscadorCaratulas));
                HttpResponse response = new HttpGetRequest(direccion, params).execute();
                // Any other status or a null body leaves cover and url both null.
                if (response.getCode() == HttpURLConnection.HTTP_OK && response.getBody() != null) {
                    url = JsonParser.parseString(response.getBody()).getAsJsonObject().get("image").getAsString();
                    // The image comes through the same HTTPS connections as the answer.
                    try (InputStream imagen = new URL(url).openStream()) {
                        cover = BitmapFactory.decodeStream(imagen);
                    }
                }
            } catch (Exception e) {
                // No answer, an answer without an image, or an image that does not load: no cover.
            }
            final Bitmap caratula = cover;
            // The address is reported only beside a decoded image; BitmapFactory returns null for
            // data it cannot decode, and then the url is dropped too.
            final String caratulaUrl = cover != null ? url : null;
            handler.post(() -> listener.onCoverFound(titulo, caratula, caratulaUrl));
        });
    }
}
