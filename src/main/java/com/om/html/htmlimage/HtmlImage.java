package com.om.html.htmlimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An ImageView that shows the picture at an address (file: URI, plain path, http: or https:).
 * Pictures are fetched one at a time on Html.service, decoded with BitmapFactory and kept in a
 * cache shared by every HtmlImage, keyed by address.
 */
public class HtmlImage extends ImageView implements Html {

    private static final String TAG = "HtmlImage";

    private static final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    /**
     * The address last asked for. A late answer for an older address is not shown, so a recycled
     * list row keeps the picture of its current item.
     */
    private String srcUrl;

    public interface LoadImageListener {
        void post(Bitmap bitmap, String url);
    }

    public HtmlImage(Context context) {
        super(context);
    }

    public HtmlImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addService(Runnable runnable) {
        service.execute(runnable);
    }

    public boolean isLoaded(String url) {
        return url != null && cache.containsKey(url);
    }

    public void setSrcUrl(String url) {
        setSrcUrl(url, null);
    }

    /**
     * Shows the picture at url, from the cache when it is there, else after fetching it. The
     * listener, when given, is called later on the main thread, after the picture is set, with a
     * null bitmap when url is null or can't be read.
     */
    public void setSrcUrl(final String url, final LoadImageListener listener) {
        srcUrl = url;
        if (url == null) {
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.post(null, null);
                    }
                });
            }
            return;
        }
        final Bitmap cached = cache.get(url);
        if (cached != null) {
            setImageBitmap(cached);
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.post(cached, url);
                    }
                });
            }
            return;
        }
        addService(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url);
                if (bitmap != null)
                    cache.put(url, bitmap);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && url.equals(srcUrl))
                            setImageBitmap(bitmap);
                        if (listener != null)
                            listener.post(bitmap, url);
                    }
                });
            }
        });
    }

    // runs on Html.service; null when the address can't be read or decoded
    private static Bitmap load(String url) {
        InputStream in = null;
        try {
            if (url.startsWith("http:") || url.startsWith("https:")) {
                in = new URL(url).openStream();
            } else if (url.startsWith("file:")) {
                in = new FileInputStream(Uri.parse(url).getPath());
            } else {
                in = new FileInputStream(url);
            }
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null)
                Log.e(TAG, "load: not a picture: " + url);
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "load: " + url + " " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, "load: close " + e);
                }
            }
        }
    }
}
