/*
 * Shows a child's installed apps with summary counts, a text search and four filter chips.
 * onViewCreated binds the views, reads the child email from the activity intent and starts a
 * one-time lookup for that child through FirebaseValueHandler type 4. It then builds the adapter
 * over filteredApps. apps holds the full list and filteredApps the subset shown; applyFilters
 * rebuilds the subset from searchQuery and filterMode, which other listeners set before calling
 * it. The adapter holds filteredApps itself, so that list is cleared and refilled in place, never
 * replaced.
 */
package app.monitor;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.FormFieldTextWatcher;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.callbacks.AppsCallbacks;
import androidx.core.content.ContextCompat;
import app.handlers.RefreshListener;
import app.ui.adapters.AppListAdapter;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.jalrenix.app.activities.FirebaseValueHandler;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.models.App;

import java.util.ArrayList;
import java.util.Iterator;

public class AppsFragment extends Fragment implements AppsCallbacks {
    public static final int NONE = 0;
    public Context context;
    public DatabaseReference database;
    /**
     * Full list of App objects for the child. It may contain nulls, which filtering and counting
     * both treat specially.
     */
    public ArrayList<App> apps;
    /**
     * The same list object the adapter was built with; only its contents change.
     */
    public ArrayList filteredApps;
    public AppListAdapter adapter;
    public RecyclerView recyclerView;
    public String childEmail;
    public TextView totalText;
    public TextView blockedText;
    public TextView allowedText;
    public TextView limitedText;
    public EditText searchInput;
    public TextView chipAll;
    public TextView chipBlocked;
    public TextView chipAllowed;
    public TextView chipLimited;
    public View emptyStateView;
    /**
     * Compared with contains against the lowercased app name, so it matches only if it is
     * lowercase itself. An empty query matches every app.
     */
    public String searchQuery = "";
    // 1: all, 2: blocked, 3: allowed, 4: limited
    public int filterMode = 1;

