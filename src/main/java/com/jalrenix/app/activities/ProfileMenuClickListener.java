/*
 * Handles clicks for two AboutActivity controls. For any action other than 0, it inflates
 * layout_profile_menu into a focusable popup anchored under the clicked view. The popup's language
 * item gets an ActionClickListener with action 0, which closes the popup and opens the language
 * dialog; the about item gets a ScreenButtonClickListener built with the popup and 4.
 */
package com.jalrenix.app.activities;

import com.jalrenix.app.kids.R;

/**
 * Click adapter for the about screen. Action 0 (back button) calls
 * {@link android.app.Activity#onBackPressed()}; any other action opens the
 * language/about popup menu.
 */
public final class ProfileMenuClickListener
        implements android.view.View.OnClickListener {
    public final int action;
    public final AboutActivity activity;

    /**
     * The argument order is activity first and then action, which is the reverse of
     * ActionClickListener.
     */
    public ProfileMenuClickListener(AboutActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (action) {
        default:
            {
                android.view.View menuView = activity.getLayoutInflater()
                        .inflate(R.layout.layout_profile_menu, null);
                // The final true makes the popup focusable, so it takes key events and closes on
                // back or on a tap outside it.
                android.widget.PopupWindow popup = new android.widget.PopupWindow(menuView,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
                popup.setElevation(10f);
                popup.setBackgroundDrawable(
                        new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
                android.widget.TextView language = menuView.findViewById(R.id.menuLanguage);
                android.widget.TextView about = menuView.findViewById(R.id.menuAboutApp);
                // The popup itself is passed as extra so the language handler can dismiss it
                // before it shows its dialog.
                language.setOnClickListener(new ActionClickListener(0, activity, popup));
                about.setOnClickListener(
                        new com.google.android.material.datepicker.ScreenButtonClickListener(popup, 4));
                int xOffset = 0;
                int yOffset = 10;
                // The offsets are raw pixels, not dp: the popup is not shifted sideways and sits
                // 10 px below the anchor.
                popup.showAsDropDown(view, xOffset, yOffset);
            }
            return;
        case 0:
            {
                activity.onBackPressed();
            }
            return;
        }
    }
}
