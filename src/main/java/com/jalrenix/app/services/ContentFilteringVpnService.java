/*
 * Runs the child-side network filter as a VPN service with two modes: a selective-route tunnel
 * whose DNS points at filtering resolvers and which pulls listed or resolved IPs into the tunnel,
 * and a block-all tunnel used while the internet is paused. onCreate binds the anchor service,
 * applies a cached pause early, then registers Firebase listeners through listenToPath. Those
 * listeners and the handler-posted periodic tasks update shared fields (familyMode, schedules, the
 * IP sets, the YouTube limit), which establishVpn reads whenever connect or reconnectVpn rebuilds
 * the tunnel. connect and blockAll both interrupt the current vpnThread and close vpnInterface
 * before starting a new thread, so only one thread owns the tunnel at a time. Browsing rows are
 * buffered in memory and flushed to Firebase, and protection status writes pass through
 * updateStatus, which skips unchanged values.
 */
package com.jalrenix.app.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;

import androidx.appcompat.widget.NewerPlatformApiCalls;
import androidx.core.app.NotificationCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.jalrenix.app.activities.SnapshotDispatchListener;
import com.jalrenix.app.activities.ChildSignedInActivity;
import com.jalrenix.app.activities.ForeignVpnBlockActivity;
import com.jalrenix.app.broadcasts.HeartbeatAlarmReceiver;
import com.jalrenix.app.utils.AggregatedHistoryEntry;
import com.jalrenix.app.utils.AppHealthUtils;
import com.jalrenix.app.utils.AutostartHelper;
import com.jalrenix.app.utils.ChildRemoteConfigFlags;
import com.jalrenix.app.utils.CacheKeys;
import com.jalrenix.app.utils.ForeignVpnGuard;
import com.jalrenix.app.utils.TamperAlerts;
import com.jalrenix.app.utils.KeepAliveManager;
import com.jalrenix.app.utils.AutostartHelper;
import com.jalrenix.app.utils.CachedPreferences;
import com.jalrenix.app.utils.NetworkState;
import com.jalrenix.app.utils.ParentalControlUtils;
import com.jalrenix.app.utils.TunnelDetector;
import com.jalrenix.app.utils.GrantWindowStore;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import logging.LogUtils;
import vpn.BuilderCompat;

/**
 * Implements Runnable so the service itself is the body of the filtering thread: connect() passes
 * this to a new Thread, and run() establishes the tunnel and then loops on health checks.
 */
public class ContentFilteringVpnService extends VpnService implements Runnable {

    private static final String TAG = "ContentFilteringVpn";
    /**
     * onStartCommand matches these three action strings: STOP tears the tunnel down, BLOCK_ALL
     * enters block-all, and CONNECT picks block-all or filtering from the internetPaused flag.
     */
    private static final String STOP_ACTION = "com.jalrenix.app.services.STOP";
    private static final String CONNECT_ACTION = "com.jalrenix.app.services.START";
    private static final String BLOCK_ALL_ACTION = "com.jalrenix.app.services.BLOCK_ALL";

    // ── DNS provider tiers ───────────────────────────────────────────────────
    // getDnsServers() picks tier 0, 1 or 2; tiers 0 and 1 use the strict sets while familyMode is on.
    // Each set is the default of a setting that can name other resolvers (resolvers()).
    public static final String[] DNS_PRIMARY = {"1.1.1.3", "1.0.0.3"};
    public static final String[] DNS_STRICT = {"94.140.14.15", "94.140.15.16"};
    public static final String[] DNS_FALLBACK1 = {"185.228.168.10", "185.228.169.11"};
    public static final String[] DNS_STRICT_FALLBACK1 = {"185.228.168.168", "185.228.169.168"};
    /**
     * Tier 2 has no strict variant. getDnsServers returns this pair for any tier other than 0 or
     * 1, so familyMode has no effect once the provider index reaches 2.
     */
    public static final String[] DNS_FALLBACK2 = {"208.67.222.123", "208.67.220.123"};

    /** Built-in blocklist: adult, piracy, random-chat, dating, gambling, proxy and VPN domains. */
    public static final HashSet<String> DEFAULT_ADULT_DOMAINS = new HashSet<>(Arrays.asList(
        "gdflix.net", "katmovie18.dad",
        "bollyflix.gd", "ullu.app", "ullu.net", "uflix.cc", "kooku.app", "kooku.in", "nuefliks.com", "nuefliks.net",
        "primeshots.app", "primeshots.in", "boltaa.app", "boltaa.net", "rabbitmovies.app", "rabbitmovies.net",
        "hunters.app", "hunters.in", "eortv.app", "eortv.com", "feeltheweb.net", "feeltheweb.com", "sautadrama.com",
        "sautadrama.net", "hotmovies.app", "hotmovies.in", "bigmoviezoo.com", "bigmoviezoo.net", "altbalaji.com",
        "gupchup.com", "gupchup.app", "voovi.app", "voovi.com", "hotshots.app", "hotshots.com", "cineprime.app",
        "cineprime.live", "fugi.tv", "fugi.app", "xtramood.com", "xtramood.app", "oneflex.app", "oneflex.com",
        "desicinemas.tv", "desicinemas.com", "hootzy.com", "hootzy.app", "dreamott.com", "dreamott.app",
        "oolala.app", "oolala.com", "jollyflix.com", "jollyflix.app", "thepiratebay.org", "thepiratebay.rocks",
        "piratebay.org", "1337x.to", "1337x.st", "1337x.is", "kickasstorrents.to", "kat.cr", "kickass.to",
        "rarbg.to", "rarbg.is", "nyaa.si", "nyaa.net", "torrentz2.eu", "torrentz2.is", "limetorrents.info",
        "limetorrents.com", "yts.mx", "yts.am", "yts.rs", "eztv.re", "eztv.ag", "torlock.com", "torlock.net",
        "zooqle.com", "zooqle.net", "moviesda.net", "moviesda.com", "moviesda.in", "isaimini.com", "isaimini.net",
        "isaimini.biz", "tamilrockers.ws", "tamilrockers.net", "tamilrockers.com", "filmyzilla.com",
        "filmyzilla.xyz", "filmyzilla.in", "filmywap.com", "filmywap.net", "filmywap.xyz", "9xmovies.com",
        "9xmovies.net", "9xmovies.in", "mp4moviez.com", "mp4moviez.net", "mp4moviez.in", "khatrimaza.org",
        "khatrimaza.com", "khatrimaza.net", "jalshamoviez.net", "jalshamoviez.com", "bolly4u.org", "bolly4u.net",
        "world4ufree.io", "world4ufree.net", "skymovieshd.com", "skymovieshd.net", "hdmoviespoint.com",
        "hdmoviespoint.net", "mkvmoviespoint.com", "mkvmoviespoint.in", "downloadhub.ms", "downloadhub.link",
        "300mbmovies4u.com", "300mbmovies.com", "movieswood.com", "movieswood.in", "hindilinks4u.to",
        "hindilinks4u.com", "coolmoviez.fun", "coolmoviez.com", "1movies.to", "1movies.cc", "desiremovies.com",
        "desiremovies.net", "desiremovies.org", "moviesbaba.net", "moviesbaba.com", "teluguwap.com",
        "teluguwap.net", "tamilyogi.com", "tamilyogi.fm", "tamilyogi.net", "kuttymovies.com", "kuttymovies.net",
        "tamilblasters.ws", "tamilblasters.com", "tamilmv.com", "tamilmv.net", "7starhd.com", "7starhd.net",
        "7starhd.in", "rdxhd.com", "rdxhd.net", "rdxhd.in", "katmovie.com", "katmovie.net", "katmovie.in",
        "toxicwap.com", "toxicwap.net", "o2tvmovies.com", "o2tvmovies.net", "mkvcinemas.com", "mkvcinemas.net",
        "filmyhit.com", "filmyhit.net", "afilmywap.com", "afilmywap.in", "movieverse.in", "movieverse.com",
        "vegamovies.com", "vegamovies.nl", "dotmovies.com", "dotmovies.in", "mycoolmoviez.com", "mycoolmoviez.net",
        "foumovies.com", "foumovies.net", "cinemavilla.com", "cinemavilla.net", "gomovies123.io", "gostream.site",
        "bollyshare.net", "bollyshare.com", "pagalmovies.com", "pagalmovies.net", "bollymoviesmaza.com",
        "bollymoviesmaza.in", "gdrive.wifull.net", "klwap.com", "klwap.net", "movierulz.com", "movierulz.net",
        "movierulz.tc", "7movierulz.com", "7movierulz.net", "moviesflix.pro", "moviesflix.com", "movieflixhub.com",
        "18tube.tv", "18only.net", "18andabused.com", "maturetube.com", "grannysex.com", "tubesafari.com",
        "drtuber.com", "ashemaletube.com", "shemale.xxx", "gotporn.com", "pornerbros.com", "empflix.com",
        "ixxx.com", "freeomovie.co", "watchfree.to", "streamm4u.com", "openload.co", "yts.mx", "yts.lt", "yts.am",
        "eztv.re", "eztv.ag", "1337x.to", "1337x.is", "1337x.st", "torrentking.eu", "torrentking.net",
        "limetorrents.info", "limetorrents.com", "glodls.to", "glodls.com", "idope.se", "torlock.com",
        "watchsomuch.io", "omegle.com", "omegle.tv", "omegle.onl", "omegle.net", "omegle.me", "omegle.co",
        "omegle.io", "omegle.app", "omegle.chat", "omegle.org", "omegle.xyz", "chatroulette.com", "chatroulette.us",
        "chathub.cam", "chathub.de", "emeraldchat.com", "camsurf.com", "shagle.com", "bazoocam.com", "bazoocam.fr",
        "chatrad.com", "dirtyroulette.com", "dirtyroulette.net", "ruletka.live", "chatrandom.com", "chatrandom.net",
        "chatvillage.com", "chatki.com", "camgo.com", "camfrog.com", "tinychat.com", "wireclub.com", "paltalk.com",
        "fruzo.com", "chatpig.com", "strangercam.com", "stranger.chat", "faceflow.com", "livetolive.net",
        "yesichat.com", "chatspin.com", "flingster.com", "chatgig.com", "chatzy.com", "chattusa.com", "chatib.us",
        "e-chat.co", "icq.com", "jerkmate.com", "chaturbate.com", "stripchat.com", "livejasmin.com",
        "bongacams.com", "myfreecams.com", "cam4.com", "flirt4free.com", "camsoda.com", "imlive.com",
        "xlovecam.com", "cherry.tv", "monkey.app", "holla.social", "yubo.live", "wink.app", "tinder.com",
        "bumble.com", "badoo.com", "hinge.co", "okcupid.com", "pof.com", "plentyoffish.com", "match.com",
        "eharmony.com", "grindr.com", "scruff.com", "manhunt.net", "adam4adam.com", "jackd.com", "hornet.com",
        "feeld.co", "seeking.com", "seekingarrangement.com", "sugardaddy.com", "sugarbook.com",
        "ashley madison.com", "ashleymadison.com", "zoosk.com", "meetme.com", "tagged.com", "skout.com", "azar.app",
        "meetic.com", "mamba.ru", "lovoo.com", "happn.com", "clover.co", "coffee meets bagel.com",
        "coffeemeetsbagel.com", "her.app", "chispa.app", "pure.dating", "casualx.com", "whiplr.com", "kinkd.com",
        "fling.com", "adultfriendfinder.com", "benaughty.com", "flirt.com", "iamnaughty.com", "victoriyaclub.com",
        "loveaholics.com", "bet365.com", "betway.com", "888casino.com", "888sport.com", "pokerstars.com",
        "pokerstars.net", "casumo.com", "williamhill.com", "ladbrokes.com", "paddy power.com", "paddypower.com",
        "unibet.com", "draftkings.com", "fanduel.com", "borgataonline.com", "partypoker.com", "sportsbetting.ag",
        "mybookie.ag", "betmgm.com", "caesarscasino.com", "goldennugget.com", "pointsbet.com",
        "barstoolsportsbook.com", "betrivers.com", "foxbet.com", "sportsline.com", "bovada.lv", "betonline.ag",
        "busr.com", "ignitioncasino.eu", "slotsandcasinos.com", "slotocash.im", "casino.com", "jackpotcity.com",
        "spinpalace.com", "royalvegas.com", "europacasino.com", "royalpanda.com", "leovegas.com", "dreamcasino.com",
        "proxysite.com", "hide.me", "hide.me proxy", "kproxy.com", "filterbypass.me", "whoer.net", "anonymouse.org",
        "proxy-site.net", "proxyfish.com", "incloak.com", "cameleo.xyz", "unblockasites.com", "web-proxy.io",
        "unblock-websites.com", "hidester.com", "proxify.com", "freeproxy.win", "sslprivateproxy.com",
        "proxyunblock.net", "bypass-proxy.com", "hideme.be", "4everproxy.com", "free-proxy-site.net",
        "croxy proxy.com", "croxyproxy.com", "proxysite.net", "unblocksites.co", "proxyium.com", "quickproxy.co",
        "blockaway.net", "vpnbook.com", "browsec.com", "zenmate.com", "tunnelbear.com", "hotspotshield.com",
        "psiphon.ca", "lantern.io", "ultrasurf.us", "freegate.internet.org", "tor2web.org", "onion.to",
        "nordvpn.com", "nordvpn.net", "expressvpn.com", "protonvpn.com", "proton.me", "surfshark.com",
        "cyberghostvpn.com", "ipvanish.com", "privateinternetaccess.com", "piavpn.com", "windscribe.com",
        "mullvad.net", "torguard.net", "purevpn.com", "vyprvpn.com", "strongvpn.com", "hidemyass.com",
        "hidemyass.net", "astrill.com", "perfectprivacy.com", "trust.zone", "fastestvpn.com", "getoutline.org",
        "1.1.1.1", "warp.plus", "betternet.co", "speedify.com", "atlasvpn.com", "safervpn.com", "opera.com/vpn"
    ));

