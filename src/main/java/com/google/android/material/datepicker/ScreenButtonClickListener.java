/*
 * The app's own click handlers, merged by the shrinker into one View.OnClickListener in this
 * library package; the second constructor argument picks the case:
 * 4 closes the About popup menu; 6 is the foreign-VPN hold screen's button (ask for VPN consent
 * again while the VPN is blocked, else go home); 7 opens the location settings from the GPS
 * screen; 9 checks the pending app request once more; 10 leaves the QR setup screen; 11 is the
 * status chips of the install-requests list; 13 is Cancel on the PIN overlay.
 */
package com.google.android.material.datepicker;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.monitor.AppInstallRequestsFragment;
import app.security.PinOverlay;

import com.jalrenix.app.activities.AppRequestStatusListener;
import com.jalrenix.app.activities.ForeignVpnBlockActivity;
import com.jalrenix.app.activities.GpsEnforcerActivity;
import com.jalrenix.app.activities.PendingApprovalActivity;
import com.jalrenix.app.activities.QrScanSetupActivity;
import com.jalrenix.app.kids.R;

public final class ScreenButtonClickListener implements View.OnClickListener {
    /** What the click acts on; its type depends on kind. */
    public final Object target;
    public final int kind;

    public ScreenButtonClickListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 4:
                // "About" on the About screen itself: nothing to open, only close the menu.
                ((PopupWindow) this.target).dismiss();
                return;
            case 6: {
                ForeignVpnBlockActivity activity = (ForeignVpnBlockActivity) this.target;
                if (activity.vpnBlocked) {
                    activity.requestVpnConsent("button");
                } else {
                    activity.goHome();
                }
                return;
            }
            case 7: {
                GpsEnforcerActivity activity = (GpsEnforcerActivity) this.target;
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                return;
            }
            case 9: {
                PendingApprovalActivity activity = (PendingApprovalActivity) this.target;
                if (activity.requestsRef == null) {
                    Toast.makeText(activity, "The request status is not available.", Toast.LENGTH_SHORT).show();
                    return;
                }
                activity.requestsRef.addListenerForSingleValueEvent(new AppRequestStatusListener(activity, 1));
                return;
            }
            case 10:
                ((QrScanSetupActivity) this.target).finish();
                return;
            case 11:
                selectStatusChip((AppInstallRequestsFragment) this.target, view);
                return;
            case 13:
                cancelPinOverlay((Context) this.target);
                return;
            default:
                return;
        }
    }

    /** Maps the tapped chip to its status, highlights it and filters the list. */
    private static void selectStatusChip(AppInstallRequestsFragment fragment, View chip) {
        int id = chip.getId();
        if (id == R.id.chipApproved) {
            fragment.statusFilter = "approved";
        } else if (id == R.id.chipDenied) {
            fragment.statusFilter = "denied";
        } else {
            fragment.statusFilter = "pending";
        }
        TextView[] chips = {fragment.chipPending, fragment.chipApproved, fragment.chipDenied};
        for (TextView each : chips) {
            if (each == null) {
                continue;
            }
            boolean selected = each == chip;
            each.setBackgroundTintList(ContextCompat.getColorStateList(fragment.context,
                    selected ? R.color.primary_blue : R.color.bg_slate));
            each.setTextColor(ContextCompat.getColor(fragment.context,
                    selected ? R.color.white : R.color.text_slate_dark));
        }
        fragment.refreshList();
    }

    /**
     * Closes the PIN overlay without unlocking and sends the user home, so the screen the
     * overlay guarded is left rather than uncovered.
     */
    private static void cancelPinOverlay(Context context) {
        synchronized (PinOverlay.class) {
            PinOverlay.dismissed = true;
            PinOverlay.pendingPin = null;
        }
        View overlay = PinOverlay.overlayView;
        WindowManager windowManager = PinOverlay.windowManager;
        if (overlay != null && windowManager != null) {
            try {
                windowManager.removeView(overlay);
            } catch (Throwable ignored) {
                // Already removed.
            }
        }
        PinOverlay.overlayView = null;
        synchronized (PinOverlay.class) {
            PinOverlay.showing = false;
        }
        try {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(home);
        } catch (Throwable ignored) {
            // No home screen to go to; the overlay is closed all the same.
        }
    }
}
