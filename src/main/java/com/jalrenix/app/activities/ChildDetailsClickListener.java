/*
 * One click handler class serves several buttons of the child details screen, and the mode picks
 * the behaviour. Mode 0 delegates to back navigation. Mode 1 builds a popup profile menu whose
 * entries each get a ChildMoreMenuClickListener holding the same popup. Mode 2 hides the fragment
 * container and shows the dashboard again. Every other mode opens a delete confirmation dialog.
 * Nothing is kept between clicks: each click inflates fresh views and builds new listeners.
 */
package com.jalrenix.app.activities;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalrenix.app.kids.R;

import listeners.ConfirmCheckListener;

/**
 * Click handling for the child details screen: back, profile menu, closing the
 * fragment view and the delete confirmation dialog.
 */
public final class ChildDetailsClickListener implements View.OnClickListener {
    public final int mode;
    public final ChildDetailsActivity activity;

    public ChildDetailsClickListener(ChildDetailsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        ChildDetailsActivity instance = this.activity;
        switch (mode) {
            case 0:
                instance.onBackPressed();
                return;
            case 1: {
                View menuView = instance.getLayoutInflater().inflate(R.layout.layout_profile_menu, null);
                // -2 is WRAP_CONTENT for both width and height. Passing true makes the popup
                // focusable, so together with setOutsideTouchable a touch outside it dismisses it.
                PopupWindow popup = new PopupWindow(menuView, -2, -2, true);
                popup.setElevation(10.0f);
                popup.setOutsideTouchable(true);
                // Color 0 is fully transparent, so only the inflated menu layout is visible.
                popup.setBackgroundDrawable(new ColorDrawable(0));

                View profileBtn = (TextView) menuView.findViewById(R.id.menuProfile);
                View languageBtn = (TextView) menuView.findViewById(R.id.menuLanguage);
                View aboutBtn = (TextView) menuView.findViewById(R.id.menuAboutApp);
                View logoutBtn = (TextView) menuView.findViewById(R.id.menuLogout);

                // The index 0 to 3 selects the action inside ChildMoreMenuClickListener. Each
                // entry receives the popup so it can act on the same window.
                profileBtn.setOnClickListener(new ChildMoreMenuClickListener(instance, popup, 0));
                languageBtn.setOnClickListener(new ChildMoreMenuClickListener(instance, popup, 1));
                aboutBtn.setOnClickListener(new ChildMoreMenuClickListener(instance, popup, 2));

                // The PIN entry is not offered from this menu
                View setPinBtn = (TextView) menuView.findViewById(R.id.menuSetPin);
                // findViewById returns null when the inflated layout has no such id, and in that
                // case the hide is skipped.
                if (setPinBtn != null) {
                    setPinBtn.setVisibility(View.GONE);
                }

                logoutBtn.setOnClickListener(new ChildMoreMenuClickListener(instance, popup, 3));
                // The menu is anchored below the clicked view and shifted 10 pixels down.
                popup.showAsDropDown(view, 0, 10);
                return;
            }
            case 2: {
                // This closes whatever fragment is shown and returns to the dashboard without
                // touching the fragment itself.
                instance.fragmentWrapper.setVisibility(View.GONE);
                instance.dashboardLayout.setVisibility(View.VISIBLE);
                return;
            }
            default: {
                View dView = instance.getLayoutInflater().inflate(R.layout.dialog_modern_delete, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                builder.setView(dView);
                AlertDialog dialog = builder.create();

                // getWindow can return null, hence the check before making the window background
                // transparent.
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                }

                View btnCancel = (Button) dView.findViewById(R.id.btnCancel);
                View btnConfirm = (Button) dView.findViewById(R.id.btnConfirm);
                CompoundButton chk = (CheckBox) dView.findViewById(R.id.checkConfirmDelete);

                // Confirm stays disabled until the checkbox is ticked
                btnConfirm.setEnabled(false);
                // The half alpha marks the disabled state visually until the checkbox listener
                // changes it.
                btnConfirm.setAlpha(0.5f);
                chk.setOnCheckedChangeListener(new ConfirmCheckListener(btnConfirm, 1));

                // Cancel only dismisses the dialog. Confirm hands the dialog to
                // ActionClickListener mode 4, which carries out the delete action.
                btnCancel.setOnClickListener(new DialogDismissClickListener(dialog, 0));
                btnConfirm.setOnClickListener(new ActionClickListener(4, instance, dialog));

                dialog.show();
                return;
            }
        }
    }
}
