/*
 * Shows content-filtering controls for one child and writes the chosen policy to the Firebase
 * Realtime Database. onViewCreated binds four preset views and eleven toggle rows and attaches
 * their listeners. It then reads the child's email from the host activity's intent and starts a
 * live query on users/childs for that email. applyPreset turns a preset name into a full policy
 * map, and savePolicy writes that map over the child's contentFilteringPolicy node; both do
 * nothing while childId is null. setSwitchState and applySwitchTint keep a switch's checked state
 * and colors together, and onDestroyView removes the query listener.
 */
package app.monitor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.jalrenix.app.activities.FirebaseValueHandler;
import com.jalrenix.app.activities.SettingsSaveListener;
import com.jalrenix.app.kids.R;
import listeners.ConfirmCheckListener;

import java.util.HashMap;

public class ContentFilteringFragment extends Fragment {

    /**
     * Captured in onViewCreated before initViews runs, because bindToggleRow reads it to look up a
     * drawable; methods that use it are only valid after that point.
     */
    public Context context;

    public DatabaseReference usersRef;
    /**
     * Key of the child's node under users/childs. No method here assigns it, and applyPreset and
     * savePolicy return early while it is null.
     */
    public String childId;
    /**
     * Email from the intent extra; it is the value the child query filters on.
     */
    public String childEmail;
    /**
     * The listener and the query are kept as fields so onDestroyView can unregister exactly the
     * pair that loadChildId registered.
     */
    public FirebaseValueHandler childListener;
    public Query childQuery;

    // ---------------- UI ----------------
    public TextView presetStudyButton;
    public TextView presetBalancedText;
    public TextView presetStrictText;
    public TextView presetCustomText;
    public TextView protectionStatusText;
    public TextView blockedTodayText;
    public TextView lastSyncText;

    // ---------------- SWITCHES ----------------
    public Switch adultContentSwitch;
    public Switch socialMediaSwitch;
    public Switch gamingSwitch;
    public Switch onlineGamblingSwitch;
    public Switch videoStreamingSwitch;
    public Switch shortVideoAppsSwitch;
    public Switch messagingChatSwitch;
    public Switch onlineDatingSwitch;
    public Switch unsafeWebsitesSwitch;
    public Switch safeSearchSwitch;
    public Switch youtubeRestrictedSwitch;

    // ---------------- FLOW ----------------
    public boolean syncing = false;

    /**
     * Compared with the result of getIdentifier, which returns 0 when no resource matches the
     * name.
     */
    public static final int DEFAULT_FLAG = 0;

    /**
     * Preset names that applyPreset switches on and stores unchanged under presetMode.
     */
    private static final String MODE_STUDY = "study";
    private static final String MODE_BALANCED = "balanced";
    private static final String MODE_STRICT = "strict";

    /**
     * Path segments: a policy lives at users/childs/<childId>/contentFilteringPolicy and holds
     * presetMode, a categories map and an advancedSafety map.
     */
    private static final String FIREBASE_USERS = "users";
    private static final String FIREBASE_CHILDS = "childs";
    private static final String FIREBASE_EMAIL = "email";
    private static final String FIREBASE_POLICY = "contentFilteringPolicy";
    private static final String FIREBASE_PRESET_MODE = "presetMode";
    private static final String FIREBASE_CATEGORIES = "categories";
    private static final String FIREBASE_ADVANCED = "advancedSafety";

    /**
     * Keys of the boolean flags inside the categories map.
     */
    private static final String CAT_ADULT = "adultContent";
    private static final String CAT_SOCIAL = "socialMedia";
    private static final String CAT_GAMING = "gaming";
    private static final String CAT_GAMBLING = "onlineGambling";
    private static final String CAT_VIDEO = "videoStreaming";
    private static final String CAT_SHORT = "shortVideoApps";
    private static final String CAT_MESSAGING = "messagingChat";
    private static final String CAT_DATING = "onlineDating";
    private static final String CAT_UNSAFE = "unsafeWebsites";

