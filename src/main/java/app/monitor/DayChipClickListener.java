/*
 * Handles a tap on one day row of the location history dialog. It widens the stored time to that
 * day's bounds in the device time zone and runs one query for the child matching host.childEmail.
 * It then passes the range and the label to LocationHistoryListener and closes the dialog.
 */
package app.monitor;

import android.app.Dialog;
import android.view.View;

import java.util.Calendar;

public final class DayChipClickListener implements View.OnClickListener {


        public final LocationFragment owner;
        public final long dayStartMillis;
        public final String dayLabel;
        public final Dialog dialog;


        public DayChipClickListener(LocationFragment owner, long dayStartMillis, String dayLabel, Dialog dialog) {
            this.owner			= owner;
            this.dayStartMillis = dayStartMillis;
            this.dayLabel = dayLabel;
            this.dialog = dialog;
        }

        @Override
        public final void onClick(View v) {
            LocationFragment host = owner;
            Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis(dayStartMillis);
            // MILLISECOND is set as well, so the bounds do not keep the millisecond part of
            // dayStartMillis.
            startCal.set(Calendar.HOUR_OF_DAY, 0);
            startCal.set(Calendar.MINUTE, 0);
            startCal.set(Calendar.SECOND, 0);
            startCal.set(Calendar.MILLISECOND, 0);
            long startOfDay = startCal.getTimeInMillis();

            Calendar endCal = Calendar.getInstance();
            endCal.setTimeInMillis(dayStartMillis);
            endCal.set(Calendar.HOUR_OF_DAY, 23);
            endCal.set(Calendar.MINUTE, 59);
            endCal.set(Calendar.SECOND, 59);
            endCal.set(Calendar.MILLISECOND, 999);
            long endOfDay   = endCal.getTimeInMillis();

            host.usersRef.child("childs")
                    .orderByChild("email")
                    .equalTo(host.childEmail)
                    .addListenerForSingleValueEvent(
                            new LocationHistoryListener(host, startOfDay, endOfDay, dayLabel));
            // Dismissed right after the read starts; the query and its listener go on without the
            // dialog.
            dialog.dismiss();
        }

}
