package app.monitor;

import static com.jalrenix.app.activities.DashboardFixture.*;
import static org.junit.Assert.*;

import com.google.firebase.database.DataSnapshot;
import com.jalrenix.app.TestWorld;
import com.jalrenix.app.kids.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** A preset protection mode or a custom policy, and today's blocked count. */
@RunWith(RobolectricTestRunner.class)
public class ContentFilteringFragmentTest {

    @Test
    public void aPresetReplacesThePolicyTheChildFilters() {
        childWithDefaultPolicy();
        ContentFilteringFragment fragment = shown(openCard(R.id.cardContentFiltering));
        assertTrue(fragment.adultContentSwitch.isChecked());
        assertFalse(fragment.gamingSwitch.isChecked());
        assertTrue(fragment.youtubeRestrictedSwitch.isChecked());

        fragment.presetStrictText.performClick();
        TestWorld.idle();

        DataSnapshot policy = policy();
        assertEquals("strict", policy.child("presetMode").getValue(String.class));
        assertEquals(9, policy.child("categories").getChildrenCount());
        for (DataSnapshot category : policy.child("categories").getChildren()) {
            assertEquals(category.getKey(), true, category.getValue(Boolean.class));
        }
        assertEquals(true, policy.child("advancedSafety/safeSearch").getValue(Boolean.class));
        assertEquals(true, policy.child("advancedSafety/youtubeRestrictedMode").getValue(Boolean.class));
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
        assertTrue(fragment.gamingSwitch.isChecked());
        assertTrue(fragment.messagingChatSwitch.isChecked());
    }

    @Test
    public void aToggledCategoryMakesTheRestACustomPolicy() {
        childWithDefaultPolicy();
        ContentFilteringFragment fragment = shown(openCard(R.id.cardContentFiltering));

        fragment.gamingSwitch.setChecked(true);
        fragment.safeSearchSwitch.setChecked(false);
        TestWorld.idle();

        DataSnapshot policy = policy();
        assertEquals("custom", policy.child("presetMode").getValue(String.class));
        assertEquals(true, policy.child("categories/gaming").getValue(Boolean.class));
        assertEquals(true, policy.child("categories/adultContent").getValue(Boolean.class));
        assertEquals(false, policy.child("categories/socialMedia").getValue(Boolean.class));
        assertEquals(false, policy.child("advancedSafety/safeSearch").getValue(Boolean.class));
        assertEquals(true, policy.child("advancedSafety/youtubeRestrictedMode").getValue(Boolean.class));
        assertTrue(fragment.gamingSwitch.isChecked());
    }

    @Test
    public void todaysBlockedCountAndTheProtectionStateAreShown() {
        childWithDefaultPolicy();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        child().child("wellbeingReports/daily").child(today).child("blocked/totalBlockedCount").setValue(12L);
        Map<String, Object> status = new HashMap<>();
        status.put("protectionState", "active");
        status.put("blockedTodayCount", 3);
        child().child("contentFilteringStatus").updateChildren(status);

        ContentFilteringFragment fragment = shown(openCard(R.id.cardContentFiltering));

        assertEquals("Blocked Today: 15", fragment.blockedTodayText.getText().toString());
        assertEquals("Protection Active", fragment.protectionStatusText.getText().toString());
        assertEquals("Last Sync: Just now", fragment.lastSyncText.getText().toString());
    }

    /** The child and the default policy its sign-up seeds (SignUpActivity). */
    private static void childWithDefaultPolicy() {
        parentWithChild(true, System.currentTimeMillis());
        Map<String, Object> policy = new HashMap<>();
        policy.put("presetMode", "balanced");
        Map<String, Boolean> categories = new HashMap<>();
        categories.put("adultContent", true);
        categories.put("onlineDating", true);
        categories.put("onlineGambling", true);
        categories.put("unsafeWebsites", true);
        categories.put("shortVideoApps", true);
        categories.put("socialMedia", false);
        categories.put("gaming", false);
        categories.put("videoStreaming", false);
        categories.put("messagingChat", false);
        policy.put("categories", categories);
        policy.put("advancedSafety", Map.of("safeSearch", true, "youtubeRestrictedMode", true));
        child().child("contentFilteringPolicy").setValue(policy);
        TestWorld.idle();
    }

    private static DataSnapshot policy() {
        return snapshot(child().child("contentFilteringPolicy"));
    }
}