    /**
     * Keys of the boolean flags inside the advancedSafety map.
     */
    private static final String ADVANCED_SAFE_SEARCH = "safeSearch";
    private static final String ADVANCED_YOUTUBE = "youtubeRestrictedMode";

    public ContentFilteringFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_content_filtering, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set first, because initViews calls bindToggleRow, which needs the context's package
        // name.
        context = getContext();

        usersRef = FirebaseDatabase.getInstance().getReference(FIREBASE_USERS);

        // The order matters: setupListeners and setupToggles use the fields that initViews fills.
        // setupListeners dereferences the preset views without null checks, so a missing preset
        // view fails there.
        initViews(view);
        setupListeners();
        setupToggles();
        loadChildId();
    }

    // ---------------- INIT ----------------
    private void initViews(View view) {

        presetStudyButton = view.findViewById(R.id.btnPresetStudy);
        presetBalancedText = view.findViewById(R.id.btnPresetBalanced);
        presetStrictText = view.findViewById(R.id.btnPresetStrict);
        presetCustomText = view.findViewById(R.id.btnPresetCustom);

        // Each toggle is an included row layout. bindToggleRow fills in its text and icon and
        // returns its switch, or null when the row id is absent.
        adultContentSwitch = bindToggleRow(view, R.id.toggleAdultContent,
                "Adult Content", "Block mature and explicit websites", R.drawable.ic_error);

        socialMediaSwitch = bindToggleRow(view, R.id.toggleSocialMedia,
                "Social Media", "Block social networking platforms", R.drawable.ic_person);

        gamingSwitch = bindToggleRow(view, R.id.toggleGaming,
                "Gaming", "Block online gaming websites", R.drawable.ic_apps);

        onlineGamblingSwitch = bindToggleRow(view, R.id.toggleOnlineGambling,
                "Online Gambling", "Block casino and betting websites", R.drawable.ic_error);

        videoStreamingSwitch = bindToggleRow(view, R.id.toggleVideoStreaming,
                "Video Streaming", "Block video streaming platforms", R.drawable.ic_apps);

        shortVideoAppsSwitch = bindToggleRow(view, R.id.toggleShortVideoApps,
                "Short Video Apps", "Block short-form video platforms", R.drawable.ic_apps);

        messagingChatSwitch = bindToggleRow(view, R.id.toggleMessagingChat,
                "Messaging & Chat", "Block communication apps", R.drawable.ic_message);

        onlineDatingSwitch = bindToggleRow(view, R.id.toggleOnlineDating,
                "Online Dating", "Block dating and matchmaking sites", R.drawable.ic_error);

        unsafeWebsitesSwitch = bindToggleRow(view, R.id.toggleUnsafeWebsites,
                "Unsafe Websites", "Block malicious and unknown sites", R.drawable.ic_block);

        safeSearchSwitch = bindToggleRow(view, R.id.toggleSafeSearch,
                "Safe Search", "Enforce strict search engine filtering", R.drawable.ic_search);

        youtubeRestrictedSwitch = bindToggleRow(view, R.id.toggleYoutubeRestricted,
                "YouTube Restricted Mode", "Filter mature videos on YouTube", R.drawable.ic_apps);

        protectionStatusText = view.findViewById(R.id.txtProtectionStatus);
        blockedTodayText = view.findViewById(R.id.txtBlockedToday);
        lastSyncText = view.findViewById(R.id.txtLastSync);
    }

    /**
     * Fills one toggle row, found by id under root, with a title, a description and an icon, and
     * returns the row's switch. The title, description and icon views are each optional.
     */
    public final Switch bindToggleRow(View root, int id, String title, String desc, int icon) {
        View row = root.findViewById(id);
        // A missing row yields null; setupToggles and setSwitchState both skip null switches.
        if (row == null) return null;

        TextView t = row.findViewById(R.id.txtTitle);
        TextView d = row.findViewById(R.id.txtDescription);
        ImageView img = row.findViewById(R.id.imgIcon);
        Switch s = row.findViewById(R.id.switchToggle);

        if (t != null) t.setText(title);
        if (d != null) d.setText(desc);
        if (img != null) {
            // The drawable is looked up by name. If ic_verified_user exists, its nonzero id
            // replaces the icon argument for every row; if it does not, getIdentifier returns 0
            // and the passed icon is used.
            int safeIcon = getResources().getIdentifier("ic_verified_user", "drawable", context.getPackageName());
            img.setImageResource(safeIcon != DEFAULT_FLAG ? safeIcon : icon);
        }
        return s;
    }

    /**
     * Index passed to each ModeClickListener follows this order: study view 0, balanced 1,
     * strict 2, custom 3.
     */
    private void setupListeners() {
        presetStudyButton.setOnClickListener(
                new ModeClickListener(ContentFilteringFragment.this, 0)
        );
        presetBalancedText.setOnClickListener(
                new ModeClickListener(ContentFilteringFragment.this, 1)
        );
        presetStrictText.setOnClickListener(
                new ModeClickListener(ContentFilteringFragment.this, 2)
        );
        presetCustomText.setOnClickListener(
                new ModeClickListener(ContentFilteringFragment.this, 3)
        );
    }

    private void setupToggles() {

        // All eleven switches get the same kind of ConfirmCheckListener; rows whose switch was not
        // found are skipped.
        Switch[] switches = {
                adultContentSwitch,
                socialMediaSwitch,
                gamingSwitch,
                onlineGamblingSwitch,
                videoStreamingSwitch,
                shortVideoAppsSwitch,
                messagingChatSwitch,
                onlineDatingSwitch,
                unsafeWebsitesSwitch,
                safeSearchSwitch,
                youtubeRestrictedSwitch
        };

        for (Switch s : switches) {
            if (s != null) {
                s.setOnCheckedChangeListener(
                        new ConfirmCheckListener(ContentFilteringFragment.this, 2)
                );
            }
        }
    }

    // ---------------- LOAD CHILD ----------------
    private void loadChildId() {

        // Extras come from the host activity's intent, not the fragment's arguments. With no
        // extras, no query starts and childId stays null, so every write is skipped.
        Bundle args = getActivity().getIntent().getExtras();
        if (args == null) return;

        childEmail = args.getString("com.jalrenix.app.activities.CHILD_EMAIL_EXTRA");
        if (childEmail == null) return;

        // Matches every child whose email field equals childEmail. Duplicate emails would all
        // arrive in the same snapshot.
        childQuery = usersRef
                .child(FIREBASE_CHILDS)
                .orderByChild(FIREBASE_EMAIL)
                .equalTo(childEmail);

        childListener = new FirebaseValueHandler(ContentFilteringFragment.this, 6);

        // A value listener fires once with the current data and again on every change, until
        // onDestroyView removes it.
        childQuery.addValueEventListener(childListener);
    }

    // ---------------- PRESETS ----------------
    public final void applyPreset(String mode) {

        // Returns before building any map when the child is not resolved yet.
        if (childId == null) return;

        // The map is nested: presetMode, categories and advancedSafety become child nodes of the
        // policy when it is saved.
        HashMap<String, Object> policy = new HashMap<>();
        policy.put(FIREBASE_PRESET_MODE, mode);

        HashMap<String, Object> cat = new HashMap<>();
        HashMap<String, Object> adv = new HashMap<>();

        // Baseline used by every mode: all categories are off except unsafeWebsites, and both
        // advanced options are off. Any mode string that matches no case, for example the custom
        // preset's name, is saved with only this baseline.
        cat.put(CAT_ADULT, false);
        cat.put(CAT_SOCIAL, false);
        cat.put(CAT_GAMING, false);
        cat.put(CAT_GAMBLING, false);
        cat.put(CAT_VIDEO, false);
        cat.put(CAT_SHORT, false);
        cat.put(CAT_MESSAGING, false);
        cat.put(CAT_DATING, false);
        cat.put(CAT_UNSAFE, true);

        adv.put(ADVANCED_SAFE_SEARCH, false);
        adv.put(ADVANCED_YOUTUBE, false);

        // Switching on a String throws NullPointerException for null, so mode must be non-null.
        // Each case only turns flags on, on top of the baseline.
        switch (mode) {

            // Balanced turns on adult, dating, gambling and short video and keeps unsafe on,
            // giving 5 of 9 categories; it enables safe search but leaves YouTube restricted mode
            // off.
            case MODE_BALANCED:
                cat.put(CAT_ADULT, true);
                cat.put(CAT_DATING, true);
                cat.put(CAT_GAMBLING, true);
                cat.put(CAT_UNSAFE, true);
                cat.put(CAT_SHORT, true);
                adv.put(ADVANCED_SAFE_SEARCH, true);
                break;

            // Study gives 8 of 9 categories: everything except messagingChat. Both advanced
            // options are on.
            case MODE_STUDY:
                cat.put(CAT_SOCIAL, true);
                cat.put(CAT_GAMING, true);
                cat.put(CAT_GAMBLING, true);
                cat.put(CAT_SHORT, true);
                cat.put(CAT_VIDEO, true);
                cat.put(CAT_ADULT, true);
                cat.put(CAT_DATING, true);

                adv.put(ADVANCED_SAFE_SEARCH, true);
                adv.put(ADVANCED_YOUTUBE, true);
                break;

            // Strict turns all nine categories and both advanced options on.
            case MODE_STRICT:
                cat.put(CAT_ADULT, true);
                cat.put(CAT_SOCIAL, true);
                cat.put(CAT_GAMING, true);
                cat.put(CAT_GAMBLING, true);
                cat.put(CAT_VIDEO, true);
                cat.put(CAT_SHORT, true);
                cat.put(CAT_MESSAGING, true);
                cat.put(CAT_DATING, true);
                cat.put(CAT_UNSAFE, true);

                adv.put(ADVANCED_SAFE_SEARCH, true);
                adv.put(ADVANCED_YOUTUBE, true);
                break;
        }

        policy.put(FIREBASE_CATEGORIES, cat);
        policy.put(FIREBASE_ADVANCED, adv);

        savePolicy(policy);
    }

    /**
     * Tints the view's background and text with the slate colors. Any exception, such as a null
     * view or a null context, is swallowed and leaves the view unchanged.
     */
    public final void applyDefaultTextStyle(TextView tv) {
        try {
            tv.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.bg_slate));
            tv.setTextColor(ContextCompat.getColor(context, R.color.text_slate_dark));
        } catch (Exception ignored) {}
    }

    public final void savePolicy(HashMap<String, Object> policy) {
        if (childId == null) return;

        // setValue replaces the whole contentFilteringPolicy node, so any key not in the map is
        // removed. The write is asynchronous, and its result reaches the success or failure
        // listener later.
        usersRef.child(FIREBASE_CHILDS)
                .child(childId)
                .child(FIREBASE_POLICY)
                .setValue(policy)
                .addOnSuccessListener(new SettingsSaveListener(ContentFilteringFragment.this, 1))
                .addOnFailureListener(new com.google.firebase.appcheck.internal.SettingsSaveFailureListener(ContentFilteringFragment.this, 1));
    }

    /**
     * A null value, such as a field that is absent from the database, leaves the switch unchanged.
     * Otherwise the value is unboxed and sets both the state and the tint.
     */
    public static void setSwitchState(Switch s, Boolean value) {
        if (s == null || value == null) return;
        // setChecked calls the switch's attached OnCheckedChangeListener whenever the state
        // actually changes.
        s.setChecked(value);
        applySwitchTint(s, value);
    }

    public static void applySwitchTint(Switch s, boolean on) {
        if (s == null) return;

        // The thumb and the track are each tinted with one fixed color for on and another for off.
        if (on) {
            s.getThumbDrawable().setTint(0xFF10B981);
            s.getTrackDrawable().setTint(0x6610B981);
        } else {
            s.getThumbDrawable().setTint(0xFFBDBDBD);
            s.getTrackDrawable().setTint(0x44000000);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Both checks are needed because loadChildId returns early, and then neither field is set.
        if (childQuery != null && childListener != null) {
            childQuery.removeEventListener(childListener);
        }
    }

}
