/*
 * Outlined string and logging helpers: joins two parts, or logs a built message with the failure
 * text appended under the caller's tag.
 */
package diagnostics;

import android.util.Log;

public final class DiagnosticLog {

    private DiagnosticLog() {
    }

    public static String join(String a, String b) {
        return a + b;
    }

    public static void log(StringBuilder sb, String message, String tag) {
        Log.w(tag, sb.append(message).toString());
    }
}
