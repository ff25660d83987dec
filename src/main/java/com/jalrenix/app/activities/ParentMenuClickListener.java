/*
 * Handles one of three click actions on ParentSignedInActivity, chosen by the action code. The
 * actions are a profile dropdown popup, an information dialog about adding a child, or an
 * AddChildDialog fragment. In the popup, each visible item gets a ParentProfileMenuClickListener
 * built with the same popup and an index from 0 to 3.
 */
package com.jalrenix.app.activities;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jalrenix.app.kids.R;

import app.dialogs.AddChildDialog;

public final class ParentMenuClickListener implements View.OnClickListener {

    public final ParentSignedInActivity controller;
    public final int action; // 0=profile menu, 1=add-child help, other=AddChildDialog

    public ParentMenuClickListener(ParentSignedInActivity controller, int action) {
        this.controller = controller;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        ParentSignedInActivity a = controller;
        switch (action) {
            case 0:
                // Profile popup menu
                android.view.LayoutInflater infl = a.getLayoutInflater();
                View popupView = infl.inflate(R.layout.layout_profile_menu, null);
                // The final true makes the popup focusable. Together with outside-touchable and
                // the transparent background set below, this lets a tap outside the popup close
                // it.
                PopupWindow popup = new PopupWindow(
                        popupView,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        true);
                popup.setElevation(10f);
                popup.setOutsideTouchable(true);
                popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                // Hide Set PIN option
                TextView mSetPin = popupView.findViewById(R.id.menuSetPin);
                // Only this item is null-checked. The four items looked up next are assumed to
                // exist in the layout.
                if (mSetPin != null) mSetPin.setVisibility(View.GONE);

                TextView mProfile  = popupView.findViewById(R.id.menuProfile);
                TextView mLanguage = popupView.findViewById(R.id.menuLanguage);
                TextView mAbout   = popupView.findViewById(R.id.menuAboutApp);
                TextView mLogout   = popupView.findViewById(R.id.menuLogout);

                // Indexes 0 to 3 map to profile, language, about and logout in that order. The
                // hidden set-PIN item gets no listener.
                mProfile.setOnClickListener(new ParentProfileMenuClickListener(a, popup, 0));
                mLanguage.setOnClickListener(new ParentProfileMenuClickListener(a, popup, 1));
                mAbout.setOnClickListener(new ParentProfileMenuClickListener(a, popup, 2));
                mLogout.setOnClickListener(new ParentProfileMenuClickListener(a, popup, 3));

                // The popup is anchored under the clicked view, shifted 10 pixels down.
                popup.showAsDropDown(v, 0, 10);
                break;
            case 1:
                // Dialog: how to add a child, with the parent's email
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(a);
                dlgBuilder.setTitle(a.getString(R.string.add_child));
                dlgBuilder.setMessage(a.getString(R.string.how_to_add_child)
                + "\n\n" + a.getString(R.string.your_email) + ": " + a.currentUser.getEmail());
                // A positive button with a null listener only dismisses the dialog.
                dlgBuilder.setPositiveButton(a.getString(R.string.ok), null);
                AlertDialog d = dlgBuilder.create();
                d.show();
                break;
            default:
                // The "AddChildDialog" tag lets the fragment manager find this instance later by
                // tag.
                new AddChildDialog().show(a.getSupportFragmentManager(), "AddChildDialog");
                break;
        }
    }
}
