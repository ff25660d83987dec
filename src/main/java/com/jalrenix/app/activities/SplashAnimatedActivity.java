/*
 * Shows the child app's launch screen. When a child is signed in, onCreate writes an online
 * heartbeat for that user to Firebase Realtime Database and arranges for the online flag to be
 * reset when the connection drops. It then starts several view animations at once, each timed as a
 * fraction of one base duration, and posts two delayed SplashNavigator runs on the main looper.
 * The order seen on screen comes only from start delays and durations, not from animation
 * listeners. Navigation does not wait for any animation to finish, so changing ANIMATION_DURATION
 * without SPLASH_DURATION can cut the final zoom short.
 */
package com.jalrenix.app.activities;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.PathInterpolator;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.utils.HeartbeatSourceGate;

/**
 * Animated splash screen: marks the child as online, plays the logo
 * animation and then hands off to {@link SplashNavigator}.
 */
public class SplashAnimatedActivity extends AppCompatActivity {

    public static final int INITIAL_STATE = 0;

    // Base length of the splash animation (ms); the phases below are fractions of it.
    private static final long ANIMATION_DURATION = 1600L;
    // Delay before navigating away from the splash (ms).
    private static final long SPLASH_DURATION = 1800L;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_animated);

        // Mark the child as online and record "splash" as the heartbeat source.
        try {
            // The heartbeat is written only when the signed-in user is remembered as a child
            // (AppPrefs userType): a parent's start writes no child node. Any exception from the
            // Firebase calls is swallowed, so the splash screen always goes on to its animations
            // and navigation.
            FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
            if (currentUser != null && "child".equals(
                    getSharedPreferences("AppPrefs", MODE_PRIVATE).getString("userType", ""))) {
                long nowTs = System.currentTimeMillis();
                java.util.Map<String, Object> hbUpdate = new java.util.HashMap<>();
                hbUpdate.put("isOnline", true);
                hbUpdate.put("lastSync", nowTs);
                hbUpdate.put("lastHeartbeatSource", "splash");
                // The local gate is set before the remote write is issued, so it records "splash"
                // even if the asynchronous database write later fails. updateChildren merges only
                // these three keys into the child node and leaves its other fields as they are.
                HeartbeatSourceGate.setLastSource(getApplicationContext(), "splash");
                FirebaseDatabase.getInstance()
                    .getReference("users/childs/" + currentUser.getUid())
                    .updateChildren(hbUpdate);
                // Flip isOnline back to false once the connection drops.
                FirebaseDatabase.getInstance()
                    .getReference("users/childs/" + currentUser.getUid() + "/isOnline")
                    .onDisconnect().setValue(false);
            }
        } catch (Exception ignored) {}


        // === 1) Full screen, transparent status bar ===
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // LAYOUT_FULLSCREEN lets the layout draw under the status bar, which the next line makes
        // transparent. LAYOUT_STABLE keeps the insets constant while system bars change.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        // === 2) Views ===
        View vignette       = findViewById(R.id.vignetteLayer);
        // Each view is used without a null check, so every one of these ids must exist in
        // activity_splash_animated.
        View glowBlue       = findViewById(R.id.glowBlue);
        View glowTeal       = findViewById(R.id.glowTeal);
        View logoGroup      = findViewById(R.id.logoGroup);
        View logoBase       = findViewById(R.id.logoBase);
        View shineSweep     = findViewById(R.id.shineSweep);
        View txtTitle       = findViewById(R.id.txtTitle);
        View txtSubtitle    = findViewById(R.id.txtSubtitle);

        // === 3) Easing curves ===
        TimeInterpolator easeOutExpo = new PathInterpolator(0.16f, 1.0f, 0.3f, 1.0f);
        // Each PathInterpolator is a cubic Bezier curve from (0,0) to (1,1) with control points
        // (x1, y1, x2, y2).
        TimeInterpolator easeInOut   = new PathInterpolator(0.65f, 0.0f, 0.35f, 1.0f);
        TimeInterpolator easeIn      = new PathInterpolator(0.65f, 0.0f, 0.15f, 1.0f);

        // === 4) Darken the background vignette ===
        vignette.setAlpha(0.5f);
        vignette.animate()
                .alpha(0.85f)
                .setDuration(ANIMATION_DURATION)
                .setInterpolator(easeInOut)
                .start();

        // === 5) Logo fades in and scales up ===
        logoBase.setScaleX(0.86f);
        logoBase.setScaleY(0.86f);
        logoBase.setAlpha(0f);
        // 1600 × 0.281 = 449.6, truncated to 449 ms, so the logo fades in and grows from 86% to
        // full size in about the first 450 ms.
        ViewPropertyAnimator logoIn = logoBase.animate()
                .alpha(1f).scaleX(1f).scaleY(1f)
                .setDuration((long) (ANIMATION_DURATION * 0.281))
                .setInterpolator(easeOutExpo);
        logoIn.start();

        // === 6) Glow halos ===
        ObjectAnimator blueAlpha = ObjectAnimator.ofFloat(glowBlue, "alpha", 0f,  0.4f, 0.25f);
        ObjectAnimator blueScaleX = ObjectAnimator.ofFloat(glowBlue, "scaleX", 0.95f, 1.05f, 1.0f);
        ObjectAnimator blueScaleY = ObjectAnimator.ofFloat(glowBlue, "scaleY", 0.95f, 1.05f, 1.0f);
        // setDuration on the AnimatorSet overrides the duration of each child animator. All three
        // keyframe animators therefore span 1600 ms together, peaking at 0.4 alpha and 105% scale
        // halfway through, then settling at 0.25 and 100%.
        AnimatorSet gbSet = new AnimatorSet();
        gbSet.playTogether(blueAlpha, blueScaleX, blueScaleY);
        gbSet.setDuration(ANIMATION_DURATION);
        gbSet.setInterpolator(easeInOut);
        gbSet.start();

        // Same keyframes as the blue halo, but the 100 ms start delay staggers the teal halo
        // behind it.
        ObjectAnimator tealAlpha = ObjectAnimator.ofFloat(glowTeal, "alpha", 0f, 0.4f, 0.25f);
        ObjectAnimator tealScaleX = ObjectAnimator.ofFloat(glowTeal, "scaleX", 0.95f, 1.05f, 1.0f);
        ObjectAnimator tealScaleY = ObjectAnimator.ofFloat(glowTeal, "scaleY", 0.95f, 1.05f, 1.0f);
        AnimatorSet gtSet = new AnimatorSet();
        gtSet.playTogether(tealAlpha, tealScaleX, tealScaleY);
        gtSet.setDuration(ANIMATION_DURATION);
        gtSet.setStartDelay(100);
        gtSet.setInterpolator(easeInOut);
        gtSet.start();

        // === 7) Shine sweep across the screen ===
        int screenW = getResources().getDisplayMetrics().widthPixels;
        // The sweep travels from one screen width left of its layout position to one width right,
        // for example -1080 px to 1080 px on a 1080 px-wide display. Alpha peaks at the midpoint,
        // so the sweep is invisible at both ends.
        ObjectAnimator shineT = ObjectAnimator.ofFloat(shineSweep, "translationX",
                -screenW, screenW);
        ObjectAnimator shineA = ObjectAnimator.ofFloat(shineSweep, "alpha", 0f, 1f, 0f);
        AnimatorSet shineSet = new AnimatorSet();
        shineSet.playTogether(shineT, shineA);
        shineSet.setDuration(ANIMATION_DURATION);
        shineSet.setInterpolator(easeInOut);
        shineSet.start();

        // === 8) Subtitle slides up 12dp and fades in ===
        int px12 = (int) (12 * getResources().getDisplayMetrics().density);
        // 12 dp converted to pixels, for example 36 px at density 3.0; the int cast drops any
        // fractional pixel.
        txtSubtitle.setTranslationY(px12);
        txtSubtitle.setAlpha(0f);

        // The subtitle starts after 550 ms (1600 × 0.344 = 550.4, truncated) and runs for 348 ms
        // (348.8), so it finishes at about 898 ms.
        ViewPropertyAnimator textAnim = txtSubtitle.animate()
                .translationY(0f).alpha(1f)
                .setStartDelay((long) (ANIMATION_DURATION * 0.344))
                .setDuration((long) (ANIMATION_DURATION * 0.218))
                .setInterpolator(easeOutExpo);
        textAnim.start();

        // === 9) Final zoom into the logo group ===
        View zoomTarget = logoGroup;
        // The zoom begins at 1249 ms and lasts 350 ms, ending at about 1599 ms, just before
        // navigation at 1800 ms. Because zoomTarget is logoGroup, the whole group is scaled,
        // including logoBase. easeIn speeds the zoom up toward its end.
        zoomTarget.animate()
                .scaleX(2.2f)
                .scaleY(2.2f)
                .setStartDelay((long) (ANIMATION_DURATION * 0.781))
                .setDuration((long) (ANIMATION_DURATION * 0.219))
                .setInterpolator(easeIn)
                .start();

        // === 10) Navigate away ===
        new Handler(Looper.getMainLooper()).postDelayed(
                new SplashNavigator(this, 0), SPLASH_DURATION);

        // Safety net in case the first navigation did not happen.
        new Handler(Looper.getMainLooper()).postDelayed(
                new SplashNavigator(this, 1), 5000L);


    }
}
