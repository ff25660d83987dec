/*
 * Receives the download URL of an uploaded profile image and stores its string form as
 * profileImage under parents or childs at the activity's userId, choosing the node by the isParent
 * flag held on ImageUploadListener. The success toast is shown even when the URL is null and
 * nothing is written.
 */
package com.jalrenix.app.activities;

import android.net.Uri;
import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;
import com.jalrenix.app.kids.R;

public final class ProfileImageUploadListener implements OnSuccessListener {
    public final ImageUploadListener uploadState;

    public ProfileImageUploadListener(ImageUploadListener state) {
        super();
        this.uploadState = state;
    }

    @Override
    public void onSuccess(Object taskSnapshot) {
        Uri downloadUrl = (Uri) taskSnapshot;
        ImageUploadListener state = this.uploadState;
        if (downloadUrl != null) {
            if (state.isParent) {
                // The setValue result is not observed, so the toast appears before this write has
                // completed, and even if it later fails.
                state.activity.databaseRef.child("parents").child(state.activity.userId).child("profileImage").setValue(downloadUrl.toString());
            } else {
                state.activity.databaseRef.child("childs").child(state.activity.userId).child("profileImage").setValue(downloadUrl.toString());
            }
        }
        Toast.makeText(state.activity, state.activity.getString(R.string.image_uploaded_successfully), Toast.LENGTH_SHORT).show();
    }
}
