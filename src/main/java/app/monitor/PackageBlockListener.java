/*
 * Sets one app's blocked flag in a child's stored apps list, in a step chosen by mode. Mode 0
 * receives the whole apps list, changes the flag on the first entry whose package name matches and
 * writes the list back. Any other mode receives a child lookup result and takes the key of the
 * snapshot obtained through LogAndTextHelpers.firstChild. It then queries that child's apps for the package, passing this
 * listener and the key to SnapshotDispatchListener.
 */
package app.monitor;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.jalrenix.app.activities.SnapshotDispatchListener;
import com.jalrenix.app.models.App;

import java.util.ArrayList;

public final class PackageBlockListener implements ValueEventListener {

    public final int mode;
    /**
     * Mode 0 casts this to AppInstallRequestsFragment and other modes cast it to AppsFragment, so
     * the fragment passed must match the mode or the cast throws.
     */
    public final Fragment fragment;
    public final String packageName;
    public final boolean isBlocked;

    public PackageBlockListener(Fragment f, String pkgName, boolean blocked, int mode) {
        this.mode = mode;
        this.fragment = f;
        this.packageName = pkgName;
        this.isBlocked = blocked;
    }

    /** @noinspection ReassignedVariable*/
    @Override
    public final void onDataChange(@NonNull DataSnapshot snapshot) {
        switch (mode) {
            case 0 :
                if (snapshot.exists()) {
                    // AppListTypeToken supplies the generic type needed to read the node as a
                    // list.
                    ArrayList<App> apps = (ArrayList<App>) snapshot.getValue(new AppListTypeToken());
                    if (apps != null) {
                        boolean updated = false;
                        for (int i = 0; i < apps.size(); i++) {
                            App app = apps.get(i);
                            if (app != null && app.getPackageName() != null &&
                                    app.getPackageName().equals(packageName)) {
                                app.setBlocked(isBlocked);
                                updated = true;
                                // Stops at the first match, so a later entry with the same package
                                // name keeps its old flag.
                                break;
                            }
                        }
                        // Nothing is written when no entry matches.
                        if (updated) {
                            AppInstallRequestsFragment f = (AppInstallRequestsFragment) fragment;
                            DatabaseReference appRef = f.database
                                    .child("childs").child(f.childId).child("apps");
                            // Replaces the whole apps node with the list as it was read in this
                            // snapshot, with the one flag changed.
                            appRef.setValue(apps);
                        }
                    }
                }
                break;
            default:
                String childId = ((DataSnapshot) androidx.activity.result.LogAndTextHelpers.firstChild(snapshot)).getKey();
                DatabaseReference appRef = ((AppsFragment) fragment).database
                        .child("childs").child(childId).child("apps");
                appRef.orderByChild("packageName").equalTo(packageName)
                        .addListenerForSingleValueEvent(
                                new SnapshotDispatchListener(6, this, childId));
                break;
        }
    }

    @Override
    public final void onCancelled(@NonNull DatabaseError error) {}

}
