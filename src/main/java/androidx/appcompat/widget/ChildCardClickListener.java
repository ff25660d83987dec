/*
 * The app's own click handlers for a child's card on the parent home screen, merged by the
 * shrinker into one View.OnClickListener in this library package. Case 3 is the lock-schedule icon:
 * it shows the child's scheduled lock window with an "Unlock now" button (MultiScreenClickListener
 * mode 3, which reads the adapter back from first). Case 4 is "View details": it opens
 * ChildDetailsActivity for the child on that card.
 */
package androidx.appcompat.widget;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.ui.adapters.ChildViewHolder;
import app.ui.adapters.RecyclerListAdapter;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.jalrenix.app.activities.MultiScreenClickListener;
import com.jalrenix.app.activities.ChildDetailsActivity;
import com.jalrenix.app.models.Child;
import com.jalrenix.app.models.ScreenLock;

import java.text.DateFormat;
import java.util.Date;

public final class ChildCardClickListener implements View.OnClickListener {
    public final int kind;
    /** The child (case 3) or the adapter (case 4). */
    public final Object second;
    /** The adapter (case 3) or the card's view holder (case 4). */
    public final Object first;

    public ChildCardClickListener(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 3:
                showLockSchedule((RecyclerListAdapter) this.first, (Child) this.second);
                return;
            case 4: {
                ChildViewHolder holder = (ChildViewHolder) this.first;
                RecyclerListAdapter adapter = (RecyclerListAdapter) this.second;
                int position = holder.getAdapterPosition();
                if (position < 0 || adapter.items == null || position >= adapter.items.size()) {
                    return;
                }
                Child child = (Child) adapter.items.get(position);
                if (child == null) {
                    return;
                }
                Intent intent = new Intent(adapter.context, ChildDetailsActivity.class);
                intent.putExtra("com.jalrenix.app.activities.CHILD_EMAIL_EXTRA", child.getEmail());
                intent.putExtra("com.jalrenix.app.activities.CHILD_NAME_EXTRA", child.getName());
                intent.putExtra("CHILD_PROFILE_IMAGE", child.getProfileImage());
                FirebaseUser parent = FirebaseAuth.getInstance().getCurrentUser();
                if (parent != null) {
                    intent.putExtra("com.jalrenix.app.activities.PARENT_EMAIL_EXTRA", parent.getEmail());
                }
                adapter.context.startActivity(intent);
                return;
            }
            default:
                return;
        }
    }

    /** Shows the scheduled lock window; its Unlock button lifts the lock through mode 3. */
    private void showLockSchedule(RecyclerListAdapter adapter, Child child) {
        ScreenLock lock = child.getScreenLock();
        if (lock == null) {
            return;
        }
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        String message = child.getName() + "'s phone is locked from "
                + format.format(new Date(lock.getStartTimeMillis())) + " to "
                + format.format(new Date(lock.getEndTimeMillis())) + ".";
        AlertDialog dialog = new AlertDialog.Builder(adapter.context)
                .setTitle("Scheduled lock")
                .setMessage(message)
                .setPositiveButton("Unlock now", (DialogInterface.OnClickListener) null)
                .setNegativeButton("Close", (DialogInterface.OnClickListener) null)
                .create();
        dialog.show();
        // Set after show so the button exists; the listener dismisses the dialog itself.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new MultiScreenClickListener(this, child, dialog, 3));
    }
}
