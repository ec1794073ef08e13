package com.dalvavan.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows photo_no at once, fetches the image off the UI thread, keeps it in memory by its address
 * and sets it on the view on the UI thread. A failed fetch leaves photo_no.
 */
public class ImageLoader {
    private final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    // The address each view shows last, so that a recycled grid cell gets no older image.
    private final Map<ImageView, String> wanted = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
    }

    public void DisplayImage(final String url, final ImageView imageView) {
        wanted.put(imageView, url);
        Bitmap cached = cache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageResource(R.drawable.photo_no);
        new Thread() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(url);
                if (bitmap == null)
                    return;
                cache.put(url, bitmap);
                handler.post(new Runnable() {
                    public void run() {
                        if (url.equals(wanted.get(imageView)))
                            imageView.setImageBitmap(bitmap);
                    }
                });
            }
        }.start();
    }

    private static Bitmap fetch(String url) {
        try {
            InputStream in = new URL(url).openStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.d("LOG", "Image " + url + ": " + e);
            return null;
        }
    }
}
