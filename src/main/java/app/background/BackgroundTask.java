/*
 * One Runnable for several background steps; the last constructor argument picks the case and the
 * four objects before it are cast to what that case needs.
 *  2  (ChildSignedInActivity, String token, SharedPreferences "com.jalrenix.app.sync", String key),
 *     on a worker thread: registers the child's FCM token under users/childs/<uid>/fcmToken and,
 *     once written, remembers the uid|token key and the time so it is not sent again for a week.
 *  3  (ChildSignedInActivity, UsageStatsManager, PackageManager, String ownPackage), on the
 *     screen-time executor: adds up today's foreground time per app and hands the result to the
 *     UI thread (BootPolicy mode 0), which also ends the refresh; a failed query hands over no map.
 *  4  (QrScanSetupActivity, String error, String token, String childUid), on the UI thread after
 *     the setup code was redeemed: shows the error, or signs the child in with the pairing token;
 *     SetupStepCompleteListener mode 0 goes on from there.
 *  8  (SelfHealingValueListener, Query, ValueEventListener delegate, int[] failures), after the
 *     backoff: attaches the self-healing listener to its query again.
 */
package app.background;

import android.app.usage.UsageStatsManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.jalrenix.app.activities.BootPolicy;
import com.jalrenix.app.activities.ChildSignedInActivity;
import com.jalrenix.app.activities.QrScanSetupActivity;
import com.jalrenix.app.activities.SetupStepCompleteListener;
import com.jalrenix.app.services.SelfHealingValueListener;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BackgroundTask implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final int kind;

    public BackgroundTask(Object first, Object second, Object third, Object fourth, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2: {
                ChildSignedInActivity activity = (ChildSignedInActivity) first;
                String token = (String) second;
                SharedPreferences prefs = (SharedPreferences) third;
                String key = (String) fourth;
                String uid = activity.childUid;
                if (uid == null || token == null) return;
                FirebaseDatabase.getInstance().getReference("users").child("childs").child(uid).child("fcmToken")
                        .setValue(token)
                        .addOnSuccessListener(result -> prefs.edit()
                                .putString("fcmRegisteredKey", key)
                                .putLong("fcmRegisteredAt", System.currentTimeMillis())
                                .apply())
                        .addOnFailureListener(e -> Log.w("ChildSignedInTAG", "FCM token registration failed: " + e.getMessage()));
                return;
            }
            case 3: {
                ChildSignedInActivity activity = (ChildSignedInActivity) first;
                long[] total = new long[1];
                HashMap usage;
                try {
                    usage = ChildSignedInActivity.queryScreenTimeByApp((UsageStatsManager) second,
                            (PackageManager) third, (String) fourth, total);
                } catch (Exception e) {
                    Log.e("ChildSignedInTAG", "Screen time query failed: " + e.getMessage());
                    usage = null;
                    total[0] = 0L;
                }
                new Handler(Looper.getMainLooper()).post(new BootPolicy(activity, usage, total[0], 0));
                return;
            }
            case 4: {
                QrScanSetupActivity activity = (QrScanSetupActivity) first;
                String error = (String) second;
                String token = (String) third;
                if (error != null) {
                    activity.showError(error);
                    return;
                }
                if (token == null || token.isEmpty()) {
                    activity.showError("This setup code could not be used. Please show a new code in the Parent App and try again.");
                    return;
                }
                FirebaseAuth auth = FirebaseAuth.getInstance();
                auth.signInWithCustomToken(token)
                        .addOnCompleteListener(new SetupStepCompleteListener(activity, new AtomicBoolean(false), auth, 0));
                return;
            }
            case 8: {
                SelfHealingValueListener listener = (SelfHealingValueListener) first;
                Query query = (Query) second;
                query.removeEventListener(listener);
                query.addValueEventListener(listener);
                Log.w("MainServiceTAG", "self-healing listener re-attached after "
                        + ((int[]) fourth)[0] + " failure(s)");
                return;
            }
        }
    }
}
