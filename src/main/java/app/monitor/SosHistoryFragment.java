/*
 * Builds an SOS alert history screen entirely in code and starts loading alerts for one child.
 * onCreateView assembles a scrolling column with a title row, a hidden empty-state message and an
 * empty alert container, and keeps the message and container as fields. onViewCreated then finds
 * the child's email and attaches a Firebase query on users/childs matched by email. It passes this
 * fragment, a cutoff time and mode 0 to AlertsListener. Because onViewCreated runs after
 * onCreateView, the views exist before that listener is attached.
 */
package app.monitor;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.jalrenix.app.kids.R;

import java.util.concurrent.TimeUnit;

public class SosHistoryFragment extends Fragment {

    /**
     * Thirty days in milliseconds, 2,592,000,000. The badge and the empty message write "30 days"
     * as literal text, so changing this value leaves them out of step unless they are edited too.
     */
    public static final long HISTORY_WINDOW_MILLIS = TimeUnit.DAYS.toMillis(30);

    /**
     * Created here with no rows, and emptyView starts hidden. Nothing in this class adds rows or
     * shows emptyView, so the screen shows only the header until code holding this fragment does.
     */
    public LinearLayout alertList;
    public TextView emptyView;

    public String childEmail;

    private Query alertsQuery;
    private ValueEventListener alertsListener;

    @Override
    @Nullable
    public final View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // A ScrollView takes a single direct child, so every section goes into root and only root
        // is added to it.
        ScrollView scroll = new ScrollView(requireContext());
        scroll.setBackgroundColor(0xFFF9FAFB);

        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(16), dp(20), dp(24));

        LinearLayout header = new LinearLayout(requireContext());
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        headerParams.bottomMargin = dp(16);
        header.setLayoutParams(headerParams);

        TextView title = new TextView(requireContext());
        title.setText("SOS Alert History");
        title.setTextSize(18);
        title.setTextColor(0xFF101828);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        // Zero width with weight 1 lets the title take all the width left after the badge, which
        // keeps the badge at the right end.
        title.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
        ));
        header.addView(title);

        TextView badge = new TextView(requireContext());
        badge.setText("Last 30 days");
        badge.setTextSize(12);
        badge.setTextColor(0xFFDC2626);
        badge.setPadding(dp(10), dp(4), dp(10), dp(4));
        badge.setBackgroundResource(R.drawable.bg_btn_secondary);
        header.addView(badge);

        root.addView(header);

        emptyView = new TextView(requireContext());
        emptyView.setText("No SOS alerts in the last 30 days.");
        emptyView.setTextSize(15);
        emptyView.setTextColor(0xFF667085);
        emptyView.setPadding(0, dp(40), 0, 0);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setVisibility(View.GONE);
        root.addView(emptyView);

        // Alert list container
        alertList = new LinearLayout(requireContext());
        alertList.setOrientation(LinearLayout.VERTICAL);
        root.addView(alertList);

        scroll.addView(root);
        return scroll;
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // Fragment arguments win. The host activity's intent extra under the same key is read only
        // when the arguments lack it.
        if (args != null) childEmail = args.getString("com.jalrenix.app.activities.CHILD_EMAIL_EXTRA");
        if (childEmail == null && getActivity() != null) {
            childEmail = getActivity().getIntent().getStringExtra("com.jalrenix.app.activities.CHILD_EMAIL_EXTRA");
        }
        // Without an email no query is made, and the list stays empty with the empty message still
        // hidden.
        if (childEmail == null) return;

        // Computed once here, so the cutoff does not advance while the fragment stays open, even
        // though addValueEventListener keeps delivering updates.
        long cutoff = System.currentTimeMillis() - HISTORY_WINDOW_MILLIS;
        alertsQuery = FirebaseDatabase.getInstance()
                .getReference("users/childs")
                .orderByChild("email")
                .equalTo(childEmail);
        alertsListener = new AlertsListener(this, cutoff, 0);
        alertsQuery.addValueEventListener(alertsListener);
    }

    @Override
    public void onDestroyView() {
        if (alertsQuery != null && alertsListener != null) {
            alertsQuery.removeEventListener(alertsListener);
        }
        alertsQuery = null;
        alertsListener = null;
        super.onDestroyView();
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    public final int dp(int v) {
        // The cast truncates. At density 2.75, dp(20) gives 55 and dp(1) gives 2. At density 1.5,
        // dp(1) gives 1.
        float density = requireContext().getResources().getDisplayMetrics().density;
        return (int) (v * density);
    }
}
