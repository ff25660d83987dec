/*
 * Click handler for the SOS alarm screen whose action is fixed by the int given at construction.
 * Mode 0 opens the activity's mapUrl with a VIEW intent and does nothing while mapUrl is null.
 * Every other mode calls dismissAlarm() on the activity.
 */
package com.jalrenix.app.activities;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

public final class SosAlarmClickListener implements View.OnClickListener {
    public final int mode;
    public final SosAlarmActivity activity;

    public SosAlarmClickListener(SosAlarmActivity sosAlarmActivity, int mode) {
        this.mode = mode;
        this.activity = sosAlarmActivity;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        SosAlarmActivity sosAlarmActivity = this.activity;
        switch (mode) {
            case 0:
                // mapUrl is read at click time, so a map link that arrives after the listener was
                // attached is still used.
                if (sosAlarmActivity.mapUrl != null) {
                    sosAlarmActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(sosAlarmActivity.mapUrl)));
                    break;
                }
                break;
            default:
                sosAlarmActivity.dismissAlarm();
                break;
        }
    }
}
