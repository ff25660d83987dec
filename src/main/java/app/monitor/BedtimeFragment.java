/*
 * On view creation the fragment binds its widgets, marks every day active, attaches its listeners
 * and starts a single lookup of the child whose email came in the activity's intent extra.
 * BedtimePolicyListener then sets childKey, policyRef and policyListener, and writes loaded values
 * into the public state fields, which the UI helpers here read back when redrawing. User edits
 * change those fields, and savePolicy overwrites the whole policy node from them; it does nothing
 * until policyRef exists. onDestroyView removes the persistent policy listener.
 */
package app.monitor;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.dialogs.DialogClickHandler;
import app.dialogs.LockTimeSetListener;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.jalrenix.app.activities.MultiScreenClickListener;
import com.jalrenix.app.activities.DialogDismissClickListener;
import com.jalrenix.app.kids.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * BedtimeFragment — edits a child's bedtime policy.
 * Every change is written straight to the policy node in Firebase.
 */
public class BedtimeFragment extends Fragment {

    public static final int MODE_DEFAULT;

    static {
        MODE_DEFAULT = 0;
    }

    // ── Views ──────────────────────────────────────────────────────────────────
    public android.widget.TextView txtStartTime, txtEndTime;
    /**
     * Day chips are plain TextViews whose tint shows whether their day is active.
     */
    public android.widget.TextView dayMon, dayTue, dayWed, dayThu, dayFri, daySat, daySun;
    public SwitchMaterial switchBedtime, switchDefaultServices, switchDisableCalls;
    public LinearLayout layoutScheduleSection, layoutContactsList;
    public Button btnAddContact;

    // ── Firebase ───────────────────────────────────────────────────────────────
    public DatabaseReference policyRef;
    /**
     * Set by the mode-0 lookup and removed from policyRef in onDestroyView.
     */
    public BedtimePolicyListener policyListener;
    /**
     * Key of the child node matched by email; null until the lookup returns.
     */
    public String childKey;

    // ── State ──────────────────────────────────────────────────────────────────
    public boolean enabled              = false;
    public boolean includeDefaultServices = false;
    public boolean disableIncomingCalls   = false;
    /**
     * Times use the 12-hour "hh:mm a" form that showTimePicker parses, such as "10:00 PM".
     */
    public String  startTime = "10:00 PM";
    public String  endTime   = "07:00 AM";

    /**
     * Keyed by the three-letter day names Sun to Sat, the same keys that styleDayChip reads and
     * that savePolicy writes under days.
     */
    public final java.util.HashMap<String, Boolean> dayStates = new java.util.HashMap<>();
    /**
     * Each contact is a map with name and phone keys; showAddContactDialog will not open once the
     * list holds five.
     */
    public final ArrayList<Map<String, String>> contacts = new ArrayList<>();

