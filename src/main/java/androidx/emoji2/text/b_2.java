/*
 * The app's own calls to API-28 platform methods, outlined by the shrinker into this library
 * package so that each sits behind its caller's API-level check.
 */
package androidx.emoji2.text;

import android.media.Ringtone;
import android.telecom.TelecomManager;

public final class b_2 {

    private b_2() {
    }

    /** Keeps the remote-ring tone playing until it is stopped. */
    public static void r(Ringtone ringtone) {
        ringtone.setLooping(true);
    }

    /** Ends the ringing or ongoing call; needs ANSWER_PHONE_CALLS. */
    @SuppressWarnings("deprecation")
    public static boolean s(TelecomManager telecomManager) {
        return telecomManager.endCall();
    }
}