    /** YouTube web hostnames. */
    public static final HashSet<String> DEFAULT_YOUTUBE_DOMAINS = new HashSet<>(Arrays.asList(
        "youtube.com", "www.youtube.com", "m.youtube.com",

        "youtube-nocookie.com", "www.youtube-nocookie.com"
    ));

    // DNS-over-HTTPS provider hostnames.
    public static final HashSet<String> DEFAULT_DOH_DOMAINS = new HashSet<>(Arrays.asList(
        "dns.google", "dns.google.com",
        "cloudflare-dns.com", "mozilla.cloudflare-dns.com",
        "dns.quad9.net",
        "dns.nextdns.io",
        "doh.opendns.com",
        "dns.adguard.com",
        "doh.cleanbrowsing.org"
    ));

    /** "date#minutes" keys of YouTube usage values already written, so each is written only once. */
    public static final Set<String> flushedUsageEntries =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    /** Streaming domains resolved and routed into the tunnel while streamingBlockEnabled is set. */
    public static final HashSet<String> DEFAULT_STREAMING_SITE_DOMAINS = new HashSet<>(Arrays.asList(
        "netflix.com", "www.netflix.com",

        "hulu.com", "www.hulu.com",

        "disneyplus.com", "www.disneyplus.com",

        "hbomax.com", "www.hbomax.com",
        "max.com", "www.max.com",

        "primevideo.com", "www.primevideo.com",

        "twitch.tv", "www.twitch.tv",

        "crunchyroll.com", "www.crunchyroll.com",

        "vimeo.com", "www.vimeo.com",

        "dailymotion.com", "www.dailymotion.com",

        "peacocktv.com", "www.peacocktv.com",
        "paramountplus.com", "www.paramountplus.com",

        "tubitv.com", "www.tubitv.com",

        "pluto.tv", "www.pluto.tv",

        "roku.com", "therokuchannel.roku.com",

        "fubo.tv", "www.fubo.tv",

        "sling.com", "www.sling.com",

        "philo.com", "www.philo.com",

        "curiositystream.com", "www.curiositystream.com",

        "discovery.com", "discoveryplus.com",

        "funimation.com", "www.funimation.com",

        "hidive.com", "www.hidive.com",

        "britbox.com", "www.britbox.com",

        "shudder.com", "www.shudder.com",

        "mubi.com", "www.mubi.com",

        "hotstar.com", "www.hotstar.com",

        "jiocinema.com", "www.jiocinema.com",

        "sonyliv.com", "www.sonyliv.com",

        "zee5.com", "www.zee5.com",

        "erosnow.com", "www.erosnow.com",

        "mxplayer.in", "www.mxplayer.in",

        "voot.com", "www.voot.com",
        "altbalaji.com", "www.altbalaji.com",

        "hungama.com", "www.hungama.com",
        "aha.video", "www.aha.video",
        "hoichoi.tv", "www.hoichoi.tv",
        "sunnxt.com", "www.sunnxt.com",
        "addatimes.com", "www.addatimes.com"
    ));

    /** YouTube domains resolved and routed into the tunnel while youtubeBlockEnabled is set. */
    public static final HashSet<String> DEFAULT_YOUTUBE_APP_DOMAINS = new HashSet<>(Arrays.asList(
        "youtube.com", "www.youtube.com", "m.youtube.com",
        "youtu.be",
        "youtube-nocookie.com", "www.youtube-nocookie.com",
        "youtubei.googleapis.com",
        "ytimg.com", "i.ytimg.com", "s.ytimg.com", "yt3.ggpht.com",
        "youtube.googleapis.com",
        "googlevideo.com"
    ));

    /** elapsedRealtime of the last VPN consent launch (0 = none); blocks a second launch within 3 s. */
    public static long lastConsentLaunchElapsedMs = 0L;
    /** elapsedRealtime of the first consent request deferred in this outage (0 = none). */
    public static long consentDeferredSinceMs = 0L;

    /**
     * Non-null only while a bind attempt is live. A failed bind resets it to null so
     * bindAnchorService can try again, and onDestroy clears it before unbinding.
     */
    public IFamilyGuardAnchor anchorConnection;

    /**
     * Holds either the filtering thread ("ContentFilteringVpnThread") or the block-all thread
     * ("BlockAllVpnThread"). blockAllNeedsRestart tells them apart by name. Replacements interrupt
     * the old thread but never join it, so the old thread may still be running briefly.
     */
    public Thread vpnThread;
    /**
     * The tun descriptor. Null means no tunnel is up. updateStatus reads it to turn a claimed
     * "active" into "revoked", and run() treats null as a lost interface to re-establish.
     */
    public ParcelFileDescriptor vpnInterface;
    /**
     * A daemon thread replaced by each startDnsProxy call. run() restarts it when it has died,
     * except during block-all.
     */
    public Thread dnsProxyThread;
    /**
     * Assigned in onCreate before any listener or writer runs. Methods that write through it check
     * childUid first, and childUid is only set after this field.
     */
    public DatabaseReference rootRef;
    /**
     * Stays null when there is neither a signed-in user nor a cached UID. Every Firebase writer
     * and listener in this class returns early in that case.
     */
    public String childUid;
    /**
     * While true, connect() redirects to blockAll, reconnectVpn() does nothing, and
     * resolveStreamingIps skips its reconnect, so no path replaces the block tunnel with a
     * filtering one.
     */
    public boolean blockingAll = false;
    /**
     * Null until the first report, so the first reportInternetBlock call always writes. After that
     * only changes are written.
     */
    public Boolean lastInternetBlock = null;
    /**
     * Each IP becomes a /32 route with a history row looked up in extraRouteDomains. establishVpn
     * reads both collections under this set's lock, so writers should hold the same lock.
     */
    public final HashSet<String> extraRouteHosts = new HashSet<>();
    public final HashMap<String, String> extraRouteDomains = new HashMap<>();

    /**
     * Index of the current DNS tier, 0 to 2. reconnectVpn resets it to 0, and run() advances it
     * modulo 3 after three failed probes.
     */
    public int dnsProviderIndex = 0;
    /**
     * Switches tiers 0 and 1 to the strict resolver sets. applySchedules sets it from the active
     * preset and reconnects so the new servers take effect.
     */
    public boolean familyMode = false;
    /** The mode the advanced-safety settings ask for; familyMode returns to it when a schedule window ends. */
    public boolean advancedSafetyFamilyMode = false;
    /**
     * Count of consecutive failed probes in run(). A success resets it, and the third failure
     * switches the provider and resets it again.
     */
    public int dnsFailures = 0;

    public final CopyOnWriteArrayList<String> blockedDomains = new CopyOnWriteArrayList<>();

    /**
     * Every entry becomes a /32 route. establishVpn holds this set's lock while it also reads
     * blockedIpDomains, so both collections are guarded by this one lock.
     */
    public final HashSet<String> blockedIps = new HashSet<>();
    /** IP → domain mapping for browsing history rows. */
    public final HashMap<String, String> blockedIpDomains = new HashMap<>();

    /**
     * A single worker runs submitted tasks one at a time in order, so the three tasks queued in
     * onCreate never overlap. onDestroy shuts it down; tasks already queued still run, but nothing
     * new is accepted.
     */
    public final ExecutorService workers = Executors.newSingleThreadExecutor();

    // ── Activity buffers ──────────────────────────────────────────────────────
    public final ArrayList<Map<String, Object>> browsingHistoryBuffer = new ArrayList<>();

    // ── Feature schedules ────────────────────────────────────────────────────
    public final ArrayList<Map<String, Object>> schedules = new ArrayList<>();

