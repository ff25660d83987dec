/*
 * Last touches on the filtering tunnel's builder: a standard 1500-byte MTU, so DNS answers and
 * routed packets fit without fragmenting, and the tunnel rides the system's default network (null
 * underlying networks) so it follows Wi-Fi / mobile switches.
 */
package vpn;

import android.net.VpnService;
import android.os.Build;

public final class BuilderCompat {
    private BuilderCompat() {
    }

    public static void configure(VpnService.Builder builder) {
        builder.setMtu(1500);
        if (Build.VERSION.SDK_INT >= 22) {
            builder.setUnderlyingNetworks(null);
        }
    }
}
