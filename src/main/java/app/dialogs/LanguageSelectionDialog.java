/*
 * Lets the user pick the app language from a spinner. onViewCreated preselects the spinner from
 * the stored preference and binds the OK and cancel buttons to DialogButtonListener with codes 0
 * and 1. The chosen item text is reported to the hosting activity, which must implement
 * LanguageSelectionListener.
 */
package app.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.jalrenix.app.kids.R;
import com.jalrenix.app.utils.ParentalControlUtils;

import listeners.LanguageSelectionListener;

public class LanguageSelectionDialog
extends DialogFragment {
    /**
     * Public so DialogButtonListener can reach them; both stay null until onViewCreated runs.
     */
    public LanguageSelectionListener listener;
    public Spinner languageSpinner;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(1);
        return dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_language_selection, viewGroup, false);
    }


    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The cast throws ClassCastException if the hosting activity does not implement
        // LanguageSelectionListener.
        this.listener = (LanguageSelectionListener)this.getActivity();
        // Falls back to "en" when no language is stored.
        String language = ParentalControlUtils.getKidSafeString(this.getContext(), "com.jalrenix.app.utils.APP_LANGUAGE", "en");
        this.languageSpinner = (Spinner)view.findViewById(R.id.spinnerLanguageEntries);
        // Only "en" and "ar" map to spinner rows 0 and 1, so the spinner entries must keep that
        // order. Any other stored code leaves the spinner on its default row.
        if (language.equals("en")) {
            this.languageSpinner.setSelection(0);
        } else if (language.equals("ar")) {
            this.languageSpinner.setSelection(1);
        }
        ((Button)view.findViewById(R.id.btnOkLanguageSelection)).setOnClickListener(new DialogButtonListener(this, 0));
        ((Button)view.findViewById(R.id.btnCancelLanguageSelection)).setOnClickListener(new DialogButtonListener(this, 1));
    }
}