    public volatile String latestPolicyValue = null;
    /** Extra IPs routed into the tunnel without a history row. */
    public final HashSet<String> additionalRouteIps = new HashSet<>();

    // ── YouTube daily limit ──────────────────────────────────────────────────
    public volatile int youtubeDailyLimitMinutes = 0;
    /**
     * Minutes counted today by trackYoutubeUsage. It resets to 0 when usageDate no longer matches
     * the current date.
     */
    public int youtubeUsageMinutes = 0;
    /**
     * Wall-clock time of the last trackYoutubeUsage call. A minute is counted only when the gap
     * since this value is at least 60 s.
     */
    public long lastYoutubeTickMs = 0L;
    /**
     * The date the YouTube counters belong to, in yyyy-MM-dd form. A mismatch with today resets
     * the counters.
     */
    public String usageDate = "";
    /**
     * Set once per day when usage reaches the limit, so the alert row is written only once. It is
     * cleared only on a date change.
     */
    public volatile boolean youtubeLimitExceeded = false;
    /**
     * Set before the Firebase read in fetchYoutubeUsage, so that read runs at most once per
     * service instance.
     */
    public volatile boolean youtubeUsageLoaded = false;
    /**
     * Usage value from the last flush. flushYoutubeUsage writes only when usage has grown past it,
     * apart from the zero-row case.
     */
    public int lastFlushedUsageMinutes = 0;
    /**
     * Together with remoteUsageDate, this lets flushYoutubeUsage write a zero row for a new day
     * only when the remote date is known to differ.
     */
    public volatile boolean remoteUsageKnown = false;
    public volatile String remoteUsageDate = null;

    /**
     * Preset of the schedule window last found active, or null. applySchedules acts only when this
     * value changes.
     */
    public String activePreset = null;

    // ── Streaming / YouTube selective blocklist flags ────────────────────────
    public volatile boolean streamingBlockEnabled = false;
    /**
     * Together with streamingBlockEnabled, this selects which domain lists resolveStreamingIps
     * resolves into resolvedBlockIps.
     */
    public volatile boolean youtubeBlockEnabled = false;

    /** Resolved IPs of the streaming / YouTube domains. Used by establishVpn() for routing. */
    public final HashSet<String> resolvedBlockIps = new HashSet<>();
    /** IP → domain mapping for browsing history rows. */
    public final HashMap<String, String> resolvedIpDomains = new HashMap<>();

    /**
     * All three handlers post to the main looper, so their tasks run one at a time on the main
     * thread, never on the tunnel thread.
     */
    public final Handler tokenHandler = new Handler(Looper.getMainLooper());
    public final Handler usageHandler = new Handler(Looper.getMainLooper());
    /**
     * Carries reassertTask and consentRequestTask. Each is removed before it is posted again, so
     * at most one of each is pending.
     */
    public final Handler vpnHandler = new Handler(Looper.getMainLooper());
    /** Epoch-millis when blockAll() was first called (0 = not in block-all). */
    public volatile long blockAllSince = 0L;
    /**
     * Reset along with blockAllSince by releaseBlockAll when connectivity is restored.
     */
    public int blockAllRetries = 0;

    // ── Exponential backoff for anchor re-binds ──────────────────────────────
    public final Handler backoffHandler = new Handler(Looper.getMainLooper());
    /** Current backoff delay in ms. Doubles on each retry from 250 ms up to 60 s. */
    public long backoffDelayMs = 0L;
    /** True when a backoff-scheduled retry is pending (prevents duplicate scheduling). */
    public boolean backoffScheduled = false;
    /**
     * Posted only by scheduleAnchorRebind on backoffHandler, and removed in onDestroy.
     */
    public final VpnDnsTask backoffTask = new VpnDnsTask(this, 4);

    // ── Periodic block-all reassertion and consent re-request ────────────────
    public final VpnPeriodicTask reassertTask = new VpnPeriodicTask(this, 4);
    /**
     * Posted 1 s ahead by deferConsentRequest. requestVpnConsent removes it before a launch, and
     * onDestroy removes it too.
     */
    public final VpnPeriodicTask consentRequestTask = new VpnPeriodicTask(this, 3);
    /** Last status written to Firebase via updateStatus(), so each new state is written once. */
    public String lastReportedStatus = null;
    /**
     * Every persistent listener added through listenToPath, paired with its query. Guarded by its
     * own lock because listeners are added and removed from different paths.
     */
    public final ArrayList<Pair<Query, ValueEventListener>> activeListeners = new ArrayList<>();

    /**
     * Leaves block-all and restores filtering. The order matters: clear the flag, persist the
     * unpaused state, cancel the reassertion, show the normal notification, then connect.
     */
    public static void releaseBlockAll(ContentFilteringVpnService service, String reason) {
        Log.w(TAG, "releaseBlockAll(" + reason + ") \u2014 restoring connectivity");
        // Must be cleared before connect() below, which would otherwise see the flag and go
        // straight back into blockAll.
        service.blockingAll = false;
        service.blockAllSince = 0L;
        service.blockAllRetries = 0;
        try {
            // Persisting internetPaused=false keeps a sticky restart or a new onCreate from
            // re-entering block-all from the cache. A failed write is ignored so connectivity is
            // still restored.
            service.getSharedPreferences("com.jalrenix.app.cache", MODE_PRIVATE).edit()
                    .putBoolean("internetPaused", false).apply();
        } catch (Exception ignored) {}
        // Cancels the 30-second reassertion that startBlockAll posts, so it cannot re-block after
        // the release.
        service.vpnHandler.removeCallbacks(service.reassertTask);
        service.showProtectionNotification();
        service.connect();
        // The block state report and the event log need a child UID. The tamper alert below is
        // sent whether or not one is set.
        if (service.childUid != null) {
            service.reportInternetBlock(false);
            String event = reason.startsWith("unconfirmed") ? "INTERNET_UNPAUSE_UNCONFIRMED" : "";
            AutostartHelper.setDegraded(service, service.childUid, event);
        }
        // Only releases whose reason starts with "unconfirmed" send this alert; the text quotes
        // the configured release time from pauseReleaseMinutes.
        if (reason.startsWith("unconfirmed")) {
            TamperAlerts.raiseTamperAlert(service, "pause_fail_open",
                    "Internet pause was released on the child's phone because it could not be confirmed with Guardly's servers for "
                    + ChildRemoteConfigFlags.getVpnBlockConfirmMinutes() + " minutes (safety release). Check the Internet control.");
        }
    }

    /** Resolves the streaming / YouTube domains and reconnects when the resolved IP set changed. */
    public static void resolveStreamingIps(ContentFilteringVpnService service) {
        // Builds fresh sets on every call. With both flags off they stay empty, which clears the
        // stored sets and, if they held IPs, triggers a reconnect that removes those routes.
        HashSet<String> ips = new HashSet<>();
        HashMap<String, String> ipDomains = new HashMap<>();
        if (service.streamingBlockEnabled) {
            for (String domain : DEFAULT_STREAMING_SITE_DOMAINS) {
                try {
                    // Each lookup blocks on the network. A domain that fails to resolve is skipped
                    // silently so the others are still collected.
                    InetAddress[] addresses = InetAddress.getAllByName(domain);
                    for (InetAddress address : addresses) {
                        String hostAddress = address.getHostAddress();
                        if (hostAddress != null && !hostAddress.isEmpty()) {
                            ips.add(hostAddress);
                            // An IP shared by several domains keeps only the domain looked up
                            // last, and HashSet iteration order is unspecified, so which domain
                            // wins is not fixed.
                            ipDomains.put(hostAddress, domain);
                        }
                    }
                } catch (Exception ignored) {}
            }
        }
        if (service.youtubeBlockEnabled) {
            for (String domain : DEFAULT_YOUTUBE_APP_DOMAINS) {
                try {
                    InetAddress[] addresses = InetAddress.getAllByName(domain);
                    for (InetAddress address : addresses) {
                        String hostAddress = address.getHostAddress();
                        if (hostAddress != null && !hostAddress.isEmpty()) {
                            // The YouTube list is resolved after the streaming list, so a YouTube
                            // domain overwrites a streaming domain mapped to the same IP.
                            ips.add(hostAddress);
                            ipDomains.put(hostAddress, domain);
                        }
                    }
                } catch (Exception ignored) {}
            }
        }
        boolean changed;
        // The swap happens under the resolvedBlockIps lock, the same lock establishVpn holds while
        // reading both collections, so a tunnel build never sees a half-replaced set.
        synchronized (service.resolvedBlockIps) {
            // Compared before clearing. Only the IP set counts, so a change that only remaps
            // domains to IPs does not cause a reconnect.
            changed = !service.resolvedBlockIps.equals(ips);
            service.resolvedBlockIps.clear();
            service.resolvedBlockIps.addAll(ips);
            service.resolvedIpDomains.clear();
            service.resolvedIpDomains.putAll(ipDomains);
        }
        ips.size();
        // Reconnects only when a filtering tunnel is up. During block-all the new set waits for
        // the next normal connect, which reads it then.
        if (changed && service.vpnInterface != null && !service.blockingAll) {
            service.reconnectVpn();
        }
    }

    /** Check if any schedule window is currently active and update activePreset accordingly. */
    public static void applySchedules(ContentFilteringVpnService service) {
        // With no schedules at all, no window is active and any preset is dropped below.
        ArrayList<Map<String, Object>> scheduleList = service.schedules;
        Calendar now = Calendar.getInstance();
        // Minutes since local midnight; for example, 21:30 gives 21 * 60 + 30 = 1290.
        int nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        String preset = null;
        for (Map<String, Object> schedule : scheduleList) {
            int start = parseTimeToMinutes((String) schedule.get("startTime"));
            int end = parseTimeToMinutes((String) schedule.get("endTime"));
            // Windows with start > end run over midnight.
            if (start >= 0 && end >= 0 && !(start <= end
                    ? nowMinutes < start || nowMinutes >= end
                    : nowMinutes < start && nowMinutes >= end)) {
                preset = (String) schedule.get("preset");
                break;
            }
        }
        // Acts only when the preset changes. "study" and "strict" turn familyMode on and any other
        // preset turns it off. The tunnel is rebuilt only when familyMode actually flips, because
        // that flip changes the tier 0 and 1 DNS servers.
        if (preset != null && !preset.equals(service.activePreset)) {
            service.activePreset = preset;
            boolean strict = "study".equals(preset) || "strict".equals(preset);
            if (strict != service.familyMode) {
                service.familyMode = strict;
                if (service.vpnInterface != null) {
                    service.reconnectVpn();
                }
            }
            return;
        }
        // With no active window activePreset is cleared, and familyMode goes back to what the
        // advanced-safety settings ask for, with a rebuild when that changes it.
        if (preset == null && service.activePreset != null) {
            service.activePreset = null;
            if (service.familyMode != service.advancedSafetyFamilyMode) {
                service.familyMode = service.advancedSafetyFamilyMode;
                if (service.vpnInterface != null) {
                    service.reconnectVpn();
                }
            }
        }
    }

