/*
 * The app's own calls to newer platform APIs, outlined by the shrinker into this library package
 * so that each sits behind its caller's API-level check.
 */
package androidx.appcompat.widget;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.net.VpnService;

public final class NewerPlatformApiCalls {

    private NewerPlatformApiCalls() {
    }

    /** API 29: the usage-stats app-op mode for the given app. */
    public static int checkUsageStatsOp(AppOpsManager appOps, int uid, String packageName) {
        return appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, packageName);
    }

    /**
     * API 34: puts the VPN service in the foreground with notification id 28 and the
     * system-exempted type, the type Android gives VPN apps.
     */
    public static void startVpnForeground(Service service, Notification notification) {
        service.startForeground(28, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
    }

    /** API 29: the tunnel is not a metered network, so apps treat traffic as the underlying one. */
    public static void setNotMetered(VpnService.Builder builder) {
        builder.setMetered(false);
    }
}
