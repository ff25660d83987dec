/*
 * First screen of the permissions flow. It inflates the intro layout, keeps the host activity as
 * its PermissionsFlowListener, and attaches a click listener to the Next button.
 */
package app.monitor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jalrenix.app.interfaces.PermissionsFlowListener;
import com.jalrenix.app.kids.R;

public class MainPermissionsFragment extends Fragment {

    public PermissionsFlowListener callback;

    public MainPermissionsFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_permissions_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host activity must implement PermissionsFlowListener, or this cast throws.
        callback = (PermissionsFlowListener) getActivity();

        Button nextButton = view.findViewById(R.id.btnPermissionsMainNext);
        nextButton.setOnClickListener(new androidx.appcompat.app.ProtectionSetupClickListener(MainPermissionsFragment.this, 6));
    }
}