    /** Counts one YouTube minute per call spaced at least a minute apart and alerts once at the daily limit. */
    public static void trackYoutubeUsage(ContentFilteringVpnService service) {
        // The date uses the device's default time zone with ASCII digits, so it matches the date
        // keys used by the usage reads and writes.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // The first call on a new day zeroes the count, the exceeded latch and the flushed mark
        // together.
        if (!today.equals(service.usageDate)) {
            service.usageDate = today;
            service.youtubeUsageMinutes = 0;
            service.youtubeLimitExceeded = false;
            service.lastFlushedUsageMinutes = 0;
        }
        long now = System.currentTimeMillis();
        // A minute is counted only when at least 60 s passed since the previous call. A shorter
        // gap still moves the reference forward, so calls 30 s apart never count: 0 s counts, 30 s
        // resets, and at 60 s only 30 s have passed. The very first call counts, because the
        // reference starts at 0.
        if (now - service.lastYoutubeTickMs >= 60000L) {
            service.youtubeUsageMinutes++;
            service.lastYoutubeTickMs = now;
            Objects.toString(service.youtubeDailyLimitMinutes > 0
                    ? Integer.valueOf(service.youtubeDailyLimitMinutes) : "\u221e");
            // A limit of 0 or less means no limit. The latch makes the alert fire once, the moment
            // the count first reaches the limit.
            if (service.youtubeDailyLimitMinutes > 0
                    && service.youtubeUsageMinutes >= service.youtubeDailyLimitMinutes
                    && !service.youtubeLimitExceeded) {
                service.youtubeLimitExceeded = true;
                Log.w(TAG, "YouTube daily limit exceeded (" + service.youtubeUsageMinutes + "/"
                        + service.youtubeDailyLimitMinutes + " min) \u2014 blocking YouTube");
                if (service.childUid != null) {
                    long timestamp = System.currentTimeMillis();
                    HashMap<String, Object> alert = new HashMap<>();
                    alert.put("type", "youtube_time_limit");
                    alert.put("timestamp", timestamp);
                    alert.put("usageMinutes", service.youtubeUsageMinutes);
                    alert.put("limitMinutes", service.youtubeDailyLimitMinutes);
                    alert.put("handled", Boolean.FALSE);
                    DatabaseReference alerts = service.rootRef.child("childs").child(service.childUid)
                            .child("contentAlerts");
                    (ChildRemoteConfigFlags.isStableEventIdsEnabled()
                            ? alerts.child(CacheKeys.buildKey(timestamp, "youtube_time_limit"))
                            : alerts.push()).setValue(alert);
                }
            }
        } else {
            service.lastYoutubeTickMs = now;
        }
    }

    /** Parse "HH:mm" or "h:mm AM/PM" to total minutes since midnight. Returns -1 on failure. */
    public static int parseTimeToMinutes(String time) {
        // Parsing examples: "9:05 pm" becomes "9:05" with PM set, giving 21 * 60 + 5 = 1265;
        // "12:00 AM" gives 0; "14:30" gives 870; "7" gives 420. A missing piece or non-numeric
        // text returns -1.
        if (time == null) return -1;
        boolean isPm;
        boolean isAm;
        int hour;
        int minute;
        try {
            time = time.trim().toUpperCase();
            isPm = time.contains("PM");
            isAm = time.contains("AM");
            time = time.replace("AM", "").replace("PM", "").trim();
            String[] parts = time.split(":");
            hour = Integer.parseInt(parts[0].trim());
            minute = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
        } catch (Exception e) {
            return -1;
        }
        // Hours and minutes are not range-checked, so "25:99" returns 1599. applySchedules rejects
        // only negative results.
        if (isPm && hour != 12) hour += 12;
        if (isAm && hour == 12) hour = 0;
        return hour * 60 + minute;
    }

    // ── reconnectVpn() does NOT join() — the old thread may block on I/O ─────

    public final void reconnectVpn() {
        // Does nothing during block-all, so a policy change cannot replace the block tunnel with a
        // filtering one.
        if (blockingAll) {
            return;
        }
        Thread thread = vpnThread;
        if (thread != null) {
            // The old thread is interrupted but not joined. It leaves its 5-minute sleep by
            // InterruptedException and then exits.
            thread.interrupt();
            vpnThread = null;
        }
        try {
            ParcelFileDescriptor tun = vpnInterface;
            if (tun != null) {
                tun.close();
                vpnInterface = null;
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot close VPN interface during reconnect", e);
        }
        // A rebuild always starts again from tier 0 with a clean failure count.
        dnsProviderIndex = 0;
        dnsFailures = 0;
        connect();
    }

    /** Remove all active Firebase listeners. */
    public final void removeFirebaseListeners() {
        synchronized (activeListeners) {
            for (Pair<Query, ValueEventListener> listener : activeListeners) {
                // Each removal is tried on its own, so one failure does not keep the rest
                // registered. The list is cleared regardless.
                try {
                    listener.first.removeEventListener(listener.second);
                } catch (Exception ignored) {}
            }
            activeListeners.clear();
        }
    }

    /** Puts rows of a failed history write back at the head of the buffer, capped at 500 rows. */
    public final void retainFailedHistory(List<Map<String, Object>> rows, Exception e) {
        // Failed rows go back to the head in their original order, ahead of rows logged since the
        // snapshot. The cap then drops from the head, so the re-queued rows are the first to go.
        // Example: 450 buffered plus 100 returned makes 550, and the 50 oldest re-queued rows are
        // dropped.
        if (rows != null && !rows.isEmpty()) {
            int dropped;
            synchronized (browsingHistoryBuffer) {
                browsingHistoryBuffer.addAll(0, rows);
                dropped = 0;
                while (browsingHistoryBuffer.size() > 500) {
                    browsingHistoryBuffer.remove(0);
                    dropped++;
                }
            }
            LogUtils.appendAndLog(new StringBuilder("browsingHistory flush FAILED, retained ").append(rows.size())
                    .append(" row(s) for retry")
                    .append(dropped > 0 ? androidx.activity.result.LogAndTextHelpers.concatWithNumber(", dropped ", dropped, " oldest at cap") : "")
                    .append(": "),
                    e != null ? e.getMessage() : "unknown", TAG);
        }
    }

    /** Schedules a retry of the anchor bind with exponential backoff. */
    public final void scheduleAnchorRebind() {
        // Only one retry may be pending. Delays run 250, 500, 1000 ms and so on, doubling, up to
        // 60000 ms. backoffDelayMs is never reset here, so later schedules continue from the last
        // delay.
        if (backoffScheduled) {
            return;
        }
        backoffScheduled = true;
        long delay = 250L;
        if (backoffDelayMs >= 250L) {
            delay = Math.min(backoffDelayMs * 2L, 60000L);
        }
        backoffDelayMs = delay;
        backoffHandler.postDelayed(backoffTask, delay);
    }

    public final void showProtectionNotification() {
        // Tapping the notification opens ChildSignedInActivity. It uses the same id (28) as
        // startBlockAll's notification, so it replaces the block-all one.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, ChildSignedInActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, "com.jalrenix.app.utils.CHANNEL_ID")
                .setSmallIcon(com.jalrenix.app.kids.R.drawable.ic_kidsafe)
                .setContentTitle("Protection Active")
                .setContentText("Content filtering is running.")
                .setContentIntent(contentIntent)
                .build();
        if (Build.VERSION.SDK_INT >= 34) {
            NewerPlatformApiCalls.startVpnForeground(this, notification);
        } else {
            // Below API 34 the service goes to the foreground directly with id 28.
            startForeground(28, notification);
        }
    }

    public final void startDnsProxy(String[] primaryDns) {
        // Only one proxy thread runs. The previous one is interrupted before a new one starts, and
        // it is not joined.
        Thread thread = dnsProxyThread;
        if (thread != null) {
            thread.interrupt();
            dnsProxyThread = null;
        }
        // No proxy is started without a tunnel. If establish failed, run() retries the proxy on
        // its next health check once a tunnel exists.
        if (vpnInterface == null) {
            return;
        }
        // The proxy gets only the first server of the tier.
        String upstream = primaryDns.length > 0 ? primaryDns[0] : "1.1.1.3";
        dnsProxyThread = new Thread(new androidx.appcompat.widget.FilteringDnsProxy(12, this, upstream), "DnsProxyThread");
        dnsProxyThread.setDaemon(true);
        dnsProxyThread.start();
    }

    public final void fetchYoutubeUsage() {
        // The read runs once per instance, with the date captured now passed to the listener along
        // with the service.
        if (childUid != null && !youtubeUsageLoaded) {
            youtubeUsageLoaded = true;
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            rootRef.child("childs").child(childUid).child("youtubeUsage").child(today).child("usageMinutes")
                    .addListenerForSingleValueEvent(new SnapshotDispatchListener(9, this, today));
        }
        // The 5-minute task is posted on every call, even when the read above was skipped.
        usageHandler.postDelayed(new VpnPeriodicTask(this, 5), 300000L);
    }

    /**
     * Register a Firebase listener and track it for cleanup on shutdown.
     * All persistent listeners must use this so they can be removed in onDestroy.
     */
    public final void listenToPath(DatabaseReference ref, PolicyValueListener listener) {
        ref.addValueEventListener(listener);
        // Tracked under the same lock that removeFirebaseListeners takes, so a registration cannot
        // slip past a removal in progress.
        synchronized (activeListeners) {
            activeListeners.add(new Pair<Query, ValueEventListener>(ref, listener));
        }
    }

    public final void updateStatus(String status) {
        // A claimed "active" becomes "revoked" when the tunnel-truth flag is on (default true), no
        // tun interface is held, and TunnelDetector can detect. This stops a failed establish from
        // being reported as protection.
        if ("active".equals(status) && ChildRemoteConfigFlags.getFlag("child_vpn_tunnel_truth", true)
                && vpnInterface == null && TunnelDetector.canDetect()) {
            Log.w(TAG, "updateStatus(active) suppressed \u2014 no tun interface is up, reporting revoked");
            status = "revoked";
        }
        // Writes only when the status differs from the last one written and
        // AutostartHelper.passesWriteGate allows it within a 24-hour window (86400000 ms).
        // lastReportedStatus changes only when a write happens, so a suppressed status can be
        // tried again.
        if (childUid != null && !status.equals(lastReportedStatus)
                && AutostartHelper.passesWriteGate(this, "vpnState." + childUid, status, 86400000L)) {
            lastReportedStatus = status;
            HashMap<String, Object> update = new HashMap<>();
            update.put("protectionState", status);
            update.put("lastSyncAt", System.currentTimeMillis());
            // Only "backup_active" also stamps when the provider switched.
            if (status.equals("backup_active")) {
                update.put("lastProviderSwitchAt", System.currentTimeMillis());
            }
            // updateChildren merges just these keys and leaves the rest of contentFilteringStatus
            // untouched.
            rootRef.child("childs").child(childUid).child("contentFilteringStatus").updateChildren(update);
        }
    }

    public final void bindAnchorService() {
        // Binds only in the :vpn process and only when no bind is already held.
        if (anchorConnection == null && CachedPreferences.loadFlag(this)) {
            anchorConnection = new IFamilyGuardAnchor(this);
            boolean bound;
            try {
                bound = bindService(new Intent(this, KeepAliveAnchorService.class), anchorConnection,
                        Context.BIND_AUTO_CREATE);
            } catch (Throwable t) {
                androidx.activity.result.LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("main-process anchor bind failed: "), TAG);
                bound = false;
            }
            // Both a false result and a thrown error count as failure. The field is reset so the
            // retry can bind again, and the retry is spaced by scheduleAnchorRebind's backoff.
            if (!bound) {
                anchorConnection = null;
                scheduleAnchorRebind();
            }
        }
    }

