/*
 * Stand-in for Firebase Storage's StorageReference: a path in the in-memory store of
 * FirebaseStorage. Uploads read their source at once (bytes given, or a file or content Uri read
 * through the ContentResolver of the default FirebaseApp's context) and store it under the path;
 * the returned tasks are complete, and their listeners run as Task listeners do.
 */
package com.google.firebase.storage;

import android.content.ContentResolver;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class StorageReference {

    private final FirebaseStorage storage;
    /** Full path without leading or trailing slash; "" for the root. */
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /** The reference at pathString below this one; repeated and outer slashes are dropped. */
    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (joined.length() > 0) {
                joined.append('/');
            }
            joined.append(segment);
        }
        return new StorageReference(storage, joined.toString());
    }

    /** Stores bytes (copied) under this path with the metadata's content type. */
    public UploadTask putBytes(byte[] bytes, StorageMetadata metadata) {
        return store(bytes.clone(), metadata == null ? null : metadata.contentType);
    }

    /** Reads the file or content Uri and stores its bytes under this path. */
    public UploadTask putFile(Uri uri) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        byte[] bytes;
        String contentType;
        try {
            ContentResolver resolver = FirebaseApp.getInstance().getApplicationContext().getContentResolver();
            InputStream in = resolver.openInputStream(uri);
            if (in == null) {
                throw new FileNotFoundException("No content at " + uri);
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                bytes = out.toByteArray();
            } finally {
                in.close();
            }
            contentType = resolver.getType(uri);
        } catch (Exception e) {
            source.setException(new StorageException("Could not read the file to upload: " + uri, e));
            return new UploadTask(source.getTask());
        }
        return store(bytes, contentType);
    }

    private UploadTask store(byte[] bytes, String contentType) {
        FirebaseStorage.objects.put(path, new FirebaseStorage.StoredObject(bytes, contentType));
        return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
    }

    /**
     * A URL for the stored object, the same for the same path every time; fails with a
     * StorageException when nothing is stored here.
     */
    public Task<Uri> getDownloadUrl() {
        if (!FirebaseStorage.objects.containsKey(path)) {
            return Tasks.forException(notFound());
        }
        return Tasks.forResult(Uri.parse("https://firebasestorage.googleapis.com/v0/b/" + storage.bucket()
                + "/o/" + Uri.encode(path) + "?alt=media"));
    }

    /** Removes the stored object; fails with a StorageException when nothing is stored here. */
    public Task<Void> delete() {
        if (FirebaseStorage.objects.remove(path) == null) {
            return Tasks.forException(notFound());
        }
        return Tasks.forResult(null);
    }

    private StorageException notFound() {
        return new StorageException("Object does not exist at location: " + path, null);
    }
}
