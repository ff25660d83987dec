/*
 * Click handler that applies a ContentFilteringFragment preset picked by the index given at
 * construction.
 */
package app.monitor;

import android.view.View;

public final class ModeClickListener implements View.OnClickListener {
    /**
     * 0 maps to study, 1 to balanced and 2 to strict; any other value, such as 3 or -1, falls
     * through to custom.
     */
    public final int modeIndex;
    public final ContentFilteringFragment owner;

    public ModeClickListener(ContentFilteringFragment owner, int modeIndex) {
        this.modeIndex = modeIndex;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        int modeIndex = this.modeIndex;
        ContentFilteringFragment owner = this.owner;

        switch (modeIndex) {
            case 0: {
                // The preset is passed as a plain string, so these names must match what
                // applyPreset expects.
                owner.applyPreset("study");
                break;
            }
            case 1: {
                owner.applyPreset("balanced");
                break;
            }
            case 2: {
                owner.applyPreset("strict");
                break;
            }
            default: {
                owner.applyPreset("custom");
                break;
            }
        }
    }
}
