/*
 * Holds the active URL blocklist in static volatile fields and converts it to and from a
 * line-based text form, where each line is a type, a tab and a value. parseBlocklist builds fresh
 * collections and then swaps them into rules, excludedDomains and listVersion. serialize writes
 * those same fields back in the line shapes parseBlocklist reads. splitDomains turns loose
 * separated text into lower-case entries, buildRules wraps each entry in a BlockRule for one
 * category, and flattenToString collapses nested maps and lists into text that splitDomains can
 * split.
 */
package com.jalrenix.app.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * BlocklistRules — the URL blocklist as plain static logic (no Android dependency):
 * <ul>
 *   <li>{@link #rules} — active rules.</li>
 *   <li>{@link #excludedDomains} — domains excluded from blocking ("-" lines).</li>
 *   <li>Parse / serialize of the tab-separated text form.</li>
 * </ul>
 */
public abstract class BlocklistRules {

    /** The nine domain-category keys a rule may carry. */
    public static final Set CATEGORY_KEYS = Collections.unmodifiableSet(new HashSet(Arrays.asList(
            "adultContent", "socialMedia", "gaming", "onlineGambling", "videoStreaming",
            "shortVideoApps", "messagingChat", "onlineDating", "unsafeWebsites")));

    /** Default domains per category (comma separated). */
    public static final String[][] CATEGORY_DOMAINS = {
        {"adultContent", "beeg.com, motherless.com, erome.com, youjizz.com"},
        {"onlineGambling", "1xbet, parimatch, dafabet, fun88, rajabets, 10cric.com"},
        {"onlineDating", "badoo.com, match.com, pof.com, eharmony.com, happn.com, trulymadly.com, quackquack.in"},
        {"unsafeWebsites", "hide.me, 4everproxy.com, hidester.com, proxyium.com, blockaway.net, "
                + "thepiratebay.org, 1337x.to, yts.mx, torproject.org"},
        {"socialMedia", "reddit.com, tumblr.com, threads.net, bsky.app, mastodon.social, vk.com, "
                + "sharechat.com, weibo.com"},
        {"messagingChat", "messenger.com"},
        {"gaming", "friv.com, addictinggames.com, silvergames.com, lagged.com, 1001games.com, "
                + "krunker.io, slither.io, agar.io, gamesgames.com"},
        {"shortVideoApps", "instagram.com/reels, instagram.com/reel, facebook.com/reel, "
                + "facebook.com/reels, youtube.com/shorts, m.youtube.com/shorts, "
                + "snapchat.com/spotlight, myjosh.in, chingari.io, mxtakatak.com, trell.co, "
                + "lemon8-app.com, clapperapp.com"},
        {"videoStreaming", "hianime, miruro.tv, aniwatch, anitaku, gogoanime, 9anime, animepahe, "
                + "animekai, bilibili.tv"},
    };

    /** Null until set. */
    public static volatile List loadedRules = null;
    // ── Runtime state ────────────────────────────────────────────────────────────────────────
    /** Active rules — empty until the first parse. */
    public static volatile List rules = Collections.emptyList();
    /** Domains excluded from blocking ("-" lines). */
    public static volatile Set excludedDomains = Collections.emptySet();
    /** Version tag of the active list ("cache" when the parsed body has no "v" line). */
    public static volatile String listVersion = "none";

    /** Flattens a JSON-decoded value (String / List / Map) into one comma-separated chunk. */
    public static String flattenToString(Object value) {
        if (value == null) return "";
        if (value instanceof String) return (String) value;
        StringBuilder out = new StringBuilder();
        // Only map values are visited, never keys, and every flattened item is followed by a
        // comma. A list of "a.com" and a map holding "b.com" gives "a.com," plus "b.com,,", which
        // is "a.com,b.com,,". The run of commas collapses when splitDomains splits on [,;\s]+.
        if (value instanceof Map) {
            for (Object item : ((Map) value).values()) out.append(flattenToString(item)).append(',');
        } else if (value instanceof List) {
            for (Object item : ((List) value)) out.append(flattenToString(item)).append(',');
        } else {
            out.append(value);
        }
        return out.toString();
    }

    // ── Parsing ──────────────────────────────────────────────────────────────────────────────

    /**
     * Parses the tab-separated blocklist body into {@link #rules} / {@link #excludedDomains} /
     * {@link #listVersion}. A null or empty body leaves the active state untouched.
     */
    public static void parseBlocklist(String body) {
        // Returning early keeps the previous rules, exclusions and version rather than clearing
        // them.
        if (body == null || body.isEmpty()) return;
        List parsedRules = new ArrayList();
        Set excluded = new HashSet();
        String version = "cache";
        // A line "gaming\tkrunker.io\r" yields type "gaming" and value "krunker.io", because trim
        // removes the carriage return that the newline split leaves behind.
        for (String line : body.split("\n")) {
            int tab = line.indexOf('\t');
            // A missing tab gives -1 and a tab at index 0 means an empty type, so both kinds of
            // line are skipped.
            if (tab <= 0) continue;
            String type = line.substring(0, tab);
            String value = line.substring(tab + 1).trim();
            if (value.isEmpty()) continue;
            // If several "v" lines appear, the last one wins.
            if ("v".equals(type)) {
                version = value;
            } else if ("-".equals(type)) {
                excluded.add(value);
            } else if (CATEGORY_KEYS.contains(type)) {
                // Only types in CATEGORY_KEYS become rules, and other types are dropped. Values
                // are stored trimmed but are not passed through splitDomains, and duplicate rules
                // are kept.
                parsedRules.add(new BlockRule(value, type));
            }
        }
        rules = Collections.unmodifiableList(parsedRules);
        excludedDomains = Collections.unmodifiableSet(excluded);
        listVersion = version;
    }

    // ── Building ─────────────────────────────────────────────────────────────────────────────

    /** Builds the rules for one category from its comma-separated domains. */
    public static ArrayList buildRules(String category, String domains) {
        ArrayList out = new ArrayList();
        for (String host : (ArrayList<String>) splitDomains(domains)) {
            out.add(new BlockRule(host, category));
        }
        return out;
    }

    /** Splits domain text into clean, safe, lower-case domain entries; other entries are skipped. */
    public static ArrayList splitDomains(String csv) {
        ArrayList out = new ArrayList();
        if (csv == null) return out;
        // Runs of commas, semicolons and whitespace count as one separator, so "a.com,
        // b.org;c.net" gives three tokens.
        for (String raw : csv.split("[,;\\s]+")) {
            // Normalize the raw entry before validating it.
            String decorated = ContentMatcher.canonicalUrl(raw);
            // Only normalized entries of 2 to 120 characters, inclusive, go on to the character
            // check.
            if (decorated.length() < 2 || decorated.length() > 120) {
                continue;
            }
            boolean safe = true;
            for (int i = 0; i < decorated.length(); i++) {
                char c = decorated.charAt(i);
                // Character.isLetterOrDigit accepts non-ASCII letters too. The slash keeps path
                // rules such as "youtube.com/shorts" valid, while any other character, such as ':'
                // or '?', drops the whole entry.
                if (!(Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '/' || c == '_')) {
                    safe = false;
                    break;
                }
            }
            if (!safe) {
                continue;
            }
            out.add(decorated.toLowerCase(Locale.ROOT));
        }
        return out;
    }

    // ── Serialization ────────────────────────────────────────────────────────────────────────

    /** Serializes the active rules + excluded domains. Header first (version). */
    public static String serialize() {
        StringBuilder sb = new StringBuilder();
        // The version line always comes first. It reads "none" before any parse and "cache" after
        // parsing a body that has no "v" line.
        sb.append("v\t").append(listVersion).append('\n');
        // Each rule is written as category, tab, domain, matching the order parseBlocklist
        // expects.
        for (BlockRule rule : (List<BlockRule>) rules) {
            sb.append(rule.category).append('\t').append(rule.domain).append('\n');
        }
        for (Object o : excludedDomains) {
            sb.append("-\t").append((String) o).append('\n');
        }
        return sb.toString();
    }

}
