/*
 * Pairs a child device using a setup code, which is either passed as the SETUP_CODE extra or
 * scanned from a QR code with the camera. extractPairCode pulls the pc parameter out of scanned
 * text. startSetup refuses when a Firebase user is already signed in. Otherwise, it posts a status
 * update to the UI thread and runs SetupTask on a new background thread. All screen updates,
 * errors included, go back through SetupTask on runOnUiThread.
 */
package com.jalrenix.app.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.jalrenix.app.kids.R;

import scanner.ScanResultCallback;

public class QrScanSetupActivity extends AppCompatActivity {
    public static final int DEFAULT_FLAG = 0;

    public DecoratedBarcodeView barcodeView;
    public ProgressBar progressBar;
    public TextView statusText;
    public View scannerLayout;
    public View progressLayout;
    /**
     * While true, onResume leaves the scanner paused.
     */
    public boolean scanPaused = false;

    public static String extractPairCode(String value) {
        // Example: for "x?a=1&pc=AB12&z=3", the match after '&' gives after = "AB12&z=3" and code
        // = "AB12".
        int idx = value.indexOf("pc=");
        // Skips matches not preceded by '?' or '&'. In "?npc=9&pc=7", the first "pc=" sits inside
        // "npc=" and is skipped, so "7" is returned. A match at index 0 is accepted.
        while (idx > 0 && value.charAt(idx - 1) != '?' && value.charAt(idx - 1) != '&') {
            idx = value.indexOf("pc=", idx + 1);
        }
        // Returns null when no qualifying "pc=" exists.
        if (idx < 0) return null;
        String after = value.substring(idx + 3);
        String code = after;
        int amp = after.indexOf('&');
        if (amp >= 0) code = after.substring(0, amp);
        code = code.trim();
        // A value that is blank after trimming counts as missing.
        return code.isEmpty() ? null : code;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scan_setup);

        barcodeView = findViewById(R.id.barcodeScannerView);
        barcodeView.setStatusText("");
        progressBar = findViewById(R.id.progressSetup);
        statusText = findViewById(R.id.txtSetupStatus);
        scannerLayout = findViewById(R.id.layoutScanner);
        progressLayout = findViewById(R.id.layoutProgress);

        findViewById(R.id.btnBack).setOnClickListener(new com.google.android.material.datepicker.ScreenButtonClickListener(this, 10));

        // Use a setup code passed in the intent, if any
        String directCode = getIntent().getStringExtra("SETUP_CODE");
        // A passed-in code skips the camera and its permission entirely.
        if (directCode != null && !directCode.isEmpty()) {
            startSetup(directCode);
            return;
        }

        // Check camera permission
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 200 is the one checked in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.CAMERA}, 200);
        } else {
            barcodeView.decodeContinuous(new ScanResultCallback(this, 9));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the camera only when scanning has not been paused deliberately.
        if (barcodeView != null && !scanPaused) {
            barcodeView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (barcodeView != null) {
            barcodeView.pause();
        }
    }

    public void startSetup(String code) {
        // An existing signed-in user means this device is already paired, so setup stops with an
        // error.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            showError("This phone is already set up for a child. To set it up again, first "
                      + "unpair it in the Parent App.");
            return;
        }

        // The status is posted to the UI thread first, and the code check then runs off the main
        // thread.
        runOnUiThread(new RedeemSetupCodeTask(this, "Checking setup code...", 1));
        new Thread(new RedeemSetupCodeTask(this, code, 0)).start();
    }

    public void showError(String message) {
        // Can be called from the background thread, because it posts to the UI thread.
        runOnUiThread(new RedeemSetupCodeTask(this, message, 2));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 200) {
            // If permission is granted, scanning starts. If it is denied, the screen closes, since
            // it cannot scan.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                barcodeView.decodeContinuous(new ScanResultCallback(this, 9));
            } else {
                Toast.makeText(this, "Camera permission is required to scan QR codes",
                        Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }
}
