/*
 * Provides text and URL matching for content filtering. splitWords lowercases, percent-decodes and
 * breaks text into letter-or-digit words, and containsBlockedPhrase scans those words for a
 * phrase. urlMatchesPattern canonicalizes a stored pattern and compares hosts on dot boundaries
 * with domainMatches, then checks any pattern path against the rest of the URL. The methods keep
 * no state; the only shared data is the fixed blockedWords set.
 */
package com.jalrenix.app.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Stateless URL and phrase matching helpers. urlDecode is char-indexed so a
 * truncated %XX at end-of-input is passed through literally (no silent drop).
 */
public abstract class ContentMatcher {

    /**
     * Only words in this set may match inside a longer page word. Any other blocked entry matches
     * whole words only.
     */
    public static final HashSet blockedWords = new HashSet(java.util.Arrays.asList("porn", "p0rn", "pr0n", "xxx", "hentai", "nsfw", "onlyfans", "camgirl", "pornhub", "xvideos", "xhamster", "brazzers", "chaturbate", "rule34", "sexy", "s3xy", "smexy", "boobs", "bewbs", "casino", "gambling", "poker", "roulette", "blackjack", "sportsbook", "baccarat", "betting", "bookmaker", "bet365", "draftkings", "fanduel", "betmgm", "bovada", "bwin", "williamhill", "paddypower", "betvictor", "unibet", "spinpalace", "jackpotcity", "888casino", "tinder", "okcupid", "grindr"));

    /**
     * Checks whether the blocked phrase appears as a consecutive run of words anywhere in
     * textWords. Stored entry and page phrase both full-string-matched per word
     * (with optional 's'/'es' suffix on the last word to catch natural plurals).
     */
    public static boolean containsBlockedPhrase(String blockedPhrase, List textWords) {
        if (textWords == null || textWords.isEmpty() || blockedPhrase == null) return false;
        List phraseWords = ContentMatcher.splitWords(blockedPhrase);
        // A phrase with no letters or digits, for example "--", splits to nothing and never
        // matches.
        if (phraseWords.isEmpty()) return false;

        if (phraseWords.size() == 1) {
            // Single-word path: a blocked entry also matches as a substring of a page word,
            // but only when the entry is itself in the blocked-words set. For multi-word
            // phrases we keep exact word-level full-match.
            String word = (String) phraseWords.get(0);
            boolean isShort = blockedWords.contains(word);
            Iterator it = textWords.iterator();
            while (it.hasNext()) {
                String pageWord = (String) it.next();
                // A whole-word match may carry a plural suffix: "casino" matches "casinos", and
                // "box" matches "boxes".
                if (pageWord.equals(word) || pageWord.equals(word + "s") || pageWord.equals(word + "es")) return true;
                // Substring path (blocked-set words only, length-bounded, pure-letter page words only).
                if (isShort && !pageWord.isEmpty() && pageWord.length() <= 25) {
                    boolean allLetters = true;
                    for (int k = 0; k < pageWord.length(); k++) {
                        if (!Character.isLetter(pageWord.charAt(k))) { allLetters = false; break; }
                    }
                    // Because "casino" is in the set, the page word "onlinecasino" matches.
                    // "casino2" is skipped here because it has a digit, and page words over 25
                    // chars are skipped as well.
                    if (allLetters && pageWord.contains(word)) return true;
                }
            }
            return false;
        }
        int len = phraseWords.size();
        // The phrase is slid as a window over consecutive page words. If the page has fewer words
        // than the phrase, the loop never runs and the result is false.
        for (int i = 0; i + len <= textWords.size(); i++) {
            boolean match = true;
            for (int j = 0; j < len; j++) {
                String pageWord = (String) textWords.get(i + j);
                String phraseWord = (String) phraseWords.get(j);
                boolean isLast = j == len - 1;
                // Only the last phrase word may take a plural suffix: "online casino" matches
                // "online casinos" but not "onlines casino".
                if (!(pageWord.equals(phraseWord) || (isLast && (pageWord.equals(phraseWord + "s") || pageWord.equals(phraseWord + "es"))))) { match = false; break; }
            }
            if (match) return true;
        }
        return false;
    }

