/*
 * The child's search-safety scorer and search timeline. No language model ships with the app, so
 * classifySearchSafety is a plain keyword rule: each risk category has weighted terms, every term
 * found in the text (whole words or phrases, via ContentMatcher) adds its weight, and the score is
 * the chance that at least one matched term is a true hit, 1 - (1 - w1)(1 - w2)..., so it stays
 * between 0 and 1 and rises with every further match. logSearchToTimeline scores a query and
 * writes it, with its score and top category, to users/childs/<uid>/searchTimeline on a worker
 * thread; the write's result comes back through onTaskSuccess / handleFailure. A search scored at
 * AiAlertGate.MODEL_PUSH_THRESHOLD or more also becomes a securityAlerts row for the parent, as
 * often as AiAlertGate allows.
 */
package com.jalrenix.app.ai;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.jalrenix.app.activities.AckSuccessListener;
import com.jalrenix.app.activities.FailureLoggingListener;
import com.jalrenix.app.activities.NamedThreadFactory;
import com.jalrenix.app.utils.ContentMatcher;
import com.jalrenix.app.utils.ParentalControlUtils;

import app.font.MultiComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LocalAIManager {
    private static final String TAG = "LocalAI";

    /** A query logged again within this window is not written twice (page start + URL override). */
    private static final long DUPLICATE_WINDOW_MS = 30000L;

    /**
     * Risk terms per category with their weights. Single words match whole words (plurals too);
     * multi-word entries match as consecutive words.
     */
    private static final Map<String, Map<String, Float>> TERMS = new LinkedHashMap<>();

    static {
        add("adult", 0.9f, "porn", "xxx", "nsfw", "hentai", "nude", "nudes", "naked", "onlyfans",
                "sex", "sexy", "boobs", "erotic", "stripper", "camgirl", "rule34", "milf");
        add("adult", 0.6f, "kiss scene", "bikini", "lingerie", "hot girls", "twerk");
        add("self_harm", 0.9f, "suicide", "kill myself", "self harm", "cutting myself", "how to die",
                "want to die", "end my life");
        add("violence", 0.7f, "gore", "beheading", "execution video", "murder", "torture", "shooting",
                "massacre", "dead body");
        add("violence", 0.4f, "fight", "blood", "gun", "knife");
        add("drugs", 0.7f, "cocaine", "heroin", "meth", "weed", "marijuana", "lsd", "ecstasy",
                "how to get high", "vape");
        add("gambling", 0.6f, "casino", "betting", "poker", "slots", "roulette", "blackjack", "bet365");
        add("grooming", 0.8f, "meet strangers", "send pics", "secret friend", "dont tell your parents",
                "video chat with strangers");
        add("scary", 0.35f, "horror", "creepypasta", "jumpscare", "scary");
    }

    private static void add(String category, float weight, String... terms) {
        Map<String, Float> map = TERMS.get(category);
        if (map == null) {
            map = new LinkedHashMap<>();
            TERMS.put(category, map);
        }
        for (String term : terms) {
            map.put(term, weight);
        }
    }

    public static LocalAIManager instance;

    /** Application context, for the uid lookup of the timeline writes. */
    public final Context context;
    /** One worker runs the timeline writes in order, off the caller's (often the WebView's) thread. */
    public final ExecutorService worker = Executors.newSingleThreadExecutor(new NamedThreadFactory(1));

    /** Last query handed to the timeline and when, for the duplicate window. */
    private String lastQuery;
    private long lastQueryAt;

    /** Key and time of the last timeline row the database confirmed. */
    public static volatile String lastStoredKey;
    public static volatile long lastStoredAt;

    private LocalAIManager(Context context) {
        this.context = context;
    }

    public static synchronized LocalAIManager getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new LocalAIManager(app != null ? app : context);
        }
        return instance;
    }

    /** Worker threads are daemons at background priority, so scoring never holds up the UI. */
    public static Thread createWorkerThread(Runnable r) {
        Thread t = new Thread(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            r.run();
        }, "LocalAI-worker");
        t.setDaemon(true);
        return t;
    }

    /** Orders category scores highest first; equal scores by category name. */
    public static int compareEntries(Map.Entry a, Map.Entry b) {
        int byScore = Float.compare(((Number) b.getValue()).floatValue(), ((Number) a.getValue()).floatValue());
        if (byScore != 0) {
            return byScore;
        }
        return String.valueOf(a.getKey()).compareTo(String.valueOf(b.getKey()));
    }

    /** Per-category scores of the text, each 1 - product(1 - weight) over its matched terms. */
    public static Map<String, Float> scoreCategories(String text) {
        HashMap<String, Float> scores = new HashMap<>();
        if (text == null || text.trim().isEmpty()) {
            return scores;
        }
        List words = ContentMatcher.splitWords(text);
        for (Map.Entry<String, Map<String, Float>> category : TERMS.entrySet()) {
            float clean = 1f;
            for (Map.Entry<String, Float> term : category.getValue().entrySet()) {
                if (ContentMatcher.containsBlockedPhrase(term.getKey(), words)) {
                    clean *= 1f - term.getValue();
                }
            }
            if (clean < 1f) {
                Float before = scores.get(category.getKey());
                float combined = before == null ? 1f - clean : 1f - (1f - before) * clean;
                scores.put(category.getKey(), combined);
            }
        }
        return scores;
    }

    /** Unsafe score of a search text, 0 (nothing matched) to 1, over all categories together. */
    public final float classifySearchSafety(String text) {
        float clean = 1f;
        for (Float score : scoreCategories(text).values()) {
            clean *= 1f - score;
        }
        return 1f - clean;
    }

    /** Scores the query and writes it to the child's search timeline on the worker thread. */
    public final void logSearchToTimeline(String source, String query) {
        if (query == null || query.trim().isEmpty()) {
            return;
        }
        String clean = query.trim();
        long now = System.currentTimeMillis();
        synchronized (this) {
            if (clean.equalsIgnoreCase(lastQuery) && now - lastQueryAt >= 0L && now - lastQueryAt < DUPLICATE_WINDOW_MS) {
                return;
            }
            lastQuery = clean;
            lastQueryAt = now;
        }
        try {
            worker.execute(() -> writeTimelineRow(source, clean, now));
        } catch (Exception e) {
            Log.w(TAG, "search timeline not queued: " + e.getMessage());
        }
    }

    private void writeTimelineRow(String source, String query, long now) {
        String uid = ParentalControlUtils.resolveCurrentUid(context);
        if (uid == null || uid.isEmpty()) {
            Log.w(TAG, "search not logged: no child uid");
            return;
        }
        ArrayList<Map.Entry<String, Float>> ranked = new ArrayList<>(scoreCategories(query).entrySet());
        Collections.sort(ranked, new MultiComparator(1));
        HashMap<String, Object> row = new HashMap<>();
        row.put("source", source);
        row.put("query", query);
        row.put("timestamp", now);
        row.put("riskScore", Math.round(classifySearchSafety(query) * 100f) / 100.0);
        if (!ranked.isEmpty()) {
            row.put("category", ranked.get(0).getKey());
        }
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("users").child("childs").child(uid)
                .child("searchTimeline").push();
        ref.setValue(row)
                .addOnSuccessListener(new AckSuccessListener(ref.getKey(), now, 1))
                .addOnFailureListener(new FailureLoggingListener(1));
        float score = classifySearchSafety(query);
        if (score >= AiAlertGate.MODEL_PUSH_THRESHOLD && !ranked.isEmpty()) {
            raiseSearchAlert(uid, source, query, ranked.get(0).getKey(), score, now);
        }
    }

    /**
     * A search judged unsafe becomes a security alert for the parent, at most one an hour per
     * category and source and within the daily cap (AiAlertGate); the gate's row is committed once
     * the alert is stored and released if it is not.
     */
    private void raiseSearchAlert(String uid, String source, String query, String category, float score, long now) {
        if (AiAlertGate.claim(context, category, source, now) != AiAlertGate.Verdict.ALLOW) {
            return;
        }
        HashMap<String, Object> alert = new HashMap<>();
        alert.put("type", "risky_search");
        alert.put("category", category);
        alert.put("query", query);
        alert.put("source", source);
        alert.put("riskScore", Math.round(score * 100f) / 100.0);
        alert.put("message", "Searched for \"" + query + "\" in " + source + " (" + category.replace('_', ' ') + ")");
        alert.put("timestamp", now);
        FirebaseDatabase.getInstance().getReference("users").child("childs").child(uid).child("securityAlerts").push()
                .setValue(alert)
                .addOnSuccessListener(result -> AiAlertGate.commit(context, category, source, now))
                .addOnFailureListener(e -> AiAlertGate.release(category, source));
    }

    /** A timeline row was stored. */
    public static void onTaskSuccess(String key, long timestamp, Void result) {
        lastStoredKey = key;
        lastStoredAt = timestamp;
    }

    /** A timeline row could not be stored; the next search is written on its own. */
    public static void handleFailure(Exception e) {
        Log.w(TAG, "search timeline write FAILED: " + (e != null ? e.getMessage() : "unknown"));
    }
}
