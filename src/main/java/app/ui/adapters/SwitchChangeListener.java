/*
 * Handles checked-state changes for toggles on child cards and app rows, with actionType choosing
 * the path. Types 0 and 1 pass the new lock state and the row's user to
 * ParentSignedInActivity.applyLockState. Types 2 and 3 show a toast and query the children by
 * email once, passing ParentDataListener a code: 1 or 2 for uninstall block on or off, 3 or 4 for
 * factory-reset block on or off. The default path handles app rows from AppListAdapter, writing
 * the blocked flag through PackageBlockListener and updating the fragment's cached list. Every
 * path first resolves the row by the holder's current adapter position.
 */
package app.ui.adapters;

import android.os.Handler;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.jalrenix.app.activities.ParentDataListener;
import com.jalrenix.app.activities.ParentSignedInActivity;
import com.jalrenix.app.models.App;
import com.jalrenix.app.models.User;

import app.callbacks.AppsCallbacks;
import app.callbacks.ParentCallbacks;
import app.monitor.AppsFragment;
import app.monitor.PackageBlockListener;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public final class SwitchChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int actionType;
    public final RecyclerView.Adapter adapter;
    /**
     * Kept so the row is looked up by its current position when the click happens, not by where it
     * was when the listener was made.
     */
    public final RecyclerView.ViewHolder holder;

    public SwitchChangeListener(RecyclerView.Adapter adapter, RecyclerView.ViewHolder holder, int actionType) {
        this.actionType = actionType;
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (this.actionType) {
            case 0:
                ChildViewHolder shieldHolder = (ChildViewHolder) this.holder;
                int shieldPos = shieldHolder.getAdapterPosition();
                // -1 is RecyclerView's no-position value, seen when the holder is not bound or its
                // row has been removed but not yet laid out; nothing is sent then.
                if (shieldPos == -1)
                    return;

                RecyclerListAdapter shieldAdapter = (RecyclerListAdapter) this.adapter;
                // The adapter's callbacks must be a ParentSignedInActivity, or the cast below
                // throws.
                ParentCallbacks shieldToggle = (ParentCallbacks) shieldAdapter.callbacks;

                // The same element is cast to Child when bound and to User here, so child-mode
                // items must satisfy both types.
                User shieldUser = (User) shieldAdapter.items.get(shieldPos);
                ((ParentSignedInActivity) shieldToggle).onLockChild(isChecked, shieldUser);
                break;
            // Identical to type 0; the adapter uses this type for cards that had no lock record,
            // but the result is the same applyLockState call.
            case 1:
                ChildViewHolder activityHolder = (ChildViewHolder) this.holder;
                int activityPos = activityHolder.getAdapterPosition();
                if (activityPos == -1)
                    return;

                RecyclerListAdapter activityAdapter = (RecyclerListAdapter) this.adapter;
                ParentCallbacks activityToggle = (ParentCallbacks) activityAdapter.callbacks;

                User activityUser = (User) activityAdapter.items.get(activityPos);
                ((ParentSignedInActivity) activityToggle).onLockChild(isChecked, activityUser);
                break;
            case 2:
                ChildViewHolder uninstallHolder = (ChildViewHolder) this.holder;
                int uninstallPos = uninstallHolder.getAdapterPosition();
                if (uninstallPos == -1)
                    return;

                RecyclerListAdapter uninstallAdapter = (RecyclerListAdapter) this.adapter;
                ParentCallbacks uninstallToggle = (ParentCallbacks) uninstallAdapter.callbacks;

                User uninstallUser = (User) uninstallAdapter.items.get(uninstallPos);
                // The email is the lookup key: the query below matches child records whose email
                // field equals it.
                String uninstallEmail = uninstallUser.getEmail();

                // On selects ParentDataListener code 1 and off selects code 2; the toast appears
                // before the asynchronous query completes.
                if (isChecked) {
                    Toast.makeText((ParentSignedInActivity) uninstallToggle, "Uninstall Block Enabled", Toast.LENGTH_SHORT).show();
                    ParentSignedInActivity activity = (ParentSignedInActivity) uninstallToggle;
                    activity.usersRef.child("childs")
                            .orderByChild("email")
                            .equalTo(uninstallEmail)
                            .addListenerForSingleValueEvent(new ParentDataListener(activity, 1));
                } else {
                    Toast.makeText((ParentSignedInActivity) uninstallToggle, "Uninstall Block Disabled", Toast.LENGTH_SHORT).show();
                    ParentSignedInActivity activity = (ParentSignedInActivity) uninstallToggle;
                    activity.usersRef.child("childs")
                            .orderByChild("email")
                            .equalTo(uninstallEmail)
                            .addListenerForSingleValueEvent(new ParentDataListener(activity, 2));
                }
                break;
            case 3:
                ChildViewHolder resetHolder = (ChildViewHolder) this.holder;
                int resetPos = resetHolder.getAdapterPosition();
                if (resetPos == -1)
                    return;

                RecyclerListAdapter resetAdapter = (RecyclerListAdapter) this.adapter;
                ParentCallbacks resetToggle = (ParentCallbacks) resetAdapter.callbacks;

                User resetUser = (User) resetAdapter.items.get(resetPos);
                String resetEmail = resetUser.getEmail();

                // On selects code 3 and off selects code 4; otherwise the same query as the
                // uninstall path.
                if (isChecked) {
                    Toast.makeText((ParentSignedInActivity) resetToggle, "Factory Reset Block Enabled", Toast.LENGTH_SHORT).show();
                    ParentSignedInActivity activity = (ParentSignedInActivity) resetToggle;
                    activity.usersRef.child("childs")
                            .orderByChild("email")
                            .equalTo(resetEmail)
                            .addListenerForSingleValueEvent(new ParentDataListener(activity, 3));
                } else {
                    Toast.makeText((ParentSignedInActivity) resetToggle, "Factory Reset Block Disabled", Toast.LENGTH_SHORT).show();
                    ParentSignedInActivity activity = (ParentSignedInActivity) resetToggle;
                    activity.usersRef.child("childs")
                            .orderByChild("email")
                            .equalTo(resetEmail)
                            .addListenerForSingleValueEvent(new ParentDataListener(activity, 4));
                }
                break;
            default:
                AppViewHolder appHolder = (AppViewHolder) this.holder;
                int appPos = appHolder.getAdapterPosition();
                if (appPos == -1)
                    return;

                AppListAdapter appAdapter = (AppListAdapter) this.adapter;
                // Guards against a null list, a position past the end after the list shrank, and a
                // null entry, any of which would otherwise throw below.
                if (appAdapter.items == null || appPos >= appAdapter.items.size() ||
                        ((ArrayList) appAdapter.items).get(appPos) == null)
                    return;

                App appData = (App) ((ArrayList) appAdapter.items).get(appPos);
                // Ignore changes that match the current state
                if (appData.isBlocked() == isChecked) {
                    return;
                }

                // Without a listener nothing is written or toasted; otherwise it must be an
                // AppsFragment.
                AppsCallbacks appCallbacks = (AppsCallbacks) appAdapter.listener;
                if (appCallbacks != null) {
                    String packageName = appData.getPackageName();
                    String appName = appData.getAppName();
                    AppsFragment fragment = (AppsFragment) appCallbacks;

                    if (isChecked) {
                        Toast.makeText(fragment.context, appName + " blocked", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(fragment.context, appName + " enabled", Toast.LENGTH_SHORT).show();
                    }

                    // The child record is found by the fragment's childEmail, and
                    // PackageBlockListener with code 1 applies the package name and new blocked
                    // state.
                    fragment.database.child("childs")
                            .orderByChild("email")
                            .equalTo(fragment.childEmail)
                            .addListenerForSingleValueEvent(new PackageBlockListener(fragment, packageName, isChecked, 1));

                    // Updates only the first entry in the fragment's cached list with this package
                    // name.
                    for (App app : fragment.apps) {
                        if (app.getPackageName().equals(packageName)) {
                            app.setBlocked(isChecked);
                            break;
                        }
                    }

                    // A follow-up runnable built from the fragment with code 25 runs on the main
                    // thread 300 ms later.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new androidx.activity.DeferredStepTask(fragment, 25), 300);
                }

                String packageName = appData.getPackageName();
                break;
        }
    }
}