    /** Decodes %XX escapes into raw chars; incomplete or non-hex escapes are kept literally. */
    public static String urlDecode(String s) {
        // Fast path: no % means nothing to decode.
        if (s.indexOf('%') < 0) return s;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // The i + 2 < length test makes sure both hex digits exist, so a trailing "%4" or "%"
            // is copied as is.
            if (c == '%' && i + 2 < s.length()) {
                char h1 = s.charAt(i + 1), h2 = s.charAt(i + 2);
                if (((h1 >= '0' && h1 <= '9') || (h1 >= 'a' && h1 <= 'f') || (h1 >= 'A' && h1 <= 'F'))
                        && ((h2 >= '0' && h2 <= '9') || (h2 >= 'a' && h2 <= 'f') || (h2 >= 'A' && h2 <= 'F'))) {
                    // Each escape becomes one char. A multi-byte UTF-8 sequence therefore gives
                    // one char per byte rather than a combined character.
                    sb.append((char)Integer.parseInt(s.substring(i+1, i+3), 16));
                    i += 2;
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** Returns the host part of a scheme-less URL: everything before the first '/', '?', '#',
     *  ':' or space, with trailing dots removed. */
    public static String extractHost(String url) {
        if (url == null) return "";
        int end = url.length();
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            // A port is cut off, so "a.com:8080/x" gives "a.com".
            if (c == '/' || c == '?' || c == '#' || c == ':' || c == ' ') { end = i; break; }
        }
        String host = url.substring(0, end);
        // Strip trailing dots so "example.com." matches "example.com".
        // Also walks "a.b.." chains via loop.
        while (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        return host;
    }

    public static boolean domainMatches(String host, String pattern) {
        // host must be non-null. An empty host or an empty pattern never matches.
        if (pattern == null || host.isEmpty() || pattern.isEmpty()) return false;
        if (pattern.startsWith(".")) pattern = pattern.substring(1);
        // The dot boundary makes "m.example.com" match "example.com" while "myexample.com" does
        // not. A leading dot in the pattern is ignored, so ".example.com" acts like "example.com".
        return host.equals(pattern) || host.endsWith("." + pattern);
    }

    /** Normalizes a URL, domain, or "www.domain" to a canonical form for comparison. */
    public static String normalizeUrl(String input) {
        if (input == null) return "";
        // Lowercase before scheme-strip so "HTTPS://Example.COM" matches "example.com".
        String u = input.trim().toLowerCase(java.util.Locale.ROOT);
        int schemeIdx = u.indexOf("://");
        // The scheme is stripped only when "://" appears within the first ten chars, so a "://"
        // deeper in a path is left alone.
        if (schemeIdx > 0 && schemeIdx < 10) {
            u = u.substring(schemeIdx + 3);
        }
        if (u.startsWith("www.")) u = u.substring(4);
        return u;
    }

    /** Strips trailing slashes for stable comparison. */
    public static String canonicalUrl(String input) {
        String u = normalizeUrl(input);
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u.trim();
    }

    /** Matches a URL against a stored pattern. Pattern can be a bare domain or domain/path. */
    public static boolean urlMatchesPattern(String urlToCheck, String rawPattern) {
        String pattern = canonicalUrl(rawPattern);
        if (pattern.isEmpty()) return false;
        String urlHost = extractHost(urlToCheck);
        int slash = pattern.indexOf('/');
        // A bare-domain pattern compares hosts only, and any path on the URL is ignored.
        if (slash < 0) return domainMatches(urlHost, pattern);
        String patternHost = pattern.substring(0, slash);
        String patternPath = pattern.substring(slash);
        if (!domainMatches(urlHost, patternHost)) return false;
        // The remainder is the URL after its host, so "a.com:443/news" gives ":443/news".
        String urlAfterHost = urlToCheck != null ? urlHost.length() < urlToCheck.length() ? urlToCheck.substring(urlHost.length()) : "" : "";
        // A numeric port is skipped, so ":443/news" is compared as "/news".
        if (urlAfterHost.startsWith(":")) { int p = 1; while (p < urlAfterHost.length() && Character.isDigit(urlAfterHost.charAt(p))) p++; urlAfterHost = urlAfterHost.substring(p); }
        if (!urlAfterHost.startsWith(patternPath)) return false;
        // This is an exact path match, for example pattern "a.com/news" against URL "a.com/news".
        if (urlAfterHost.length() == patternPath.length()) return true;
        char next = urlAfterHost.charAt(patternPath.length());
        // A prefix match must end at a boundary: "/news" matches "/news/today" and "/news?id=1"
        // but not "/newsletter". A pattern path that ends in '/' accepts any continuation.
        return next == '/' || next == '?' || next == '#' || next == '&' ||
               patternPath.endsWith("/");
    }

    /** Splits URL/phrase text into lowercase words at non-alphanumeric boundaries. URL-decoded first. */
    public static List splitWords(String text) {
        if (text == null || text.isEmpty()) return java.util.Collections.emptyList();
        // Decoding runs before splitting, so "free%20bet" yields [free, bet].
        String decoded = ContentMatcher.urlDecode(text.toLowerCase(java.util.Locale.ROOT));
        ArrayList words = new ArrayList();
        StringBuilder word = new StringBuilder();
        for (int i = 0; i < decoded.length(); i++) {
            char c = decoded.charAt(i);
            // Any other char, including '_' and '-', ends the current word. Runs of separators add
            // no empty words.
            if (Character.isLetterOrDigit(c)) word.append(c);
            else if (word.length() > 0) { words.add(word.toString()); word.setLength(0); }
        }
        if (word.length() > 0) words.add(word.toString());
        return words;
    }
}
