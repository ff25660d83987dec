/*
 * The child's accessibility service. It reports every foreground window to MainForegroundService
 * (which judges it at once), and on its own:
 *  - guards uninstall protection: the uninstall dialog, the app-info page and the device-admin
 *    deactivation screen of this app are sent home and covered by the parent-PIN gate while
 *    blockUninstall is on (the activation screen the parent's PIN-gated re-arm opens is let
 *    through): the PIN overlay, else (no overlay permission) this service's own accessibility
 *    overlay, else (no window can be drawn) the PIN screen, whose answer comes back as
 *    ACCESS_GRANTED / ACCESS_DENIED;
 *  - covers a blocked app the moment it comes to the front with a plain full-screen cover, until
 *    the block screen has focus (showBlockCover) or a failsafe removes it;
 *  - watches the system VPN consent dialog (DispatchTask level check) and covers it with the PIN
 *    overlay once the child is set up, so only the parent can answer it;
 *  - runs the multi-window guard, which covers the apps shown beside a protection screen;
 *  - swaps the YouTube app for the safe YouTube screen while youtubeRestricted is on, and sends
 *    browsers back from pages on the parent's custom blocked domains.
 */
package com.jalrenix.app.services;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.jalrenix.app.activities.SecurityLockActivity;
import com.jalrenix.app.activities.YouTubeBlockedActivity;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.utils.ActivationGuard;
import com.jalrenix.app.utils.AutostartHelper;
import com.jalrenix.app.utils.ChildRemoteConfigFlags;
import com.jalrenix.app.utils.ContentMatcher;
import com.jalrenix.app.utils.MultiWindowGuard;

