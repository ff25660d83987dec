package com.jalrenix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.jalrenix.app.services.MainForegroundService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A paired child phone for the enforcement tests: the signed-in child with its record, apps
 * installed on the phone, the foreground app as UsageStatsManager reports it, the monitor service
 * started the way ChildSignedInActivity starts it, and reads of the child's database node.
 */
public final class ChildPhone {

    public static final String EMAIL = "kid@example.com";

    public final Application app = ApplicationProvider.getApplicationContext();
    public String childId;
    public ServiceController<MainForegroundService> controller;
    public MainForegroundService service;

    /**
     * Clears the enforcement state that the app keeps in static fields (it outlives a test in the
     * same sandbox): bedtime and lock flags, the lock guard, the boot loop, the foreground app and
     * the blocked-count batch window.
     */
    public ChildPhone resetStatics() {
        MainForegroundService.serviceActive = false;
        MainForegroundService.reportForeground(app.getPackageName(), "");
        com.jalrenix.app.activities.BedtimeLockActivity.visible = false;
        com.jalrenix.app.activities.BedtimeLockActivity.grantActive = false;
        com.jalrenix.app.utils.BootLockGuard.stop("test reset");
        com.jalrenix.app.utils.BootEnforcer.loopRunning = false;
        com.jalrenix.app.utils.BootEnforcer.lastBlockedPackage = "";
        com.jalrenix.app.utils.BootEnforcer.lastBlockAt = 0L;
        com.jalrenix.app.utils.BootEnforcer.lastSnapshotLoadAt = 0L;
        com.jalrenix.app.utils.BootEnforcer.mainReporter = null;
        com.jalrenix.app.utils.InitState.lastFlushMillis = 0L;
        com.jalrenix.app.utils.InitState.flushScheduled = false;
        return this;
    }

    /** Signs the child in and writes its record. */
    public ChildPhone signIn() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(EMAIL, "secret1");
        childId = FirebaseAuth.getInstance().getUid();
        Map<String, Object> record = new HashMap<>();
        record.put("email", EMAIL);
        record.put("name", "Kid");
        child().setValue(record);
        TestWorld.idle();
        return this;
    }

    /** Starts MainForegroundService with the intent ChildSignedInActivity builds. */
    public MainForegroundService startMonitor() {
        Intent intent = new Intent(app, MainForegroundService.class).putExtra("childEmail", EMAIL);
        controller = Robolectric.buildService(MainForegroundService.class, intent).create().startCommand(0, 1);
        service = controller.get();
        TestWorld.idleFor(6000);
        return service;
    }

    public void stopMonitor() {
        if (controller != null) controller.destroy();
        controller = null;
        com.jalrenix.app.utils.BootLockGuard.stop("test over");
    }

    public DatabaseReference child() {
        return FirebaseDatabase.getInstance().getReference("users/childs").child(childId);
    }

    /** A launchable app installed on the phone. */
    public void install(String pkg, String label) {
        install(pkg, label, ApplicationInfo.CATEGORY_UNDEFINED);
    }

    /** A launchable app of a Play category (ApplicationInfo.CATEGORY_*) installed on the phone. */
    public void install(String pkg, String label, int category) {
        PackageManager pm = app.getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.category = category;
        shadowOf(pm).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, launcher);
    }

    /** The phone reports pkg coming to the front now. */
    public void foreground(String pkg) {
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Application.USAGE_STATS_SERVICE);
        shadowOf(usm).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setPackage(pkg).setClass(pkg + ".Main").setTimeStamp(System.currentTimeMillis())
                .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
    }

    /** The value stored under users/childs/<id>/<path>. */
    public Object read(String path) {
        AtomicReference<Object> value = new AtomicReference<>();
        child().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value.set(snapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        TestWorld.idle();
        return value.get();
    }

    /** The key of pkg's row in the apps list the phone uploaded (what the parent's query by packageName finds). */
    public String appRow(String pkg) {
        Object apps = read("apps");
        if (apps instanceof List) {
            List<?> list = (List<?>) apps;
            for (int i = 0; i < list.size(); i++) {
                if (pkg.equals(((Map<?, ?>) list.get(i)).get("packageName"))) return String.valueOf(i);
            }
        }
        throw new AssertionError("no row for " + pkg + " in " + apps);
    }

    /** The next activity started of this type (earlier ones of other types are passed over). */
    public Intent nextActivityOf(Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** The parent's bedtime as BedtimeFragment.savePolicy writes it, from an hour ago to an hour from now, every day. */
    public static Map<String, Object> bedtimeAroundNow(boolean enabled, boolean includeDefaultServices,
                                                       boolean disableIncomingCalls, String contactName, String contactPhone) {
        SimpleDateFormat hhmm = new SimpleDateFormat("hh:mm a", Locale.US);
        Calendar start = Calendar.getInstance();
        start.add(Calendar.HOUR_OF_DAY, -1);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.HOUR_OF_DAY, 1);
        Map<String, Object> days = new HashMap<>();
        for (String day : new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"}) days.put(day, true);
        Map<String, String> contact = new HashMap<>();
        contact.put("name", contactName);
        contact.put("phone", contactPhone);
        Map<String, Object> bedtime = new HashMap<>();
        bedtime.put("enabled", enabled);
        bedtime.put("startTime", hhmm.format(start.getTime()));
        bedtime.put("endTime", hhmm.format(end.getTime()));
        bedtime.put("days", days);
        bedtime.put("emergencyContacts", java.util.Collections.singletonList(contact));
        bedtime.put("includeDefaultServices", includeDefaultServices);
        bedtime.put("disableIncomingCalls", disableIncomingCalls);
        return bedtime;
    }
}
