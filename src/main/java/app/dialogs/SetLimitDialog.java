/*
 * Sets one app's daily usage limit in a bottom sheet, using appName, packageName and currentLimit
 * from the arguments. An existing limit fills the hours and minutes fields and shows the Remove
 * button. All preset chips share one InputClickListener tied to both fields. Set uses
 * DialogClickHandler type 0, which validates the total and passes it to limitListener. Remove uses
 * ActionClickListener with code 6, so limitListener must be assigned before Set is pressed.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalrenix.app.activities.ActionClickListener;
import com.jalrenix.app.activities.MultiScreenClickListener;
import com.jalrenix.app.kids.R;

import app.guard.CallbackHub;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class SetLimitDialog extends BottomSheetDialogFragment {

    /**
     * Zero stands for no limit; only positive values are treated as an existing limit.
     */
    public static final int NO_LIMIT = 0;

    public CallbackHub limitListener;
    /**
     * Overwritten only when the arguments carry a positive limit.
     */
    public int currentLimit = NO_LIMIT;

    public TextView selectedChip = null;

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_set_limit,
                container, false);
    }

    @Override
    public final void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // ── Read arguments ────────────────────────────────────────────
        Bundle args = getArguments();
        // Missing arguments give an empty name and package and no existing limit.
        String appName = args != null ? args.getString("appName", "") : "";
        String pkgName = args != null ? args.getString("packageName", "") : "";
        int existingLimit = args != null ? args.getInt("currentLimit", NO_LIMIT) : NO_LIMIT;

        // ── Bind views ────────────────────────────────────────────────
        TextView txtAppName = view.findViewById(R.id.txtLimitAppName);
        EditText editHours = view.findViewById(R.id.editLimitHours);
        EditText editMinutes = view.findViewById(R.id.editLimitMinutes);
        TextView btnSet = view.findViewById(R.id.btnSetLimit);
        TextView btnRemove = view.findViewById(R.id.btnRemoveLimit);

        txtAppName.setText(appName);

        // ── Chip views ────────────────────────────────────────────────
        TextView chip15 = view.findViewById(R.id.chip15min);
        TextView chip30 = view.findViewById(R.id.chip30min);
        TextView chip1hr = view.findViewById(R.id.chip1hr);
        TextView chip2hr = view.findViewById(R.id.chip2hr);
        TextView chip3hr = view.findViewById(R.id.chip3hr);

        // ── Chip click helper ─────────────────────────────────────────
        // Shared click listener for the preset chips
        MultiScreenClickListener chipClickHelper =
                new MultiScreenClickListener(
                        this,
                        editHours, editMinutes, 4);

        chip15.setOnClickListener(chipClickHelper);
        chip30.setOnClickListener(chipClickHelper);
        chip1hr.setOnClickListener(chipClickHelper);
        chip2hr.setOnClickListener(chipClickHelper);
        chip3hr.setOnClickListener(chipClickHelper);

        // ── Pre-fill existing limit ───────────────────────────────────
        if (existingLimit > 0) {
            // For example, 135 minutes fills 2 hours and 15 minutes.
            int hours = existingLimit / 60;
            int minutes = existingLimit % 60;
            editHours.setText(String.valueOf(hours));
            editMinutes.setText(String.valueOf(minutes));
            currentLimit = existingLimit;
            btnRemove.setVisibility(View.VISIBLE);

            // Select the matching preset chip
            if (existingLimit == 15) chipClickHelper.onClick(chip15);
            else if (existingLimit == 30) chipClickHelper.onClick(chip30);
            else if (existingLimit == 60) chipClickHelper.onClick(chip1hr);
            else if (existingLimit == 120) chipClickHelper.onClick(chip2hr);
            else if (existingLimit == 180) chipClickHelper.onClick(chip3hr);
        }

        // ── Remove limit ──────────────────────────────────────────────
        btnRemove.setOnClickListener(new ActionClickListener(6, this, pkgName));

        // ── Set limit ─────────────────────────────────────────────────
        btnSet.setOnClickListener(new DialogClickHandler(this,
                editHours, editMinutes, pkgName, 0));
    }
}
