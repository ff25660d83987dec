package com.jalrenix.app.activities;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.jalrenix.app.TestWorld;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.models.App;
import com.jalrenix.app.models.Child;
import com.jalrenix.app.models.Parent;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The parent's side of a child's dashboard as the app reaches it: a parent signed up through the
 * Auth stand-in (and so signed in) with its users/parents node, a child node written the way the
 * child's sign-up and device write it, and ChildDetailsActivity started with the intent the child
 * card's "View details" button builds (androidx.appcompat.widget.ChildCardClickListener case 4).
 */
public final class DashboardFixture {
    public static final String PARENT_EMAIL = "mom@example.com";
    public static final String CHILD_EMAIL = "sam@example.com";
    public static final String CHILD_NAME = "Sam";
    public static final String CHILD_UID = "kidUid01";

    private DashboardFixture() {
    }

    public static DatabaseReference users() {
        return FirebaseDatabase.getInstance().getReference("users");
    }

    public static DatabaseReference child() {
        return users().child("childs").child(CHILD_UID);
    }

    /**
     * Resets the backend, signs the parent up and writes the child as sign-up does, then the
     * device's heartbeat (isOnline, lastSync) and its installed apps (the list MainForegroundService
     * uploads). lastSync 0 leaves the child as never synced.
     */
    public static void parentWithChild(boolean online, long lastSync) {
        TestWorld.reset();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(PARENT_EMAIL, "secret1");
        String parentUid = FirebaseAuth.getInstance().getUid();
        users().child("parents").child(parentUid).setValue(new Parent("Mom", PARENT_EMAIL, "US", "+15550100"));
        child().setValue(new Child(CHILD_NAME, CHILD_EMAIL, PARENT_EMAIL, "US", "+15550111"));
        if (lastSync > 0) {
            Map<String, Object> heartbeat = new HashMap<>();
            heartbeat.put("isOnline", online);
            heartbeat.put("lastSync", lastSync);
            child().updateChildren(heartbeat);
        }
        ArrayList<App> apps = new ArrayList<>();
        apps.add(new App("YouTube", "com.google.android.youtube", false));
        apps.add(new App("Game", "com.example.game", true));
        apps.add(new App("Chat", "com.example.chat", false, 30));
        child().child("apps").setValue(apps);
        TestWorld.idle();
    }

    /** The intent of the child card's "View details" button. */
    public static Intent cardIntent() {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), ChildDetailsActivity.class);
        intent.putExtra("com.jalrenix.app.activities.CHILD_EMAIL_EXTRA", CHILD_EMAIL);
        intent.putExtra("com.jalrenix.app.activities.CHILD_NAME_EXTRA", CHILD_NAME);
        intent.putExtra("CHILD_PROFILE_IMAGE", (String) null);
        intent.putExtra("com.jalrenix.app.activities.PARENT_EMAIL_EXTRA", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        return intent;
    }

    public static ChildDetailsActivity open() {
        ChildDetailsActivity activity = Robolectric.buildActivity(ChildDetailsActivity.class, cardIntent()).setup().get();
        TestWorld.idle();
        return activity;
    }

    /** Opens the dashboard and taps one of its cards. */
    public static ChildDetailsActivity openCard(int cardId) {
        ChildDetailsActivity activity = open();
        activity.findViewById(cardId).performClick();
        TestWorld.idle();
        return activity;
    }

    /** The fragment the dashboard shows in its container. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T shown(ChildDetailsActivity activity) {
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** Every text a user sees under view, in drawing order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The view holders a tall list lays out now. */
    @SuppressWarnings("unchecked")
    public static <H extends RecyclerView.ViewHolder> List<H> rows(RecyclerView list) {
        TestWorld.idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<H> holders = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) holders.add((H) list.getChildViewHolder(list.getChildAt(i)));
        return holders;
    }

    /** The value stored at ref now, read once as the given type. */
    public static <T> T read(DatabaseReference ref, Class<T> type) {
        return snapshot(ref).getValue(type);
    }

    /** What a single read of ref delivers now. */
    public static DataSnapshot snapshot(DatabaseReference ref) {
        final DataSnapshot[] box = new DataSnapshot[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                box[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        TestWorld.idle();
        return box[0];
    }
}
