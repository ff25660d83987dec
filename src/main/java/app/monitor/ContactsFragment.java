/*
 * Shows a child's contacts in a vertical RecyclerView. onViewCreated reads the child's email from
 * the host activity's intent and hands a fresh empty list to RecyclerListAdapter, with this
 * fragment as the adapter's callbacks. It then attaches a realtime Firebase listener to
 * users/childs filtered by that email, handled by FirebaseValueHandler with code 5.
 */
package app.monitor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;
import com.jalrenix.app.activities.FirebaseValueHandler;
import com.jalrenix.app.kids.R;
import app.ui.adapters.RecyclerListAdapter;
import app.callbacks.ContactsCallback;

import java.util.ArrayList;

public class ContactsFragment extends Fragment implements ContactsCallback {

    public Context context;
    /**
     * Created empty in onViewCreated and handed to the adapter.
     */
    public ArrayList contacts;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contacts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        context = getContext();
        contactsList = view.findViewById(R.id.recyclerViewContacts);
        emptyText = view.findViewById(R.id.txtNoContacts);

        extras = getActivity().getIntent().getExtras();

        contacts = new ArrayList<>();

        // A fixed size means content changes do not make the RecyclerView re-measure itself.
        contactsList.setHasFixedSize(true);
        contactsList.setLayoutManager(new LinearLayoutManager(getContext()));

        recyclerListAdapter = new RecyclerListAdapter(contacts, context);
        // Registers this fragment, a ContactsCallback, as the adapter's callbacks.
        recyclerListAdapter.callbacks = this;
        contactsList.setAdapter(recyclerListAdapter);

        // Without extras or an email no listener is attached, and the list stays empty.
        if (extras != null) {
            String childEmail = extras.getString("com.jalrenix.app.activities.CHILD_EMAIL_EXTRA");
            if (childEmail != null) {
                FirebaseDatabase.getInstance().getReference("users").child("childs")
                        .orderByChild("email").equalTo(childEmail)
                        .addValueEventListener(new FirebaseValueHandler(this, 5));
            }
        }
    }

    /**
     * All four fields are set in onViewCreated and are null before it runs.
     */
    public Bundle extras;
    public RecyclerView contactsList;
    public TextView emptyText;
    public RecyclerListAdapter recyclerListAdapter;
}
