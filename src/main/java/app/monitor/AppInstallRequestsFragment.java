/*
 * Lists a child's app install requests and filters them by status chip. onViewCreated binds the
 * views, hands filteredRequests to the adapter and starts AppRequestsListener in mode 0 with the
 * child email from the activity intent. That listener sets childId and apps and keeps allRequests
 * current. refreshList rebuilds the visible subset from allRequests using statusFilter. The action
 * methods write status values or blocked flags under users/childs/{childId} once childId is known.
 */
package app.monitor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapters.AppRequestActionListener;
import app.ui.adapters.RecyclerListAdapter;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.models.App;
import com.jalrenix.app.models.AppInstallRequest;

import java.util.ArrayList;

public class AppInstallRequestsFragment extends Fragment implements AppRequestActionListener {

	public RecyclerView recyclerView;
	public RecyclerListAdapter adapter;

	public TextView chipPending;
	public TextView chipApproved;
	public TextView chipDenied;
	public View emptyLayout;
	public TextView emptyMessage;

	public String childId;
	public String childEmail;

	public Context context;
	/**
	 * Points at users; every path built in this class and its listeners starts below it.
	 */
	public DatabaseReference database;

	// All requests from Firebase; filteredRequests is derived from it by status
	public final ArrayList<AppInstallRequest> allRequests      = new ArrayList<>();
	/**
	 * The adapter holds this same list, so it is only emptied and refilled in place.
	 */
	public final ArrayList<AppInstallRequest> filteredRequests = new ArrayList<>();
	public final ArrayList<App> apps = new ArrayList<>();
	/**
	 * The mode-1 listener on this child's appInstallRequests and where it listens; removed in
	 * onDestroy.
	 */
	public DatabaseReference requestsRef;
	public ValueEventListener requestsListener;
	/**
	 * Compared case-insensitively to each request's status; starts at pending.
	 */
	public String	statusFilter = "pending";

	@Nullable
	@Override
	public final View onCreateView(@NonNull LayoutInflater inflater,
							 @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_app_install_requests, container, false);
	}

	@Override
	public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		context 		= getContext();
		database = FirebaseDatabase.getInstance().getReference("users");

		// Bind views
		chipPending   = view.findViewById(R.id.chipPending);
		chipApproved  = view.findViewById(R.id.chipApproved);
		chipDenied    = view.findViewById(R.id.chipDenied);
		emptyLayout   = view.findViewById(R.id.layoutEmpty);
		emptyMessage  = view.findViewById(R.id.txtEmptyMsg);

		recyclerView = view.findViewById(R.id.recyclerViewRequests);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		// The fragment itself is passed as the AppRequestActionListener it implements.
		adapter = new RecyclerListAdapter(context, filteredRequests, this);
		recyclerView.setAdapter(adapter);

		// Chip click listeners
		View.OnClickListener chipListener = new com.google.android.material.datepicker.ScreenButtonClickListener(this, 11);
		chipPending.setOnClickListener(chipListener);
		chipApproved.setOnClickListener(chipListener);
		chipDenied.setOnClickListener(chipListener);

		// Only the activity intent is read here, not fragment arguments. With no extras no lookup
		// runs, and childId stays null.
		Bundle extra = getActivity().getIntent().getExtras();

		if (extra != null) {
			childEmail = extra.getString("com.jalrenix.app.activities.CHILD_EMAIL_EXTRA");
			database.child("childs")
					.orderByChild("email")
					.equalTo(childEmail)
					.addListenerForSingleValueEvent(new AppRequestsListener(this, 0));
		}

	}

	@Override
	public void onDestroy() {
		if (requestsRef != null) requestsRef.removeEventListener(requestsListener);
		super.onDestroy();
	}

	// =========================================================================
	// Chip filter
	// =========================================================================

	/** Re-derives filteredRequests from allRequests without a new Firebase read. */
	public final void refreshList() {
		filteredRequests.clear();
		for (AppInstallRequest req : allRequests)
			if (statusFilter.equalsIgnoreCase(req.getStatus()))
				filteredRequests.add(req);

		adapter.notifyDataSetChanged();

		if (filteredRequests.isEmpty()) {
			emptyLayout.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
			// Uses the filter text as it is, for example "No approved app requests.".
			emptyMessage.setText("No " + statusFilter + " app requests.");
		} else {
			emptyLayout.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
		}
	}

	// =========================================================================
	// Actions
	// =========================================================================

	public final void setAppBlocked(String packageName, boolean blocked) {
		// childId is set only by the mode-0 lookup, so a call made before that lookup finishes
		// does nothing.
		if (childId == null) return;
		// Read the apps list, update the blocked flag and write the whole list back.
		database.child("childs")
				.child(childId)
				.child("apps")
				.addListenerForSingleValueEvent(new PackageBlockListener(this, packageName, blocked, 0));
	}

	public final void updateRequestStatus(String requestId, String newStatus) {
		if (childId == null) return;
		database.child("childs")
				.child(childId)
				.child("appInstallRequests")
				.child(requestId)
				.child("status").setValue(newStatus);
	}

}
