/*
 * Click handler shared by two LoginActivity controls, chosen by the int given at construction.
 * Mode 0 opens QrScanSetupActivity, and any other mode opens the privacy policy web page with a
 * VIEW intent.
 */
package com.jalrenix.app.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

public final class LoginClickListener implements View.OnClickListener {
    public final int mode;
    public final LoginActivity activity;

    public LoginClickListener(LoginActivity loginActivity, int mode) {
        this.mode = mode;
        this.activity = loginActivity;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        Context context = this.activity;
        switch (mode) {
            case 0:
                context.startActivity(new Intent(context, QrScanSetupActivity.class));
                return;
            default:
                // startActivity throws when no installed app can handle the VIEW intent. The catch
                // turns that failure into a short toast instead of a crash.
                try {
                    context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://familyshield.example/privacy/")));
                    return;
                } catch (Exception e) {
                    Toast.makeText(context, "Privacy policy will be available soon", Toast.LENGTH_SHORT).show();
                    return;
                }
        }
    }
}
