/*
 * Outlined logging helpers: a message built in a StringBuilder, or joined from three parts,
 * logged under the caller's tag.
 */
package logging;

import android.util.Log;

public final class AppLog {

    private AppLog() {
    }

    public static void log(StringBuilder sb, String tail, String tag) {
        Log.w(tag, sb.append(tail).toString());
    }

    public static void logAppended(StringBuilder sb, String tail, String tag) {
        Log.w(tag, sb.append(tail).toString());
    }

    public static void logFailure(StringBuilder sb, String message, String tag) {
        Log.w(tag, sb.append(message).toString());
    }

    public static void logJoined(String a, String b, String c, String tag) {
        Log.i(tag, a + b + c);
    }
}
