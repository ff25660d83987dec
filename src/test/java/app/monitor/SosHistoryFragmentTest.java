package app.monitor;

import static com.jalrenix.app.activities.DashboardFixture.*;
import static org.junit.Assert.*;

import android.view.View;

import com.jalrenix.app.TestWorld;
import com.jalrenix.app.kids.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/** The child's SOS alerts of the last 30 days, newest first. */
@RunWith(RobolectricTestRunner.class)
public class SosHistoryFragmentTest {

    @Test
    public void recentAlertsAreShownNewestFirst() {
        parentWithChild(true, System.currentTimeMillis());
        long now = System.currentTimeMillis();
        long older = now - 3 * 86_400_000L;
        long newer = now - 3_600_000L;
        sos(older, 40.7128, -74.0060);
        sos(newer, 0.0, 0.0);
        sos(now - 45 * 86_400_000L, 1.0, 1.0);

        SosHistoryFragment fragment = shown(openCard(R.id.cardSosHistory));

        assertEquals(2, fragment.alertList.getChildCount());
        List<String> first = texts(fragment.alertList.getChildAt(0));
        List<String> second = texts(fragment.alertList.getChildAt(1));
        SimpleDateFormat format = new SimpleDateFormat("MMM dd, h:mm a", Locale.getDefault());
        assertTrue(first.contains(format.format(new Date(newer))));
        assertTrue(second.contains(format.format(new Date(older))));
        assertFalse(String.join("|", first).contains("40.7128"));
        assertTrue(String.join("|", second).contains("40.7128"));
        assertEquals(View.GONE, fragment.emptyView.getVisibility());

        // A new alert arrives while the screen is open.
        sos(now, 2.0, 2.0);
        TestWorld.idle();
        assertEquals(3, fragment.alertList.getChildCount());
    }

    /** An alert as the child's SOS button (PanicButtonListener) pushes it. */
    private static void sos(long at, double lat, double lng) {
        HashMap<String, Object> alert = new HashMap<>();
        alert.put("timestamp", at);
        alert.put("childUid", CHILD_UID);
        alert.put("childEmail", "sam@example.com");
        alert.put("childName", "Sam");
        alert.put("latitude", lat);
        alert.put("longitude", lng);
        alert.put("mock", false);
        alert.put("trigger", "Panic button");
        alert.put("handled", false);
        child().child("sosAlerts").push().setValue(alert);
    }
}