import app.font.DispatchTask;
import app.security.FastSecurityOverlay;
import app.security.PinOverlay;
import app.security.RecentKeyTracker;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class UninstallProtectionService extends AccessibilityService {
    private static final String TAG = "UninstallProtection";
    private static final String YOUTUBE = "com.google.android.youtube";
    /** Browser address-bar view ids read for the custom domain rules. */
    private static final String[] URL_BAR_IDS = {
            "com.android.chrome:id/url_bar", "com.brave.browser:id/url_bar", "com.microsoft.emmx:id/url_bar",
            "com.sec.android.app.sbrowser:id/location_bar_edit_text", "org.mozilla.firefox:id/mozac_browser_toolbar_url_view",
            "com.opera.browser:id/url_field"};

    public static volatile UninstallProtectionService instance;

    public final Handler handler = new Handler(Looper.getMainLooper());
    /** The signed-in child; null until the policy set-up (UninstallProtectionTask 2) found one. */
    public String childUid;
    public DatabaseReference usersReference;
    public volatile boolean youtubeRestricted;
    /** The parent's custom blocked domains. */
    public volatile Set<String> blockedDomains = Collections.emptySet();

    /** Polls left for the VPN consent dialog check (DispatchTask), and its state. */
    public int levelCheckRemaining;
    public boolean vpnDialogHandled;
    public long vpnDialogNotBefore;

    /** Covers the windows beside a protection screen in split screen; runs while the service is connected. */
    public MultiWindowGuard multiWindowGuard;

    /** The stop-gap cover over a blocked app, while it is up. */
    private View blockCover;
    private final UninstallProtectionTask failsafe = new UninstallProtectionTask(this, 0);
    /** The PIN prompt this service draws itself where the PIN overlay lacks its permission. */
    public final FastSecurityOverlay fastOverlay = new FastSecurityOverlay(this);
    /**
     * The PIN screen's answer: a right PIN lets its key through for a minute, as the overlays do;
     * leaving it without one sends the phone home, as the overlay's Cancel does.
     */
    private final BroadcastReceiver accessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.jalrenix.ACCESS_GRANTED".equals(intent.getAction())) {
                RecentKeyTracker.getInstance().addTemporaryKey(intent.getStringExtra("TARGET_PKG"));
            } else {
                performGlobalAction(GLOBAL_ACTION_HOME);
            }
        }
    };
    private long lastSetupAttemptAt;
    private long lastUrlBlockAt;
    private DatabaseReference policyRef;
    private ValueEventListener policyListener;
    private DatabaseReference rulesRef;
    private ValueEventListener rulesListener;

    public static boolean isServiceRunning() {
        return instance != null;
    }

    /**
     * Called by the block screen once it has focus (or is gone): the cover raised when the blocked
     * app came to the front is no longer needed and is taken down after delayMs.
     */
    public static void showBlockCover(int delayMs, String reason) {
        UninstallProtectionService service = instance;
        if (service == null) {
            return;
        }
        service.handler.postDelayed(() -> service.removeBlockCover(reason), Math.max(delayMs, 0));
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        youtubeRestricted = getSharedPreferences("com.jalrenix.app.cache", MODE_PRIVATE).getBoolean("ytRestrictedCache", false);
        handler.post(new UninstallProtectionTask(this, 2));
        multiWindowGuard = new MultiWindowGuard(this);
        multiWindowGuard.start();
        IntentFilter access = new IntentFilter("com.jalrenix.ACCESS_GRANTED");
        access.addAction("com.jalrenix.ACCESS_DENIED");
        String permission = "com.jalrenix.app.kids.permission.ACCESS_GRANTED";
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            registerReceiver(accessReceiver, access, permission, handler, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(accessReceiver, access, permission, handler);
        }
        Log.w(TAG, "accessibility service connected");
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        removeBlockCover("destroy");
        if (multiWindowGuard != null) {
            multiWindowGuard.stop();
        }
        fastOverlay.hideOverlay();
        if (policyListener != null) {
            policyRef.removeEventListener(policyListener);
        }
        if (rulesListener != null) {
            rulesRef.removeEventListener(rulesListener);
        }
        try {
            unregisterReceiver(accessReceiver);
        } catch (IllegalArgumentException notRegistered) {
            // The service was never connected.
        }
        if (instance == this) {
            instance = null;
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null || event.getPackageName() == null) {
            return;
        }
        String pkg = event.getPackageName().toString();
        int type = event.getEventType();
        if (childUid == null && System.currentTimeMillis() - lastSetupAttemptAt > 30000L) {
            // The child may have signed in since the service connected.
            lastSetupAttemptAt = System.currentTimeMillis();
            handler.post(new UninstallProtectionTask(this, 2));
        }
        if (type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            String cls = event.getClassName() != null ? event.getClassName().toString() : "";
            onWindowChanged(pkg, cls, eventText(event));
        } else if (type == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED && !blockedDomains.isEmpty()) {
            checkBrowserUrl(pkg);
        }
    }

    private void onWindowChanged(String pkg, String cls, String text) {
        MainForegroundService.reportForeground(pkg, cls);
        if ("com.android.vpndialogs".equals(pkg)) {
            vpnDialogHandled = false;
            vpnDialogNotBefore = System.currentTimeMillis() + 800L;
            levelCheckRemaining = 5;
            handler.postDelayed(new DispatchTask(this, cls, handler, 7), 1000L);
            return;
        }
        // A right PIN on the overlay lets the protected screens through for a minute.
        if (ChildRemoteConfigFlags.getFlag("child_uninstall_overlay_guard", true) && isProtectedScreen(pkg, cls, text)
                && !app.security.RecentKeyTracker.getInstance().isKeyActive("uninstall")) {
            Log.w(TAG, "uninstall guard: " + pkg + "/" + cls + " covered");
            performGlobalAction(GLOBAL_ACTION_HOME);
            armPinOverlay(1);
            return;
        }
        if (youtubeRestricted && YOUTUBE.equals(pkg)) {
            try {
                Intent safe = new Intent(this, YouTubeBlockedActivity.class);
                safe.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(safe);
            } catch (Exception e) {
                Log.w(TAG, "safe YouTube not opened: " + e.getMessage());
            }
            return;
        }
        MainForegroundService main = MainForegroundService.instance;
        if (main != null && main.shouldBlockPackage(pkg, cls)) {
            raiseBlockCover(pkg);
        }
    }

    /** The uninstall dialog, app-info page or admin deactivation screen of this app, while uninstall is blocked. */
    private boolean isProtectedScreen(String pkg, String cls, String text) {
        if (!getSharedPreferences("AppPrefs", MODE_PRIVATE).getBoolean("blockUninstall", true)) {
            return false;
        }
        String label = getString(R.string.app_name);
        boolean mentionsApp = text.contains(label) || text.contains(getPackageName());
        if (!mentionsApp) {
            return false;
        }
        if (pkg.contains("packageinstaller") && cls.contains("Uninstall")) {
            return true;
        }
        if (AutostartHelper.isDeviceAdminAddActivity(cls)) {
            // The parent's PIN-gated re-arm opens this screen once: it is let through while its pass lasts.
            return !ActivationGuard.isAuthorizedRearmReturn(pkg, pkg, cls);
        }
        return "com.android.settings".equals(pkg) && (text.contains("Uninstall") || text.contains("Force stop"));
    }

    private static String eventText(AccessibilityEvent event) {
        StringBuilder sb = new StringBuilder();
        List<CharSequence> parts = event.getText();
        if (parts != null) {
            for (CharSequence part : parts) {
                sb.append(part).append(' ');
            }
        }
        if (event.getContentDescription() != null) {
            sb.append(event.getContentDescription());
        }
        return sb.toString();
    }

    private void checkBrowserUrl(String pkg) {
        long now = System.currentTimeMillis();
        if (now - lastUrlBlockAt < 2000L) {
            return;
        }
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) {
            return;
        }
        for (String id : URL_BAR_IDS) {
            if (!id.startsWith(pkg + ":")) {
                continue;
            }
            List<AccessibilityNodeInfo> bars = root.findAccessibilityNodeInfosByViewId(id);
            if (bars == null || bars.isEmpty() || bars.get(0).getText() == null) {
                continue;
            }
            String host = ContentMatcher.extractHost(bars.get(0).getText().toString());
            for (String domain : blockedDomains) {
                if (host != null && ContentMatcher.domainMatches(host, domain)) {
                    lastUrlBlockAt = now;
                    Log.w(TAG, "custom rule: " + host + " blocked in " + pkg);
                    performGlobalAction(GLOBAL_ACTION_BACK);
                    Toast.makeText(this, "This website is blocked by your parent.", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
    }

    /** Package of the window in front, or null when it cannot be read. */
    public final String getActiveWindowPackage() {
        try {
            AccessibilityNodeInfo root = getRootInActiveWindow();
            return root != null && root.getPackageName() != null ? root.getPackageName().toString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Covers the screen with the parent-PIN overlay: level 0 over the VPN consent dialog (with a
     * toast that says why), 1 over an uninstall attempt. Without the overlay permission this
     * service draws the prompt itself; where it cannot, the PIN screen asks.
     */
    public final void armPinOverlay(int level) {
        String key = level == 0 ? "vpn_consent" : "uninstall";
        boolean shown = PinOverlay.showOverlay(this, key);
        if (level == 0) {
            handler.post(new UninstallProtectionTask(this, 3));
        }
        if (!shown) {
            Log.w(TAG, "PIN overlay not shown (no overlay permission) for level " + level);
            if (!fastOverlay.show(key)) {
                startActivity(new Intent(this, SecurityLockActivity.class).putExtra("TARGET_PKG", key)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        }
    }

    private void raiseBlockCover(String pkg) {
        if (blockCover != null || !ChildRemoteConfigFlags.getFlag("child_block_cover_overlay", true)) {
            return;
        }
        try {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            View cover = new View(this);
            cover.setBackgroundColor(Color.rgb(15, 23, 42));
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.OPAQUE);
            wm.addView(cover, params);
            blockCover = cover;
            Log.w(TAG, "block cover up over " + pkg);
            handler.post(new UninstallProtectionTask(this, 1));
        } catch (Exception e) {
            Log.w(TAG, "block cover not shown: " + e.getMessage());
        }
    }

    /** Takes the cover down after 4 s if the block screen never reports, so it cannot stay stuck. */
    public final void armOverlayWatch() {
        handler.removeCallbacks(failsafe);
        handler.postDelayed(failsafe, 4000L);
    }

    public final void removeBlockCover(String reason) {
        handler.removeCallbacks(failsafe);
        View cover = blockCover;
        blockCover = null;
        if (cover == null) {
            return;
        }
        try {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(cover);
            Log.w(TAG, "block cover down (" + reason + ")");
        } catch (Exception e) {
            Log.w(TAG, "block cover removal failed: " + e.getMessage());
        }
    }

    /** Watches the parent's "YouTube Restricted Mode" switch (advancedSafety/youtubeRestrictedMode). */
    public final void listenContentPolicy() {
        if (childUid == null || usersReference == null) {
            return;
        }
        policyRef = usersReference.child("childs").child(childUid).child("contentFilteringPolicy").child("advancedSafety")
                .child("youtubeRestrictedMode");
        policyListener = policyRef.addValueEventListener(new AccessibilityPolicyListener(this, 0));
    }

    /** Watches the parent's custom blocked domains. */
    public final void listenCustomRules() {
        if (childUid == null || usersReference == null) {
            return;
        }
        rulesRef = usersReference.child("childs").child(childUid).child("contentFilteringPolicy").child("customRules");
        rulesListener = rulesRef.addValueEventListener(new AccessibilityPolicyListener(this, 1));
    }
}