    // ── Lifecycle ──────────────────────────────────────────────────────────────

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bedtime, container, false);

        switchBedtime            = v.findViewById(R.id.switchBedtimeToggle);
        switchDefaultServices    = v.findViewById(R.id.switchDefaultServices);
        switchDisableCalls       = v.findViewById(R.id.switchDisableCalls);
        layoutScheduleSection    = v.findViewById(R.id.layoutScheduleSection);
        layoutContactsList       = v.findViewById(R.id.layoutContactsList);
        txtStartTime             = v.findViewById(R.id.txtStartTime);
        txtEndTime               = v.findViewById(R.id.txtEndTime);
        btnAddContact            = v.findViewById(R.id.btnAddContact);
        daySun = v.findViewById(R.id.daySun); dayMon = v.findViewById(R.id.dayMon);
        dayTue = v.findViewById(R.id.dayTue); dayWed = v.findViewById(R.id.dayWed);
        dayThu = v.findViewById(R.id.dayThu); dayFri = v.findViewById(R.id.dayFri);
        daySat = v.findViewById(R.id.daySat);

        // Every day starts active, and a later policy load overwrites only the days it contains.
        dayStates.put("Sun", true); dayStates.put("Mon", true); dayStates.put("Tue", true);
        dayStates.put("Wed", true); dayStates.put("Thu", true); dayStates.put("Fri", true);
        dayStates.put("Sat", true);

        // ── Bedtime toggle ─────────────────────────────────────────────────────
        switchBedtime.setOnCheckedChangeListener(new ToggleListener(this, 1));

        // ── Time pickers ───────────────────────────────────────────────────────
        txtStartTime.setOnClickListener(new ProtectionClickListener(this, 0));
        // The start and end time labels share one listener class, told apart by modes 0 and 1.
        txtEndTime.setOnClickListener(new ProtectionClickListener(this, 1));

        // ── Day chips ──────────────────────────────────────────────────────────
        bindDayChip(daySun, "Sun"); bindDayChip(dayMon, "Mon");
        bindDayChip(dayTue, "Tue"); bindDayChip(dayWed, "Wed");
        bindDayChip(dayThu, "Thu"); bindDayChip(dayFri, "Fri");
        bindDayChip(daySat, "Sat");

        // ── Add contact ────────────────────────────────────────────────────────
        btnAddContact.setOnClickListener(new ProtectionClickListener(this, 2));

        // ── Include default services toggle ───────────────────────────────────
        switchDefaultServices.setOnCheckedChangeListener(new ToggleListener(this, 2));

        // ── Disable incoming calls toggle ──────────────────────────────────────
        switchDisableCalls.setOnCheckedChangeListener(new ToggleListener(this, 3));

        // ── Listen to policy ───────────────────────────────────────────────────
        String childEmail = (getActivity() != null)
                ? getActivity().getIntent().getStringExtra("com.jalrenix.app.activities.CHILD_EMAIL_EXTRA") : null;
        // Without an activity or without the extra there is no lookup, so policyRef stays null and
        // savePolicy writes nothing.
        if (childEmail != null) {
            // Finds the child node whose email child equals the extra. The single-value listener
            // runs once with mode 0 and then sets up the persistent policy listener.
            FirebaseDatabase.getInstance()
                    .getReference("users/childs")
                    .orderByChild("email").equalTo(childEmail)
                    .addListenerForSingleValueEvent(
                            new BedtimePolicyListener(this, 0));
        }
        return v;
    }

    @Override public final void onDestroyView() {
        super.onDestroyView();
        // Only the persistent policy listener needs removing, because the lookup listener fires a
        // single time.
        if (policyRef != null && policyListener != null) policyRef.removeEventListener(policyListener);
    }

    /**
     * A separate helper, so the disable-calls switch can be rebound with mode 4 from outside
     * onCreateView, as BedtimePolicyListener does after each load.
     */
    public final void bindDisableCallsListener() {
        switchDisableCalls.setOnCheckedChangeListener(new ToggleListener(this, 4));
    }

    // ── Day chips ──────────────────────────────────────────────────────────────

    public final void bindDayChip(TextView chip, String day) {
        // The click listener gets this fragment, the day key and the chip itself, with mode 5.
        chip.setOnClickListener(new MultiScreenClickListener(this, day, chip, 5));
    }

    public final void styleDayChip(TextView chip, String day) {
        // Boolean.TRUE.equals treats a missing key and a false value alike as inactive.
        boolean active = Boolean.TRUE.equals(dayStates.get(day));
        if (active) {
            chip.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#4338CA")));
            chip.setTextColor(Color.WHITE);
        } else {
            chip.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#F2F4F7")));
            chip.setTextColor(Color.parseColor("#667085"));
        }
    }

    // ── Time picker ────────────────────────────────────────────────────────────

    public final void showTimePicker(boolean isStart) {
        Calendar c = Calendar.getInstance();
        // The fallbacks of 22:00 and 07:00 hold if the stored text fails to parse.
        int h = isStart ? 22 : 7, m = 0;
        try {
            String cur = isStart ? startTime : endTime;
            // Locale.US keeps the AM/PM markers parseable in any device language; "10:30 PM" gives
            // hour 22 and minute 30.
            SimpleDateFormat f = new SimpleDateFormat("hh:mm a", java.util.Locale.US);
            java.util.Date d = f.parse(cur);
            // The parsed time is set on c, and that same Calendar is handed to the time-set
            // listener below.
            if (d != null) { c.setTime(d); h = c.get(Calendar.HOUR_OF_DAY); m = c.get(Calendar.MINUTE); }
        } catch (Exception ignored) {}
        // The false flag shows a 12-hour picker, which matches the stored format.
        new TimePickerDialog(getContext(),
                new LockTimeSetListener(this, c, isStart, 1),
                h, m, false).show();
    }

    // ── Contacts ───────────────────────────────────────────────────────────────

    public final void renderContacts() {
        // The list is rebuilt from scratch on every call, so repeated calls never duplicate rows.
        layoutContactsList.removeAllViews();

        // An empty list shows a single warning card in place of rows.
        if (contacts.isEmpty()) {
            // Warning card when no contacts
            TextView warn = new TextView(getContext());
            warn.setText("⚠️  No contacts added yet. Add at least one to enable Bedtime Mode and other features.");
            warn.setTextColor(Color.parseColor("#DC6803"));
            warn.setTextSize(13f);
            warn.setBackgroundColor(Color.parseColor("#FFF9E6"));
            warn.setPadding(dp(14), dp(12), dp(14), dp(12));
            LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            wlp.bottomMargin = dp(8);
            warn.setLayoutParams(wlp);
            layoutContactsList.addView(warn);
        } else {
            for (int i = 0; i < contacts.size(); i++) {
                Map<String, String> c = contacts.get(i);

                LinearLayout row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(android.view.Gravity.CENTER_VERTICAL);
                row.setPadding(dp(16), dp(12), dp(16), dp(12));
                row.setBackgroundResource(R.drawable.bg_btn_secondary);
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rlp.bottomMargin = dp(8);
                row.setLayoutParams(rlp);

                LinearLayout nameCol = new LinearLayout(getContext());
                nameCol.setOrientation(LinearLayout.VERTICAL);
                // Zero width with weight 1 lets the name column take all spare width, which pushes
                // the remove mark to the end of the row.
                nameCol.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                TextView tn = new TextView(getContext());
                tn.setText(c.get("name"));
                tn.setTextColor(Color.parseColor("#101828"));
                tn.setTextSize(15f);
                tn.setTypeface(null, android.graphics.Typeface.BOLD);
                nameCol.addView(tn);

                TextView tp = new TextView(getContext());
                tp.setText(c.get("phone"));
                tp.setTextColor(Color.parseColor("#667085"));
                tp.setTextSize(13f);
                nameCol.addView(tp);
                row.addView(nameCol);

                TextView btnRemove = new TextView(getContext());
                btnRemove.setText("✕");
                btnRemove.setTextColor(Color.parseColor("#F04438"));
                btnRemove.setTextSize(18f);
                btnRemove.setPadding(dp(12), dp(4), dp(4), dp(4));
                // The index i ties the button to the contact's position at render time, so every
                // change to contacts needs another render to keep these indexes in step.
                btnRemove.setOnClickListener(new RemoveContactListener(this, i));
                row.addView(btnRemove);

                layoutContactsList.addView(row);
            }
        }
    }

    public final void showAddContactDialog() {
        // With five contacts no dialog opens and only a toast is shown.
        if (contacts.size() >= 5) {
            Toast.makeText(getContext(), "Maximum 5 emergency contacts", Toast.LENGTH_SHORT).show();
            return;
        }

        // ── Inflate custom layout ─────────────────────────────────────────────
        View dialogView = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_add_emergency_contact, null);

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(dialogView)
                .create();

        // ── Transparent window background ─────────────────────────────────────
        if (dialog.getWindow() != null) {
            // With a transparent window, only the inflated layout's own background is visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextInputEditText etName  = dialogView.findViewById(R.id.editContactName);
        TextInputEditText etPhone = dialogView.findViewById(R.id.editContactPhone);
        Button btnCancel          = dialogView.findViewById(R.id.btnCancelContact);
        Button btnSave            = dialogView.findViewById(R.id.btnSaveContact);

        btnCancel.setOnClickListener(new DialogDismissClickListener(dialog, 1));
        // Save passes both input fields and the dialog to its handler, with mode 1.
        btnSave.setOnClickListener(new DialogClickHandler(this, etName, etPhone, dialog, 1));

        dialog.show();
    }

    // ── Persist ────────────────────────────────────────────────────────────────

    public final void savePolicy() {
        // Until the child lookup sets policyRef there is nowhere to write, so edits stay local.
        if (policyRef == null) return;
        java.util.HashMap<String, Object> data = new java.util.HashMap<>();
        data.put("enabled",                enabled);
        data.put("startTime",              startTime);
        data.put("endTime",                endTime);
        // Days and contacts go in as the live collections. Firebase stores the contact list as
        // children keyed 0, 1, 2 and so on, which the loader iterates back.
        data.put("days",                   dayStates);
        data.put("emergencyContacts",      contacts);
        data.put("includeDefaultServices", includeDefaultServices);
        data.put("disableIncomingCalls",   disableIncomingCalls);
        // setValue replaces the whole node, so every field is written on each save, not just the
        // one that changed.
        policyRef.setValue(data);
    }

    // ── Warning dialogs ────────────────────────────────────────────────────────

    public final void showAddContactFirstDialog() {
        // Returns early when the fragment is detached, since no dialog can be built without a
        // context.
        if (getContext() == null) return;
        new AlertDialog.Builder(getContext())
                .setTitle("Add Emergency Contact First")
                .setMessage("You must add at least one emergency contact before enabling this feature.\n\nTap \"+ Add Emergency Contact\" to add one.")
                .setPositiveButton("OK", null)
                .show();
    }

    public final void confirmDisableCalls() {
        if (getContext() == null) return;
        // setCancelable(false) means neither back nor an outside tap closes the dialog, so one of
        // its two buttons must be chosen. Both buttons use DialogClickListener, with mode 1 on
        // confirm and mode 2 on cancel.
        new AlertDialog.Builder(getContext())
                .setTitle("⚠️ Disable Incoming Calls?")
                .setMessage(
                        "This will block ALL incoming calls on the child's phone while the screen is locked during bedtime.\n\n" +
                                "The child will not be able to receive any calls — only the emergency contacts you have set will be available to call out.\n\n" +
                                "Are you sure you want to enable this?")
                .setPositiveButton("Yes, Disable Calls", new DialogClickListener(this, 1))
                .setNegativeButton("Cancel", new DialogClickListener(this, 2))
                .setCancelable(false)
                .show();
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    /** Tints the switch track green when on, grey when off. */
    public static void tintTrack(SwitchMaterial sw, boolean isOn) {
        sw.setTrackTintList(ColorStateList.valueOf(
                Color.parseColor(isOn ? "#12B76A" : "#D0D5DD")));
    }

    public final int dp(int d) {
        // Scales dp to pixels and truncates the result: at density 2.75, dp(14) is 38.5, which
        // gives 38.
        return (int)(d * getResources().getDisplayMetrics().density);
    }
}
