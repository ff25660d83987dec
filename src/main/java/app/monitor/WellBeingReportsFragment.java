/*
 * Shows a child's daily well-being report for a seven-day window read from Firebase. onViewCreated
 * binds the metric, list, chart and chip views and builds the seven date keys, with today as the
 * default selection. When a childId was passed, it starts one read of the newest seven entries
 * under users/childs/{childId}/wellbeingReports/daily and hands the result to FirebaseValueHandler
 * with this fragment. The public view fields, dayKeys, usageByKey, selectedDay, colorByKey and
 * selectedChip are the state that this fragment exposes to that handler. The static and helper
 * methods turn raw tags, second counts and categories into labels, text and colors.
 */
package app.monitor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.jalrenix.app.activities.FirebaseValueHandler;
import com.jalrenix.app.kids.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class WellBeingReportsFragment extends Fragment {

    /**
     * Twenty opaque ARGB colors. colorFor reduces any index modulo the array length, so adding or
     * removing entries shifts which color an index or a hashed tag receives.
     */
    public static final int[] PALETTE = {
            0xFF0EA5E9,   // sky
            0xFFF43F5E,   // rose
            0xFF10B981,   // emerald
            0xFF8B5CF6,   // violet
            0xFFF59E0B,   // amber
            0xFFEC4899,   // pink
            0xFF3B82F6,   // blue
            0xFFF97316,   // orange
            0xFF14B8A6,   // teal
            0xFF6366F1,   // indigo
            0xFF059669,   // emerald dark
            0xFFDC2626,   // red
            0xFF7C3AED,   // violet dark
            0xFFD946EF,   // fuchsia
            0xFF0891B2,   // cyan dark
            0xFF4F46E5,   // indigo dark
            0xFFCA8A04,   // yellow dark
            0xFFE11D48,   // rose dark
            0xFF0D9488,   // teal dark
            0xFF334155,   // slate
    };

    public String childId;
    public DatabaseReference reportsRef;

    public LinearLayout loadingLayout;
    public LinearLayout emptyLayout;

    public TextView screenTimeTitle;
    public TextView totalScreenTime;
    public TextView studyTimeMetric;
    public TextView blockedMetric;
    public TextView unlocksMetric;
    public TextView topAppMetric;

    public LinearLayout topAppsList;
    public LinearLayout hourlyChart;
    public LinearLayout hourlyLabelsTop;
    public LinearLayout hourlyLabelsBottom;

    public GridLayout dayChips;

    // Day chip keys shown in this session (oldest first)
    public final ArrayList<String> dayKeys = new ArrayList<>();
    public final HashMap usageByKey = new HashMap<>();
    // Currently selected day key
    public String selectedDay = "";
    // Palette index assigned to a category
    public final HashMap<String, Integer> colorByKey = new HashMap<>();

    public TextView selectedChip = null;

    // =========================================================================
    // Lifecycle
    // =========================================================================

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_well_being_reports, container, false);
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no string under this argument key, no data is read and the empty state is shown.
        if (getArguments() != null)
            childId = getArguments().getString("childId");

        // Bind views
        loadingLayout = view.findViewById(R.id.layoutLoadingState);
        emptyLayout = view.findViewById(R.id.layoutEmptyState);
        screenTimeTitle = view.findViewById(R.id.txtScreenTimeTitle);
        totalScreenTime = view.findViewById(R.id.txtTotalScreenTime);
        studyTimeMetric = view.findViewById(R.id.txtMetricStudyTime);
        blockedMetric = view.findViewById(R.id.txtMetricBlocked);
        unlocksMetric = view.findViewById(R.id.txtMetricUnlocks);
        topAppMetric = view.findViewById(R.id.txtMetricTopApp);
        topAppsList = view.findViewById(R.id.listTopApps);
        hourlyChart = view.findViewById(R.id.layoutHourlyChart);
        hourlyLabelsTop = view.findViewById(R.id.layoutHourlyLabelsTop);
        hourlyLabelsBottom = view.findViewById(R.id.layoutHourlyLabelsBottom);
        dayChips = view.findViewById(R.id.layoutDayChips);

        // Build the 7-day window: [oldest ... today]
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar cal = Calendar.getInstance();
        // Counts down from 6 so keys are added oldest first. Each pass starts from a fresh
        // Calendar rather than stepping one shared instance.
        dayKeys.clear();
        for (int i = 6; i >= 0; i--) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_YEAR, -i);
            dayKeys.add(fmt.format(c.getTime())); // index 0 = 6 days ago, last = today
        }
        // Index 6 is the last key added, which is today.
        selectedDay = dayKeys.get(6); // default: today

        if (childId != null) {
            reportsRef = FirebaseDatabase.getInstance().getReference()
                    .child("users").child("childs").child(childId)
                    .child("wellbeingReports");

            // Set before the read starts, because the result arrives asynchronously after this
            // method has returned.
            loadingLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);

            // Fetch the last 7 days in one listener
            reportsRef.child("daily").orderByKey().limitToLast(7)
                    .addListenerForSingleValueEvent(new FirebaseValueHandler(this, 8));
        } else {
            showEmptyState();
        }
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    /**
     * Converts a category tag to the label displayed in the UI
     * @param tag the raw category tag
     * @return category label
     */
    public static String categoryLabel(String tag) {
        // null becomes "Other", and any tag not listed is returned unchanged, so "games" stays
        // "games". Several tags share one label: "browsers" and "unsafeWebsites" both give "Tools
        // / Utilities".
        if (tag == null)
            return "Other";
        switch (tag) {
            case "shortVideoApps":
                return "Video Players & Editors";
            case "browsers":
            case "unsafeWebsites":
                return "Tools / Utilities";
            case "youtubeRestricted":
            case "videoStreaming":
                return "Entertainment";
            case "adultContent":
            case "onlineDating":
                return "Dating";
            case "socialMedia":
                return "Social Networking";
            case "messagingChat":
                return "Communication";
            case "onlineGambling":
                return "Sports";
            case "businessProductivity":
                return "Productivity";
        }
        return tag;
    }

    public final String formatDuration(long seconds) {
        // Integer division drops remainders. 3725 seconds gives h 1 and m 2, shown as "1h 02m";
        // 600 gives "10m".
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        if (h > 0) return String.format(Locale.US, "%dh %02dm", h, m);
        // More than zero but under a minute, such as 45, shows "< 1m" instead of "0m". Exactly 0
        // gives "0m".
        if (m == 0 && seconds > 0) return "< 1m";
        return String.format(Locale.US, "%dm", m);
    }

    /**
     * Returns a palette color for a category.
     *
     * If the category already has a palette index in colorByKey, that index
     * is used. Otherwise a non-negative index picks palette[index]; with a
     * negative index the color is derived from the hash of the category name.
     * A null category gets gray.
     */
    public final int colorFor(int index, String categoryTag) {
        if (categoryTag == null) return 0xFF667085;
        Integer cached = colorByKey.get(categoryTag);
        // A stored index wins over the index argument and is reduced modulo the palette size, so a
        // stored 25 picks entry 5. colorFor reads colorByKey but never writes it, so a tag without
        // an entry can get different colors for different index arguments.
        if (cached != null) return PALETTE[cached % PALETTE.length];

        if (index >= 0) {
            // Explicit index — use it directly
            return PALETTE[index % PALETTE.length];
        } else {
            // No index — fall back to hash of name
            int fallback = Math.abs(categoryTag.hashCode()) % PALETTE.length;
            return PALETTE[fallback];
        }
    }

    public final void showEmptyState() {
        // Uses the bound layouts, so it must run after onViewCreated has looked them up, as the
        // call there does.
        loadingLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
    }

}
