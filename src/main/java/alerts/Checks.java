/*
 * Builds the security alert a child device writes under users/childs/<uid>/securityAlerts when
 * RootBeer finds the phone rooted: the same shape as the other security alerts (type, device time,
 * server time, a readable time and a message for the parent).
 */
package alerts;

import com.google.firebase.database.ServerValue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public final class Checks {

    private Checks() {
    }

    public static HashMap<String, Object> buildRootAlertData(long now) {
        String readableTime = new SimpleDateFormat("MMM dd 'at' h:mm a", Locale.getDefault()).format(new Date(now));
        HashMap<String, Object> alertData = new HashMap<>();
        alertData.put("type", "rooted_device");
        alertData.put("timestamp", now);
        alertData.put("serverTimestamp", ServerValue.TIMESTAMP);
        alertData.put("readableTime", readableTime);
        alertData.put("message", "\u26a0\ufe0f Your child's phone is rooted (detected " + readableTime
                + "). Protection can be bypassed on a rooted phone.");
        return alertData;
    }
}
