/*
 * A single click handler serves all of the map screen's controls, with action choosing what a tap
 * does on the shared LocationFragment. Actions 0 to 5 reset the geofence setup, open a dialog to
 * name and save a safe zone, zoom in or out, or centre on the parent's or the child's last known
 * position. Any other value opens a seven-day location history dialog. The save and history paths
 * capture their inputs at tap time in SafeZoneSaveListener and DayChipClickListener, which carry
 * on the work after the user answers.
 */
package app.monitor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.jalrenix.app.kids.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

    public final class MapControlClickListener implements View.OnClickListener {

        /**
         * 0 reset, 1 save zone, 2 zoom in, 3 zoom out, 4 own position, 5 child position, anything
         * else history.
         */
        public final int action;
        public final LocationFragment host;

        public MapControlClickListener(LocationFragment host, int action) {
            this.action = action;
            this.host = host;
        }

        @Override
        public final void onClick(View v) {
            switch (action) {
                case 0: host.resetGeofenceSetup();                   break;
                case 1: {
                    // Progress is offset by 100, so progress 0 gives a radius of 100 and progress
                    // 250 gives 350.
                    double radius = host.radiusSeekBar.getProgress() + 100;
                    Circle circle = host.previewCircle;
                    // Uses the preview circle's centre, where the user placed the new zone, or
                    // else the point at the centre of the camera view.
                    LatLng center = circle != null
                            ? circle.getCenter()
                            : host.googleMap.getCameraPosition().target;
                    EditText input = new EditText(host.context);
                    input.setHint("e.g. Home, School, Park");
                    // 16 dp in pixels; at density 2.0 this is 32.
                    int pad = (int) (host.getResources().getDisplayMetrics().density * 16f);
                    input.setPadding(pad, pad, pad, pad);
                    new AlertDialog.Builder(host.context)
                            .setTitle("Save Safe Zone")
                            .setMessage("Enter a name for this location:")
                            .setView(input)
                            .setPositiveButton("Save", new SafeZoneSaveListener(host, input, center, radius))
                            .setNegativeButton("Cancel", null)
                            .show();
                    break;
                }
                case 2: host.googleMap.animateCamera(CameraUpdateFactory.zoomIn());  break;
                case 3: host.googleMap.animateCamera(CameraUpdateFactory.zoomOut()); break;
                case 4:
                    if (host.pendingLocation != null) {
                        LatLng pin = new LatLng(
                                host.pendingLocation.getLatitude(),
                                host.pendingLocation.getLongitude()
                        );
                        // Zoom level 18 is shared by both position buttons and by MarkerRunnable.
                        host.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pin, 18f));
                    } else {
                        Toast.makeText(host.context,
                                "Waiting for your GPS location...", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 5:
                    if (host.childLocation != null) {
                        LatLng childPos = new LatLng(
                                host.childLocation.getLatitude(),
                                host.childLocation.getLongitude()
                        );
                        host.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(childPos, 18f));
                    } else {
                        Toast.makeText(host.context,
                                "Waiting for child's GPS location...", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    // Open location history dialog for selected child
                    if (host.childEmail == null
                            || host.childEmail.isEmpty()
                            || host.activity == null) {
                        Toast.makeText(host.context,
                                "Child device not selected.",
                                Toast.LENGTH_SHORT).show();
                        break;
                    }

                    Dialog dialog = new Dialog(host.activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_location_history);

                    if (dialog.getWindow() != null) {
                        // A transparent window background, so only the background drawn by the
                        // dialog layout itself shows.
                        dialog.getWindow().setBackgroundDrawable(
                                new ColorDrawable(Color.TRANSPARENT));
                        // 90 percent of the screen width, for example 972 pixels on a
                        // 1080-pixel-wide display.
                        int width = (int) (host.activity.getResources()
                                .getDisplayMetrics().widthPixels * 0.90);
                        dialog.getWindow().setLayout(
                                width,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                    }

                    LinearLayout layoutDays =
                            dialog.findViewById(R.id.layoutHistoryDays);
                    View btnClose       = dialog.findViewById(R.id.btnCloseHistory);

                    btnClose.setOnClickListener(new DismissClickListener(dialog, 1));

                    // Build 7 day rows (Today, Yesterday, ...)
                    SimpleDateFormat dayNameFmt =
                            new SimpleDateFormat("EEEE", Locale.getDefault());
                    SimpleDateFormat datePrefixFmt =
                            new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());

                    // Seven entries, one per loop pass. The loop count and this array must stay
                    // the same length or icons[i] throws.
                    String[] icons = {"📍","📌","🗓️","🗓️","🗓️","🗓️","🗓️"};

                    LayoutInflater inflater = LayoutInflater.from(host.context);

                    for (int i = 0; i < 7; i++) {
                        Calendar cal = Calendar.getInstance();
                        // Subtracts whole days from the current time, so each row keeps the
                        // current time of day. DayChipClickListener later sets the hours, minutes
                        // and seconds to the day's bounds.
                        cal.add(Calendar.DAY_OF_YEAR, -i);

                        String label;
                        // Rows 0 and 1 use fixed words. Older rows use the weekday name in the
                        // device locale, as does the date line.
                        if (i == 0)      label = "Today";
                        else if (i == 1) label = "Yesterday";
                        else             label = dayNameFmt.format(cal.getTime());

                        String datePrefix = datePrefixFmt.format(cal.getTime());

                        // Inflate a day row
                        View item = inflater.inflate(R.layout.item_history_day, layoutDays, false);
                        TextView txtIcon = item.findViewById(R.id.txtDayIcon);
                        TextView txtLabel = item.findViewById(R.id.txtDayLabel);
                        TextView txtDate = item.findViewById(R.id.txtDayDate);

                        txtIcon.setText(icons[i]);
                        txtLabel.setText(label);
                        txtDate.setText(datePrefix);

                        // highlight today
                        if (i == 0) txtLabel.setTextColor(Color.parseColor("#1976D2"));

                        // Taken per row so each chip's listener keeps its own day and label.
                        final long dayStart = cal.getTimeInMillis();

                        item.setOnClickListener(new DayChipClickListener(host, dayStart, label, dialog));

                        layoutDays.addView(item);
                    }

                    dialog.show();
                    break;
            }
        }
}
