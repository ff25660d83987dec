/*
 * Outlined logging helper: a built message with a tail appended, logged under the caller's tag.
 */
package logging;

import android.util.Log;

public final class LogJoiner {

    private LogJoiner() {
    }

    public static void log(StringBuilder sb, String tail, String tag) {
        Log.i(tag, sb.append(tail).toString());
    }
}
