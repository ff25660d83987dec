package app.monitor;

import static com.jalrenix.app.activities.DashboardFixture.*;
import static org.junit.Assert.*;

import android.view.View;

import com.jalrenix.app.TestWorld;
import com.jalrenix.app.activities.ChildDetailsActivity;
import com.jalrenix.app.kids.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The last seven days' well-being reports, one day at a time. */
@RunWith(RobolectricTestRunner.class)
public class WellBeingReportsFragmentTest {

    @Test
    public void todaysReportIsShownAndADayChipSwitchesToThatDay() {
        parentWithChild(true, System.currentTimeMillis());
        report(0, 7500L, 1800L, 4L, 21L, app("YouTube", "videoStreaming", 3000L), app("Chat", "messagingChat", 4000L));
        report(1, 600L, 0L, 1L, 3L, app("Maps", null, 600L));
        report(9, 99999L, 0L, 0L, 0L);

        ChildDetailsActivity activity = openCard(R.id.cardWellBeing);
        WellBeingReportsFragment fragment = shown(activity);

        assertEquals("Digital Well-Being Reports", activity.fragmentTitleText.getText().toString());
        assertEquals(7, fragment.dayChips.getChildCount());
        assertEquals("Today Screen Time", fragment.screenTimeTitle.getText().toString());
        assertEquals("2h 05m", fragment.totalScreenTime.getText().toString());
        assertEquals("30m", fragment.studyTimeMetric.getText().toString());
        assertEquals("4", fragment.blockedMetric.getText().toString());
        assertEquals("21", fragment.unlocksMetric.getText().toString());
        assertEquals("Chat", fragment.topAppMetric.getText().toString());
        List<String> top = texts(fragment.topAppsList);
        assertEquals(List.of("Chat", "1h 06m", "YouTube", "50m"), top);
        assertEquals(24, fragment.hourlyChart.getChildCount());

        fragment.dayChips.getChildAt(5).performClick();
        assertEquals("Screen Time", fragment.screenTimeTitle.getText().toString());
        assertEquals("10m", fragment.totalScreenTime.getText().toString());
        assertEquals("Maps", fragment.topAppMetric.getText().toString());
        assertEquals(View.GONE, fragment.emptyLayout.getVisibility());
    }

    @Test
    public void noReportInTheWeekShowsTheEmptyState() {
        parentWithChild(true, System.currentTimeMillis());
        report(8, 100L, 0L, 0L, 0L);

        WellBeingReportsFragment fragment = shown(openCard(R.id.cardWellBeing));

        assertEquals(View.VISIBLE, fragment.emptyLayout.getVisibility());
        assertEquals(View.GONE, fragment.loadingLayout.getVisibility());
        assertTrue(texts(fragment.getView()).contains("No reports yet"));
    }

    /** A day's report under wellbeingReports/daily/<yyyy-MM-dd>, daysAgo before today. */
    @SafeVarargs
    private static void report(int daysAgo, long screen, long focus, long blocked, long unlocks, Map<String, Object>... apps) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -daysAgo);
        String key = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
        Map<String, Object> report = new HashMap<>();
        report.put("totalScreenTimeSeconds", screen);
        report.put("focus", Map.of("totalFocusSeconds", focus));
        report.put("blocked", Map.of("totalBlockedCount", blocked));
        report.put("unlockCount", unlocks);
        report.put("usageByHour", Map.of("9", 1800L, "20", 2400L));
        report.put("topApps", new ArrayList<>(List.of(apps)));
        child().child("wellbeingReports/daily").child(key).setValue(report);
        TestWorld.idle();
    }

    private static Map<String, Object> app(String name, String category, long seconds) {
        Map<String, Object> app = new HashMap<>();
        app.put("appName", name);
        if (category != null) app.put("category", category);
        app.put("usageSeconds", seconds);
        return app;
    }
}
