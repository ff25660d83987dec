/*
 * Receives decoded QR codes from the pairing scanner (case 9). While scanning is not paused, a
 * code carrying a "pc=" setup code pauses the scanner and starts the pairing with that code; any
 * other QR code is ignored and scanning goes on.
 */
package scanner;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.jalrenix.app.activities.QrScanSetupActivity;

public final class ScanResultCallback implements BarcodeCallback {
    public final Object target;
    public final int kind;

    public ScanResultCallback(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        QrScanSetupActivity activity = (QrScanSetupActivity) target;
        if (activity.scanPaused || result == null || result.getText() == null) return;
        String code = QrScanSetupActivity.extractPairCode(result.getText());
        if (code == null) return;
        activity.scanPaused = true;
        activity.barcodeView.pause();
        activity.startSetup(code);
    }
}
