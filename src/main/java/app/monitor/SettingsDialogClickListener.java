/*
 * Handles a dialog button click on behalf of PermissionsSettingsFragment, choosing its work by the
 * action number fixed at construction. Action 0 opens the lock-screen settings screen when an
 * intent for it can be resolved. Any other action first checks whether the app may run in the
 * background on a device from a vendor known to restrict it. If it may not, a second dialog lists
 * vendor-specific steps, and its Open Settings button hands off to DialogClickListener.
 */
package app.monitor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.jalrenix.app.kids.R;
import com.jalrenix.app.utils.AppHealthUtils;
import com.jalrenix.app.utils.DialogClickListener;
import com.jalrenix.app.utils.AutostartHelper;

public final class SettingsDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * 0 opens lock-screen settings. Every other value, such as the 1 used by the Autostart prompt
     * in PermissionNextClickListener, takes the background-run path.
     */
    public final int action;
    public final PermissionsSettingsFragment host;

    public SettingsDialogClickListener(PermissionsSettingsFragment host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The which argument is ignored, so the result is the same whichever button this listener
        // is attached to.
        switch (this.action) {
            case 0: {
                // host.context is read at click time, so the listener uses whatever context the
                // fragment holds then.
                Intent intent = AppHealthUtils.resolveLockScreenSettingsIntent(host.context);
                // A null intent means no matching settings screen was found, and the click then
                // does nothing.
                if (intent != null) {
                    try {
                        host.startActivity(intent);
                    } catch (Exception e) {
                        Log.w("SettingsPermissions", "screen-lock settings not opened: " + e.getMessage());
                    }
                }
                break;
            }
            default:
                Context context = host.context;
                // Both conditions must hold. If background running is already allowed, or the
                // vendor is not in the restrictive set, the click shows nothing.
                if (!AutostartHelper.isBackgroundRunAllowed(context) && AutostartHelper.isKnownOem()) {
                    String manufacturer = Build.MANUFACTURER;
                    String instructions;
                    
                    // Matching uses a lowercased copy, while the grouped cases and the default
                    // insert the original value. For example, a MANUFACTURER of "Abc" matches case
                    // "abc", and the default text would read "For your Abc phone".
                    String manufacturerLower = manufacturer.toLowerCase();

                    // Vendors that share a settings layout fall through to one text. Any unmatched
                    // value gets generic battery-optimization steps.
                    switch (manufacturerLower) {

                        case "xiaomi":
                            instructions = "For Xiaomi phones:\n" +
                                    "1. Go to Settings → Apps → Manage apps\n" +
                                    "2. Find 'Junior Secure' and tap it\n" +
                                    "3. Enable 'AutoStart'\n" +
                                    "4. Under Battery Saver, set to 'No restrictions'\n" +
                                    "5. Go back to Settings → Battery → App Battery Saver\n" +
                                    "6. Find 'Junior Secure' → Set to 'No restrictions'";
                            break;
                        case "samsung":
                            instructions = "For Samsung phones:\n" +
                                    "1. Go to Settings → Battery → Battery Optimization\n" +
                                    "2. Tap the menu (3 dots) → Optimize battery usage\n" +
                                    "3. Change 'Apps not optimized' to 'All apps'\n" +
                                    "4. Find 'Junior Secure' and turn OFF optimization\n" +
                                    "5. Go to Settings → Apps → Junior Secure → Battery\n" +
                                    "6. Enable 'Allow background activity'\n" +
                                    "7. Remove from 'Sleeping apps' and 'Deep sleeping apps'";
                            break;
                        case "huawei":
                        case "honor":
                            instructions = "For " + manufacturer + " phones:\n" +
                                    "1. Go to Settings → Battery → App launch\n" +
                                    "2. Find 'Junior Secure' and disable auto-management\n" +
                                    "3. Enable all three: Auto-launch, Secondary launch, Run in background\n" +
                                    "4. Tap OK to confirm";
                            break;
                        case "oneplus":
                            instructions = "For OnePlus phones:\n" +
                                    "1. Go to Settings → Battery → Battery Optimization\n" +
                                    "2. Find 'Junior Secure' → Choose 'Don't optimize'\n" +
                                    "3. Go to Settings → Apps → Junior Secure → Battery\n" +
                                    "4. Enable 'Allow background activity'";
                            break;
                        case "oppo":
                        case "realme":
                            instructions = "For " + manufacturer + " phones:\n" +
                                    "1. Go to Settings → Battery → More settings\n" +
                                    "2. Disable 'Optimize battery use' for Junior Secure\n" +
                                    "3. Go to Settings → App Management → AutoStart\n" +
                                    "4. Enable AutoStart for 'Junior Secure'\n" +
                                    "5. In App Management, allow 'Run in background'";
                            break;
                        case "vivo":
                        case "iqoo":
                            instructions = "For " + manufacturer + " phones:\n" +
                                    "1. Go to Settings → Battery → Background Power Consumption\n" +
                                    "2. Find 'Junior Secure' and set to 'Allow'\n" +
                                    "3. Go to Settings → Apps → Junior Secure → Permissions\n" +
                                    "4. Enable 'AutoStart' and 'Allow Background Activity'\n" +
                                    "5. In Battery settings, set to 'Unrestricted'\n" +
                                    "6. Long-press the app → App Info → Battery → Unrestricted";
                            break;
                        case "infinix":
                        case "tecno":
                        case "itel":
                            instructions = "For your " + manufacturer + " (Transsion) phone:\n" +
                                    "1. Open 'Phone Master' → App management → Auto-start\n" +
                                    "2. Enable Auto-start for 'Junior Secure'\n" +
                                    "3. Settings → Battery → set 'Junior Secure' to 'No restrictions'\n" +
                                    "4. Settings → Apps → Junior Secure → allow background activity";
                            break;
                        default:
                            instructions = "For your " + manufacturer + " phone:\n" +
                                    "1. Go to Settings → Battery → Battery Optimization\n" +
                                    "2. Find 'Junior Secure'\n" +
                                    "3. Set to 'Don't optimize' or 'No restrictions'\n" +
                                    "4. This ensures the app stays running in the background";
                            break;
                    }

                    Context dialogContext = context;

                    // Not cancelable, so the user must pick Open Settings, whose
                    // DialogClickListener gets action 1, or Later, which has no listener and only
                    // closes the dialog.
                    new AlertDialog.Builder(dialogContext)
                            .setTitle("⚡ Keep " + dialogContext.getString(R.string.app_name) + " Running")
                            .setMessage("Your " + manufacturer + " phone may stop the app from running in the background. " +
                                    "Please follow these steps to keep it active:\n\n" +
                                    instructions)
                            .setPositiveButton("Open Settings", new DialogClickListener(dialogContext, 1))
                            .setNegativeButton("Later", null)
                            .setCancelable(false)
                            .show();
                }
                break;
            
        }
    }
}
