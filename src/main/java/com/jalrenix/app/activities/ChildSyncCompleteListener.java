/*
 * A Task completion handler whose mode is fixed by the constructor used: the activity constructor
 * sets mode 0, and the DatabaseReference constructor sets mode 1. target holds either the activity
 * or the reference and is cast back according to mode. Mode 0 writes online state only for a
 * successful task and records "resume" as the heartbeat source. Mode 1 passes the uid, the
 * reference and the task to VisualAIManager.onTimelineWriteDone, whether or not the task
 * succeeded.
 */
package com.jalrenix.app.activities;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.jalrenix.app.ai.VisualAIManager;

import java.util.HashMap;

// Completion handler: marks the child online after a resume sync (mode 0) or forwards a visual AI write result (mode 1).
public final class ChildSyncCompleteListener implements OnCompleteListener {
    public final int mode;
    /**
     * Declared as Object because it holds a ChildSignedInActivity in mode 0 and a
     * DatabaseReference in mode 1.
     */
    public final Object target;
    public final String childUid;

    public ChildSyncCompleteListener(ChildSignedInActivity activity, String childUid) {
        super();
        this.mode = 0;
        this.target = activity;
        this.childUid = childUid;
    }

    @Override
    public final void onComplete(Task task) {
        String childUid = this.childUid;
        switch (this.mode) {
            case 0:
                Context context = (ChildSignedInActivity) this.target;
                if (task.isSuccessful()) {
                    HashMap<String, Object> currentTime = new HashMap();
                    currentTime.put("isOnline", true);
                    // ServerValue.TIMESTAMP is filled in by the database server, so lastSync does
                    // not depend on the device clock.
                    currentTime.put("lastSync", ServerValue.TIMESTAMP);
                    currentTime.put("lastHeartbeatSource", "resume");
                    com.jalrenix.app.utils.HeartbeatSourceGate.setLastSource(
                            context.getApplicationContext(), "resume");
                    FirebaseDatabase.getInstance().getReference("users/childs/" + childUid).updateChildren(currentTime);
                    // onDisconnect registers a server-side write of false that runs when this
                    // client's connection drops, so isOnline turns back to false without the app
                    // acting; it is re-registered after each successful resume sync.
                    FirebaseDatabase.getInstance().getReference("users/childs/" + childUid + "/isOnline").onDisconnect().setValue(false);
                }
                break;
            default:
                VisualAIManager.onTimelineWriteDone(childUid, (DatabaseReference) this.target, task);
                break;
        }
    }

    public ChildSyncCompleteListener(String childUid, DatabaseReference ref) {
        super();
        this.mode = 1;
        this.childUid = childUid;
        this.target = ref;
    }
}
