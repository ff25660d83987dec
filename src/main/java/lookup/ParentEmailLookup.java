/*
 * Callback of the parent-contact fetch that a child home screen starts when its record has no
 * parentUid yet (at most once a day, looked up by the parent's e-mail). A found parent's uid is
 * written to the child's record; a failure is only logged: the next try comes when the daily wait
 * is over.
 */
package lookup;

import android.util.Log;

import com.jalrenix.app.activities.ChildSignedInActivity;
import com.google.firebase.database.FirebaseDatabase;
import com.jalrenix.app.utils.AppHealthUtils;
import com.jalrenix.app.utils.ClipPayload;
import com.jalrenix.app.utils.ResultCallback;

public final class ParentEmailLookup implements ResultCallback {
    public final ChildSignedInActivity activity;
    public final String parentEmail;

    public ParentEmailLookup(ChildSignedInActivity activity, String parentEmail) {
        this.activity = activity;
        this.parentEmail = parentEmail;
    }

    @Override
    public void onResult(ClipPayload parentContact) {
        String parentUid = parentContact == null ? null : (String) parentContact.uri;
        if (parentUid == null || parentUid.isEmpty() || activity.childUid == null) return;
        FirebaseDatabase.getInstance().getReference("users").child("childs").child(activity.childUid)
                .child("parentUid").setValue(parentUid);
    }

    @Override
    public void onError(String message) {
        Log.w("ChildSignedInTAG", "Parent lookup for " + AppHealthUtils.describeEmail(parentEmail)
                + " failed: " + message);
    }
}
