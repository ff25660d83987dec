package app.monitor;

import static com.jalrenix.app.activities.DashboardFixture.*;
import static org.junit.Assert.*;

import android.view.View;

import com.google.firebase.database.DatabaseReference;
import com.jalrenix.app.TestWorld;
import com.jalrenix.app.activities.ChildDetailsActivity;
import com.jalrenix.app.activities.DashboardFixture;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.models.App;
import com.jalrenix.app.models.AppInstallRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.ui.adapters.InstallRequestViewHolder;

/** The child's app install requests, approved or denied by the parent. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class AppInstallRequestsFragmentTest {

    private String youtubeRequest;
    private String gameRequest;
    private ChildDetailsActivity activity;
    private AppInstallRequestsFragment fragment;

    @Before
    public void openRequests() {
        parentWithChild(true, System.currentTimeMillis());
        // As MainForegroundService.raiseInstallRequest writes them; YouTube is the older one.
        youtubeRequest = request("com.google.android.youtube", "YouTube", System.currentTimeMillis() - 60_000L);
        gameRequest = request("com.example.game", "Game", System.currentTimeMillis());
        request("com.example.old", "Old", System.currentTimeMillis() - 86_400_000L, "denied");
        TestWorld.idle();
        activity = openCard(R.id.cardAppInstallControl);
        fragment = shown(activity);
    }

    @Test
    public void pendingRequestsAreListedNewestFirst() {
        assertEquals(2, fragment.filteredRequests.size());
        assertEquals("Game", fragment.filteredRequests.get(0).getAppName());
        List<String> seen = texts(fragment.recyclerView);
        assertTrue(seen.contains("YouTube"));
        assertTrue(seen.contains("com.example.game"));
        assertTrue(seen.contains("Pending"));

        activity.findViewById(R.id.chipDenied).performClick();
        assertEquals(1, fragment.filteredRequests.size());
        assertEquals("Old", fragment.filteredRequests.get(0).getAppName());
        activity.findViewById(R.id.chipApproved).performClick();
        assertEquals(View.VISIBLE, fragment.emptyLayout.getVisibility());
        assertEquals("No approved app requests.", fragment.emptyMessage.getText().toString());
    }

    @Test
    public void approvingUnblocksTheAppAndDenyingBlocksIt() {
        holderFor("Game").approveButton.performClick();
        TestWorld.idle();
        assertEquals("App approved", ShadowToast.getTextOfLatestToast());
        assertEquals("approved", read(requests().child(gameRequest), AppInstallRequest.class).getStatus());
        assertFalse(read(child().child("apps/1"), App.class).isBlocked());
        assertEquals(1, fragment.filteredRequests.size());

        holderFor("YouTube").denyButton.performClick();
        TestWorld.idle();
        assertEquals("App denied", ShadowToast.getTextOfLatestToast());
        assertEquals("denied", read(requests().child(youtubeRequest), AppInstallRequest.class).getStatus());
        App youtube = read(child().child("apps/0"), App.class);
        assertEquals("com.google.android.youtube", youtube.getPackageName());
        assertTrue(youtube.isBlocked());
        assertEquals(View.VISIBLE, fragment.emptyLayout.getVisibility());
    }

    @Test
    public void aClosedRequestsScreenStopsFollowingNewRequests() {
        activity.onBackPressed();
        activity.findViewById(R.id.cardSosHistory).performClick();
        TestWorld.idle();

        request("com.example.chat", "Chat", System.currentTimeMillis());
        TestWorld.idle();

        assertEquals(2, fragment.filteredRequests.size());
    }

    private InstallRequestViewHolder holderFor(String appName) {
        for (InstallRequestViewHolder holder : DashboardFixture.<InstallRequestViewHolder>rows(fragment.recyclerView)) {
            if (appName.contentEquals(holder.nameText.getText())) return holder;
        }
        throw new AssertionError("no request row for " + appName);
    }

    private static DatabaseReference requests() {
        return child().child("appInstallRequests");
    }

    private static String request(String pkg, String label, long at) {
        return request(pkg, label, at, "pending");
    }

    private static String request(String pkg, String label, long at, String status) {
        DatabaseReference ref = requests().push();
        ref.setValue(new AppInstallRequest(ref.getKey(), pkg, label, status, at, CHILD_UID, "Games"));
        return ref.getKey();
    }
}
