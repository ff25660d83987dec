/*
 * Inflates the activity log layout. Only when there is no saved state, it passes a new
 * ContactsFragment into the contactsContainer through a transaction of the child fragment manager.
 */
package app.monitor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jalrenix.app.kids.R;

public class ActivityLogFragment
extends Fragment {
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_activity_log, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // On recreation the saved state is non-null, so this block is skipped and no second
        // ContactsFragment is created here.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = this.getChildFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.contactsContainer, new ContactsFragment());
            transaction.commit();
        }
    }
}
