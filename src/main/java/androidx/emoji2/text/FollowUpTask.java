/*
 * The app's own Runnables, merged by the shrinker into one class in this library package; the last
 * constructor argument picks the case. 8 runs on AppUpdateManager's executor once an ID token is in
 * hand and fetches the update for the given version code. 9 relaunches a protection screen full
 * screen after its task was removed. 13 is TamperAlerts' follow-up once an alert reached the
 * database: it stamps the alert type's last-sent time and frees the type for the next alert.
 */
package androidx.emoji2.text;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.auth.GetTokenResult;
import com.jalrenix.app.utils.AppUpdateManager;
import com.jalrenix.app.utils.FullScreenGuard;
import com.jalrenix.app.utils.TamperAlerts;

public final class FollowUpTask implements Runnable {
    /** AppUpdateManager (8), the Context (9) or the alert preferences (13). */
    public final Object first;
    /** The ID-token result (8), the relaunch Intent (9) or the last-sent key (13). */
    public final Object second;
    /** The version code (8), the window key (9) or the alert type (13). */
    public final Object third;
    public final int kind;

    public FollowUpTask(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 8: {
                AppUpdateManager manager = (AppUpdateManager) this.first;
                GetTokenResult tokenResult = (GetTokenResult) this.second;
                String token = tokenResult != null ? tokenResult.getToken() : null;
                manager.runUpdateCheck(token, (String) this.third);
                return;
            }
            case 9:
                FullScreenGuard.launchFullScreen((Context) this.first, (Intent) this.second, (String) this.third);
                return;
            case 13: {
                SharedPreferences prefs = (SharedPreferences) this.first;
                String type = (String) this.third;
                prefs.edit().putLong((String) this.second, System.currentTimeMillis()).apply();
                TamperAlerts.tamperAlertsInFlight.remove(type);
                return;
            }
            default:
                return;
        }
    }
}
