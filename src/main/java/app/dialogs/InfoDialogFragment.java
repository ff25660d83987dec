/*
 * A notice with one OK button: the message comes from the argument
 * "com.jalrenix.app.utils.INFORMATION_MESSAGE" (offline, Google Play services missing, a
 * permission still needed). Callers make it non-cancelable, so OK is the way to close it. Shown
 * on an activity's or a fragment's child fragment manager.
 */
package app.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.jalrenix.app.kids.R;

public class InfoDialogFragment extends DialogFragment {
    public TextView messageText;
    public Button okButton;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_info, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        messageText = view.findViewById(R.id.txtInformationMessage);
        okButton = view.findViewById(R.id.btnOkInformation);
        // Without arguments the message stays empty.
        Bundle args = getArguments();
        if (args != null) {
            messageText.setText(args.getString("com.jalrenix.app.utils.INFORMATION_MESSAGE"));
        }
        okButton.setOnClickListener(v -> dismiss());
    }
}
