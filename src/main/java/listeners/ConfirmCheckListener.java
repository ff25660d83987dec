/*
 * Reacts to a switch or check box, by kind. Kind 1 (target = a confirm button): the button is
 * enabled at full opacity while the box is ticked and disabled at half opacity otherwise (the
 * delete-child-device dialog). Kind 2 (target = ContentFilteringFragment): a category or
 * safety toggle the parent flipped turns the policy into a custom one: the toggle is tinted, the
 * Custom preset is highlighted and the policy built from all eleven toggles is saved. Changes
 * made while the fragment fills the toggles from the database (syncing) are ignored.
 */
package listeners;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalrenix.app.kids.R;

import java.util.HashMap;

import app.monitor.ContentFilteringFragment;

public final class ConfirmCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final Object target;
    public final int kind;

    public ConfirmCheckListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (kind) {
            case 1: {
                View confirm = (View) target;
                confirm.setEnabled(isChecked);
                confirm.setAlpha(isChecked ? 1.0f : 0.5f);
                return;
            }
            default: {
                ContentFilteringFragment fragment = (ContentFilteringFragment) target;
                if (fragment.syncing) {
                    return;
                }
                ContentFilteringFragment.applySwitchTint((Switch) button, isChecked);

                fragment.applyDefaultTextStyle(fragment.presetStudyButton);
                fragment.applyDefaultTextStyle(fragment.presetBalancedText);
                fragment.applyDefaultTextStyle(fragment.presetStrictText);
                TextView custom = fragment.presetCustomText;
                if (custom != null) {
                    // Same highlight the database load gives the active preset; styling errors
                    // must not stop the save.
                    try {
                        custom.setBackgroundTintList(ContextCompat.getColorStateList(fragment.context, R.color.primary_blue));
                        custom.setTextColor(ContextCompat.getColor(fragment.context, R.color.white));
                    } catch (Exception ignored) {
                    }
                }

                // A toggle whose row was not found counts as off.
                HashMap<String, Object> categories = new HashMap<>();
                categories.put("adultContent", isOn(fragment.adultContentSwitch));
                categories.put("socialMedia", isOn(fragment.socialMediaSwitch));
                categories.put("gaming", isOn(fragment.gamingSwitch));
                categories.put("onlineGambling", isOn(fragment.onlineGamblingSwitch));
                categories.put("videoStreaming", isOn(fragment.videoStreamingSwitch));
                categories.put("shortVideoApps", isOn(fragment.shortVideoAppsSwitch));
                categories.put("messagingChat", isOn(fragment.messagingChatSwitch));
                categories.put("onlineDating", isOn(fragment.onlineDatingSwitch));
                categories.put("unsafeWebsites", isOn(fragment.unsafeWebsitesSwitch));
                HashMap<String, Object> advanced = new HashMap<>();
                advanced.put("safeSearch", isOn(fragment.safeSearchSwitch));
                advanced.put("youtubeRestrictedMode", isOn(fragment.youtubeRestrictedSwitch));

                HashMap<String, Object> policy = new HashMap<>();
                policy.put("presetMode", "custom");
                policy.put("categories", categories);
                policy.put("advancedSafety", advanced);
                fragment.savePolicy(policy);
            }
        }
    }

    private static boolean isOn(Switch s) {
        return s != null && s.isChecked();
    }
}
