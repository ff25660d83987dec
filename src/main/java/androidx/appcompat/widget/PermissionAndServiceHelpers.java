/*
 * The app's own small platform helpers, outlined by the shrinker into this library package.
 */
package androidx.appcompat.widget;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;

public final class PermissionAndServiceHelpers {

    private PermissionAndServiceHelpers() {
    }

    /** Whether the app may answer or end calls (PackageManager.PERMISSION_GRANTED is 0). */
    public static int checkAnswerCallsPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS);
    }

    /** Whether the app may read the precise location (PackageManager.PERMISSION_GRANTED is 0). */
    public static int checkFineLocationPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The NotificationManager system service (callers cast it). */
    public static Object getNotificationManager(Context context) {
        return context.getSystemService(NotificationManager.class);
    }
}
