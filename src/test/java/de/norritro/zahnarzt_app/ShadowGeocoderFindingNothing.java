package de.norritro.zahnarzt_app;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's geocoder finds nothing, at once. Robolectric's own shadow leaves this blocking call
 * of SDK 35 to a location service that never answers, so each lookup would wait a minute.
 */
@Implements(Geocoder.class)
public class ShadowGeocoderFindingNothing {

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        return new ArrayList<>();
    }
}
