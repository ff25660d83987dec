/*
 * Loads a typeface for a query string, serving repeats from a 16-entry cache and otherwise
 * fetching font data and mapping the outcome to a FontResult code. It also holds the shared lock,
 * the pending-callback map keyed by request and a one-thread executor for other classes to use.
 */
package app.font;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import androidx.appcompat.app.k_2;
import androidx.appcompat.widget.r_2;

import collection.BoundedCache;
import collection.CompactMap;

import fontquery.FontQuery;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import typeface.TypefaceFactory;

public abstract class TypefaceLoader {
    public static final BoundedCache typefaceCache;
    public static final Object lock;
    public static final CompactMap pendingCallbacks;
    public static final ThreadPoolExecutor executor;

    static {
        BoundedCache cache = new BoundedCache(16);
        
        WorkerThreadFactory threadFactory = new WorkerThreadFactory();
        // With zero core threads, a maximum of one and an unbounded queue, tasks run one at a time
        // on a thread that ends after 10 seconds idle.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(0, 1, 10000, TimeUnit.MILLISECONDS, new LinkedBlockingDeque(), threadFactory);
        pool.allowCoreThreadTimeOut(true);
        executor = pool;

        typefaceCache = cache;
        lock = new Object();
        pendingCallbacks = new CompactMap();
    }

    /**
     * Returns either a typeface or an error code: -1 on NameNotFoundException, -2 when the fetch
     * code is 1, -3 for other fetch codes or a failed build, 1 when no fonts come back, or else
     * the first non-zero font code.
     */
    public static FontResult loadTypeface(String query, Context context, r_2 fontRequest, int weight) {
        Typeface cached = (Typeface) typefaceCache.get(query);
        if (cached != null) {
            return new FontResult(cached);
        }

        int resultCode;
        k_2 result;
        try {
            result = FontQuery.fetch(context, fontRequest);
            if (result.a == 0) {
                IconCache[] fonts = (IconCache[]) result.b;
                if (fonts == null || fonts.length == 0) {
                    resultCode = 1;
                } else {
                    int status = 0;
                    for (IconCache font : fonts) {
                        int statusCode = font.resultCode;
                        if (statusCode != 0) {
                            // Any negative font code becomes -3, while a positive one such as 2
                            // passes through unchanged.
                            status = statusCode < 0 ? -3 : statusCode;
                            break;
                        }
                    }
                    resultCode = status;
                }
            } else {
                int code = result.a;
                if (code == 1) {
                    resultCode = -2;
                } else {
                    resultCode = -3;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            return new FontResult(-1);
        }

        // Only a fetch with code 0 and every font at 0 gets past this point, so result.b is a
        // non-empty array below.
        if (resultCode != 0) {
            return new FontResult(resultCode);
        }

        IconCache[] resultFonts = (IconCache[]) result.b;
        Typeface tf = TypefaceFactory.impl.createFromFonts(context, resultFonts, weight);
        if (tf != null) {
            // Only successful builds are cached, so a failure is tried again on the next call.
            typefaceCache.put(query, tf);
            return new FontResult(tf);
        }
        return new FontResult(-3);
    }
}
