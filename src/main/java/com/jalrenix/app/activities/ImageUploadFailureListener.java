package com.jalrenix.app.activities;

import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.jalrenix.app.kids.R;

/**
 * Shows the image upload error as a short toast on the sign-up screen whenever an upload task
 * fails; the exception is not inspected.
 */
public final
class ImageUploadFailureListener
        implements OnFailureListener {
    public final SignUpActivity activity;

    public ImageUploadFailureListener(SignUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFailure(Exception e) {
        Toast
                .makeText(activity,
                        activity.getString(R.string.image_upload_error),
                        Toast.LENGTH_SHORT).show();
    }
}
