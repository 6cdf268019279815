/*
 * Loads images into views through one shared Picasso instance built over an in-memory LRU cache
 * and a 50 MiB OkHttp disk cache in the "picasso-cache" folder of the app's cache directory.
 * getInstance creates that instance on first use from the application context, and every later
 * call returns it. load rounds the image's corners and, while the save-images setting is off,
 * keeps the result out of both caches. clearMemory and clearDiskCache empty the same two cache
 * objects that Picasso was built with, so the next load fetches the image again.
 */
package images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.widget.ImageView;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.IOException;

import app.settings.AppSettings;
import okhttp3.Cache;
import okhttp3.OkHttpClient;

/**
 * Loads the station and group images with one Picasso instance, which keeps them in a memory
 * cache and a disk cache of its own.
 */
public class ImageLoader {
    /**
     * Null until the first getInstance call, which sets it; every later call returns this one
     * object.
     */
    public static ImageLoader instance;

    public final Context context;
    public final LruCache memoryCache;
    public final Cache diskCache;
    public final Picasso picasso;

    public ImageLoader(Context context) {
        this.context = context;
        memoryCache = new LruCache(context);
        // The size cap is in bytes: 50 × 1024 × 1024 = 52,428,800. OkHttp evicts older responses
        // beyond it.
        diskCache = new Cache(new File(context.getCacheDir(), "picasso-cache"), 50L * 1024 * 1024);
        picasso = new Picasso.Builder(context)
                .memoryCache(memoryCache)
                .downloader(new OkHttp3Downloader(new OkHttpClient.Builder().cache(diskCache).build()))
                .build();
    }

    public static ImageLoader getInstance(Context ctx) {
        if (instance == null) {
            // The application context is kept, not the caller's, because this instance lives as
            // long as the process and must not hold on to a screen.
            instance = new ImageLoader(ctx.getApplicationContext());
        }
        return instance;
    }

    public Picasso getPicasso() {
        return picasso;
    }

    /**
     * Shows the image at url in view with its corners rounded by radius pixels. With the save
     * images setting off, the image is kept in neither cache.
     */
    public void load(String url, ImageView view, int radius) {
        // Each request gets a new RoundedCorners, so Picasso tells cached results apart by the
        // transformation's key and not by the object.
        RequestCreator request = picasso.load(url).transform(new RoundedCorners(radius));
        if (!AppSettings.getInstance().getGuardarImagenes(context)) {
            // NO_STORE on both policies keeps the bitmap out of the LRU cache and the response out
            // of the disk cache. An image that is already cached can still be shown from there.
            request.memoryPolicy(MemoryPolicy.NO_STORE).networkPolicy(NetworkPolicy.NO_STORE);
        }
        request.into(view);
    }

    public void clearMemory() {
        memoryCache.clear();
    }

    public void clearDiskCache() {
        try {
            // evictAll may fail with an IOException. The exception is dropped, so callers get no
            // sign of it.
            diskCache.evictAll();
        } catch (IOException e) {
            // The cache stays as it is.
        }
    }

    public static class RoundedCorners implements Transformation {
        public final int radius;

        public RoundedCorners(int radius) {
            this.radius = radius;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            // A new ARGB_8888 bitmap of the same size, so the corners cut away by the rounded
            // rectangle stay transparent.
            Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // CLAMP on both axes stretches the edge pixels if the shape goes past the source. Here
            // the shape is exactly the source's size.
            paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            new Canvas(output).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
            // Picasso expects the source to be recycled once a new bitmap is returned.
            source.recycle();
            return output;
        }

        @Override
        public String key() {
            // The key must change with the radius: images rounded by 8 and by 16 pixels get
            // "rounded-8" and "rounded-16" and never share a memory-cache entry.
            return "rounded-" + radius;
        }
    }
}
