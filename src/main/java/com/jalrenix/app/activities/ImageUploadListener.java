/*
 * The first stage of the profile image chain: once the storage upload succeeds, it requests the
 * reference's download URL and passes itself to ProfileImageUploadListener. That listener reads
 * activity and isParent from this object to decide where the URL is written.
 */
package com.jalrenix.app.activities;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.StorageReference;

public final class ImageUploadListener implements OnSuccessListener {
    public final SignUpActivity activity;
    public final StorageReference reference;
    /**
     * Chooses between the parents and childs database nodes when the URL is saved.
     */
    public final boolean isParent;

    public ImageUploadListener(SignUpActivity activity, StorageReference reference, boolean isParent) {
        super();
        this.activity = activity;
        this.reference = reference;
        this.isParent = isParent;
    }

    @Override
    public void onSuccess(Object taskSnapshot) {
        this.reference.getDownloadUrl().addOnSuccessListener(new ProfileImageUploadListener(this));
    }
}
