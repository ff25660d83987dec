/*
 * One success callback serves two tasks, chosen by kind. Kind 0 shows a toast that a safe zone was
 * deleted. Any other value starts an update download on the background executor with the token
 * result. What first and second hold depends on kind, so each branch casts them to its own types.
 */
package app.dialogs;

import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.GetTokenResult;
import com.jalrenix.app.activities.SnapshotDispatchListener;
import com.jalrenix.app.models.SafeZone;
import com.jalrenix.app.utils.AppUpdateManager;

public final class TaskSuccessListener implements OnSuccessListener {
    public final int kind;
    public final Object first;
    public final Object second;

    public TaskSuccessListener(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void onSuccess(Object result) {
        switch (kind) {
            case 0: {
                SnapshotDispatchListener listener = (SnapshotDispatchListener) first;
                SafeZone zone = (SafeZone) second;

                // The toast is skipped when the sheet has no context, which is the case once it is
                // detached from its host.
                Fragment fragment = (SafeZonesSheet) listener.target;
                if (fragment.getContext() != null) {
                    Toast.makeText(fragment.getContext(), zone.getName() + " deleted.", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default: {
                AppUpdateManager self = (AppUpdateManager) first;
                String versionCode = (String) second;
                GetTokenResult tokenResult = (GetTokenResult) result;
                boolean isDownloading = AppUpdateManager.downloading;
                Runnable download = new androidx.emoji2.text.FollowUpTask(self, tokenResult, versionCode, 8);
                // The work runs on AppUpdateManager.backgroundExecutor rather than on the thread
                // that delivered the callback.
                AppUpdateManager.backgroundExecutor.execute(download);
                break;
            }
        }
    }
}
