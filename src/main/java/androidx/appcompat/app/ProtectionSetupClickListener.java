/*
 * The app's own click handlers, merged by the shrinker into one View.OnClickListener in this
 * library package. Case 4 (a RecyclerListAdapter) is the "Action Required" box on a child's card
 * when uninstall blocking is off: it tells the parent what to turn on. Case 6 (the first
 * permissions screen) is its Next button, which moves the setup flow to the phone-calls step.
 */
package androidx.appcompat.app;

import android.view.View;

import app.monitor.MainPermissionsFragment;
import app.ui.adapters.RecyclerListAdapter;

import com.jalrenix.app.activities.PermissionsActivity;

public final class ProtectionSetupClickListener implements View.OnClickListener {
    /** The adapter (case 4) or the fragment (case 6) the click acts on. */
    public final Object target;
    public final int kind;

    public ProtectionSetupClickListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 4: {
                RecyclerListAdapter adapter = (RecyclerListAdapter) this.target;
                new AlertDialog.Builder(adapter.context)
                        .setTitle("Action required")
                        .setMessage("Uninstall protection is off on this child's phone, so the app "
                                + "can be removed without your approval. Turn on \"Block uninstall\" "
                                + "on this card to protect it.")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return;
            }
            case 6: {
                // Step 1 is the phone-calls permission screen.
                MainPermissionsFragment fragment = (MainPermissionsFragment) this.target;
                ((PermissionsActivity) fragment.callback).showPermissionStep(1);
                return;
            }
            default:
                return;
        }
    }
}
