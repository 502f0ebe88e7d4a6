/*
 * Drives the map search screen by user actions and reads the static state MapSearchActivity
 * exposes: mapView with its markers and camera, plus distanceToSearch, cityToSearch and
 * addedSurgeries. Most tests place the device, open the map from the start screen and call
 * waitForSearch after opening and after each camera move, because searches finish asynchronously
 * and the markers are only read after them. Marker titles are compared sorted, so the order in
 * which markers are added does not matter. The nested Geocoder shadow is enabled for a single test
 * through its Config annotation.
 */
package de.norritro.zahnarzt_app;

import static de.norritro.zahnarzt_app.App.dialogFragment;
import static de.norritro.zahnarzt_app.App.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.widget.EditText;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The map search, on the map stand-in of stubs/. */
@RunWith(AppTestRunner.class)
public class MapSearchTest {

    /**
     * Kept as a field so tests can return to the same start screen after opening the map, and so
     * lambdas can reach it.
     */
    private StartActivity start;

    /**
     * Opens the map the way the user does, then waits for the first search at the device's
     * position to settle before returning the screen.
     */
    private MapSearchActivity openMap() throws Exception {
        start = App.quietLaunch();
        start.findViewById(R.id.mapSearchBtn).performClick();
        MapSearchActivity map = App.next(start, MapSearchActivity.class);
        waitForSearch();
        return map;
    }

    /** the search the map started has put its markers on the map */
    private static void waitForSearch() throws InterruptedException {
        // The end of loading alone is not treated as enough. The 200 ms sleep and the further
        // waitFor give the markers that the doc comment mentions time to reach the map.
        waitFor(() -> !App.loading());
        Thread.sleep(200);
        waitFor(() -> true);
    }

    /**
     * Titles are sorted, so an expected list is written in alphabetical order whatever order the
     * markers were added in.
     */
    private static List<String> markerTitles() {
        List<String> titles = new ArrayList<>();
        for (Marker marker : MapSearchActivity.mapView.getMarkers()) {
            titles.add(marker.getTitle());
        }
        Collections.sort(titles);
        return titles;
    }

