/*
 * Handles clicks for several screens through one OnClickListener, with type choosing the action
 * and deciding how host, input, secondView and extra are cast. Callers must pass objects of the
 * matching types, or the click fails with a ClassCastException. Type 0 turns hours and minutes
 * into a validated daily limit, and type 1 appends a name and phone contact to BedtimeFragment.
 * Type 2 and every other type check a PIN through PinLockout. They check lockout before trying the
 * PIN and check it again after a wrong PIN.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;

import app.guard.CallbackHub;
import app.guard.LockGuardTask;
import app.monitor.BedtimeFragment;
import app.security.FastSecurityOverlay;
import app.security.PinLockout;
import app.security.PinOverlay;
import app.security.RecentKeyTracker;

/**
 * Click handler shared by the set-limit dialog, the contact entry dialog and
 * the PIN screens; {@code type} selects the action.
 */
@SuppressWarnings("unchecked")
public final class DialogClickHandler implements View.OnClickListener {
    /**
     * Its meaning depends on type: SetLimitDialog, BedtimeFragment, FastSecurityOverlay, or any
     * Context for the default branch.
     */
    public final Object host;
    public final EditText input;
    public final TextView secondView;
    public final Object extra;
    public final int type;

    public DialogClickHandler(Object host, EditText input, TextView secondView, Object extra, int type) {
        this.type = type;
        this.host = host;
        this.input = input;
        this.secondView = secondView;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        // Starts as true so that a blank name counts as missing in case 1; only a non-empty name
        // lets the phone's emptiness decide.
        boolean missingField = true;
        switch (this.type) {
            case 0: {
                SetLimitDialog setLimitDialog = (SetLimitDialog) this.host;
                EditText minutesInput = (EditText) this.secondView;
                String packageName = (String) this.extra;
                int noLimit = SetLimitDialog.NO_LIMIT;
                String hoursText = this.input.getText().toString().trim();
                String minutesText = minutesInput.getText().toString().trim();
                // Blank fields count as zero; for example, hours "1" with blank minutes gives 60.
                int minutes = 0;
                int hours;
                try {
                    hours = hoursText.isEmpty() ? 0 : Integer.parseInt(hoursText);
                    if (!minutesText.isEmpty()) {
                        minutes = Integer.parseInt(minutesText);
                    }
                } catch (NumberFormatException e) {
                    Toast.makeText(setLimitDialog.getContext(), "Please enter valid numbers", Toast.LENGTH_SHORT).show();
                    return;
                }
                // For example, 1 hour and 30 minutes gives 90.
                int totalMinutes = (hours * 60) + minutes;
                // Both fields blank gives 0, which is rejected.
                if (totalMinutes <= 0) {
                    Toast.makeText(setLimitDialog.getContext(), "Limit must be at least 1 minute", Toast.LENGTH_SHORT).show();
                    return;
                }
                // 1440 is 24 × 60, so 24 hours 0 minutes is accepted and 24 hours 1 minute is
                // rejected.
                if (totalMinutes > 1440) {
                    Toast.makeText(setLimitDialog.getContext(), "Maximum is 24 hours", Toast.LENGTH_SHORT).show();
                    return;
                }
                // If no listener is set, the dialog still dismisses and the entered limit goes
                // nowhere.
                CallbackHub cb = setLimitDialog.limitListener;
                if (cb != null) {
                    cb.applyDailyLimit(totalMinutes, packageName);
                }
                setLimitDialog.dismiss();
                return;
            }

            case 1: {
                BedtimeFragment bedtimeFragment = (BedtimeFragment) this.host;
                TextInputEditText nameInput = (TextInputEditText) this.input;
                TextInputEditText phoneInput = (TextInputEditText) this.secondView;
                AlertDialog alertDialog = (AlertDialog) this.extra;
                // getText() on a TextInputEditText can return null, so that case is treated as an
                // empty string.
                String name = nameInput.getText() != null ? nameInput.getText().toString().trim() : "";
                String phone = phoneInput.getText() != null ? phoneInput.getText().toString().trim() : "";
                if (!name.isEmpty()) {
                    missingField = phone.isEmpty();
                }
                if (missingField) {
                    Toast.makeText(bedtimeFragment.getContext(), "Please fill in both fields", Toast.LENGTH_SHORT).show();
                    return;
                }
                HashMap map = new HashMap();
                map.put("name", name);
                map.put("phone", phone);
                // The contact is appended to the fragment's list and savePolicy is called before
                // the dialog closes; a failed validation leaves the dialog open.
                bedtimeFragment.contacts.add(map);
                bedtimeFragment.savePolicy();
                alertDialog.dismiss();
                return;
            }

            case 2: {
                FastSecurityOverlay fastSecurityOverlay = (FastSecurityOverlay) this.host;
                EditText pinInput = this.input;
                Button button = (Button) this.secondView;
                TextView messageView = (TextView) this.extra;
                // While the overlay is locked, taps are ignored completely.
                if (fastSecurityOverlay.overlayLocked) {
                    return;
                } else if (PinLockout.isLockedOut(fastSecurityOverlay.service)) {
                    fastSecurityOverlay.updateVerifyState(pinInput, button, messageView);
                    pinInput.setText("");
                    return;
                } else {
                    String pin = pinInput.getText().toString();
                    if (!PinLockout.verifyPin(fastSecurityOverlay.service, pin)) {
                        pinInput.setText("");
                        // Lockout is checked again after a wrong PIN so that, if it now applies,
                        // the lockout state is shown instead of an attempts count.
                        if (PinLockout.isLockedOut(fastSecurityOverlay.service)) {
                            fastSecurityOverlay.updateVerifyState(pinInput, button, messageView);
                            return;
                        }
                        int remainingAttempts = PinLockout.getRemainingAttempts(fastSecurityOverlay.service);
                        // For example, 1 remaining gives "1 attempt" and 3 gives "3 attempts".
                        messageView.setText("\u26d4 Wrong PIN. " + remainingAttempts + " " + (remainingAttempts == 1 ? "attempt" : "attempts") + " remaining before lockout.");
                        messageView.setVisibility(View.VISIBLE);
                        return;
                    }
                    // On success, the overlay's pending key is added to the shared tracker as a
                    // temporary key, and then the overlay hides.
                    RecentKeyTracker.getInstance().addTemporaryKey(fastSecurityOverlay.pendingKey);
                    messageView.setVisibility(View.GONE);
                    fastSecurityOverlay.hideOverlay();
                    return;
                }
            }

            default: {
                // Every type other than 0–2 lands here and uses PinOverlay's static state instead
                // of an instance. Unlike case 2, it tolerates null input and message views.
                Context context = (Context) this.host;
                EditText pinInput = this.input;
                Button button = (Button) this.secondView;
                TextView messageView = (TextView) this.extra;
                if (PinOverlay.dismissed) {
                    return;
                }
                if (PinLockout.isLockedOut(context)) {
                    PinOverlay.refreshOverlayState(context, pinInput, button, messageView);
                    if (pinInput != null) {
                        pinInput.setText("");
                        return;
                    }
                    return;
                }
                // A null input field is checked as an empty PIN.
                if (PinLockout.verifyPin(context, pinInput != null ? pinInput.getText().toString() : "")) {
                    if (PinOverlay.pendingPin != null) {
                        RecentKeyTracker.getInstance().addTemporaryKey(PinOverlay.pendingPin);
                    }
                    if (messageView != null) {
                        messageView.setVisibility(View.GONE);
                    }
                    // Closing the overlay is posted to PinOverlay's main handler as
                    // LockGuardTask(2) rather than run inline.
                    PinOverlay.mainHandler.post(new LockGuardTask(2));
                    return;
                }
                if (pinInput != null) {
                    pinInput.setText("");
                }
                if (PinLockout.isLockedOut(context)) {
                    PinOverlay.refreshOverlayState(context, pinInput, button, messageView);
                    return;
                }
                // With no message view, a wrong PIN gives no visible feedback beyond the cleared
                // field.
                if (messageView != null) {
                    int remainingAttempts = PinLockout.getRemainingAttempts(context);
                    messageView.setText("\u26d4 Wrong PIN. " + remainingAttempts + " " + (remainingAttempts == 1 ? "attempt" : "attempts") + " remaining before lockout.");
                    messageView.setVisibility(View.VISIBLE);
                    return;
                }
                return;
            }
        }
    }
}
