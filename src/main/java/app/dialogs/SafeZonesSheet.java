/*
 * Lists a child's safe zones in a bottom sheet. It reads childEmail from the arguments and starts
 * with an empty zones list that the AppListAdapter is built on. It then queries users/childs for
 * records whose email field equals childEmail. Results go to FirebaseValueHandler with code 3 and
 * this sheet as its host. Without a childEmail no query runs and the list stays empty.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.jalrenix.app.activities.FirebaseValueHandler;
import com.jalrenix.app.kids.R;

import app.handlers.RefreshListener;
import app.events.ItemActionListener;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import app.ui.adapters.AppListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Bottom sheet listing a child's safe zones.
 */
public class SafeZonesSheet extends BottomSheetDialogFragment {
    public static final int DEFAULT_STATE = 0;

    public String childEmail;

    public DatabaseReference usersReference;
    public RecyclerView safeZonesList;
    public TextView emptyView;
    public AppListAdapter zonesAdapter;
    /**
     * This is the same list instance the adapter was built on; replacing the field with a new list
     * would leave the adapter showing the old one.
     */
    public ArrayList zones;
    public RefreshListener refreshListener;
    public final HashMap zoneMap = new HashMap();
    private Query zonesQuery;
    private ValueEventListener zonesListener;

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_bottom_sheet_safe_zones, container, false);
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            // With no arguments or no "childEmail" key, childEmail stays null and the database
            // query below is skipped.
            childEmail = getArguments().getString("childEmail");
        }

        usersReference = FirebaseDatabase.getInstance().getReference("users");
        safeZonesList = view.findViewById(R.id.rvSafeZones);
        emptyView     = view.findViewById(R.id.tvNoSafeZones);
        safeZonesList.setLayoutManager(new LinearLayoutManager(getContext()));
        zones        = new ArrayList();
        // Row actions go to ItemActionListener with this sheet as host and code 10.
        zonesAdapter = new AppListAdapter(getContext(), zones, new ItemActionListener(this, 10));
        safeZonesList.setAdapter(zonesAdapter);

        if (childEmail != null) {
            // The query matches the email exactly and can return several child records.
            // addValueEventListener fires once with the current data and again on every later
            // change under the query.
            zonesQuery = usersReference.child("childs")
                    .orderByChild("email")
                    .equalTo(childEmail);
            zonesListener = zonesQuery.addValueEventListener(new FirebaseValueHandler(this, 3));
        }
    }

    @Override
    public void onDestroyView() {
        if (zonesQuery != null && zonesListener != null) {
            zonesQuery.removeEventListener(zonesListener);
            zonesListener = null;
        }
        super.onDestroyView();
    }
}
