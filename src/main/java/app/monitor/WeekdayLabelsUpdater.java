/*
 * Restyles the seven weekday labels in one pass, Sunday through Saturday. It calls
 * FocusModeFragment.styleDayButton for each label with its three-letter day key and the shared map
 * of selected days. As a Runnable it can be posted to run later, using the views captured at
 * construction.
 */
package app.monitor;

import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

// Styles each weekday label according to the current selection
public final class WeekdayLabelsUpdater implements Runnable {
    public final FocusModeFragment host;
    public final TextView sundayView;
    public final Map<String, Boolean> dayViews;
    public final TextView mondayView;
    public final TextView tuesdayView;
    public final TextView wednesdayView;
    public final TextView thursdayView;
    public final TextView fridayView;
    public final TextView saturdayView;

    public WeekdayLabelsUpdater(FocusModeFragment host, TextView sundayView, HashMap<String, Boolean> dayViews, TextView mondayView, TextView tuesdayView, TextView wednesdayView, TextView thursdayView, TextView fridayView, TextView saturdayView) {
        this.host = host;
        this.sundayView = sundayView;
        // The caller's map is kept by reference, not copied, so changes made to it later are seen
        // the next time run executes.
        this.dayViews = dayViews;
        this.mondayView = mondayView;
        this.tuesdayView = tuesdayView;
        this.wednesdayView = wednesdayView;
        this.thursdayView = thursdayView;
        this.fridayView = fridayView;
        this.saturdayView = saturdayView;
    }

    @Override
    public final void run() {
        // Each label is paired with a fixed key such as "Sun"; swapping keys would style a label
        // against the wrong day.
        FocusModeFragment.styleDayButton(sundayView, "Sun", dayViews);
        FocusModeFragment.styleDayButton(mondayView, "Mon", dayViews);
        FocusModeFragment.styleDayButton(tuesdayView, "Tue", dayViews);
        FocusModeFragment.styleDayButton(wednesdayView, "Wed", dayViews);
        FocusModeFragment.styleDayButton(thursdayView, "Thu", dayViews);
        FocusModeFragment.styleDayButton(fridayView, "Fri", dayViews);
        FocusModeFragment.styleDayButton(saturdayView, "Sat", dayViews);
    }
}