    // ── Block-all: the thread owns the establish ─────────────────────────────

    public final void blockAll(long delayMs) {
        // Does not set blockingAll itself; startBlockAll and connect's redirect both rely on it
        // already being set.
        boolean hadTunnel = true;
        long startDelay = 0L;
        // Only the first call of a block period stamps the start time and reports the block. Later
        // calls keep both.
        if (blockAllSince == 0L) {
            blockAllSince = System.currentTimeMillis();
            reportInternetBlock(true);
        }
        Thread thread = vpnThread;
        if (thread == null && vpnInterface == null) {
            hadTunnel = false;
        }
        // The start delay applies only when a tunnel or thread existed. Example: blockAll(1000)
        // with a filtering tunnel up waits 1000 ms; with nothing running it starts at once.
        if (delayMs > 0L) {
            startDelay = hadTunnel ? delayMs : 0L;
        }
        if (thread != null) {
            thread.interrupt();
            vpnThread = null;
        }
        ParcelFileDescriptor tun = vpnInterface;
        if (tun != null) {
            try {
                tun.close();
            } catch (Exception ignored) {}
            vpnInterface = null;
        }
        // The thread name matters: blockAllNeedsRestart uses it to recognise the block-all thread.
        vpnThread = new Thread(new DelayedTask(this, startDelay, 0), "BlockAllVpnThread");
        vpnThread.start();
    }

    /** True when no block-all thread is alive, or its tunnel is present but reported down. */
    public final boolean blockAllNeedsRestart() {
        // The name check matters because vpnThread may be the filtering thread.
        Thread t = vpnThread;
        boolean threadAlive = t != null && t.isAlive()
                && "BlockAllVpnThread".equals(t.getName());
        boolean tunPresent = vpnInterface != null;

        // The tunnel state is queried only when both the thread and the tun exist. Alive with no
        // tun means no restart; a dead thread means restart; alive with a tun reported DOWN means
        // restart; UNKNOWN means no restart.
        NetworkState tunnelState = threadAlive && tunPresent ? TunnelDetector.detectTunnel() : NetworkState.UNKNOWN;
        return !threadAlive || (tunPresent && tunnelState == NetworkState.DOWN);
    }

    // In the :vpn process, preference reads go through CachedPreferences.
    @Override
    public final SharedPreferences getSharedPreferences(String name, int mode) {
        // Before the base context is attached, getBaseContext() is null and the platform
        // preferences are used. Every preference read and write in this class goes through here.
        if (getBaseContext() != null && CachedPreferences.loadFlag(this)) {
            return CachedPreferences.getInstance(getBaseContext(), name);
        }
        return super.getSharedPreferences(name, mode);
    }

    // ── DNS probe — uses the currently-assigned tier DNS server ──────────────

    public final boolean probeDnsServer(String dnsServerIp) {
        // A plain TCP connect to port 53 with a 5 s timeout. No DNS query is sent, so "true" only
        // means the port accepted the connection.
        java.net.Socket probe = null;
        try {
            probe = new java.net.Socket();
            // protect() keeps the probe socket out of this app's own tunnel, so it tests the real
            // network path to the resolver.
            protect(probe);
            probe.connect(new java.net.InetSocketAddress(dnsServerIp, 53), 5000);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (probe != null) { try { probe.close(); } catch (Exception ignored) {} }
        }
    }

    // ── Create VPN TUN interfaces ────────────────────────────────────────────

    public final void establishBlockAllVpn() throws Exception {
        VpnService.Builder builder = new VpnService.Builder();
        try {
            // If the app cannot exclude itself, it refuses to establish, so it keeps network
            // access to recover. The event is logged and the exception goes to the caller.
            ParentalControlUtils.configureBlockAllVpn(builder, getPackageName());
        } catch (Exception e) {
            androidx.activity.result.LogAndTextHelpers.logError(e,
                    new StringBuilder("Block-all: cannot exclude self \u2014 refusing to blackhole (would deadlock recovery): "),
                    TAG);
            String uid = childUid;
            if (uid != null) {
                AutostartHelper.setDegraded(this, uid, "BLOCKALL_EXCLUDE_FAILED");
            }
            throw new Exception("block-all self-exclusion failed");
        }
        // establish() returns null when VPN consent is missing, which leaves vpnInterface null.
        if ((vpnInterface = builder.establish()) == null) {
            Log.e(TAG, "Block-all VPN establish() returned null");
        }
    }

