/*
 * The app's own Back handlers, merged by the shrinker into one OnBackPressedCallback in this
 * library package; the first constructor argument picks the screen. None of these screens may be
 * left with Back into whatever they cover: 2 (foreign VPN hold) and 3 (pending approval) go to the
 * home screen, 4 (security PIN) reports the denial and closes, 5 (SOS alarm) silences and closes.
 */
package androidx.fragment.app;

import android.content.Intent;

import androidx.activity.OnBackPressedCallback;

import com.jalrenix.app.activities.ForeignVpnBlockActivity;
import com.jalrenix.app.activities.PendingApprovalActivity;
import com.jalrenix.app.activities.SecurityLockActivity;
import com.jalrenix.app.activities.SosAlarmActivity;

public final class ProtectedScreenBackCallback extends OnBackPressedCallback {
    public final int kind;
    /** The activity that registered this callback. */
    public final Object owner;

    public ProtectedScreenBackCallback(int kind, Object owner, boolean enabled) {
        super(enabled);
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void handleOnBackPressed() {
        switch (this.kind) {
            case 2:
                ((ForeignVpnBlockActivity) this.owner).goHome();
                return;
            case 3: {
                // Back must not return to the app that is waiting for approval.
                PendingApprovalActivity activity = (PendingApprovalActivity) this.owner;
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(home);
                activity.finish();
                return;
            }
            case 4:
                ((SecurityLockActivity) this.owner).sendAccessDenied();
                return;
            case 5:
                ((SosAlarmActivity) this.owner).dismissAlarm();
                return;
            default:
                return;
        }
    }
}
