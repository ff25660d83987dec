/*
 * The app's own outlined string and logging helpers, which the shrinker placed in this library
 * package. The logging ones append the throwable's message to the given builder and log it under
 * the given tag; the string ones join their parts; firstChild takes the first child of a query result.
 */
package androidx.activity.result;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;

public final class LogAndTextHelpers {

    private LogAndTextHelpers() {
    }

    /** Logs a non-fatal failure as a warning: the builder's text followed by the message. */
    public static void logNonFatalWarning(Throwable t, StringBuilder sb, String tag) {
        Log.w(tag, sb.append(t.getMessage()).toString());
    }

    /** Logs a failure as an error: the builder's text followed by the message. */
    public static void logError(Throwable t, StringBuilder sb, String tag) {
        Log.e(tag, sb.append(t.getMessage()).toString());
    }

    /** Logs a failed step as a warning: the builder's text followed by the message. */
    public static void logStepFailure(Throwable t, StringBuilder sb, String tag) {
        Log.w(tag, sb.append(t.getMessage()).toString());
    }

    /** The first child of a query's snapshot (callers check exists() first). */
    public static Object firstChild(DataSnapshot snapshot) {
        return snapshot.getChildren().iterator().next();
    }

    public static String concatWithNumber(String prefix, int number, String suffix) {
        return prefix + number + suffix;
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String concatThree(String a, String b, String c) {
        return a + b + c;
    }

    public static String joinThree(String a, String b, String c) {
        return a + b + c;
    }

    /** A builder started with the three parts, for callers that append more. */
    public static StringBuilder builderOf(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c);
    }
}
