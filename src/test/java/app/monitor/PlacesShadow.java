package app.monitor;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device's geocoding provider for tests: Geocoder.getFromLocationName answers from the places
 * a test puts here (by lower-cased name), and finds nothing for any other name.
 */
@Implements(Geocoder.class)
public class PlacesShadow {
    public static final Map<String, Address> places = new ConcurrentHashMap<>();

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        Address place = places.get(name.trim().toLowerCase(Locale.ROOT));
        return place == null ? Collections.<Address>emptyList() : new ArrayList<>(Collections.singletonList(place));
    }
}
