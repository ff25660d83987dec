/*
 * Background steps of the child-side services, chosen by kind:
 *  3 (AppUpdateManager, String source): the OTA heartbeat's update check.
 *  4 (MainServiceReporter, Context): every 5 s, mirrors the main service's live policy (explicit
 *    blocks, apps over their limit today, the focus window and its allowed apps, category blocks)
 *    into the boot policy snapshot, so enforcement can start from it right after a reboot.
 *  5 (ChildRecordCallback, String[] error): the REST child-record check failed: onError(error[0]).
 *  6 (ChildRecordCallback, DatabaseError): the SDK read was cancelled: onError("code message").
 *  9 (FirebaseUser, ResultCallback): on its own thread, asks the getParentContact function for the
 *    parent's contact with the user's ID token and hands the parsed contact to the callback.
 */
package com.jalrenix.app.services;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.database.DatabaseError;
import com.jalrenix.app.models.App;
import com.jalrenix.app.utils.ActivationGuard;
import com.jalrenix.app.utils.AppHealthUtils;
import com.jalrenix.app.utils.AppUpdateManager;
import com.jalrenix.app.utils.BackendUrls;
import com.jalrenix.app.utils.ChildRecordCallback;
import com.jalrenix.app.utils.ClipPayload;
import com.jalrenix.app.utils.GuardState;
import com.jalrenix.app.utils.ResultCallback;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public BackgroundTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3: {
                Log.w("AppUpdateManager", "OTA check (" + second + ")");
                ((AppUpdateManager) first).checkForUpdate();
                break;
            }
            case 4:
                writeBootSnapshot((MainServiceReporter) first, (Context) second);
                break;
            case 5:
                ((ChildRecordCallback) first).onError(((String[]) second)[0]);
                break;
            case 6: {
                DatabaseError error = (DatabaseError) second;
                ((ChildRecordCallback) first).onError(error.getCode() + " " + error.getMessage());
                break;
            }
            case 9:
            default:
                fetchParentContact((FirebaseUser) first, (ResultCallback) second);
                break;
        }
    }

    private static void writeBootSnapshot(MainServiceReporter reporter, Context context) {
        // Until the parent's apps list has arrived the service knows no policy, and the snapshot
        // saved by the last run is kept.
        if (reporter == null || reporter.service == null || context == null || reporter.service.apps == null) {
            return;
        }
        MainForegroundService service = reporter.service;
        GuardState snapshot = new GuardState();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        List<App> apps = service.apps;
        if (apps != null) {
            for (App app : apps) {
                String pkg = app != null ? app.getPackageName() : null;
                if (pkg == null || pkg.isEmpty()) {
                    continue;
                }
                if (app.isBlocked()) {
                    snapshot.blocked.add(pkg);
                }
                int limit = app.getDailyLimitMinutes();
                Long used = service.appUsageSeconds.get(pkg);
                if (limit > 0 && used != null && used >= limit * 60L) {
                    snapshot.overLimit.add(pkg);
                }
                String category = service.categoryOf(pkg);
                if (category != null && Boolean.TRUE.equals(service.categories.get(category))) {
                    snapshot.categories.add(pkg + "=" + category);
                }
            }
        }
        snapshot.overLimitDay = today;
        if (service.isFocusActive()) {
            snapshot.focusUntil = service.focusEndTime();
            for (Map.Entry<String, Boolean> allowed : service.allowedApps.entrySet()) {
                if (Boolean.TRUE.equals(allowed.getValue())) {
                    // Keys come from the database with '_' in place of '.', the form the
                    // snapshot's focus check compares against.
                    snapshot.focusAllowed.add(allowed.getKey().replace('.', '_'));
                }
            }
        }
        AppHealthUtils.writeBootPolicySnapshot(context, snapshot);
    }

    private static void fetchParentContact(FirebaseUser user, ResultCallback callback) {
        HttpURLConnection connection = null;
        try {
            GetTokenResult token = Tasks.await(user.getIdToken(false), 20, TimeUnit.SECONDS);
            connection = (HttpURLConnection) new URL(BackendUrls.functions() + "/getParentContact").openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token.getToken());
            try (OutputStream out = connection.getOutputStream()) {
                out.write("{\"data\":{}}".getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code != 200) {
                callback.onError("HTTP " + code);
                return;
            }
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }
            }
            ClipPayload contact = ActivationGuard.parseParentAccount(body.toString());
            if (contact == null) {
                callback.onError("no parent contact in the answer");
                return;
            }
            callback.onResult(contact);
        } catch (Exception e) {
            callback.onError(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
