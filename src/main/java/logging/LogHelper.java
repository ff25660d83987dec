/*
 * Outlined logging helpers: a built message with a tail appended, or three joined parts, logged
 * under the caller's tag.
 */
package logging;

import android.util.Log;

public final class LogHelper {

    private LogHelper() {
    }

    public static void appendAndLog(StringBuilder sb, String tail, String tag) {
        Log.w(tag, sb.append(tail).toString());
    }

    public static void logJoined(String a, String b, String c, String tag) {
        Log.i(tag, a + b + c);
    }
}
