package app.monitor;

import static com.jalrenix.app.activities.DashboardFixture.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;

import com.jalrenix.app.TestWorld;
import com.jalrenix.app.activities.ChildDetailsActivity;
import com.jalrenix.app.activities.DashboardFixture;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.models.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.dialogs.SetLimitDialog;
import app.ui.adapters.AppViewHolder;

/** The Apps card (list, counts, search and filters, block, daily limits). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class AppsFragmentTest {

    private ChildDetailsActivity activity;
    private AppsFragment fragment;

    @Before
    public void openApps() {
        parentWithChild(true, System.currentTimeMillis());
        activity = openCard(R.id.cardApps);
        fragment = shown(activity);
    }

    @Test
    public void listsTheChildsAppsWithTheirCounts() {
        assertEquals("3", fragment.totalText.getText().toString());
        assertEquals("1", fragment.blockedText.getText().toString());
        assertEquals("2", fragment.allowedText.getText().toString());
        assertEquals("1", fragment.limitedText.getText().toString());
        assertEquals(List.of("YouTube", "Game", "Chat"), rowNames());
        assertEquals("Blocked", row("Game").txtAppStatus.getText().toString());
        assertEquals("\u23F1 30m/day", row("Chat").txtLimitBadge.getText().toString());
    }

    @Test
    public void searchAndFilterChipsNarrowTheList() {
        EditText search = activity.findViewById(R.id.editSearchApp);
        search.setText("  CH ");
        assertEquals(List.of("Chat"), rowNames());
        search.setText("");
        activity.findViewById(R.id.chipBlocked).performClick();
        assertEquals(List.of("Game"), rowNames());
        activity.findViewById(R.id.chipLimited).performClick();
        assertEquals(List.of("Chat"), rowNames());
        search.setText("tube");
        assertEquals(View.VISIBLE, fragment.emptyStateView.getVisibility());
        assertEquals(View.GONE, fragment.recyclerView.getVisibility());
    }

    @Test
    public void blockingAnAppWritesTheRowTheChildReads() {
        row("YouTube").switchAppState.setChecked(true);
        TestWorld.idleFor(500);

        assertEquals("YouTube blocked", ShadowToast.getTextOfLatestToast());
        App stored = read(child().child("apps/0"), App.class);
        assertEquals("com.google.android.youtube", stored.getPackageName());
        assertTrue(stored.isBlocked());
        assertEquals("2", fragment.blockedText.getText().toString());

        row("Game").switchAppState.setChecked(false);
        TestWorld.idleFor(500);
        assertEquals(false, read(child().child("apps/1/blocked"), Boolean.class));
        assertEquals("Allowed", row("Game").txtAppStatus.getText().toString());
    }

    @Test
    public void aDailyLimitIsSetFromAPresetAndRemoved() {
        row("YouTube").btnSetLimit.performClick();
        TestWorld.idle();
        SetLimitDialog dialog = limitDialog();
        dialog.getView().findViewById(R.id.chip1hr).performClick();
        dialog.getView().findViewById(R.id.btnSetLimit).performClick();
        TestWorld.idle();

        assertEquals(60, read(child().child("apps/0"), App.class).getDailyLimitMinutes());
        assertEquals("2", fragment.limitedText.getText().toString());
        assertEquals("\u23F1 1h/day", row("YouTube").txtLimitBadge.getText().toString());

        row("Chat").btnSetLimit.performClick();
        TestWorld.idle();
        dialog = limitDialog();
        assertEquals("0", ((EditText) dialog.getView().findViewById(R.id.editLimitHours)).getText().toString());
        assertEquals("30", ((EditText) dialog.getView().findViewById(R.id.editLimitMinutes)).getText().toString());
        dialog.getView().findViewById(R.id.btnRemoveLimit).performClick();
        TestWorld.idle();

        assertEquals(Integer.valueOf(0), read(child().child("apps/2/dailyLimitMinutes"), Integer.class));
        assertEquals(View.GONE, row("Chat").txtLimitBadge.getVisibility());
    }

    @Test
    public void aLimitOutsideOneMinuteToADayIsRefused() {
        row("YouTube").btnSetLimit.performClick();
        TestWorld.idle();
        SetLimitDialog dialog = limitDialog();
        ((EditText) dialog.getView().findViewById(R.id.editLimitHours)).setText("24");
        ((EditText) dialog.getView().findViewById(R.id.editLimitMinutes)).setText("1");
        dialog.getView().findViewById(R.id.btnSetLimit).performClick();
        assertEquals("Maximum is 24 hours", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.getView().findViewById(R.id.editLimitHours)).setText("");
        ((EditText) dialog.getView().findViewById(R.id.editLimitMinutes)).setText("");
        dialog.getView().findViewById(R.id.btnSetLimit).performClick();
        TestWorld.idle();

        assertEquals("Limit must be at least 1 minute", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isAdded());
        assertEquals(0, read(child().child("apps/0"), App.class).getDailyLimitMinutes());
    }

    private SetLimitDialog limitDialog() {
        return (SetLimitDialog) fragment.getChildFragmentManager().findFragmentByTag("SetTimeLimitDialog");
    }

    private List<String> rowNames() {
        List<String> names = new ArrayList<>();
        for (AppViewHolder holder : DashboardFixture.<AppViewHolder>rows(fragment.recyclerView)) {
            names.add(holder.txtAppName.getText().toString());
        }
        return names;
    }

    private AppViewHolder row(String name) {
        for (AppViewHolder holder : DashboardFixture.<AppViewHolder>rows(fragment.recyclerView)) {
            if (name.contentEquals(holder.txtAppName.getText())) return holder;
        }
        throw new AssertionError("no row for " + name);
    }
}
