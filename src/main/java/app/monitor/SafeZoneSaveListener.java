/*
 * Runs when Save is pressed in the safe zone dialog. It takes the typed name and starts one lookup
 * of the child by host.childEmail, with SafeZoneListener carrying the name, centre and radius. It
 * then resets the geofence setup.
 */
package app.monitor;

import android.content.DialogInterface;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;

public final class SafeZoneSaveListener implements DialogInterface.OnClickListener {


        public final LocationFragment owner;
        public final EditText nameField;
        public final LatLng location;
        public final double radius;


        public SafeZoneSaveListener(LocationFragment owner, EditText nameField, LatLng location, double radius) {
            this.owner			= owner;
            this.nameField      = nameField;
            this.location       = location;
            this.radius         = radius;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            LocationFragment host = owner;
            String zoneName = nameField.getText().toString().trim();
            // The name is trimmed first, so a name of only spaces also becomes "Unnamed Zone".
            if (zoneName.isEmpty()) zoneName = "Unnamed Zone";
            host.usersRef.child("childs")
                    .orderByChild("email")
                    .equalTo(host.childEmail)
                    .addListenerForSingleValueEvent(
                            new SafeZoneListener(host, zoneName, location, radius));
            // The reset runs at once, without waiting for the lookup. Location and radius were
            // fixed when the dialog was built, so the reset does not alter them.
            host.resetGeofenceSetup();
        }

}