    public final void establishVpn(String[] dnsServers) {
        VpnService.Builder builder = new VpnService.Builder();
        builder.setSession("ContentFilteringVpn");
        // The tunnel gets a single /32 address.
        builder.addAddress("10.0.0.2", 32);
        // Apps may still bind their sockets to the underlying network outside the tunnel.
        builder.allowBypass();
        builder.addDnsServer("10.0.0.1");
        for (String dnsServer : dnsServers) {
            builder.addDnsServer(dnsServer);
        }
        builder.addRoute("10.0.0.1", 32);
        builder.addRoute("198.51.100.1", 32);
        // For each IP: add a /32 route, then buffer one history row per domain per build (marked
        // blocked). A bad address throws from addRoute and is caught per IP, so one entry cannot
        // stop the build. Every rebuild logs again, limited only by logBrowsingEvent's 30 s check.
        synchronized (blockedIps) {
            HashSet<String> logged = new HashSet<>();
            for (String ip : blockedIps) {
                try {
                    builder.addRoute(ip, 32);
                    String domain = blockedIpDomains.get(ip);
                    if (domain != null && !logged.contains(domain)) {
                        logBrowsingEvent(domain, true);
                        logged.add(domain);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Could not add route for blocked IP " + ip + ": " + e.getMessage());
                }
            }
            if (!blockedIps.isEmpty()) {
                blockedIps.size();
            }
        }
        // Same routing and one-row-per-domain logging as above, for the extra hosts. Failures are
        // swallowed without logging.
        synchronized (extraRouteHosts) {
            HashSet<String> logged = new HashSet<>();
            for (String ip : extraRouteHosts) {
                try {
                    builder.addRoute(ip, 32);
                    String domain = extraRouteDomains.get(ip);
                    if (domain != null && !logged.contains(domain)) {
                        logBrowsingEvent(domain, true);
                        logged.add(domain);
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        }
        // The IPs collected by resolveStreamingIps, read under the same lock it uses for the swap.
        synchronized (resolvedBlockIps) {
            HashSet<String> logged = new HashSet<>();
            for (String ip : resolvedBlockIps) {
                try {
                    builder.addRoute(ip, 32);
                    String domain = resolvedIpDomains.get(ip);
                    if (domain != null && !logged.contains(domain)) {
                        logBrowsingEvent(domain, true);
                        logged.add(domain);
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        }
        // Public resolvers are routed into the tunnel so apps cannot skip the filtering DNS.
        builder.addRoute("8.8.8.8", 32);
        builder.addRoute("8.8.4.4", 32);
        builder.addRoute("1.1.1.1", 32);
        builder.addRoute("1.0.0.1", 32);
        builder.addRoute("9.9.9.9", 32);
        builder.addRoute("149.112.112.112", 32);
        // Routed only, with no history row.
        synchronized (additionalRouteIps) {
            for (String ip : additionalRouteIps) {
                try {
                    builder.addRoute(ip, 32);
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        }
        if (Build.VERSION.SDK_INT >= 29) {
            NewerPlatformApiCalls.setNotMetered(builder);
        }
        BuilderCompat.configure(builder);
        // This app, Play services and the telephony / dialer stack stay outside the tunnel.
        String[] excludedPackages = {getPackageName(), "com.google.android.gms", "com.android.phone",
                "com.android.server.telecom", "com.android.dialer", "com.google.android.dialer",
                "com.samsung.android.dialer", "com.android.contacts", "com.bbk.telephony",
                "com.mediatek.telephony", "com.qualcomm.qti.telephonyservice", "com.android.providers.telephony"};
        // The bound is fixed at 12 and must match the array length above. Packages not installed
        // throw NameNotFoundException and are skipped.
        for (int i = 0; i < 12; i++) {
            String packageName = excludedPackages[i];
            try {
                builder.addDisallowedApplication(packageName);
            } catch (PackageManager.NameNotFoundException ignored) {}
        }
        try {
            // The financial exclusion is on unless the flag (default true) is off. Any failure
            // while listing the packages is logged and skipped, and the tunnel is still
            // established.
            if (ChildRemoteConfigFlags.getFlag("child_vpn_financial_bypass", true)) {
                for (String packageName : (ArrayList<String>) KeepAliveManager.financialPackages(this)) {
                    try {
                        builder.addDisallowedApplication(packageName);
                    } catch (Exception ignored) {}
                }
            }
        } catch (Throwable t) {
            androidx.activity.result.LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("P3 financial split-tunnel skipped (non-fatal): "),
                    TAG);
        }
        // A null result leaves vpnInterface null. run() still reports "active", and updateStatus
        // turns that into "revoked" when it can detect the tunnel.
        if ((vpnInterface = builder.establish()) == null) {
            Log.e(TAG, "VPN establish() returned null \u2014 VPN permission may not be granted");
        }
    }

    // ── connect() OWNS its thread entirely ───────────────────────────────────

    public final void connect() {
        // With a 1000 ms delay, a running tunnel stays in place a second longer before the block
        // tunnel replaces it.
        if (blockingAll) {
            Log.w(TAG, "connect() called while isBlockingAll=true \u2014 redirecting to blockAll()");
            blockAll(1000L);
            return;
        }
        // The old thread and tunnel are torn down before the new thread starts, so only one
        // filtering thread owns vpnInterface.
        Thread thread = vpnThread;
        if (thread != null) {
            thread.interrupt();
            vpnThread = null;
        }
        ParcelFileDescriptor tun = vpnInterface;
        if (tun != null) {
            try {
                tun.close();
            } catch (Exception ignored) {}
            vpnInterface = null;
        }
        vpnThread = new Thread(this, "ContentFilteringVpnThread");
        vpnThread.start();
    }

    /** Retries the consent request in a second; the first deferral of an outage is logged. */
    public final void deferConsentRequest(String reason) {
        boolean firstDeferral;
        // The static deferral fields are shared with requestVpnConsent, hence the class lock. Only
        // the first deferral stamps the time, so the later launch can report the total wait.
        synchronized (ContentFilteringVpnService.class) {
            firstDeferral = consentDeferredSinceMs == 0L;
            if (firstDeferral) {
                consentDeferredSinceMs = SystemClock.elapsedRealtime();
            }
        }
        if (firstDeferral) {
            LogUtils.concatAndLog("R7e: VPN consent request deferred \u2014 ", reason,
                    " (the dialer / in-call screen is never covered; the pause hold keeps holding; R7DV-D2)", TAG);
        }
        // Remove-then-post keeps a single retry pending 1 s out. Example: first deferred at
        // elapsed 10000 and launched at 13000 gives a reported deferral of 3000 ms.
        vpnHandler.removeCallbacks(consentRequestTask);
        vpnHandler.postDelayed(consentRequestTask, 1000L);
    }

    public final void stopVpn() {
        Thread thread = vpnThread;
        if (thread != null) {
            // Interrupted without a join; the thread exits on its own.
            thread.interrupt();
            vpnThread = null;
        }
        try {
            ParcelFileDescriptor tun = vpnInterface;
            if (tun != null) {
                tun.close();
                vpnInterface = null;
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot close VPN interface", e);
        }
        // stopForeground(true) also removes the notification.
        stopForeground(true);
    }

    public final void startBlockAll() {
        // The previous flag decides below whether a new block thread is needed. The flag is set
        // first so any concurrent connect() redirects to blockAll.
        boolean wasBlocking = blockingAll;
        blockingAll = true;
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, ChildSignedInActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, "com.jalrenix.app.utils.CHANNEL_ID")
                .setSmallIcon(com.jalrenix.app.kids.R.drawable.ic_kidsafe)
                .setContentTitle("Protection Active")
                .setContentText("Content filtering is running.")
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setPriority(1)
                .build();
        // Same id (28) as the normal notification, but ongoing and at a higher priority, so it
        // replaces the normal one.
        if (Build.VERSION.SDK_INT >= 34) {
            NewerPlatformApiCalls.startVpnForeground(this, notification);
        } else {
            startForeground(28, notification);
        }
        // Repeated BLOCK_ALL requests leave a healthy block tunnel alone. A rebuild happens only
        // on entry into block-all or when the block thread is dead or its tunnel is down.
        if (!wasBlocking || blockAllNeedsRestart()) {
            blockAll(1000L);
        }
        // Every call pushes the reassertion 30 s out, so there is only ever one pending.
        vpnHandler.removeCallbacks(reassertTask);
        vpnHandler.postDelayed(reassertTask, 30000L);
    }

    public final void flushBrowsingHistory() {
        if (childUid == null) {
            return;
        }
        ArrayList<Map<String, Object>> rows;
        // The buffer is snapshotted and cleared under its lock, so events logged during the write
        // go into an empty buffer. The full snapshot is handed to the failure listener.
        synchronized (browsingHistoryBuffer) {
            if (browsingHistoryBuffer.isEmpty()) {
                return;
            }
            rows = new ArrayList<>(browsingHistoryBuffer);
            browsingHistoryBuffer.clear();
        }
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // Rows are filed under the date of the flush, not the date each row was logged.
        DatabaseReference historyRef = rootRef.child("childs").child(childUid).child("browsingHistory").child(today);
        // In aggregated mode each key from aggregateHistory becomes a child path with domain,
        // blocked and timestamp fields, plus category when present, all sent in one multi-path
        // update.
        if (ChildRemoteConfigFlags.getFlag("child_block_event_aggregate", true)) {
            LinkedHashMap aggregated = ParentalControlUtils.aggregateHistory(rows);
            if (!aggregated.isEmpty()) {
                HashMap<String, Object> updates = new HashMap<>();
                for (Map.Entry entry : (Set<Map.Entry>) aggregated.entrySet()) {
                    String key = (String) entry.getKey();
                    AggregatedHistoryEntry value = (AggregatedHistoryEntry) entry.getValue();
                    updates.put(androidx.activity.result.LogAndTextHelpers.concat(key, "/domain"), value.domain);
                    updates.put(key + "/blocked", value.blocked);
                    updates.put(key + "/timestamp", value.timestamp);
                    if (value.category != null) {
                        updates.put(androidx.activity.result.LogAndTextHelpers.concat(key, "/category"), value.category);
                    }
                }
                historyRef.updateChildren(updates).addOnFailureListener(new HistoryFlushFailureListener(this, rows, 0));
            }
            rows.size();
            aggregated.size();
            return;
        }
        HashMap<String, Object> updates = new HashMap<>();
        for (Map<String, Object> row : rows) {
            // push() creates the keys locally without a round trip. A row whose key comes back
            // null is left out of the update.
            String key = historyRef.push().getKey();
            if (key != null) {
                updates.put(key, row);
            }
        }
        if (!updates.isEmpty()) {
            historyRef.updateChildren(updates).addOnFailureListener(new HistoryFlushFailureListener(this, rows, 1));
        }
        rows.size();
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        // The anchor is bound first, before any preference or Firebase work.
        bindAnchorService();

        // Paused per the cached flag: block before any Firebase set-up.
        if (CachedPreferences.loadFlag(this)) {
            try {
                SharedPreferences cachedState = getSharedPreferences("com.jalrenix.app.cache", MODE_PRIVATE);
                boolean pausedCached = cachedState.getBoolean("internetPaused", false);
                String cachedChildUid = ParentalControlUtils.cachedChildUid(this);
                if (pausedCached && cachedChildUid != null && !cachedChildUid.isEmpty()) {
                    Log.w(TAG, "onCreate (:vpn): cached internetPaused=true \u2014 block tunnel before Firebase set-up");
                    startBlockAll();
                }
            } catch (Throwable t) {
                androidx.activity.result.LogAndTextHelpers.logNonFatalWarning(t,
                        new StringBuilder("onCreate (:vpn): early cached-pause block failed: "), TAG);
            }
        }

        getSharedPreferences("com.jalrenix.app.cache", MODE_PRIVATE).edit()
                .putBoolean("vpnServiceRunning", true).apply();

        // The three tasks run one after another on the single worker, in this order.
        workers.submit(new VpnDnsTask(this, 0));
        workers.submit(new VpnDnsTask(this, 1));
        workers.submit(new VpnDnsTask(this, 2));

        // Assigned before the listen methods below, which all build paths from it.
        rootRef = FirebaseDatabase.getInstance().getReference("users");

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // With a signed-in user the child UID is resolved from that user, the listeners and usage
        // tasks start, and a 4-hour token task is posted. The cached-UID branch below does the
        // same except for the token task.
        if (user != null) {
            childUid = ParentalControlUtils.reconcileUid(this, user.getUid());
            listenAdvancedSafety();
            listenContentPolicy();
            listenCustomRules();
            listenSchedules();
            listenYoutubeLimit();
            usageHandler.postDelayed(new VpnPeriodicTask(this, 1), 1800000L);
            fetchYoutubeUsage();
            tokenHandler.postDelayed(new VpnPeriodicTask(this, 0), 14400000L);
        } else {
            String cached = ParentalControlUtils.reconcileUid(this, null);
            if (cached != null) {
                childUid = cached;
                listenAdvancedSafety();
                listenContentPolicy();
                listenCustomRules();
                listenSchedules();
                listenYoutubeLimit();
                usageHandler.postDelayed(new VpnPeriodicTask(this, 1), 1800000L);
                fetchYoutubeUsage();
                Log.w(TAG, "Firebase auth null in onCreate \u2014 using cached UID: " + AppHealthUtils.describeUid(cached));
            } else {
                Log.e(TAG, "No Firebase user and no cached UID \u2014 VPN policies will not load");
            }
        }
        // A block started from the cache above is reported once a child UID is known.
        if (blockingAll) {
            reportInternetBlock(true);
        }
    }

    @Override
    public final void onDestroy() {
        Log.w(TAG, "onDestroy: ContentFilteringVpnService is being destroyed!");
        // Backoff is cancelled first so no anchor rebind fires during teardown. The field is
        // cleared before unbinding, so nothing sees a connection that is going away.
        backoffHandler.removeCallbacks(backoffTask);
        backoffScheduled = false;
        IFamilyGuardAnchor connection = anchorConnection;
        anchorConnection = null;
        if (connection != null) {
            try {
                unbindService(connection);
            } catch (Throwable ignored) {}
        }
        removeFirebaseListeners();
        vpnHandler.removeCallbacks(reassertTask);
        vpnHandler.removeCallbacks(consentRequestTask);
        // Resets the deferral under the same class lock that requestVpnConsent and
        // deferConsentRequest use.
        synchronized (ContentFilteringVpnService.class) {
            consentDeferredSinceMs = 0L;
        }
        try {
            // Schedules a broadcast to HeartbeatAlarmReceiver 5 s from now (wall clock) as a
            // restart path after destruction. Failures are logged only.
            AlarmManager alarmManager = (AlarmManager) getSystemService("alarm");
            if (alarmManager != null) {
                PendingIntent restartIntent = PendingIntent.getBroadcast(this, 9997,
                        HeartbeatAlarmReceiver.createIntent(this), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                long triggerAt = System.currentTimeMillis() + 5000L;
                if (Build.VERSION.SDK_INT >= 23) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, restartIntent);
                } else {
                    alarmManager.setExact(0, triggerAt, restartIntent);
                }
                Log.w(TAG, "Scheduled VPN emergency restart alarm in 5 seconds");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to schedule VPN restart alarm", e);
        }
        getSharedPreferences("com.jalrenix.app.cache", MODE_PRIVATE).edit()
                .putBoolean("vpnServiceRunning", false).apply();
        // History and usage are flushed while childUid and rootRef are still set and before the
        // tunnel is closed.
        flushBrowsingHistory();
        flushYoutubeUsage();
        stopVpn();
        // The final status is "offline" when the filtering tunnel feature is on, otherwise
        // "app_filter". The same-value check in updateStatus can still skip it.
        updateStatus(ChildRemoteConfigFlags.isVpnDnsFilterTunnelEnabled() ? "offline" : "app_filter");
        workers.shutdown();
        tokenHandler.removeCallbacksAndMessages(null);
        usageHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public final void onRevoke() {
        Log.w(TAG, "VPN permission revoked \u2014 attempting to notify and recover");
        // The pause is held only when block-all is active and the pause-hold flag is on. In that
        // case vpnServiceRunning stays true.
        boolean holdPause = blockingAll && ChildRemoteConfigFlags.getFlag("child_pause_hold", true);
        if (!holdPause) {
            getSharedPreferences("com.jalrenix.app.cache", MODE_PRIVATE).edit()
                    .putBoolean("vpnServiceRunning", false).apply();
        }
        // The system has already taken the tunnel, so the references are dropped without closing;
        // the tunnel thread is interrupted first.
        vpnInterface = null;
        Thread revokedThread = vpnThread;
        if (revokedThread != null) {
            revokedThread.interrupt();
        }
        vpnThread = null;
        updateStatus("revoked");
        if (childUid != null) {
            HashMap<String, Object> tamper = new HashMap<>();
            tamper.put("vpnRevoked", Boolean.TRUE);
            tamper.put("vpnRevokedAt", System.currentTimeMillis());
            rootRef.child("childs").child(childUid).child("tamperStatus").updateChildren(tamper);
        }
        if (holdPause) {
            boolean consentLost = false;
            try {
                // prepare() returning an intent means this app no longer holds VPN consent. A null
                // result means consent is still held and another VPN took over. Errors count as
                // consent still held.
                if (VpnService.prepare(this) != null) {
                    consentLost = true;
                }
            } catch (Throwable ignored) {}
            if (consentLost) {
                Log.w(TAG,
                        "D45-b: VPN revoked while paused and our consent is GONE (Forget VPN) \u2014 alerting accurately, holding the notice screen, re-requesting consent");
                ForeignVpnGuard.sendAlert(this, "consent_lost",
                        "Internet pause is on, but the VPN permission Guardly needs for it was removed or refused on the child's phone. The phone is held on a protection screen until the permission is given again; emergency calls and calls to you still work.");
                try {
                    if (ChildRemoteConfigFlags.getFlag("child_pause_hold", true)) {
                        Context appContext = getApplicationContext() != null ? getApplicationContext() : this;
                        long now = System.currentTimeMillis();
                        boolean interactive = ((android.os.PowerManager) appContext.getSystemService(Context.POWER_SERVICE)).isInteractive();
                        // Shows the notice screen only when shouldShowNotice allows it, given the
                        // last notice time and whether the device is interactive. The time is
                        // recorded before launching.
                        if (AutostartHelper.isBlockSettled(now, ForeignVpnGuard.lastNoticeAt, interactive)) {
                            ForeignVpnGuard.lastNoticeAt = now;
                            Intent intent = new Intent(appContext, ForeignVpnBlockActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            intent.putExtra("com.jalrenix.app.extra.CONSENT_LOST_ALERTED", true);
                            appContext.startActivity(intent);
                            Log.w("ForeignVpnGuard", "D45-b: consent lost while paused \u2014 notice screen shown");
                        }
                    }
                } catch (Throwable t) {
                    androidx.activity.result.LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("D45-b: notice screen failed: "),
                            "ForeignVpnGuard");
                }
                // Returning here skips super.onRevoke so the service stays alive while consent is
                // requested again.
                requestVpnConsent();
                return;
            }
            // Repeated take-overs back off the re-assertion: 0 ms, then 1 s, then 5 s.
            long now = System.currentTimeMillis();
            // The current take-over is recorded only after the count is read. Example: a third
            // take-over sees 2 recent ones and posts with 0 ms; a seventh sees 6 and waits 5000
            // ms.
            int recentRetakes = ForeignVpnGuard.countRecentEvents(now);
            long delay;
            if (recentRetakes < 3) {
                delay = 0L;
            } else if (recentRetakes < 6) {
                delay = 1000L;
            } else {
                delay = 5000L;
            }
            ForeignVpnGuard.recordEvent(now);
            Log.w(TAG, "D42: VPN taken while internet is paused \u2014 re-asserting the block in " + delay
                    + " ms (service kept alive)");
            vpnHandler.postDelayed(new VpnDnsTask(this, 3), delay);
            ForeignVpnGuard.sendAlert(this, "paused_retake",
                    "Another VPN app tried to get around Internet pause. Guardly took the internet block back.");
            return;
        }
        // The base revoke handling runs only when the pause is not being held.
        super.onRevoke();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is a sticky restart by the system. It is treated as CONNECT only when a
        // child UID is known; otherwise nothing starts.
        if (intent == null && childUid != null) {
            Log.w(TAG, "onStartCommand: sticky restart (null intent) \u2014 handling as CONNECT");
            intent = new Intent(CONNECT_ACTION);
        }
        if (intent != null && intent.getBooleanExtra("vr2d1c_deadman", false)) {
            Log.w(TAG, "VR2-D1c: start from the :vpn dead-man slot (" + intent.getAction() + ")");
        }
        if (intent != null) {
            // STOP clears block-all before stopping, so a later restart does not redirect into
            // block-all. START_STICKY is still returned.
            if (STOP_ACTION.equals(intent.getAction())) {
                blockingAll = false;
                stopVpn();
                updateStatus("offline");
                return START_STICKY;
            }
            if (BLOCK_ALL_ACTION.equals(intent.getAction())) {
                startBlockAll();
            } else if (CONNECT_ACTION.equals(intent.getAction())) {
                boolean paused = getSharedPreferences("com.jalrenix.app.cache", MODE_PRIVATE)
                        .getBoolean("internetPaused", false);
                // When the sender's paused flag disagrees with the local read, the sender's value
                // wins and is saved, so the next read agrees with it.
                if (intent.hasExtra("com.jalrenix.app.PAUSED_STATE")) {
                    boolean senderPaused = intent.getBooleanExtra("com.jalrenix.app.PAUSED_STATE", paused);
                    if (senderPaused != paused) {
                        Log.w(TAG, "R3GC-D2: trusting the sender's internetPaused=" + senderPaused
                                + " over the stale local read " + paused
                                + " (reason: main-process transition start outruns the disk re-read)");
                        getSharedPreferences("com.jalrenix.app.cache", MODE_PRIVATE).edit()
                                .putBoolean("internetPaused", senderPaused).apply();
                        paused = senderPaused;
                    }
                }
                // Unpaused: the flag is cleared before connect(), which would otherwise redirect
                // to blockAll. Unknown actions fall through to START_STICKY.
                if (paused) {
                    startBlockAll();
                } else {
                    blockingAll = false;
                    showProtectionNotification();
                    connect();
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public final void onTaskRemoved(Intent intent) {
        try {
            // Before the task goes away, schedules a keep-alive action (request code 9907) to fire
            // after 1000 ms.
            KeepAliveManager.scheduleAction(this, "com.jalrenix.ACTION_KEEPALIVE_SOON", 9907, Math.max(1000L, 1000L));
        } catch (Throwable ignored) {}
        super.onTaskRemoved(intent);
    }

    /** Writes today's YouTube usage once per minute value, or a zero row on a new day. */
    public final void flushYoutubeUsage() {
        if (childUid == null) {
            return;
        }
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // The key pairs today's date with the minute count, for example the date followed by
        // "#42", so each value is written at most once per day.
        String entryKey = today + "#" + youtubeUsageMinutes;
        int usage = youtubeUsageMinutes;
        int flushed = lastFlushedUsageMinutes;
        boolean known = remoteUsageKnown;
        String remoteDate = remoteUsageDate;
        if (flushedUsageEntries.contains(entryKey)) {
            return;
        }
        boolean resetDay;
        // Written when usage grew since the last flush, or as a zero row when nothing has been
        // counted yet and the remote record is known to belong to another date. Every other case
        // returns without writing.
        if (usage > flushed) {
            resetDay = false;
        } else if (usage == 0 && flushed == 0 && known && today != null && !today.equals(remoteDate)) {
            resetDay = true;
        } else {
            return;
        }
        // add() on the concurrent set both checks and marks, so two racing callers cannot both
        // write the same key.
        if (!flushedUsageEntries.add(entryKey)) {
            return;
        }
        int minutes = resetDay ? 0 : youtubeUsageMinutes;
        HashMap<String, Object> update = new HashMap<>();
        update.put("usageMinutes", minutes);
        update.put("limitMinutes", youtubeDailyLimitMinutes);
        update.put("limitExceeded", youtubeLimitExceeded);
        update.put("lastUpdated", System.currentTimeMillis());
        // The success listener receives the reset flag, date, minutes and key; the failure
        // listener receives the key and minutes.
        rootRef.child("childs").child(childUid).child("youtubeUsage").child(today).updateChildren(update)
                .addOnSuccessListener(new LatestValueSuccessListener(this, resetDay, today, minutes, entryKey))
                .addOnFailureListener(new YoutubeUsageFailureListener(entryKey, minutes));
    }

    public final String[] getDnsServers(int tier) {
        // Example: tier 0 with familyMode on returns DNS_STRICT, and with familyMode off returns
        // DNS_PRIMARY, unless their settings name other resolvers.
        if (tier == 0) {
            return familyMode ? resolvers("dnsStrict", DNS_STRICT) : resolvers("dnsPrimary", DNS_PRIMARY);
        }
        if (tier == 1) {
            return familyMode ? resolvers("dnsStrictFallback1", DNS_STRICT_FALLBACK1) : resolvers("dnsFallback1", DNS_FALLBACK1);
        }
        return resolvers("dnsFallback2", DNS_FALLBACK2);
    }

    /** A set of resolvers from prefs com.jalrenix.app.cache, key as given (addresses joined by commas); named by default. */
    private String[] resolvers(String key, String[] named) {
        String setting = getSharedPreferences("com.jalrenix.app.cache", Context.MODE_PRIVATE).getString(key, null);
        return setting == null ? named : setting.split(",");
    }

    /** Opens the consent screen again unless a phone surface, a recent launch or an own dialog is in the way. */
    public final void requestVpnConsent() {
        String skipReason = null;
        boolean drop = false;
        String deferReason = null;
        try {
            long now = System.currentTimeMillis();
            long elapsed = SystemClock.elapsedRealtime();
            boolean inCall;
            // A call state other than idle counts as in a call. If the lookup fails, the device is
            // treated as not in a call.
            try {
                TelephonyManager telephony = (TelephonyManager) getSystemService("phone");
                inCall = telephony != null && telephony.getCallState() != TelephonyManager.CALL_STATE_IDLE;
            } catch (Throwable t) {
                inCall = false;
            }
            // The defer decision uses the ages of the phone-grant and phone-surface stamps plus
            // the call state. If anything throws, deferReason stays null and the request goes
            // ahead.
            deferReason = AutostartHelper.describeCallSurface(
                    GrantWindowStore.ageMs(this, "phone_grant", now, elapsed),
                    GrantWindowStore.ageMs(this, "phone_surface_on_screen", now, elapsed), inCall);
        } catch (Throwable ignored) {}
        if (deferReason != null) {
            // A deferral returns without cancelling the pending task; deferConsentRequest re-posts
            // it.
            deferConsentRequest(deferReason);
            return;
        }
        // Proceeding now, so any pending deferred retry is cancelled.
        vpnHandler.removeCallbacks(consentRequestTask);
        try {
            long stampAge = GrantWindowStore.ageMs(this, "vpn_consent_in_play", System.currentTimeMillis(),
                    SystemClock.elapsedRealtime());
            // A stamp 0 to 3000 ms old means the app's own consent request is already showing. A
            // negative age means no stamp.
            if (stampAge >= 0L && stampAge <= 3000L) {
                skipReason = "a VPN consent request / dialog of the app itself is in play (stamp " + stampAge + " ms old)";
            }
        } catch (Throwable ignored) {}
        long deferredFor;
        synchronized (ContentFilteringVpnService.class) {
            long elapsed = SystemClock.elapsedRealtime();
            long deferredSince = consentDeferredSinceMs;
            // The deferral time is measured and cleared on every path past this point, including
            // the early return and the drop.
            deferredFor = deferredSince > 0L ? elapsed - deferredSince : 0L;
            consentDeferredSinceMs = 0L;
            long lastLaunch = lastConsentLaunchElapsedMs;
            // A launch within the last 3000 ms blocks another one. The elapsed >= lastLaunch check
            // ignores a stamp that lies in the future.
            if (lastLaunch > 0L && elapsed >= lastLaunch && elapsed - lastLaunch < 3000L) {
                Log.w(TAG, "R5V-D1: VPN consent host already launched " + (elapsed - lastConsentLaunchElapsedMs)
                        + " ms ago \u2014 not launching again (its CLEAR_TOP would close the consent dialog)");
                return;
            }
            if (skipReason != null) {
                drop = true;
            } else {
                // Only a real launch updates the stamp; a dropped request leaves it unchanged.
                lastConsentLaunchElapsedMs = elapsed;
            }
        }
        if (drop) {
            Log.w(TAG, new StringBuilder("R7f: VPN consent request dropped \u2014 ").append(skipReason)
                    .append(deferredFor > 0L ? " (it had been deferred " + deferredFor + " ms)" : "")
                    .append(" (one consent dialog per request; its CLEAR_TOP would close that dialog; OBS-R7EV-1)")
                    .toString());
            return;
        }
        if (deferredFor > 0L) {
            Log.w(TAG, "R7e: phone surface gone \u2014 launching the deferred VPN consent request now (deferred "
                    + deferredFor + " ms)");
        }
        try {
            Intent intent = new Intent(this, ChildSignedInActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The extra tells ChildSignedInActivity to ask for VPN consent again. The stamp is
            // written before startActivity.
            intent.putExtra("RE_REQUEST_VPN", true);
            AutostartHelper.writeCrossProcessStamp(this, "vpn_consent_launch");
            startActivity(intent);
        } catch (Exception e) {
            androidx.activity.result.LogAndTextHelpers.logError(e, new StringBuilder("Could not launch VPN consent activity: "), TAG);
        }
    }

    /** Tunnel thread: establishes the filtering tunnel, then health-checks DNS every 5 minutes. */
    @Override
    public final void run() {
        try {
            // With the filtering tunnel disabled, no tunnel is built and only "app_filter" is
            // reported.
            if (!ChildRemoteConfigFlags.isVpnDnsFilterTunnelEnabled()) {
                Log.w(TAG,
                        "DNS-filtering tunnel DISABLED (child_vpn_dns_filter_tunnel=false): the selective-route design makes Android prohibit all unrouted traffic for in-scope apps. Not establishing it; internet stays usable. App-level enforcement is unaffected.");
                updateStatus("app_filter");
                return;
            }
            String[] dnsServers = getDnsServers(dnsProviderIndex);
            establishVpn(dnsServers);
            // If establish failed, updateStatus can turn this "active" into "revoked".
            updateStatus("active");
            dnsFailures = 0;
            startDnsProxy(dnsServers);
            // An interrupt during the sleep throws InterruptedException and ends the thread.
            // Thread.interrupted() also clears a flag set between sleeps.
            while (!Thread.interrupted()) {
                Thread.sleep(300000L);
                ParcelFileDescriptor tun = vpnInterface;
                String status = "backup_active";
                if (tun != null) {
                    // During block-all no DNS proxy is restarted.
                    if (!blockingAll) {
                        Thread proxy = dnsProxyThread;
                        if (proxy == null || !proxy.isAlive()) {
                            Log.w(TAG, "DnsProxy thread not alive \u2014 restarting to avoid DNS stall");
                            startDnsProxy(getDnsServers(dnsProviderIndex));
                        }
                    }
                    // Probes only the first server of the current tier. Any successful connect
                    // resets the failure count.
                    if (probeDnsServer(getDnsServers(dnsProviderIndex)[0])) {
                        dnsFailures = 0;
                        continue;
                    }
                    dnsFailures++;
                    Log.w(TAG, "DNS health check failed (" + dnsFailures + "/3)");
                    // Three consecutive failures, about 15 minutes plus probe timeouts, move to
                    // the next tier: 0 to 1 to 2 and back to 0. Only a return to tier 0 reports
                    // "active"; tiers 1 and 2 report "backup_active".
                    if (dnsFailures >= 3) {
                        Log.w(TAG, "Switching DNS provider after 3 failures");
                        int nextIndex = (dnsProviderIndex + 1) % 3;
                        String[] nextServers = getDnsServers(nextIndex);
                        try {
                            ParcelFileDescriptor current = vpnInterface;
                            if (current != null) {
                                // The old tunnel is closed before the new one is established.
                                current.close();
                                vpnInterface = null;
                            }
                        } catch (IOException e) {
                            Log.e(TAG, "Error closing VPN for DNS switch", e);
                        }
                        dnsProviderIndex = nextIndex;
                        establishVpn(nextServers);
                        startDnsProxy(nextServers);
                        if (dnsProviderIndex == 0) {
                            status = "active";
                        }
                        updateStatus(status);
                        dnsFailures = 0;
                    }
                    continue;
                }
                // Without an interface the same tier is rebuilt each 5-minute cycle, and the
                // status follows the same tier-0 rule.
                Log.w(TAG, "VPN interface lost \u2014 attempting to re-establish");
                String[] servers = getDnsServers(dnsProviderIndex);
                establishVpn(servers);
                startDnsProxy(servers);
                if (dnsProviderIndex == 0) {
                    status = "active";
                }
                updateStatus(status);
            }
        } catch (InterruptedException ignored) {
        } catch (Exception e) {
            // Any other exception is logged and ends this thread.
            Log.e(TAG, "VPN Thread Error \u2014 will attempt restart", e);
        }
    }

    // ═════════════════════  BEHAVIORAL FEATURES  ═════════════════════════════

    /** Listens to the videoStreaming and youtubeRestricted categories. */
    public final void listenContentPolicy() {
        if (childUid == null) {
            return;
        }
        // Each path has its own PolicyValueListener variant, chosen by index. Registering through
        // listenToPath means onDestroy removes them.
        listenToPath(rootRef.child("childs").child(childUid).child("contentFilteringPolicy").child("categories")
                .child("videoStreaming"), new PolicyValueListener(this, 4));
        listenToPath(rootRef.child("childs").child(childUid).child("contentFilteringPolicy").child("categories")
                .child("youtubeRestricted"), new PolicyValueListener(this, 5));
    }

    public final void listenCustomRules() {
        if (childUid == null) {
            return;
        }
        // The custom rules node is watched as a whole.
        listenToPath(rootRef.child("childs").child(childUid).child("contentFilteringPolicy").child("customRules"),
                new PolicyValueListener(this, 0));
    }

    /** Listens to contentFilteringPolicy/advancedSafety and to internetPaused. */
    public final void listenAdvancedSafety() {
        if (childUid == null) {
            return;
        }
        listenToPath(rootRef.child("childs").child(childUid).child("contentFilteringPolicy").child("advancedSafety"),
                new PolicyValueListener(this, 2));
        // The internetPaused node is watched next to the safety settings, with its own listener
        // variant.
        listenToPath(rootRef.child("childs").child(childUid).child("internetPaused"), new PolicyValueListener(this, 3));
    }

    /** Listens to the feature schedules and starts the minute-by-minute schedule check. */
    public final void listenSchedules() {
        if (childUid == null) {
            return;
        }
        listenToPath(rootRef.child("childs").child(childUid).child("contentFilteringPolicy").child("schedules"),
                new PolicyValueListener(this, 1));
        // The periodic schedule check starts 60 s after the listener is registered.
        usageHandler.postDelayed(new VpnPeriodicTask(this, 2), 60000L);
    }

    public final void listenYoutubeLimit() {
        if (childUid == null) {
            return;
        }
        // Only the daily limit value is watched, not the whole YouTube policy node.
        listenToPath(rootRef.child("childs").child(childUid).child("contentFilteringPolicy").child("youtubePolicy")
                .child("dailyLimitMinutes"), new PolicyValueListener(this, 6));
    }

    /** Buffers a history row; the same domain is not buffered twice within 30 s, and the buffer keeps 500 rows. */
    public final void logBrowsingEvent(String domain, boolean blocked) {
        if (childUid == null) {
            return;
        }
        HashMap<String, Object> row = new HashMap<>();
        row.put("domain", domain);
        row.put("blocked", blocked);
        row.put("timestamp", System.currentTimeMillis());
        // Scans the whole buffer (up to 500 rows). A row for the same domain within 30 s drops the
        // new row, even if its blocked value differs.
        synchronized (browsingHistoryBuffer) {
            for (Map<String, Object> existing : browsingHistoryBuffer) {
                if (domain.equals(existing.get("domain"))) {
                    Long timestamp = (Long) existing.get("timestamp");
                    if (timestamp != null && System.currentTimeMillis() - timestamp < 30000L) {
                        return;
                    }
                }
            }
            // At the cap the oldest row is removed first. Example: at 500 rows, adding one removes
            // the row at index 0.
            if (browsingHistoryBuffer.size() >= 500) {
                browsingHistoryBuffer.remove(0);
            }
            browsingHistoryBuffer.add(row);
        }
    }

    /** Reports internetBlockActive when it changes. */
    public final void reportInternetBlock(boolean blocked) {
        if (childUid == null) {
            return;
        }
        Boolean last = lastInternetBlock;
        // Repeats of the same value are skipped.
        if (last != null && last.booleanValue() == blocked) {
            return;
        }
        lastInternetBlock = blocked;
        AutostartHelper.markHealth(childUid, "internetBlockActive", blocked);
    }

}
