/*
 * Stand-in for Firebase Storage's FirebaseStorage: the entry point to an object store that lives in
 * memory, one per process, shared by every reference. Objects are kept by their full path
 * ("profileImages/<uid>_profileImage") with their bytes and content type. There is no server: an
 * upload is stored at once and a download URL names the bucket and the path.
 */
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseStorage {

    /** Everything uploaded in this process, by full path without leading or trailing slash. */
    static final Map<String, StoredObject> objects = new ConcurrentHashMap<>();

    private static FirebaseStorage instance;

    /** One stored object: its bytes and the content type given or found at upload. */
    static final class StoredObject {
        final byte[] bytes;
        final String contentType;

        StoredObject(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    /** The root of the bucket. */
    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** A reference to location under the root, e.g. "profileImages". */
    public StorageReference getReference(String location) {
        return getReference().child(location);
    }

    /**
     * The reference that a download URL (as getDownloadUrl makes) or a gs://bucket/path URL names.
     */
    public StorageReference getReferenceFromUrl(String url) {
        android.net.Uri uri = android.net.Uri.parse(url);
        if ("gs".equals(uri.getScheme())) {
            String path = uri.getPath();
            return getReference().child(path == null ? "" : path);
        }
        String encoded = uri.getEncodedPath();
        int at = encoded == null ? -1 : encoded.indexOf("/o/");
        if (("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())) && at >= 0) {
            return getReference().child(android.net.Uri.decode(encoded.substring(at + 3)));
        }
        throw new IllegalArgumentException("The storage Uri could not be parsed: " + url);
    }

    /**
     * The bucket named in download URLs: the default FirebaseApp's storage bucket, or "local" when
     * there is no default app or it names no bucket.
     */
    String bucket() {
        try {
            String bucket = FirebaseApp.getInstance().getOptions().getStorageBucket();
            if (bucket != null && !bucket.isEmpty()) {
                return bucket;
            }
        } catch (IllegalStateException noDefaultApp) {
            // Falls through to the local name.
        }
        return "local";
    }
}