    /**
     * Returns the first marker whose title matches exactly. A missing title fails the test here
     * instead of returning null.
     */
    private static Marker marker(String title) {
        for (Marker marker : MapSearchActivity.mapView.getMarkers()) {
            if (marker.getTitle().equals(title)) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    /**
     * Position is checked within 1e-4 degrees, roughly 11 m of latitude, while the zoom must match
     * exactly.
     */
    private static void assertCamera(double latitude, double longitude, float zoom) {
        CameraPosition camera = MapSearchActivity.mapView.getCameraPosition();
        assertEquals(latitude, camera.target.latitude, 1e-4);
        assertEquals(longitude, camera.target.longitude, 1e-4);
        assertEquals(zoom, camera.zoom, 0);
    }

    /**
     * Moves the camera on the static mapView, then waits out the search the move is expected to
     * start.
     */
    private static void moveCamera(MapSearchActivity map, double latitude, double longitude, float zoom) throws InterruptedException {
        MapSearchActivity.mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
        waitFor(() -> true);
        waitForSearch();
    }

    @Test
    public void theMapOpensOnlyWithInternetFromTheStartScreenAndTheBottomBar() throws Exception {
        App.placeDevice(50.7374, 7.0982);
        start = App.quietLaunch();
        // Reachability is switched off only after the launch, so only the taps on the map buttons
        // meet the missing connection.
        App.server().internetReachable = false;
        start.findViewById(R.id.mapSearchBtn).performClick();
        waitFor(() -> dialogFragment(start, "noInternet") != null);
        assertNull(shadowOf(start).peekNextStartedActivity());

        start.findViewById(R.id.historyBtn).performClick();
        HistoryActivity history = App.next(start, HistoryActivity.class);
        // The arrow opens the bottom bar before its map button is tapped.
        history.findViewById(R.id.arrowBtnBottom).performClick();
        history.findViewById(R.id.mapSearchBtnBottom).performClick();
        waitFor(() -> dialogFragment(history, "noInternet") != null);
        assertNull(shadowOf(history).peekNextStartedActivity());

        // With internet back, the container views are tapped instead of the buttons, checking that
        // they start the map as well.
        App.server().internetReachable = true;
        history.findViewById(R.id.arrowBtnBottomContainer).performClick();
        history.findViewById(R.id.mapSearchBtnBottomContainer).performClick();
        App.next(history, MapSearchActivity.class);
        start.findViewById(R.id.mapSearchBtnContainer).performClick();
        App.next(start, MapSearchActivity.class);
    }

    @Test
    public void theMapSearchesWhereTheUserLooksAndWhatTheUserTypes() throws Exception {
        App.placeDevice(50.7374, 7.0982);
        MapSearchActivity map = openMap();
        // The camera opens on the device's position at zoom 14.
        assertCamera(50.7374, 7.0982, 14);
        assertEquals(Arrays.asList("Dr. Anna Becker", "Dr. Jonas Weber", "Dr. Petra Schmitz"), markerTitles());
        assertEquals("Markt 5, 53111 Bonn", marker("Dr. Anna Becker").getSnippet());

        // Moving the camera to 50.9375, 6.9603 replaces the markers around Bonn with three others,
        // found by a search at the new centre.
        moveCamera(map, 50.9375, 6.9603, 14);
        assertEquals(Arrays.asList("Dr. Felix Braun", "Dr. Julia Krüger", "Max Lehmann"), markerTitles());

        ((EditText) map.findViewById(R.id.plzInputMapSearch)).setText("01067");
        // Typing a postcode starts a search on its own once typing pauses, so the test waits for
        // the markers to change. The camera then centres on the postcode's place at zoom 14.
        waitFor(() -> markerTitles().equals(Arrays.asList("Dr. Claudia Fischer", "Dr. Martin Schulz")));
        waitForSearch();
        assertCamera(51.0530, 13.7330, 14);

        ((EditText) map.findViewById(R.id.plzInputMapSearch)).setText("");
        ((EditText) map.findViewById(R.id.cityInputMapSearch)).setText("Frankfurt");
        // With the postcode emptied and a town typed, the search goes by town, and the camera
        // moves to 50.1109, 8.6821.
        waitFor(() -> markerTitles().equals(Arrays.asList("Dr. Eva Zimmermann")));
        waitForSearch();
        assertCamera(50.1109, 8.6821, 14);

        // Tapping the info window starts the detail screen with the activity extra 1. The detail's
        // back button then leads to the map again, as the last assertion shows.
        MapSearchActivity.mapView.tapInfoWindow(marker("Dr. Eva Zimmermann"));
        Intent detailIntent = shadowOf(map).getNextStartedActivity();
        assertEquals(1, detailIntent.getIntExtra("activity", -1));
        SurgeryDetailActivity detail = Robolectric.buildActivity(SurgeryDetailActivity.class, detailIntent).setup().get();
        assertEquals(14, detail.getSelectedSurgery().getId());
        detail.findViewById(R.id.header_small_back_btn).performClick();
        assertEquals(MapSearchActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // the user leaves the map before the typing pause runs out: no search follows
        ((EditText) map.findViewById(R.id.cityInputMapSearch)).setText("Köln");
        // Destroying the map during the typing pause must drop the pending search. The 3 s sleep
        // outlasts the pause, and cityToSearch still holds "Frankfurt am Main", the full name the
        // earlier search for "Frankfurt" resolved to.
        App.controller(map).pause().stop().destroy();
        Thread.sleep(3000);
        waitFor(() -> true);
        assertEquals("Frankfurt am Main", MapSearchActivity.cityToSearch);
    }

    /** The device's geocoder, finding Köln and the postcode 53111, which lie apart. */
    @Implements(Geocoder.class)
    public static class ShadowGeocoderFindingKoelnAnd53111 {
        /**
         * Any name beginning with Köln gets 50.9375, 6.9603, and every other name, the postcode
         * included, gets Bonn's 50.7374, 7.0982. The two inputs therefore always land about 24 km
         * apart.
         */
        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            // Exactly one address is returned per call, whatever maxResults asks for.
            Address address = new Address(Locale.GERMANY);
            address.setLatitude(locationName.startsWith("Köln") ? 50.9375 : 50.7374);
            address.setLongitude(locationName.startsWith("Köln") ? 6.9603 : 7.0982);
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = ShadowGeocoderFindingKoelnAnd53111.class)
    public void aTownAndAPostcodeApartWaitForTheUsersChoice() throws Exception {
        App.placeDevice(50.7374, 7.0982);
        MapSearchActivity map = openMap();
        ((EditText) map.findViewById(R.id.plzInputMapSearch)).setText("53111");
        ((EditText) map.findViewById(R.id.cityInputMapSearch)).setText("Köln");
        // The choice dialog is found by its message text instead of by a fragment tag.
        String question = map.getString(R.string.dialog_geo_wrong_result);
        waitFor(() -> !App.dialogsShowing(question).isEmpty());
        AlertDialog choice = (AlertDialog) App.dialogsShowing(question).get(0);
        // Back is tried first to show that the dialog cannot be cancelled that way.
        choice.onBackPressed();
        assertTrue("the back key leaves the search waiting", choice.isShowing());
        // The positive answer searches by town. The three markers around Köln appear, and the
        // postcode field is emptied.
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> markerTitles().equals(Arrays.asList("Dr. Felix Braun", "Dr. Julia Krüger", "Max Lehmann")));
        assertEquals("", ((EditText) map.findViewById(R.id.plzInputMapSearch)).getText().toString());
        App.controller(map).pause().stop().destroy();
    }

    @Test
    public void withoutAPositionTheMapShowsAllOfGermany() throws Exception {
        start = App.quietLaunch();
        start.findViewById(R.id.mapSearchBtn).performClick();
        // With no device position, the map button asks about GPS first, and the negative answer
        // opens the map anyway.
        waitFor(() -> dialogFragment(start, "gotoGPS") != null);
        ((AlertDialog) dialogFragment(start, "gotoGPS")).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MapSearchActivity map = App.next(start, MapSearchActivity.class);
        waitForSearch();

        // Without a position, the camera centres at 51.163375, 10.447683 at zoom 10 and shows 14
        // markers.
        assertCamera(51.163375, 10.447683, 10);
        assertEquals(14, MapSearchActivity.mapView.getMarkers().size());
    }

    @Test
    public void filtersNarrowTheMarkers() throws Exception {
        App.placeDevice(50.7374, 7.0982);
        MapSearchActivity map = openMap();
        // The same container both opens the discipline panel and applies it. Ticking box 3 in
        // between leaves a single marker.
        map.findViewById(R.id.setDisciplinesButtonContainer).performClick();
        map.findViewById(R.id.disciplinesCheckbox3).performClick();
        map.findViewById(R.id.setDisciplinesButtonContainer).performClick();
        waitFor(() -> markerTitles().equals(Arrays.asList("Dr. Jonas Weber")));

        // Unticking box 3 brings back all three markers before an offer filter is tried on its
        // own.
        map.findViewById(R.id.setDisciplinesButtonContainer).performClick();
        map.findViewById(R.id.disciplinesCheckbox3).performClick();
        map.findViewById(R.id.setDisciplinesButtonContainer).performClick();
        waitFor(() -> markerTitles().size() == 3);
        map.findViewById(R.id.setOffersButtonContainer).performClick();
        map.findViewById(R.id.offers2ButtonText).performClick();
        waitFor(() -> markerTitles().equals(Arrays.asList("Dr. Petra Schmitz")));
    }

    /** The searched distance follows the zoom: the table's value times 4, at least 300 m. */
    @Test
    public void theZoomSetsTheSearchedDistance() throws Exception {
        App.placeDevice(50.7374, 7.0982);
        MapSearchActivity map = openMap();
        // The first search at zoom 14 uses 1226 m.
        assertEquals(1226, MapSearchActivity.distanceToSearch);
        moveCamera(map, 50.7374, 7.0982, 13);
        // Zoom 13 gives 2452 × 4 = 9808 m.
        assertEquals(2452 * 4, MapSearchActivity.distanceToSearch);
        moveCamera(map, 50.7374, 7.0982, 16);
        assertEquals(307 * 4, MapSearchActivity.distanceToSearch);
        moveCamera(map, 50.7374, 7.0982, 20);
        // At zoom 20 the scaled value falls below the 300 m floor, so the floor is used.
        assertEquals(300, MapSearchActivity.distanceToSearch);
        // Zoom 6 does not stay: the camera ends at zoom 10, and the distance is 4909 × 4 = 19636
        // m.
        moveCamera(map, 50.7374, 7.0982, 6);
        assertEquals(4909 * 4, MapSearchActivity.distanceToSearch);
        assertEquals(10, MapSearchActivity.mapView.getCameraPosition().zoom, 0);
    }

    /** A tapped info window opens the surgery whose name and place its marker shows. */
    @Test
    public void aMarkerFindsItsSurgeryByNameAndPlace() throws Exception {
        App.placeDevice(50.9375, 6.9603);
        MapSearchActivity map = openMap();
        GoogleMap googleMap = MapSearchActivity.mapView;
        // At zoom 13 around Köln both markers tapped below are on the map.
        moveCamera(map, 50.9375, 6.9603, 13);

        googleMap.tapInfoWindow(marker("Max Lehmann"));
        Intent intent = shadowOf(map).getNextStartedActivity();
        // The position extra indexes addedSurgeries, the list the markers were built from. The
        // first tapped marker maps to surgery 11.
        assertEquals(11, MapSearchActivity.addedSurgeries.get(intent.getIntExtra("position", -1)).getId());
        waitFor(() -> true);
        googleMap.tapInfoWindow(marker("Dr. Felix Braun"));
        intent = shadowOf(map).getNextStartedActivity();
        assertEquals(9, MapSearchActivity.addedSurgeries.get(intent.getIntExtra("position", -1)).getId());
        // Taps on the map leave lastActivity at 1, the same value the detail intent carried as its
        // activity extra.
        assertEquals(1, StartActivity.lastActivity);
    }
}
