/*
 * Row callbacks of a safe-zone list, by kind. Kind 10 serves SafeZonesSheet: a tapped zone goes to
 * the sheet's refreshListener (the map moves to it and makes it the active zone) and the sheet
 * closes; the action button asks whether to delete the zone, and a yes hands it to
 * DialogActionListener, which looks the child up and removes the zone and its status (the sheet's
 * live query then drops the row).
 */
package app.events;

import androidx.appcompat.app.AlertDialog;

import com.jalrenix.app.activities.DialogActionListener;
import com.jalrenix.app.models.SafeZone;

import app.dialogs.SafeZonesSheet;
import listeners.ActivityCallback;

public final class ItemActionListener implements ActivityCallback {
    public final Object target;
    public final int kind;

    public ItemActionListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onItemClick(Object zone) {
        SafeZonesSheet sheet = (SafeZonesSheet) target;
        // Without a listener the pick has nowhere to go, but the sheet still closes.
        if (sheet.refreshListener != null) {
            sheet.refreshListener.onItemClick(zone);
        }
        sheet.dismiss();
    }

    @Override
    public void onItemAction(Object zone) {
        SafeZonesSheet sheet = (SafeZonesSheet) target;
        // A sheet that is no longer attached has no window to show the question on.
        if (sheet.getContext() == null) {
            return;
        }
        SafeZone safeZone = (SafeZone) zone;
        new AlertDialog.Builder(sheet.requireContext())
                .setTitle("Delete Safe Zone")
                .setMessage("Delete \"" + safeZone.getName() + "\"? You will no longer be alerted when your child leaves or enters it.")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton("Delete", new DialogActionListener(1, sheet, safeZone))
                .show();
    }
}
