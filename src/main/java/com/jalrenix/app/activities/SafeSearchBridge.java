/*
 * Object exposed to the page's JavaScript in YouTubeBlockedActivity's WebView and called by the
 * script that SafeWebViewClient injects. Input is lower-cased and trimmed before every check.
 * isBlocked tries, in order, the activity's monitorLock map as a verdict cache, isBlockedQuery,
 * and a LocalAIManager score. showBlocked and goHome hand their work to the UI thread through
 * BlockedPageRunnable, because WebView calls interface methods off that thread.
 */
package com.jalrenix.app.activities;

public final class SafeSearchBridge {

    public final YouTubeBlockedActivity activity;

    public SafeSearchBridge(YouTubeBlockedActivity activity) {
        this.activity = activity;
    }

    @android.webkit.JavascriptInterface
    public boolean isBlocked(String query) {
        // A null or empty query is allowed and is not cached.
        if (query == null || query.isEmpty()) return false;
        String cleanQuery = query.toLowerCase().trim();
        Boolean cached = activity.monitorLock.get(cleanQuery);
        // Both true and false verdicts are cached, so each distinct cleaned query is classified
        // once while the map holds it.
        if (cached != null) return cached;

        if (YouTubeBlockedActivity.isBlockedQuery(activity, cleanQuery)) {
            activity.monitorLock.put(cleanQuery, true);
            return true;
        }

        // Queries shorter than three characters skip the AI score and are cached as allowed.
        if (cleanQuery.length() >= 3) {
            try {
                com.jalrenix.app.ai.LocalAIManager ai =
                        com.jalrenix.app.ai.LocalAIManager.getInstance(activity);
                float score = ai.classifySearchSafety(cleanQuery);
                // Short queries get a lower threshold. Example: "ab cd" has 2 words, so the
                // threshold is 0.55 and a score of 0.6 blocks it. "a b c" has 3 words, so the
                // threshold is 0.65 and the same 0.6 is allowed.
                float threshold = cleanQuery.split("\\s+").length < 3 ? 0.55f : 0.65f;
                if (score > threshold) {
                    String scoreStr = String.format("%.0f%%", score * 100);
                    activity.monitorLock.put(cleanQuery, true);
                    return true;
                }
            } catch (Exception e) {
                // When the AI check fails, control falls through and the query is cached as
                // allowed.
                android.util.Log.e("SafeYouTube", "AI check failed", e);
            }
        }

        activity.monitorLock.put(cleanQuery, false);
        return false;
    }

    @android.webkit.JavascriptInterface
    public boolean isBlockedSuggestion(String suggestion) {
        if (suggestion == null || suggestion.isEmpty()) return false;
        String clean = suggestion.toLowerCase().trim();
        // Suggestions use only the term check, with no cache and no AI score.
        return YouTubeBlockedActivity.isBlockedQuery(activity, clean);
    }

    @android.webkit.JavascriptInterface
    public void logSearch(String query) {
        if (query == null || query.isEmpty()) return;
        String clean = query.toLowerCase().trim();
        com.jalrenix.app.ai.LocalAIManager.getInstance(activity)
                .logSearchToTimeline("Safe YouTube", clean);
    }

    @android.webkit.JavascriptInterface
    public boolean scanResults(String json) {
        try {
            // Returns true at the first title that matches a blocked term. Malformed JSON is
            // logged and yields false.
            org.json.JSONArray arr = new org.json.JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                String title = arr.getString(i);
                if (YouTubeBlockedActivity.isBlockedQuery(activity, title.toLowerCase().trim())) return true;
            }
        } catch (Exception e) {
            android.util.Log.e("SafeYouTube", "Failed to scan results", e);
        }
        return false;
    }

    @android.webkit.JavascriptInterface
    public void showBlocked() {
        activity.runOnUiThread(new BlockedPageRunnable(this, 0));
    }

    @android.webkit.JavascriptInterface
    public void goHome() {
        activity.runOnUiThread(new BlockedPageRunnable(this, 1));
    }
}
