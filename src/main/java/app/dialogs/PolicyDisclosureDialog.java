/*
 * Dialog fragment that shows a permission disclosure, with title, body and accept text taken from
 * its arguments and both buttons wired to PolicyClickListener. A scroll indicator's visibility
 * follows the scroll position through ScrollIndicatorListener, and a task built from the scroll
 * view and indicator is posted to the scroll view. host is read by PolicyClickListener; when it is
 * null, both buttons only dismiss the dialog.
 */
package app.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ScrollHintSearchRestartRunnable;
import androidx.fragment.app.DialogFragment;

import com.jalrenix.app.kids.R;

import callbacks.ActivityCallback;

public class PolicyDisclosureDialog extends DialogFragment {
    public ActivityCallback host;

    @NonNull
    @Override
    public final Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(1);
        // A tap outside no longer closes the dialog, so it closes through a button or the back
        // key.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_policy_disclosure, container, false);
    }

    @Override
    public final void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(-1, -2);
            // The transparent window background lets the layout's own background show without the
            // default frame. It is applied on every start, once the window exists.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView title = (TextView) view.findViewById(R.id.txtPolicyTitle);
        TextView body = (TextView) view.findViewById(R.id.txtPolicyBody);
        Button acceptBtn = (Button) view.findViewById(R.id.btnPolicyAccept);
        Button declineBtn = (Button) view.findViewById(R.id.btnPolicyDecline);

        ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollViewPolicy);
        View scrollIndicator = view.findViewById(R.id.layoutScrollIndicator);
        scrollView.post(new ScrollHintSearchRestartRunnable(22, scrollView, scrollIndicator));

        // View.setOnScrollChangeListener exists only from API 23. Older devices get no scroll
        // updates, so the indicator keeps whatever state the posted task leaves.
        if (Build.VERSION.SDK_INT >= 23) {
            scrollView.setOnScrollChangeListener(new ScrollIndicatorListener(scrollView, scrollIndicator));
        }

        // Without arguments, the layout's own texts remain. With arguments, a missing key falls
        // back to the given default, and the body falls back to empty.
        Bundle args = getArguments();
        if (args != null) {
            title.setText(args.getString("title", "Permission Disclosure"));
            body.setText(args.getString("body", ""));
            acceptBtn.setText(args.getString("accept", "I Understand — Continue"));
        }

        acceptBtn.setOnClickListener(new PolicyClickListener(this, 0/* accept */));
        declineBtn.setOnClickListener(new PolicyClickListener(this, 1/* decline */));
    }
}
