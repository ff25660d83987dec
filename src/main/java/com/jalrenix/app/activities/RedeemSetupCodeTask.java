/*
 * Runs one of three actions for the QR setup screen, chosen by the mode given at construction.
 * Mode 0 does blocking network I/O: it posts the scanned code as JSON to the redeem endpoint,
 * reads the reply (including the error body), and passes the error text, token and child id to a
 * BackgroundTask in mode 4 through runOnUiThread. Mode 1 and the remaining modes touch the
 * activity's views directly, so they must run on the UI thread. Mode 1 swaps the scanner for the
 * progress view with value as the status text. Any other mode restores the scanner, toasts value
 * and resumes the barcode view.
 */
package com.jalrenix.app.activities;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.background.BackgroundTask;
import com.jalrenix.app.kids.R;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Work for the QR setup screen: mode 0 redeems the scanned pairing code against the
 * server `redeemChildPairingCode` function, mode 1 shows a status message, any other
 * mode shows an error and resumes scanning.
 */
public final class RedeemSetupCodeTask implements Runnable {
    private static final String TAG = "QrScanSetup";
    private static final String REDEEM_URL =
            "https://pairing.example/redeemChildPairingCode";
    private static final String INVALID_CODE = "This setup code is not valid.";
    private static final String NO_CONNECTION =
            "Couldn't reach the server. Check the internet connection and try again.";

    public final int mode;
    public final QrScanSetupActivity activity;
    /**
     * In mode 0 this is the scanned setup code sent to the server; in every other mode it is the
     * text shown to the user.
     */
    public final String value;

    public RedeemSetupCodeTask(QrScanSetupActivity activity, String value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        QrScanSetupActivity activity = this.activity;
        switch (mode) {
            case 0: {
                HttpURLConnection connection = null;
                String error = null;
                String token = null;
                String childUid = null;
                try {
                    // The endpoint is a setting (prefs com.jalrenix.app.cache, key redeemUrl) that
                    // falls back to REDEEM_URL.
                    connection = (HttpURLConnection) new URL(activity.getSharedPreferences("com.jalrenix.app.cache", Context.MODE_PRIVATE)
                            .getString("redeemUrl", REDEEM_URL)).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    // A connect or read timeout throws, and the catch below turns that into the
                    // NO_CONNECTION message.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(20000);
                    connection.setDoOutput(true);
                    JSONObject body = new JSONObject();
                    // The request body has the shape {"data":{"code":value}}.
                    body.put("data", new JSONObject().put("code", value));
                    connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));

                    InputStream inputStream;
                    // Replies with status 400 or above are read from the error stream, so the
                    // server's JSON error message can still be shown. getErrorStream can return
                    // null, which the check below handles.
                    if (connection.getResponseCode() < 400) {
                        inputStream = connection.getInputStream();
                    } else {
                        inputStream = connection.getErrorStream();
                    }
                    StringBuilder builder = new StringBuilder();
                    if (inputStream != null) {
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                builder.append(line);
                            }
                        }
                    }
                    // An empty body becomes an empty object, which has no "result", so it ends up
                    // as INVALID_CODE.
                    JSONObject response = builder.length() > 0
                            ? new JSONObject(builder.toString())
                            : new JSONObject();

                    // A reply without "result" counts as a rejection. If "error" is present but is
                    // not an object, getJSONObject throws, and the user sees NO_CONNECTION
                    // instead.
                    if (!response.has("result")) {
                        error = INVALID_CODE;
                        if (response.has("error")) {
                            error = response.getJSONObject("error").optString("message", INVALID_CODE);
                        }
                    } else {
                        JSONObject result = response.getJSONObject("result");
                        // A result without token or childUid leaves these null while error stays
                        // null, and the UI task receives that combination as it is.
                        token = result.optString("token", null);
                        childUid = result.optString("childUid", null);
                    }
                } catch (Exception e) {
                    // Only the exception class name is logged, not its message. Malformed JSON
                    // also lands here.
                    Log.e(TAG, "redeem setup code failed: " + e.getClass().getSimpleName());
                    error = NO_CONNECTION;
                    childUid = null;
                } finally {
                    // The connection is released on both the success path and the failure path.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // Exactly one result is posted per run, whether it succeeded or failed.
                activity.runOnUiThread(new BackgroundTask(activity, error, token, childUid, 4));
                return;
            }
            case 1:
                activity.scannerLayout.setVisibility(View.GONE);
                activity.progressLayout.setVisibility(View.VISIBLE);
                activity.progressBar.setVisibility(View.VISIBLE);
                activity.statusText.setText(value);
                activity.statusText.setTextColor(ContextCompat.getColor(activity, R.color.text_primary));
                return;
            default:
                // Clearing scanPaused lets the scanner accept a new code again.
                activity.scanPaused = false;
                activity.scannerLayout.setVisibility(View.VISIBLE);
                activity.progressLayout.setVisibility(View.GONE);
                Toast.makeText(activity, value, Toast.LENGTH_LONG).show();
                activity.barcodeView.resume();
                return;
        }
    }
}
