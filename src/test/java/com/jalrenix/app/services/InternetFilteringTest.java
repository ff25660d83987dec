package com.jalrenix.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.jalrenix.app.services.PairedChild.lastStarted;
import static com.jalrenix.app.services.PairedChild.read;
import static com.jalrenix.app.services.PairedChild.set;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import androidx.test.core.app.ApplicationProvider;

import com.jalrenix.app.TestWorld;
import com.jalrenix.app.activities.ChildSignedInActivity;
import com.jalrenix.app.activities.ForeignVpnBlockActivity;
import com.jalrenix.app.activities.SplashAnimatedActivity;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.utils.ForeignVpnGuard;
import com.jalrenix.app.services.TunDevice.Answer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Internet filtering on a paired child's phone: the filtering VPN the main service starts
 * (from the launcher, its tunnel on by the Remote Config template) answers DNS by the parent's policy, the parent's pause drops all traffic and
 * holds across a :vpn restart, and another app's VPN is taken back or reported. The tunnel, the
 * consent and the networks are the device's part (TunDevice, Robolectric's shadows); the upstream
 * filtering resolvers are resolvers on this machine, named by the app's resolver settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunDevice.ShadowBuilder.class, TunDevice.ShadowProtect.class, TunDevice.ShadowPoll.class})
public class InternetFilteringTest {
    private static final int A = 1;
    private static final int AAAA = 28;
    private static final int TXT = 16;
    private static final String SINK = "[198.51.100.1]";
    private final Application app = ApplicationProvider.getApplicationContext();
    private TunDevice.LoopbackResolver resolver;
    private TunDevice.LoopbackResolver strictResolver;
    private ServiceController<ContentFilteringVpnService> vpnController;

    @Before
    public void setUp() throws Exception {
        TestWorld.reset();
        TunDevice.reset();
        app.getSharedPreferences("com.jalrenix.app.cache", 0).edit()
                .putString("dnsPrimary", "127.0.0.1").putString("dnsStrict", "127.0.0.2").commit();
        resolver = new TunDevice.LoopbackResolver("127.0.0.1");
        strictResolver = new TunDevice.LoopbackResolver("127.0.0.2");
        PairedChild.pair();
    }

    @After
    public void tearDown() {
        if (vpnController != null) {
            vpnController.destroy();
        }
        PairedChild.tearDown();
        TunDevice.reset();
        resolver.close();
        strictResolver.close();
    }

