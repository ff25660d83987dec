/*
 * Keeps YouTubeBlockedActivity's WebView on YouTube and filters searches. Every navigation passes
 * through routeUrl, which in order checks the internet pause, drops sign-in URLs, logs and screens
 * search_query URLs, sends the bare home page to a fixed kids search, and loads only http(s)
 * YouTube hosts. When a page finishes, two scripts are injected. One hides promotion, sign-in and
 * Shorts elements and sets a cookie and a ytcfg flag. The other runs repeated checks on the URL,
 * forms and suggestions that call back into SafeSearchBridge.
 */
package com.jalrenix.app.activities;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalrenix.app.ai.LocalAIManager;

import java.util.Locale;

public final class SafeWebViewClient extends WebViewClient {

    public final YouTubeBlockedActivity activity;

    public SafeWebViewClient(YouTubeBlockedActivity activity) {
        this.activity = activity;
    }

    public final void routeUrl(WebView view, String url) {
        // While internet is paused, every load stops here. internetPausedShown keeps the paused
        // screen from being shown again on each attempt.
        if (activity.isInternetPaused()) {
            if (!activity.internetPausedShown) activity.showInternetPaused(view);
            return;
        }
        // Google sign-in pages are never loaded
        if (url.contains("accounts.google.com")
                || url.contains("google.com/signin")
                || url.contains("myaccount.google")) {
            // This is a plain substring match over the whole URL, so these strings anywhere, even
            // inside a query, stop the load.
            return;
        }

        // Log search queries to the timeline and block forbidden terms before loading.
        if (url.contains("search_query=")) {
            // extractSearchQuery can return null, and then the URL is neither logged nor checked
            // here.
            String query = YouTubeBlockedActivity.extractSearchQuery(activity, url);
            if (query != null) {
                LocalAIManager.getInstance(activity)
                        .logSearchToTimeline("Safe YouTube", query);
                if (YouTubeBlockedActivity.isBlockedQuery(activity, query)) {
                    // A blocked search is logged first, then replaced by the blocked page, and the
                    // requested URL is never loaded.
                    YouTubeBlockedActivity.showSearchBlocked(activity, view);
                    return;
                }
            }
        }
        // The match is an exact string comparison on the four forms with and without a trailing
        // slash. A home URL with extra parameters does not match and goes on to the host check.
        if (url.equals("https://m.youtube.com/") || url.equals("https://www.youtube.com/")
                || url.equals("https://m.youtube.com")   || url.equals("https://www.youtube.com")) {
            view.loadUrl("https://m.youtube.com/results?search_query=kids+videos");
            return;
        }
        // Only http(s) URLs on youtube.com, its subdomains or youtu.be are loaded
        boolean isYouTubeUrl;
        try {
            // Any exception while parsing counts as a non-YouTube URL, and non-http(s) schemes are
            // rejected too.
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (scheme != null && host != null
                    && ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))) {
                String lowerHost = host.toLowerCase(Locale.ROOT);
                // Host examples: "music.youtube.com" passes by suffix, "notyoutube.com" fails
                // because the suffix needs the leading dot, and "youtube.com.example" fails.
                isYouTubeUrl = lowerHost.equals("youtube.com") || lowerHost.endsWith(".youtube.com")
                        || lowerHost.equals("youtu.be");
            } else {
                isYouTubeUrl = false;
            }
        } catch (Exception e) {
            isYouTubeUrl = false;
        }
        if (isYouTubeUrl) {
            // Cookies are applied again before every accepted load.
            YouTubeBlockedActivity.applyPrefCookies();
            view.loadUrl(url);
        }
        // Non-YouTube URLs: silently blocked
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true means WebView never follows a link by itself. A page loads only through
        // loadUrl inside routeUrl, so every early return there blocks the navigation.
        routeUrl(view, request.getUrl().toString());
        return true; // We always handle the load ourselves; WebView never auto-follows
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // This older String overload routes the same way, for WebView versions that call it.
        routeUrl(view, url);
        return true;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // This check also covers loads started with loadUrl directly, which do not pass through
        // shouldOverrideUrlLoading.
        if (url.contains("search_query=")) {
            String query = YouTubeBlockedActivity.extractSearchQuery(activity, url);
            if (query != null) {
                LocalAIManager.getInstance(activity)
                        .logSearchToTimeline("Safe YouTube", query);
                if (YouTubeBlockedActivity.isBlockedQuery(activity, query)) {
                    // The load already in progress is not cancelled here. loadBlockedPage replaces
                    // it with the blocked page.
                    YouTubeBlockedActivity.showSearchBlocked(activity, view);
                }
            }
        }
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        // After the base call, the cookie is re-applied and both scripts run on every page finish.
        super.onPageFinished(view, url);
        // Re-apply PREF cookie
        YouTubeBlockedActivity.applyPrefCookies();
        // Hide app promotion, sign-in and Shorts elements; set the PREF cookie and
        // the ytcfg safety flag.
        String hideOpenApp = "(function(){"
            + "document.cookie='PREF=f2=8000000;domain=.youtube.com;path=/';"
            // Inject CSS covering the mobile YouTube layouts
            + "if(!document.getElementById('_jsCSS')){"
            + "var st=document.createElement('style');"
            + "st.id='_jsCSS';"
            + "st.textContent='"
            + "ytm-pivot-bar-renderer,ytm-mobile-topbar-renderer .topbar-menu-button-avatar-button,"
            + ".pivot-bar-renderer,.bottom-bar-container,[role=\"tablist\"],"
            + "ytm-pivot-bar-item-renderer[tab-identifier=\"FEshorts\"],"
            + "ytm-pivot-bar-item-renderer[tab-identifier=\"FEyou\"],"
            + "ytm-pivot-bar-item-renderer[tab-identifier=\"FElibrary\"],"
            + "ytm-pivot-bar-item-renderer[tab-identifier=\"FEsubscriptions\"],"
            + ".mobile-topbar-header-content .topbar-menu-button-avatar-button,"
            + "[class*=\"open-app\"],[class*=\"openApp\"],"
            + ".upsell-dialog-renderer,.mealbar-promo-renderer,"
            + "ytm-mealbar-promo-renderer,[data-layer-name=\"open-app\"],"
            + ".companion-ad-renderer,.ytm-autonav-toggle-button-renderer,"
            + "[href*=\"accounts.google\"],[aria-label*=\"Sign in\"],[aria-label*=\"sign in\"],"
            // Avatar menu / profile picture elements
            + ".topbar-menu-button-avatar-button,#topbar-menu-button-avatar-button,ytm-topbar-menu-button-renderer,.topbar-header-secondary-items,"
            // Shorts entry points
            + "[href*=\"/feed/you\"],"
            + "ytm-reel-shelf-renderer,ytm-shorts-lockup-view-model,"
            + "[is-shorts],.reel-shelf-items"
            + "{display:none!important;visibility:hidden!important;"
            + "height:0!important;overflow:hidden!important;"
            + "pointer-events:none!important;}';"
            + "document.head.appendChild(st);}"
            // Set the safety-mode flag in ytcfg
            + "if(typeof ytcfg!=='undefined'&&ytcfg.set)"
            + "ytcfg.set('SAFETY_MODE_PENDING',true);"
            // One-time DOM sweep in case elements were already rendered before CSS was injected
            + "setTimeout(function(){"
            + "  document.querySelectorAll('[class*=\"open-app\"],[class*=\"upsell\"],"
            + "  .mealbar-promo-renderer,ytm-mealbar-promo-renderer').forEach(function(e){"
            + "    e.remove();"
            + "  });"
            + "},1500);"
            + "})();";
        // The first script is guarded by the '_jsCSS' id, so its style element is added once per
        // document even though onPageFinished can fire repeatedly. The 1500 ms timeout removes
        // matching elements that rendered before the style applied. This script also writes the
        // PREF cookie from the page side.
        view.evaluateJavascript(hideOpenApp, null);
        // The second script is guarded by window._safeSearchActive, so it installs once per page
        // context. Forms and inputs are marked with _ssi so listeners are attached once, even
        // though interceptForms reruns every 500 ms. Listeners use the capture phase to see events
        // before the page's own handlers. Suggestions longer than two characters are checked every
        // 800 ms. Patched pushState and replaceState, plus popstate, rerun checkUrl 50 ms after
        // in-page navigation.
        String js =
            "(function(){" +
            "if(window._safeSearchActive)return;" +
            "window._safeSearchActive=true;" +
            // hidePage blanks the page
            "function hidePage(){" +
            "  try{" +
            "    document.body.style.display='none';" +
            "    document.body.style.visibility='hidden';" +
            "    document.body.style.opacity='0';" +
            "  }catch(e){}" +
            "}" +
            // == Redirect the bare YouTube home page; check search queries in the URL ==
            "function checkUrl(){" +
            "  var url=window.location.href;" +
            "  if(url === 'https://m.youtube.com/' || url === 'https://www.youtube.com/' || url === 'https://m.youtube.com' || url === 'https://www.youtube.com') {" +
            "    window.location.replace('https://m.youtube.com/results?search_query=kids+videos');" +
            "    return;" + 
            "  }" +
            "  if(url.indexOf('search_query=')>-1){" +
            "    var m=url.match(/search_query=([^&]+)/);" +
            "    if(m){" +
            "      try{" +
            "        var q=decodeURIComponent(m[1].replace(/\\+/g,' ')).toLowerCase();" +
            "        SafeSearchBridge.logSearch(q);" +
            "        if(SafeSearchBridge.isBlocked(q)){" +
            "          hidePage();" +
            "          SafeSearchBridge.showBlocked();" +
            "          return;" +
            "        }" +
            "      }catch(e){}" +
            "    }" +
            "  }" +
            "}" +
            // == LAYER 1: Form submit (Enter / Search button) ==============
            "function interceptForms(){" +
            "  try{" +
            "  var forms=document.querySelectorAll('form');" +
            "  forms.forEach(function(f){" +
            "    if(f._ssi)return;    f._ssi=true;" +
            "    f.addEventListener('submit',function(e){" +
            "      try{" +
            "        var inp=f.querySelector('input[type=text],input[type=search],input[name=search_query]');" +
            "        if(inp){" +
            "          var q=inp.value.toLowerCase();" +
            "          SafeSearchBridge.logSearch(q);" +
            "          if(SafeSearchBridge.isBlocked(q)){" +
            "            e.preventDefault();            e.stopPropagation();" +
            "            hidePage();            SafeSearchBridge.showBlocked();            return false;" +
            "          }" +
            "        }" +
            "      }catch(ex){}" +
            "    },true);" +
            "  });" +
            "  var inputs=document.querySelectorAll('input[type=text],input[type=search],input[name=search_query]');" +
            "  inputs.forEach(function(inp){" +
            "    if(inp._ssi)return;    inp._ssi=true;" +
            "    inp.addEventListener('keypress',function(e){" +
            "      try{" +
            "        if(e.key==='Enter'){" +
            "          var q=inp.value.toLowerCase();" +
            "          SafeSearchBridge.logSearch(q);" +
            "          if(SafeSearchBridge.isBlocked(q)){" +
            "            e.preventDefault();            e.stopPropagation();" +
            "            hidePage();            SafeSearchBridge.showBlocked();" +
            "          }" +
            "        }" +
            "      }catch(ex){}" +
            "    },true);" +
            "  });" +
            "  }catch(e){}" +
            "}" +
            // == LAYER 2: Hide blocked suggestions ==========================
            "function checkSuggestions(){" +
            "  try{" +
            "    var sels=['ytm-search-suggestion-renderer','[class*=\"suggestion\"]'," +
            "      '.sbqs_c','[data-query]'];" +
            "    sels.forEach(function(sel){" +
            "      document.querySelectorAll(sel).forEach(function(el){" +
            "        var t=(el.textContent||el.getAttribute('data-query')||'').trim().toLowerCase();" +
            "        if(t.length>2&&SafeSearchBridge.isBlockedSuggestion(t)){" +
            "          try{el.style.display='none';}catch(x){}" +
            "        }" +
            "      });" +
            "    });" +
            "  }catch(e){}" +
            "}" +
            // == LAYER 3: SPA navigation ====================================
            "var origPush=history.pushState;" +
            "history.pushState=function(){origPush.apply(this,arguments);setTimeout(checkUrl,50);};" +
            "var origReplace=history.replaceState;" +
            "history.replaceState=function(){origReplace.apply(this,arguments);setTimeout(checkUrl,50);};" +
            "window.addEventListener('popstate',function(){setTimeout(checkUrl,50)});" +
            // == LAYER 4: Periodic re-checks ================================
            "setInterval(function(){checkUrl();interceptForms();},500);" +
            "setInterval(checkSuggestions,800);" +
            "interceptForms();" +
            "})();";
        // Both scripts are evaluated with no result callback.
        view.evaluateJavascript(js, null);
        // The splash is hidden only after both scripts have been sent to the page.
        activity.hideSplash();
    }
}
