/*
 * Produces small WebP icon bytes for installed apps and passes them on for upload. getAppIconBytes
 * renders the package icon to a bitmap and compresses it with compressIcon. requestIcon then
 * either answers from iconCache or queues an IconUploader on a two-thread pool. The static
 * collections are concurrent so they can be reached from several threads.
 */
package com.jalrenix.app.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AppIconStore {

    public static final ExecutorService executor = Executors.newFixedThreadPool(2);
    public static final Set pendingKeys = Collections.newSetFromMap(new ConcurrentHashMap());
    /**
     * Keys are icon storage paths and values are download URLs; requestIcon reads it.
     */
    public static final ConcurrentHashMap iconCache = new ConcurrentHashMap();

    public static byte[] compressIcon(Bitmap bm) {
        int w = bm.getWidth(), h = bm.getHeight();
        if (w > 48 || h > 48) {
            // Scaling keeps the aspect ratio: 96×64 uses a factor of 0.5 and becomes 48×32. Icons
            // of 48×48 or smaller are kept as they are.
            float s = Math.min(48f / w, 48f / h);
            bm = Bitmap.createScaledBitmap(bm, Math.round(w * s), Math.round(h * s), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.WEBP, 80, out);
        return out.toByteArray();
    }

    /**
     * Passes a cached icon URL to the callback, or hands the icon bytes to a background IconUploader.
     */
    public static void requestIcon(String parentUid, String packageName, byte[] precomputedIcon, IconCallback cb) {
        String key = AppHealthUtils.buildAppIconPath(parentUid, packageName);
        // Without a path or icon bytes nothing happens, and the callback is never called.
        if (key == null || precomputedIcon == null || precomputedIcon.length == 0) return;

        String url = (String) iconCache.get(key);
        // A cache hit calls back on the caller's thread. A miss hands the work to a pool thread
        // instead.
        if (url != null) { cb.onIconLoaded(packageName, url); return; }

        executor.execute(new IconUploader(packageName, key, precomputedIcon, cb));
    }

    /**
     * Returns the icon of packageName as compressed WebP bytes (max 48×48px), or null if it
     * can't be loaded.
     */
    public static byte[] getAppIconBytes(Context context, String packageName) {
        if (context == null || packageName == null || packageName.isEmpty()) return null;
        try {
            PackageManager pm = context.getPackageManager();
            Drawable drawable = pm.getApplicationIcon(packageName);
            Bitmap bitmap;
            if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            } else {
                // An icon with no intrinsic size is drawn at 48×48.
                int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 48;
                int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 48;
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // Bounds must be set or draw paints nothing; here they cover the whole canvas.
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }
            return compressIcon(bitmap);
        } catch (Exception e) {
            // Any failure, such as an uninstalled package, is logged and returned as null.
            androidx.activity.result.LogAndTextHelpers.logStepFailure(e,
                    androidx.activity.result.LogAndTextHelpers.builderOf("iconBytes: unavailable for ", packageName, ": "), "AppIconStore");
            return null;
        }
    }

}
