/*
 * Handles the taps on the Focus Mode controls, with a mode number chosen at construction. Modes 0,
 * 1 and 2 start focus for 30, 60 and 120 minutes, mode 3 opens the schedule dialog with no
 * schedule, and mode 4 stops focus. Any other mode shows an info dialog built from
 * fragment_dialog_focus_info.
 */
package app.monitor;

import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.jalrenix.app.kids.R;
import app.ui.adapters.DialogDismissListener;

public final class FocusTimerClickListener implements View.OnClickListener {

    private final FocusModeFragment owner;
    private final int mode;

    public FocusTimerClickListener(FocusModeFragment owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {

        switch (mode) {

            case 0: {
                int defaultMinutes = 30;
                owner.startFocusFor(defaultMinutes);
                break;
            }

            case 1: {
                int defaultMinutes = 60;
                owner.startFocusFor(defaultMinutes);
                break;
            }

            case 2: {
                int defaultMinutes = 120;
                owner.startFocusFor(defaultMinutes);
                break;
            }

            case 3: {
                // Passes null, while FocusScheduleClickListener passes an existing schedule for
                // editing.
                owner.showScheduleDialog(null);
                break;
            }

            case 4:
                owner.stopFocusMode();
                break;

            default: {
                // A detached fragment has no context to inflate with, so the tap is ignored.
                if (owner.getContext() == null) return;

                // Inflated with no parent, because the view becomes the dialog's content and is
                // not added to a container.
                View view = LayoutInflater.from(owner.getContext()).inflate(
                        R.layout.fragment_dialog_focus_info,
                        null
                );

                AlertDialog.Builder builder = new AlertDialog.Builder(owner.getContext());
                builder.setView(view);
                AlertDialog dialog =
                        builder.create();

                // A transparent window background means only the layout's own background is drawn.
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                }

                // The button's listener gets the built dialog, so it must be created before show
                // is called.
                view.findViewById(R.id.btnUnderstood)
                        .setOnClickListener(new DialogDismissListener(dialog, 1));

                dialog.show();
                break;
            }
        }
    }
}
