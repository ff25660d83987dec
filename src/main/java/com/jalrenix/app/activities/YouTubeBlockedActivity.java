/*
 * A WebView screen that shows mobile YouTube and filters what a child can search for. onCreate
 * builds the keyword set from the built-in phrases plus the toxic_keywords.json asset, clears
 * stored web data, configures the WebView and loads a fixed kids-videos search. Unless the
 * internet-pause flag is set, in which case it shows a local "paused" page instead. The static
 * helpers isBlockedQuery, extractSearchQuery and showSearchBlocked take the activity as a
 * parameter so the WebView client and bridge can call them. A preference listener and onResume
 * route pause changes through onInternetPauseChanged. schedulePolicyCheck re-posts itself every
 * second until MainForegroundService reports YouTube as blocked.
 */
package com.jalrenix.app.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.activity.PeriodicCheckTask;
import androidx.appcompat.app.AppCompatActivity;

import com.jalrenix.app.kids.R;
import com.jalrenix.app.services.MainForegroundService;

import java.util.Iterator;

public class YouTubeBlockedActivity extends AppCompatActivity {
    /**
     * Landing page for the WebView, reloaded on unpause and whenever Back leaves a page other than
     * this search.
     */
    private static final String YOUTUBE_SEARCH_URL = "https://m.youtube.com/results?search_query=kids+videos";
    /**
     * Holds the same URL as YOUTUBE_SEARCH_URL, so the equality test in onKeyDown matches the
     * landing page.
     */
    private static final String YOUTUBE_HOME        = "https://m.youtube.com/results?search_query=kids+videos";

    public WebView webView;
    public View splashView;
    /**
     * Set once by hideSplash so the fade animation starts only a single time.
     */
    public boolean splashFading = false;
    public FrameLayout fullscreenContainer;
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;

    // Handler + runnable for periodic blocklist enforcement
    public Handler handler;
    /**
     * Holds the most recently posted tick, so removeCallbacks in onPause, checkBlockedApp and
     * onInternetPauseChanged cancels the pending one.
     */
    public PeriodicCheckTask policyCheckTask;

    public final java.util.Map<String, Boolean> monitorLock = new LruEntryCache();

    // Built-in blocked search phrases
    public static final String[] blockedPhrases = {"without clothes", "without dress", "no clothes", "no dress",
            "remove clothes", "remove dress", "take off clothes", "kapde utaro", "kapda kholo", "kapde nikalo",
            "bina kapde", "bikini try on", "lingerie try on", "try on haul", "body show", "figure reveal",
            "skin show", "wardrobe malfunction", "nip slip", "oops moment", "bathroom video", "shower video",
            "changing room", "hidden camera", "spy cam", "secret video", "only for adults", "18 only",
            "not for kids", "bf video", "gf video", "mms video", "leaked video", "private video", "viral video mms",
            "scandal video", "first night", "suhagraat", "suhagrat", "honeymoon night", "blue film", "b grade",
            "c grade", "call girl", "escort service", "massage parlour", "sugar daddy", "sugar baby",
            "friends with benefits", "one night stand", "hook up", "hookup app"};

    // Keywords checked against searches: the built-in phrases plus those loaded from assets.
    public final java.util.HashSet<String> blockedKeywords = new java.util.HashSet<>();

    /**
     * isBlockedQuery checks these against each word by prefix, so "nudes" and "nudeness" both
     * match "nude".
     */
    public static final String[] explicitTerms = {"sexy", "sex", "porn", "nude", "naked", "nudes", "nsfw", "boobs",
            "booty", "twerk", "twerking", "stripper", "striptease", "topless", "erotic", "erotica", "hentai", "xxx",
            "fuck", "dick", "pussy", "vagina", "penis", "orgasm", "masturbat", "pornhub", "xvideos", "xhamster",
            "brazzers", "onlyfans", "nangi", "nanga", "gandi", "ganda", "chut", "lund", "gaand", "bhosdike",
            "madarchod", "behenchod", "randi"};

