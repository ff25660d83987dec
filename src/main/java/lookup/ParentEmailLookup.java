/*
 * Callback of the parent-contact fetch that a child home screen starts when its record has no
 * parentUid yet (at most once a day, looked up by the parent's e-mail). A failure is only logged:
 * the next try comes when the daily wait is over.
 */
package lookup;

import android.util.Log;

import com.jalrenix.app.activities.ChildSignedInActivity;
import com.jalrenix.app.utils.AppHealthUtils;
import com.jalrenix.app.utils.ResultCallback;

public final class ParentEmailLookup implements ResultCallback {
    public final ChildSignedInActivity activity;
    public final String parentEmail;

    public ParentEmailLookup(ChildSignedInActivity activity, String parentEmail) {
        this.activity = activity;
        this.parentEmail = parentEmail;
    }

    @Override
    public void onError(String message) {
        Log.w("ChildSignedInTAG", "Parent lookup for " + AppHealthUtils.describeEmail(parentEmail)
                + " failed: " + message);
    }
}
