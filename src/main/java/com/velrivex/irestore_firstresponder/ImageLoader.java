/*
 * Loads images for list rows. DisplayImage sets the caption at once and hands the URL to a pool of
 * three threads. There getBitmap decodes the file FileCache gives for the URL, downloading the URL
 * into that file first if it does not exist. The bitmap is then posted to a Handler on the main
 * looper, because views may only be changed on the main thread. getBitmap is synchronized, so the
 * three threads download one at a time.
 */
package com.velrivex.irestore_firstresponder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows an image from a URL: off the main thread it takes the file FileCache keeps for the URL,
 * downloading it first when it is not there, then sets it on the main thread.
 */
public class ImageLoader {

    /**
     * Applied to both connecting and reading, so one download can wait up to 30 s in each phase.
     */
    private static final int CONNECTION_TIMEOUT = 30000;
    FileCache fileCache;
    ExecutorService executorService = Executors.newFixedThreadPool(3);
    Handler handler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
        fileCache = new FileCache(context);
    }

    public void DisplayImage(final String url, String text, final ImageView imageView, TextView textView) {
        textView.setText(text);
        executorService.execute(new Runnable() {
            public void run() {
                final Bitmap bitmap = getBitmap(url);
                handler.post(new Runnable() {
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    private synchronized Bitmap getBitmap(String url) {
        File f = fileCache.getFile(url);
        // An existing file is used as-is, so each URL is downloaded at most once while its file
        // stays in the cache.
        if (!f.exists()) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(CONNECTION_TIMEOUT);
                connection.setReadTimeout(CONNECTION_TIMEOUT);
                InputStream is = connection.getInputStream();
                OutputStream os = new FileOutputStream(f);
                byte[] buffer = new byte[8192];
                for (int count; (count = is.read(buffer)) != -1; ) {
                    os.write(buffer, 0, count);
                }
                os.close();
                is.close();
                connection.disconnect();
            } catch (Exception e) {
                Log.e("ImageLoader", e.toString());
                // Deleting the partial file makes the next call try again instead of decoding
                // truncated data. decodeFile then finds no file and returns null, which clears the
                // ImageView.
                f.delete();
            }
        }
        return BitmapFactory.decodeFile(f.getPath());
    }
}
