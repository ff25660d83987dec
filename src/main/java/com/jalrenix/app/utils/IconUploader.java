/*
 * Uploads one app icon's WebP bytes to Firebase Storage at storagePath, then waits for the upload
 * and the download URL. It records the URL in IconCache and hands it to the callback. Both waits
 * block the calling thread, so run returns early on the main thread. Every failure ends in a log
 * line without calling the callback.
 */
package com.jalrenix.app.utils;

import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.util.concurrent.TimeUnit;

/**
 * Blocking upload of one app's icon + download-URL resolution. Refuses to run on the main thread —
 * uses Tasks.await. On success, the URL is cached and delivered via the callback.
 */
public final class IconUploader implements Runnable {
    public final String packageName;
    public final String storagePath;
    public final byte[] webpBytes;
    public final IconCallback callback;

    public IconUploader(String packageName, String storagePath, byte[] webpBytes, IconCallback callback) {
        this.packageName = packageName;
        this.storagePath = storagePath;
        this.webpBytes = webpBytes;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Comparing loopers detects the main thread, where Tasks.await would otherwise block the
        // UI or throw.
        boolean offMainThread = Looper.myLooper() != Looper.getMainLooper();
        if (!offMainThread) {
            Log.e("AppIconStore", "ensureUrl: refusing to block the main thread for " + packageName);
            return;
        }
        try {
            StorageReference iconRef = FirebaseStorage.getInstance().getReference().child(storagePath);
            StorageMetadata metadata = new StorageMetadata.Builder().setContentType("image/webp").build();
            UploadTask upload = iconRef.putBytes(webpBytes, metadata);
            TimeUnit timeUnit = TimeUnit.SECONDS;
            // The upload may wait up to 30 seconds and the URL lookup up to 15 more. A timeout
            // throws and is caught below.
            Tasks.await(upload, 30L, timeUnit);
            Uri downloadUrl = Tasks.await(iconRef.getDownloadUrl(), 15L, timeUnit);
            if (downloadUrl == null) {
                Log.e("AppIconStore", "ensureUrl: no download URL for " + packageName);
                return;
            }

            // The cache is filled before the callback runs, so code reached from the callback
            // already finds the URL under this path. The callback runs on this worker thread.
            AppIconStore.pendingKeys.add(packageName);
            AppIconStore.iconCache.put(storagePath, downloadUrl.toString());
            int length = webpBytes.length;
            callback.onIconLoaded(packageName, downloadUrl.toString());
        } catch (Exception e) {
            Log.e("AppIconStore", "ensureUrl: failed for " + packageName, e);
        }
    }
}