    /**
     * A query is blocked when one of its words equals a suggestive word and any subject word
     * occurs anywhere in it.
     */
    public static final String[] suggestiveWords = {"hot", "sexy", "seductive", "sensual", "steamy", "spicy",
            "sizzling", "tempting", "provocative", "naughty", "wild", "kiss", "kissing", "romance", "romantic",
            "dirty", "adult", "thicc", "garam", "mast", "kadak", "pataka", "chatpati"};
    /**
     * Matched by substring against the whole query, so "girl" also matches inside "girls" or
     * "girlfriend".
     */
    public static final String[] subjectWords    = {"girl", "girls", "boy", "boys", "woman", "women", "lady",
            "ladies", "babe", "babes", "model", "models", "actress", "actor", "heroine", "hero", "aunty", "auntie",
            "bhabhi", "didi", "video", "videos", "movie", "movies", "film", "films", "scene", "scenes", "song",
            "songs", "dance", "dances", "photo", "photos", "pic", "pics", "picture", "pictures", "image", "images",
            "clip", "clips", "reel", "reels", "tiktok", "shorts", "compilation", "montage", "body", "figure", "look",
            "pose", "photoshoot", "cartoon", "cartoons", "anime", "animation", "game", "games", "roblox", "minecraft",
            "toy", "toys", "story", "stories", "kid", "kids", "child", "children", "character", "play", "ladki",
            "ladka", "aurat", "madam", "didi", "gana", "gaana", "naach", "tasveer", "film"};

    // Loaded keywords that are too common in harmless searches to block on their own; they are skipped.
    public static final java.util.HashSet<String> ambiguousWords = new java.util.HashSet<>(java.util.Arrays.asList(
            "dog", "pig", "cow", "rat", "bot",
            "mid", "fat", "fake", "fire", "gas", "grow", "lean", "loud",
            "trip", "weak", "cope", "cure",
            "pipe", "plug", "puff", "bong", "dank",
            "geek", "lame", "nerd", "noob", "wimp", "ugly", "dumb", "eww", "smh", "bruh",
            "acid", "beer", "vape", "toke", "rig", "dry", "rum",
            "pos", "ded", "mald", "john", "pest", "spaz"
    ));

    @Override
    public final void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep screen ON so video doesn't stop when screen sleeps
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        overridePendingTransition(0, 0);

        setContentView(R.layout.activity_youtube_blocked);

        // Load additional blocked keywords from bundled asset
        for (String kw : blockedPhrases) blockedKeywords.add(kw.toLowerCase());
        // The built-in phrases are added before the asset is read, so they remain in force if any
        // step below throws.
        try {
            java.io.InputStream is = getAssets().open("toxic_keywords.json");
            byte[] buf = new byte[is.available()];
            is.read(buf);
            is.close();
            org.json.JSONObject json = new org.json.JSONObject(new String(buf, "UTF-8"));
            // Only these category keys are read; other top-level keys in the JSON are ignored, and
            // a missing category is skipped.
            for (String cat : new String[]{"explicit", "bullying", "self_harm", "grooming",
                    "drugs", "hate", "depression_markers", "violence", "gambling"}) {
                if (!json.has(cat)) continue;
                org.json.JSONObject section = json.getJSONObject(cat);
                Iterator<String> langs = section.keys();
                while (langs.hasNext()) {
                    org.json.JSONArray arr = section.getJSONArray(langs.next());
                    for (int i = 0; i < arr.length(); i++) {
                        String kw = arr.getString(i).trim().toLowerCase();
                        // Entries under three characters are dropped so that very short fragments
                        // cannot match inside unrelated words.
                        if (kw.length() >= 3) blockedKeywords.add(kw);
                    }
                }
            }
            blockedKeywords.size();
        } catch (Exception e) {
            Log.e("SafeYouTube", "Failed to load toxic_keywords.json — using built-in phrases only", e);
        }

