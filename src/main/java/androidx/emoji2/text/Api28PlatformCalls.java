/*
 * The app's own calls to API-28 platform methods, outlined by the shrinker into this library
 * package so that each sits behind its caller's API-level check.
 */
package androidx.emoji2.text;

import android.media.Ringtone;
import android.telecom.TelecomManager;

public final class Api28PlatformCalls {

    private Api28PlatformCalls() {
    }

    /** Keeps the remote-ring tone playing until it is stopped. */
    public static void loopRingtone(Ringtone ringtone) {
        ringtone.setLooping(true);
    }

    /** Ends the ringing or ongoing call; needs ANSWER_PHONE_CALLS. */
    @SuppressWarnings("deprecation")
    public static boolean endCall(TelecomManager telecomManager) {
        return telecomManager.endCall();
    }
}