    /**
     * Keeps an app when it is non-null, its name contains searchQuery (or the query is empty), and
     * it passes filterMode: 2 needs blocked, 3 needs not blocked, 4 needs a daily limit above 0,
     * and 1 or any other value lets every app pass. While a query is set, apps with a null name
     * are dropped.
     */
    public final void applyFilters() {
        this.filteredApps.clear();
        Iterator it = this.apps.iterator();
        while (it.hasNext()) {
            App app = (App) it.next();
            if (app != null && (this.searchQuery.isEmpty() || (app.getAppName() != null && app.getAppName().toLowerCase().contains(this.searchQuery)))) {
                boolean matches = false;
                // Example: in mode 4, a blocked app with a 30-minute limit is kept, because the
                // blocked test applies only to modes 2 and 3.
                if (!(this.filterMode == 2 && !app.isBlocked()) && !(this.filterMode == 3 && app.isBlocked()) && !(this.filterMode == 4 && app.getDailyLimitMinutes() <= 0)) {
                    matches = true;
                }
                if (matches) {
                    this.filteredApps.add(app);
                }
            }
        }
        // adapter.notifyDataSetChanged() runs only after the rebuild is complete, and updateEmptyState then reads
        // the new size.
        this.adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    /**
     * Shows exactly one of the list and the empty-state view; 8 is View.GONE.
     */
    public final void updateEmptyState() {
        if (this.filteredApps.isEmpty()) {
            this.recyclerView.setVisibility(View.GONE);
            this.emptyStateView.setVisibility(View.VISIBLE);
            return;
        }
        this.recyclerView.setVisibility(View.VISIBLE);
        this.emptyStateView.setVisibility(View.GONE);
    }

    public final void resetChipStyle(TextView chip) {
        chip.setBackgroundTintList(ContextCompat.getColorStateList(this.context, R.color.bg_slate));
        chip.setTextColor(ContextCompat.getColor(this.context, R.color.text_slate_dark));
    }

    /**
     * Resets all four chips to the idle colors, then highlights the chip for filterMode. An
     * out-of-range mode leaves every chip idle.
     */
    public final void refreshChips() {
        resetChipStyle(this.chipAll);
        resetChipStyle(this.chipBlocked);
        resetChipStyle(this.chipAllowed);
        resetChipStyle(this.chipLimited);
        TextView selectedChip = null;
        if (this.filterMode == 1) {
            selectedChip = this.chipAll;
        } else if (this.filterMode == 2) {
            selectedChip = this.chipBlocked;
        } else if (this.filterMode == 3) {
            selectedChip = this.chipAllowed;
        } else if (this.filterMode == 4) {
            selectedChip = this.chipLimited;
        }
        if (selectedChip != null) {
            selectedChip.setBackgroundTintList(ContextCompat.getColorStateList(this.context, R.color.primary_blue));
            selectedChip.setTextColor(ContextCompat.getColor(this.context, R.color.white));
        }
    }

    /**
     * Counts over the full apps list, not the filtered one. Allowed is total minus blocked, so
     * null entries count as allowed: with 5 entries, one of them null and 2 blocked, it shows 5, 2
     * and 3. Limited counts any limit above 0, whether or not the app is blocked.
     */
    public final void updateSummary() {
        int blockedCount = 0;
        int limitedCount = 0;
        for (App app : this.apps) {
            blockedCount += (app != null && app.isBlocked()) ? 1 : 0;
            limitedCount += (app != null && app.getDailyLimitMinutes() > 0) ? 1 : 0;
        }
        this.totalText.setText(String.valueOf(this.apps.size()));
        this.blockedText.setText(String.valueOf(blockedCount));
        this.allowedText.setText(String.valueOf(this.apps.size() - blockedCount));
        this.limitedText.setText(String.valueOf(limitedCount));
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_apps, viewGroup, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.context = getContext();
        this.database = FirebaseDatabase.getInstance().getReference("users");
        ((ImageButton) view.findViewById(R.id.btnAppsBack)).setOnClickListener(new AppsClickListener(this, 0));
        this.totalText = (TextView) view.findViewById(R.id.txtSummaryTotal);
        this.blockedText = (TextView) view.findViewById(R.id.txtSummaryBlocked);
        this.allowedText = (TextView) view.findViewById(R.id.txtSummaryAllowed);
        this.limitedText = (TextView) view.findViewById(R.id.txtSummaryLimited);
        this.searchInput = (EditText) view.findViewById(R.id.editSearchApp);
        this.chipAll = (TextView) view.findViewById(R.id.chipAll);
        this.chipBlocked = (TextView) view.findViewById(R.id.chipBlocked);
        this.chipAllowed = (TextView) view.findViewById(R.id.chipAllowed);
        this.chipLimited = (TextView) view.findViewById(R.id.chipLimited);
        this.emptyStateView = view.findViewById(R.id.layoutEmptyState);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewApps);
        this.recyclerView.setHasFixedSize(true);
        getContext();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        this.recyclerView.setLayoutManager(linearLayoutManager);
        // getActivity() must be non-null here. Without the extra, childEmail stays null and no
        // lookup is started.
        BaseBundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            this.childEmail = extras.getString("com.jalrenix.app.activities.CHILD_EMAIL_EXTRA");
        }
        if (this.childEmail != null) {
            this.database.child("childs").orderByChild("email").equalTo(this.childEmail).addListenerForSingleValueEvent(new FirebaseValueHandler(this, 4));
        }
        // apps is created only if it is still null, and filteredApps starts as a copy of whatever
        // it holds.
        if (this.apps == null) {
            this.apps = new ArrayList();
        }
        this.filteredApps = new ArrayList(this.apps);
        AppListAdapter appListAdapter = new AppListAdapter(this.context, this.filteredApps);
        this.adapter = appListAdapter;
        // The fragment acts as the adapter's callbacks, and RefreshListener type 18 is stored as
        // zoneStates.
        appListAdapter.listener = this;
        appListAdapter.zoneStates = new RefreshListener(this, 18);
        this.recyclerView.setAdapter(this.adapter);
        updateEmptyState();
        this.searchInput.addTextChangedListener(new FormFieldTextWatcher(this, 4));
        AppsClickListener appsClickListener = new AppsClickListener(this, 1);
        this.chipAll.setOnClickListener(appsClickListener);
        this.chipBlocked.setOnClickListener(appsClickListener);
        this.chipAllowed.setOnClickListener(appsClickListener);
        this.chipLimited.setOnClickListener(appsClickListener);
        // First draw of the chips and counts from the current filterMode and apps.
        refreshChips();
        updateSummary();
    }
}