    @Test
    public void pairedChildsDnsIsFilteredByTheParentsPolicy() throws Exception {
        set("contentFilteringPolicy/customRules/r1/domain", "badsite.example");
        ContentFilteringVpnService vpn = startVpnFromLauncher();
        TunDevice tun = TunDevice.filtering(vpn);
        assertEquals(Arrays.asList("10.0.0.1", "127.0.0.1"), tun.dnsServers);
        assertTrue(tun.disallowed.contains(app.getPackageName()));

        assertEquals(SINK, tun.ask("chaturbate.com", A).addresses.toString());
        assertEquals(SINK, tun.ask("www.badsite.example", A).addresses.toString());
        assertEquals("[192.0.2.1]", tun.ask("example.org", A).addresses.toString());
        assertTrue(resolver.asked.contains("example.org"));
        // The parent adds a rule and turns video streaming off: both apply at once.
        set("contentFilteringPolicy/customRules/r2", "https://www.later.example/page");
        set("contentFilteringPolicy/categories/videoStreaming", true);
        tun = TunDevice.filtering(vpn);
        assertEquals(SINK, tun.ask("later.example", A).addresses.toString());
        assertEquals(SINK, tun.ask("www.netflix.com", A).addresses.toString());
        assertEquals("active", read("contentFilteringStatus/protectionState"));

        vpnController.destroy();
        vpnController = null;
        Map<?, ?> history = (Map<?, ?>) read("browsingHistory/" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        assertEquals(Boolean.TRUE, ((Map<?, ?>) history.get("chaturbate_com")).get("blocked"));
        assertEquals(Boolean.FALSE, ((Map<?, ?>) history.get("example_org")).get("blocked"));
        assertTrue(tun.closed);
    }

    @Test
    public void answersFollowTheQueryTypeAndWholeLabels() throws Exception {
        TunDevice tun = TunDevice.filtering(startVpnFromMainService());
        Answer aaaa = tun.ask("chaturbate.com", AAAA);
        assertEquals(0, aaaa.rcode);
        assertTrue(aaaa.addresses.isEmpty());
        assertEquals(3, tun.ask("chaturbate.com", TXT).rcode);
        assertEquals(SINK, tun.ask("m.chaturbate.com", A).addresses.toString());
        assertEquals(SINK, tun.ask("dns.google", A).addresses.toString());
        assertEquals("[192.0.2.1]", tun.ask("notchaturbate.com", A).addresses.toString());
        // A connection to a routed address (not DNS) goes nowhere.
        byte[] tcp = TunDevice.Dns.ipv4Udp(new byte[12], 50000);
        tcp[9] = 6;
        tun.send(tcp);
        assertFalse(tun.anythingBack(300));
    }

    @Test
    public void safeSearchMovesTheTunnelToTheStrictResolvers() throws Exception {
        ContentFilteringVpnService vpn = startVpnFromMainService();
        TunDevice.filtering(vpn);
        set("contentFilteringPolicy/advancedSafety/safeSearch", true);
        TunDevice strict = TunDevice.filtering(vpn);
        assertEquals(Arrays.asList("10.0.0.1", "127.0.0.2"), strict.dnsServers);
        assertEquals("[192.0.2.1]", strict.ask("example.org", A).addresses.toString());
        assertTrue(strictResolver.asked.contains("example.org"));
        assertFalse(resolver.asked.contains("example.org"));
    }

    @Test
    public void aStudyScheduleHoldsTheStrictResolversOnlyForItsWindow() throws Exception {
        ContentFilteringVpnService vpn = startVpnFromMainService();
        TunDevice.filtering(vpn);
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm", Locale.US);
        long now = System.currentTimeMillis();
        Map<String, Object> window = new java.util.HashMap<>();
        window.put("startTime", clock.format(new Date(now - 3600_000L)));
        window.put("endTime", clock.format(new Date(now + 3600_000L)));
        window.put("preset", "study");
        set("contentFilteringPolicy/schedules/s1", window);
        assertEquals(Arrays.asList("10.0.0.1", "127.0.0.2"), TunDevice.filtering(vpn).dnsServers);

        // The window is over: the usual resolvers are back.
        set("contentFilteringPolicy/schedules/s1/endTime", clock.format(new Date(now - 1800_000L)));
        assertEquals(Arrays.asList("10.0.0.1", "127.0.0.1"), TunDevice.filtering(vpn).dnsServers);

        // With safe search on, the end of a window leaves the strict ones in place.
        set("contentFilteringPolicy/advancedSafety/safeSearch", true);
        set("contentFilteringPolicy/schedules/s1/endTime", clock.format(new Date(now + 3600_000L)));
        set("contentFilteringPolicy/schedules/s1/endTime", clock.format(new Date(now - 1800_000L)));
        assertEquals(Arrays.asList("10.0.0.1", "127.0.0.2"), TunDevice.filtering(vpn).dnsServers);
    }

    @Test
    public void youtubeGetsRestrictedModeUntilItsDailyLimit() throws Exception {
        set("contentFilteringPolicy/youtubePolicy/dailyLimitMinutes", 1);
        ContentFilteringVpnService vpn = startVpnFromMainService();
        TunDevice tun = TunDevice.filtering(vpn);
        // What the device's resolver answered for restrict.youtube.com.
        vpn.latestPolicyValue = "216.239.38.120";
        assertEquals("[216.239.38.120]", tun.ask("www.youtube.com", A).addresses.toString());
        // That lookup counted the first minute, which is the whole daily limit.
        assertEquals(SINK, tun.ask("m.youtube.com", A).addresses.toString());
        TestWorld.idle();
        Map<?, ?> alerts = (Map<?, ?>) read("contentAlerts");
        Map<?, ?> alert = (Map<?, ?>) alerts.values().iterator().next();
        assertEquals("youtube_time_limit", alert.get("type"));
        assertEquals(1L, alert.get("limitMinutes"));
    }

    @Test
    public void pauseDropsAllTrafficAndHoldsWhileTheVpnProcessRestarts() throws Exception {
        ContentFilteringVpnService vpn = startVpnFromMainService();
        TunDevice.filtering(vpn);
        int before = TunDevice.established.size();
        set("internetPaused", true);
        Intent block = lastStarted(ContentFilteringVpnService.class);
        assertEquals("com.jalrenix.app.services.BLOCK_ALL", block.getAction());
        vpnController.withIntent(block).startCommand(0, 2);
        TunDevice blockAll = TunDevice.await(before);
        assertEquals("BlockAllVpn", blockAll.session);
        assertTrue(blockAll.routes.containsAll(Arrays.asList("0.0.0.0/0", "::/0")));
        assertTrue(blockAll.disallowed.contains(app.getPackageName()));
        assertNull(blockAll.ask("example.org", A));
        assertEquals("internet_paused", read("contentFilteringStatus/protectionState"));

        // The :vpn process dies: the system tells the main process's binding to its anchor.
        ServiceConnection watch = shadowOf(app).getBoundServiceConnections().get(0);
        watch.onServiceDisconnected(new ComponentName(app, VpnProcessAnchorService.class));
        Intent cover = lastStarted(PauseGapCoverVpnService.class);
        ServiceController<PauseGapCoverVpnService> gap =
                Robolectric.buildService(PauseGapCoverVpnService.class, cover).create().startCommand(0, 1);
        TunDevice gapTun = TunDevice.await(before + 1);
        assertEquals("BlockAllVpn", gapTun.session);
        assertNull(gapTun.ask("example.org", A));
        TestWorld.idleFor(3000);
        assertFalse(gapTun.closed);

        set("internetPaused", false);
        gap.withIntent(lastStarted(PauseGapCoverVpnService.class)).startCommand(0, 2);
        assertTrue(gapTun.closed);
        TunDevice filtering = TunDevice.filtering(vpn);
        assertEquals("ContentFilteringVpn", filtering.session);
        assertEquals("[192.0.2.1]", filtering.ask("example.org", A).addresses.toString());
    }

    @Test
    public void anotherAppsVpnIsReportedAndWhilePausedTakenBack() throws Exception {
        PairedChild.startMain();
        foreignVpnUp();
        guardRuns(1000);
        Map<?, ?> alert = (Map<?, ?>) ((Map<?, ?>) read("securityAlerts")).values().iterator().next();
        assertEquals("foreign_vpn", alert.get("type"));
        assertTrue(((String) alert.get("message")).contains("could not switch it off"));

        // Paused while it is still up: the guard asks for the block again and shows the notice.
        set("internetPaused", true);
        shadowOf(app).clearStartedServices();
        ForeignVpnGuard.handler.post(() -> ForeignVpnGuard.checkForeignVpns("test"));
        guardRuns(1500);
        assertEquals("com.jalrenix.app.services.BLOCK_ALL", lastStarted(ContentFilteringVpnService.class).getAction());
        Intent notice = shadowOf(app).getNextStartedActivity();
        assertEquals(ForeignVpnBlockActivity.class.getName(), notice.getComponent().getClassName());
        ForeignVpnBlockActivity screen = Robolectric.buildActivity(ForeignVpnBlockActivity.class, notice).setup().get();
        assertEquals(app.getString(R.string.foreign_vpn_block_title), screen.titleText.getText().toString());
        // Once the other VPN is gone, the screen closes itself.
        shadowOf(app.getSystemService(ConnectivityManager.class)).clearAllNetworks();
        TestWorld.idleFor(1000);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pauseHoldScreenShowsWhileTheVpnConsentIsGone() throws Exception {
        set("internetPaused", true);
        app.getSharedPreferences("com.jalrenix.app.cache", 0).edit().putBoolean("internetPaused", true).commit();
        TunDevice.ShadowProtect.consent = false;
        PairedChild.startMain();
        guardRuns(2000);
        Intent hold = shadowOf(app).getNextStartedActivity();
        assertEquals(ForeignVpnBlockActivity.class.getName(), hold.getComponent().getClassName());
        ForeignVpnBlockActivity screen = Robolectric.buildActivity(ForeignVpnBlockActivity.class, hold).setup().get();
        assertEquals(app.getString(R.string.pause_hold_title), screen.titleText.getText().toString());
        guardRuns(5000);
        Map<?, ?> alert = (Map<?, ?>) ((Map<?, ?>) read("securityAlerts")).values().iterator().next();
        assertTrue(((String) alert.get("message")).contains("VPN permission"));
        // The consent given back releases the hold and the screen.
        TunDevice.ShadowProtect.consent = true;
        TestWorld.idleFor(1000);
        assertTrue(screen.isFinishing());
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    /**
     * From the launcher, as the pairing screen left the phone: the splash opens the child's home,
     * which starts the main service; the host runs it, and then the VPN start it sends.
     */
    private ContentFilteringVpnService startVpnFromLauncher() {
        app.getSharedPreferences("AppPrefs", 0).edit().putBoolean("isLoggedIn", true).putString("userType", "child").commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashAnimatedActivity splash = Robolectric.buildActivity(SplashAnimatedActivity.class, launch).setup().get();
        TestWorld.idleFor(1800);
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(ChildSignedInActivity.class.getName(), home.getComponent().getClassName());
        Robolectric.buildActivity(ChildSignedInActivity.class, home).setup();
        return startVpn(lastStarted(MainForegroundService.class));
    }

    /** The main service as the app starts it for a paired child; the VPN start it sends, run by the host. */
    private ContentFilteringVpnService startVpnFromMainService() {
        return startVpn(null);
    }

    /** The main service run by the host (with the start the app sent it, if any), then the VPN start it sends. */
    private ContentFilteringVpnService startVpn(Intent mainStart) {
        PairedChild.startMain(mainStart);
        Intent start = lastStarted(ContentFilteringVpnService.class);
        assertEquals("com.jalrenix.app.services.START", start.getAction());
        vpnController = Robolectric.buildService(ContentFilteringVpnService.class, start).create().startCommand(0, 1);
        TestWorld.idle();
        return vpnController.get();
    }

    /** Another app's VPN comes up: the system lists its network and calls the guard's callback. */
    private void foreignVpnUp() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network network = ShadowNetwork.newInstance(4242);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        caps.setOwnerUid(android.os.Process.myUid() + 1);
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkCapabilities(network, caps);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            ForeignVpnGuard.handler.post(() -> callback.onAvailable(network));
        }
    }

    /** Lets time pass, running what falls due on the main looper and the guard's thread. */
    private static void guardRuns(long millis) {
        for (long t = 0; t <= millis; t += 500) {
            shadowOf(ForeignVpnGuard.guardThread.getLooper()).idle();
            TestWorld.idleFor(500);
        }
        shadowOf(ForeignVpnGuard.guardThread.getLooper()).idle();
        TestWorld.idle();
    }
}