        splashView        = findViewById(R.id.youtubeSplash);
        webView           = findViewById(R.id.youtubeWebView);
        fullscreenContainer = findViewById(R.id.fullscreenContainer);

        getRequestedOrientation();

        new Thread(new YouTubeBlockRunnable(this, 1)).start();

        // Clear all cached data so a signed-in YouTube session is gone
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
        
        // Clear any stored session cookies
        WebStorage.getInstance().deleteAllData();
        // Cookies and web storage are wiped on every creation so that no earlier YouTube login
        // carries into this screen.
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.removeAllCookies(null);
        cm.flush();

        // JavaScript and DOM storage are required for the mobile YouTube page and for the injected
        // SafeSearchBridge calls to work.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Allows videos to start without a tap; FLAG_KEEP_SCREEN_ON above keeps them from being
        // cut off by screen sleep.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Third-party cookies are refused, so only first-party cookies such as the PREF cookie
        // reach the page.
        cm.setAcceptThirdPartyCookies(webView, false);

        // Inject JS bridge
        webView.addJavascriptInterface(new SafeSearchBridge(this), "SafeSearchBridge");

        // Set cookie to mark this as a restricted session
        applyPrefCookies();

        // The WebView client and the chrome client are installed before the first load so the
        // initial page is already handled by them.
        webView.setWebViewClient(new SafeWebViewClient(this));
        webView.setWebChromeClient(new FullscreenChromeClient(this));
        // The pause flag is checked before loading, so a paused device never fetches YouTube at
        // all.
        if (isInternetPaused()) {
            showInternetPaused(webView);
        } else {
            webView.loadUrl(YOUTUBE_SEARCH_URL);
        }

