/*
 * The app's own outlined string and logging helpers, which the shrinker placed in this library
 * package. The logging ones append the throwable's message to the given builder and log it under
 * the given tag; the string ones join their parts; h takes the first child of a query result.
 */
package androidx.activity.result;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;

public final class e_2 {

    private e_2() {
    }

    /** Logs a non-fatal failure as a warning: the builder's text followed by the message. */
    public static void B(Throwable t, StringBuilder sb, String tag) {
        Log.w(tag, sb.append(t.getMessage()).toString());
    }

    /** Logs a failure as an error: the builder's text followed by the message. */
    public static void E(Throwable t, StringBuilder sb, String tag) {
        Log.e(tag, sb.append(t.getMessage()).toString());
    }

    /** Logs a failed step as a warning: the builder's text followed by the message. */
    public static void y(Throwable t, StringBuilder sb, String tag) {
        Log.w(tag, sb.append(t.getMessage()).toString());
    }

    /** The first child of a query's snapshot (callers check exists() first). */
    public static Object h(DataSnapshot snapshot) {
        return snapshot.getChildren().iterator().next();
    }

    public static String k(String a, int n, String b) {
        return a + n + b;
    }

    public static String o(String a, String b) {
        return a + b;
    }

    public static String p(String a, String b, String c) {
        return a + b + c;
    }

    public static String C(String a, String b, String c) {
        return a + b + c;
    }

    /** A builder started with the three parts, for callers that append more. */
    public static StringBuilder t(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c);
    }
}