        // Watch for the parent pausing the internet while this screen is up.
        try {
            // The listener is held in a field because SharedPreferences keeps listeners only
            // weakly; onDestroy unregisters it.
            prefsListener = new PreferenceChangeListener(this);
            getSharedPreferences("com.jalrenix.app.cache", MODE_PRIVATE)
                    .registerOnSharedPreferenceChangeListener(prefsListener);
        } catch (Exception e) {
            Log.e("SafeYouTube", "internet-pause watcher not registered", e);
        }
    }

    /** Returns true if the search query should be blocked. */
    public static boolean isBlockedQuery(YouTubeBlockedActivity activity, String query) {
        // A null or empty query is treated as allowed.
        if (query == null || query.isEmpty()) return false;

        // Every character other than a–z, 0–9 and whitespace becomes a space. For example,
        // "Hot-Girls!!" becomes "hot girls".
        String normalizedLower = query.toLowerCase().replaceAll("[^a-z0-9\\s]", " ").trim();

        // Explicit terms block any word that equals or starts with them
        for (String term : explicitTerms) {
            // The split is repeated for every term; a query of any length is still scanned word by
            // word against each explicit term.
            for (String word : normalizedLower.split("\\s+")) {
                if (word.equals(term) || word.startsWith(term)) return true;
            }
        }

        // Short keywords need a whole-word match, longer ones a substring match
        for (String kw : activity.blockedKeywords) {
            // Loaded keywords that are also in ambiguousWords never block, even when they match
            // exactly.
            if (ambiguousWords.contains(kw)) continue;
            // Keywords of four characters or fewer need a whole-word match. With padding, " abc
            // def " contains " abc " but " abcd " does not.
            if (kw.length() <= 4) {
                if ((" " + normalizedLower + " ").contains(" " + kw + " ")) return true;
            } else if (normalizedLower.contains(kw)) {
                return true;
            }
        }

        // Phrases are also in blockedKeywords, but this loop still checks them by substring
        // without the ambiguous-word skip.
        for (String phrase : blockedPhrases) {
            if (normalizedLower.contains(phrase.toLowerCase())) return true;
        }

        // A suggestive word combined with a subject word
        for (String word : normalizedLower.split("\\s+")) {
            // Example: in "hot dance", "hot" equals a suggestive word and "dance" is a subject
            // word, so the query is blocked; "hot" alone passes.
            for (String suggestive : suggestiveWords) {
                if (word.equals(suggestive)) {
                    for (String subject : subjectWords) {
                        if (normalizedLower.contains(subject)) return true;
                    }
                }
            }
        }
        return false;
    }

    /** Shows the friendly "search blocked" page in place of the results. */
    public static void showSearchBlocked(YouTubeBlockedActivity activity, WebView view) {
        // The page colours follow the system night mode read from the activity's current
        // configuration.
        boolean dark = (activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        String bg = dark ? "#0f0f0f" : "#f5f5f5";
        String cardBg = dark
                ? "linear-gradient(135deg,#1a1a2e 0%,#16213e 50%,#0a3d62 100%)"
                : "linear-gradient(135deg,#ffffff 0%,#f0f4f8 50%,#e8eef4 100%)";
        String cardBorder = dark ? "1px solid rgba(255,255,255,0.05)" : "1px solid rgba(0,0,0,0.08)";
        String cardShadow = dark ? "0 24px 60px rgba(0,0,0,0.6)" : "0 12px 40px rgba(0,0,0,0.12)";
        String textMain = dark ? "#64ffda" : "#00897b";
        String textSub = dark ? "#b0bec5" : "#546e7a";
        String ideaBg = dark ? "rgba(255,255,255,0.06)" : "rgba(0,0,0,0.04)";
        String ideaTitle = dark ? "#81c784" : "#2e7d32";
        String ideaText = dark ? "#90a4ae" : "#607d8b";
        String footerColor = dark ? "#37474f" : "#90a4ae";
        // The index is the current millisecond count modulo 5. For example, a time ending in …123
        // gives 3, which is the fourth message.
        String message = new String[]{
                "Hey superstar! This search is not great for you. How about watching something fun and educational instead?",
                "Oops! That search is blocked to keep you safe. There are millions of amazing videos waiting for you!",
                "You are awesome! Let us watch something that makes you even more awesome. Try cool science or fun games!",
                "Hey champ! This is not the best thing to search for. How about learning a new skill or watching funny videos?",
                "Safety first! Your parent wants you to stay safe online. Try searching for your favorite cartoon or game!"
        }[(int) (System.currentTimeMillis() % 5)];
        String html = "<html><head><meta name='viewport' content='width=device-width,initial-scale=1'>" +
                "<style>*{box-sizing:border-box}body{margin:0;padding:0;background:" + bg + ";display:flex;" +
                "align-items:center;justify-content:center;height:100vh;font-family:-apple-system,sans-serif}" +
                ".card{background:" + cardBg + ";border-radius:28px;padding:36px 28px;" +
                "text-align:center;max-width:340px;width:90%;box-shadow:" + cardShadow + ";border:" + cardBorder + "}" +
                ".emoji{font-size:56px;margin-bottom:12px;animation:bounce 2s infinite}" +
                "@keyframes bounce{0%,100%{transform:translateY(0)}50%{transform:translateY(-10px)}}" +
                "h2{color:" + textMain + ";margin:8px 0;font-size:21px;font-weight:700}" +
                ".msg{color:" + textSub + ";font-size:15px;line-height:1.6;margin:12px 0 28px;padding:0 8px}" +
                ".ideas{background:" + ideaBg + ";border-radius:16px;padding:16px;margin-bottom:24px;text-align:left}" +
                ".ideas-title{color:" + ideaTitle + ";font-size:13px;font-weight:700;margin-bottom:8px}" +
                ".idea{color:" + ideaText + ";font-size:13px;padding:4px 0}" +
                ".btn{display:inline-block;padding:14px 36px;background:linear-gradient(135deg,#FF0000,#cc0000);" +
                "color:white;text-decoration:none;border-radius:28px;font-weight:700;font-size:15px;" +
                "box-shadow:0 6px 20px rgba(255,0,0,0.3)}" +
                ".footer{color:" + footerColor + ";font-size:11px;margin-top:20px}" +
                "</style></head><body><div class='card'>" +
                "<div class='emoji'>&#127752;</div>" +
                "<h2>Let's Try Something Better!</h2>" +
                "<p class='msg'>" + message + "</p>" +
                "<div class='ideas'><div class='ideas-title'>&#128161; Try searching for:</div>" +
                "<div class='idea'>&#127918; Gaming tips and tricks</div>" +
                "<div class='idea'>&#128300; Cool science experiments</div>" +
                "<div class='idea'>&#127912; Drawing tutorials</div>" +
                "<div class='idea'>&#128062; Cute animal videos</div>" +
                "<div class='idea'>&#9917; Sports highlights</div></div>" +
                "<a class='btn' id='btnExplore' href='#'>&#128269; Search Again</a>" +
                "<div style='margin-top:12px'><a id='btnHome' href='#' style='color:" + textSub +
                ";font-size:13px;text-decoration:none'>\ud83c\udfe0 Go to Home Screen</a></div>" +
                "<div class='footer'>&#128737; Protected by Brightwatch</div>" +
                "</div><script>" +
                "document.getElementById('btnExplore').addEventListener('click',function(e){  e.preventDefault();" +
                "window.location.href='https://m.youtube.com/results?search_query=kids+videos';});" +
                "document.getElementById('btnHome').addEventListener('click',function(e){  e.preventDefault();" +
                "SafeSearchBridge.goHome();});" +
                "</script></body></html>";

        // Using the YouTube origin as the base URL keeps the "Search Again" link and the bridge
        // call on the same origin as the real site.
        view.loadDataWithBaseURL("https://m.youtube.com", html, "text/html", "UTF-8", null);
        // History is cleared after the page is loaded so that Back cannot return to the blocked
        // results.
        view.clearHistory();
    }

    /** Returns the decoded, lower-cased search_query of a URL, or null. */
    public static String extractSearchQuery(YouTubeBlockedActivity activity, String url) {
        try {
            // Any URL without a search_query parameter yields null here.
            String query = Uri.parse(url).getQueryParameter("search_query");
            if (query != null) {
                // getQueryParameter has already decoded the value; it is lower-cased and trimmed
                // before being returned.
                return query.toLowerCase().trim();
            }
        } catch (Exception ignored) { }
        // Null is returned both for a missing parameter and when parsing throws.
        return null;
    }

    public final void showInternetPaused(WebView wv) {
        boolean dark = (getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        String bg = dark ? "#0f0f0f" : "#f5f5f5";
        String cardBg = dark
                ? "linear-gradient(135deg,#1a1a2e 0%,#16213e 50%,#0a3d62 100%)"
                : "linear-gradient(135deg,#ffffff 0%,#f0f4f8 50%,#e8eef4 100%)";
        String cardBorder = dark ? "1px solid rgba(255,255,255,0.05)" : "1px solid rgba(0,0,0,0.08)";
        String cardShadow = dark ? "0 24px 60px rgba(0,0,0,0.6)" : "0 12px 40px rgba(0,0,0,0.12)";
        String textMain = dark ? "#64ffda" : "#00897b";
        String textSub = dark ? "#b0bec5" : "#546e7a";
        String footerColor = dark ? "#37474f" : "#90a4ae";
        String html = "<html><head><meta name='viewport' content='width=device-width,initial-scale=1'>" +
                "<style>*{box-sizing:border-box}body{margin:0;padding:0;background:" + bg + ";display:flex;" +
                "align-items:center;justify-content:center;height:100vh;font-family:-apple-system,sans-serif}" +
                ".card{background:" + cardBg + ";border-radius:28px;padding:36px 28px;" +
                "text-align:center;max-width:340px;width:90%;box-shadow:" + cardShadow + ";border:" + cardBorder + "}" +
                ".emoji{font-size:56px;margin-bottom:12px}" +
                ".title{color:" + textMain + ";font-size:22px;font-weight:700;margin:0 0 10px}" +
                ".msg{color:" + textSub + ";font-size:15px;line-height:1.5;margin:0 0 18px}" +
                ".footer{color:" + footerColor + ";font-size:12px}" +
                "</style></head><body><div class='card'>" +
                "<div class='emoji'>📵</div>" +
                "<p class='title'>Internet is paused</p>" +
                "<p class='msg'>Your parent has paused the internet on this device, so videos are not available right now. It will come back on by itself when they resume it.</p>" +
                "<p class='footer'>Brightwatch</p>" +
                "</div></body></html>";

        // The page is built locally and needs no network access.
        wv.loadDataWithBaseURL("https://m.youtube.com", html, "text/html", "UTF-8", null);
        wv.clearHistory();
        // This flag lets onInternetPauseChanged skip a repeat pause and know that a reload is
        // needed on resume.
        internetPausedShown = true;
        hideSplash();
    }


    // ── Internet pause state ─────────────
    public boolean internetPausedShown = false;
    /**
     * This field is cleared in onDestroy after the listener is unregistered.
     */
    public PreferenceChangeListener prefsListener;

    /** Reads `internetPaused` from the cache SharedPreferences. Fails open (false) on any
     *  error so a broken read never blocks playback. */
    public final boolean isInternetPaused() {
        try {
            return getSharedPreferences("com.jalrenix.app.cache", MODE_PRIVATE)
                    .getBoolean("internetPaused", false);
        } catch (Exception e) {
            Log.e("SafeYouTube", "internetPaused read failed — failing open", e);
            return false;
        }
    }

    /** Stops (or restores) the page when the parent toggles the internet pause while this
     *  screen is showing. */
    public final void onInternetPauseChanged(boolean paused) {
        // The method does nothing before onCreate has set the WebView.
        if (webView == null) return;
        if (paused) {
            // A second pause signal while the paused page is already shown does nothing.
            if (internetPausedShown) return;
            Log.w("SafeYouTube", "internetPaused=true — stopping Safe YouTube playback");
            try { webView.stopLoading(); } catch (Exception ignored) { }
            // Periodic checks stop while paused; they restart only through the unpause branch
            // below.
            if (handler != null && policyCheckTask != null) handler.removeCallbacks(policyCheckTask);
            showInternetPaused(webView);
        } else if (internetPausedShown) {
            Log.w("SafeYouTube", "internetPaused=false — restoring Safe YouTube");
            // The flag is reset before reloading, so a later pause signal will show the paused
            // page again.
            internetPausedShown = false;
            webView.loadUrl(YOUTUBE_SEARCH_URL);
            schedulePolicyCheck();
        }
    }

    /** Periodic enforcement: closes this screen if YouTube is blocked, otherwise checks
     *  again after a second. */
    public final void schedulePolicyCheck() {
        // The handler is created lazily on the main looper, so posted ticks run on the UI thread.
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        MainForegroundService s = MainForegroundService.instance;
        // A tick that closes the screen does not re-post, which ends the loop.
        if (checkBlockedApp(s)) return;
        // Each call creates a new task instance and stores it, replacing the reference used for
        // cancellation.
        policyCheckTask = new PeriodicCheckTask(this, 15);
        handler.postDelayed(policyCheckTask, 1000);
    }

    /** @return true if it closed this screen (caller must stop scheduling further ticks). */
    public final boolean checkBlockedApp(MainForegroundService service) {
        // With no running service instance this returns false, so ticks keep being posted until
        // one appears.
        if (service == null || isFinishing()) return false;
        try {
            // The empty string is passed as the second argument exactly as the service expects it
            // here.
            if (service.isAppBlocked("com.google.android.youtube", "")) {
                if (handler != null && policyCheckTask != null) handler.removeCallbacks(policyCheckTask);
                finish();
                return true;
            }
        } catch (Throwable e) {
            // Any Throwable from the service is logged and treated as "not blocked", so the tick
            // loop continues.
            Log.e("SafeYouTube", "CS5 D25/D37: policy check failed: " + e.getMessage());
        }
        return false;
    }

    /** Fades the splash out, once. */
    public final void hideSplash() {
        // A null splash view is ignored, so this is safe to call before the layout is set.
        if (splashFading || splashView == null) return;
        splashFading = true;
        // The end action runs only after the 250 ms fade completes.
        splashView.animate().alpha(0f).setDuration(250)
                .withEndAction(new YouTubeBlockRunnable(this, 0))
                .start();
    }

    @Override
    public final void onStop() { super.onStop(); }

    @Override
    public final void onResume() {
        super.onResume();
        // The PREF cookie is set again on every resume because something outside this screen may
        // have cleared the cookie store.
        applyPrefCookies();
        // Re-read the pause flag in case it changed while this screen was in the background.
        if (isInternetPaused()) onInternetPauseChanged(true);
        else if (internetPausedShown) onInternetPauseChanged(false);
        else schedulePolicyCheck();
    }

    /**
     * The same PREF cookie is written for each YouTube host form so that the www, m and bare
     * domains all receive it.
     */
    public static void applyPrefCookies() {
        CookieManager cm = CookieManager.getInstance();
        for (String d : new String[]{"https://www.youtube.com","https://m.youtube.com","https://youtube.com",".youtube.com"}) {
            cm.setCookie(d, "PREF=f2=8000000&hl=en; path=/; domain=.youtube.com");
        }
        cm.flush();
    }

    @Override public final void onPause() {
        super.onPause();
        // The pending tick is cancelled while the screen is not in the foreground; onResume
        // schedules a new one.
        if (handler != null && policyCheckTask != null) handler.removeCallbacks(policyCheckTask);
    }

    @Override public final void onDestroy() {
        // Stop listening for the parent (un)pausing the internet before the WebView goes away.
        if (prefsListener != null) {
            // Unregistering comes first so that a late preference change cannot reach a destroyed
            // WebView.
            try {
                getSharedPreferences("com.jalrenix.app.cache", MODE_PRIVATE)
                        .unregisterOnSharedPreferenceChangeListener(prefsListener);
            } catch (Exception ignored) { }
            prefsListener = null;
        }
        // destroy() is called before super.onDestroy(), while the activity still owns the view.
        if (webView != null) { webView.destroy(); }
        super.onDestroy();
    }

    /** Query-aware Back handling: allowed search or internet-paused page → home screen; otherwise
     *  reload the allowed search. Fullscreen → exit fullscreen. */
    @Override public final boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            // Fullscreen → exit it.
            if (customView != null) {
                // The callback asks the WebView to leave fullscreen; Back is consumed even if no
                // callback is set.
                if (customViewCallback != null) customViewCallback.onCustomViewHidden();
                return true;
            }
            // The current URL decides where Back goes. It may be null before the first page has
            // loaded.
            String current = webView.getUrl();
            // Allowed search page, or the internet-paused page → go to the home screen.
            if (internetPausedShown || current != null && (current.contains("search_query=kids+videos")
                    || current.equals(YOUTUBE_HOME))) {
                // NEW_TASK is set because the launcher is started outside this activity's task;
                // finish() then closes this screen.
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(home);
                finish();
                return true;
            }
            // Anything else (e.g. a blocked page) → reload the allowed search.
            webView.clearHistory();
            // History is cleared first so that Back can never step back into a blocked or earlier
            // page.
            webView.loadUrl(YOUTUBE_SEARCH_URL);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
