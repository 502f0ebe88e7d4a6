/*
 * Tests the search screen end to end. Each test launches at Bonn's centre or in Berlin, opens the
 * search, drives fields, buttons and dialogs, and compares the surgery ids listed. searchAfter is
 * the main synchronisation point: it remembers the list adapter, performs the action, and waits
 * until a new adapter is set and loading has ended. Even a search started after the typing pause
 * is therefore complete before ids are read. Rows are inflated through getView to read their texts
 * and visibilities. The last tests call DatabaseHelper, GeoDatabaseHelper and Position directly to
 * pin the query rules down.
 */
package de.norritro.zahnarzt_app;

import static de.norritro.zahnarzt_app.App.dialogFragment;
import static de.norritro.zahnarzt_app.App.listed;
import static de.norritro.zahnarzt_app.App.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import de.norritro.zahnarzt_app.db.DatabaseHelper;
import de.norritro.zahnarzt_app.db.GeoDatabaseHelper;
import de.norritro.zahnarzt_app.helpers.Helper;
import de.norritro.zahnarzt_app.model.Position;
import de.norritro.zahnarzt_app.model.Surgery;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/** The search screen, opened from the start screen's search button. */
@RunWith(AppTestRunner.class)
public class SearchTest {

    /**
     * Bonn's centre, where the surgeries sit; Berlin at 52.52, 13.405 is the position with none
     * nearby.
     */
    private static final double BONN_LAT = 50.7374, BONN_LON = 7.0982;

    private StartActivity start;

    /** The search screen of a device at Bonn's centre, or in Berlin, where no surgery is. */
    private SearchActivity openSearch(boolean atBonn) throws Exception {
        start = App.launchAt(atBonn ? BONN_LAT : 52.52, atBonn ? BONN_LON : 13.405);
        return App.search(start);
    }

    /**
     * The result list uses the framework's list id.
     */
    private static ListView list(SearchActivity search) {
        return search.findViewById(android.R.id.list);
    }

    /** Does what the user does and waits for the search it starts (the 2.5 s pause included). */
    private static List<Integer> searchAfter(SearchActivity search, Runnable action) throws InterruptedException {
        // The adapter is compared by identity to detect that a new result was set. Waiting only
        // for loading to end could pass before a delayed search has even begun.
        ListAdapter before = list(search).getAdapter();
        action.run();
        waitFor(() -> list(search).getAdapter() != before && !App.loading());
        return listed(search);
    }

    /**
     * A null convertView makes the adapter inflate a new row for the position, so it can be read
     * without layout or scrolling.
     */
    private static View row(SearchActivity search, int position) {
        return list(search).getAdapter().getView(position, null, list(search));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void type(SearchActivity search, int field, String text) {
        ((EditText) search.findViewById(field)).setText(text);
    }

    /**
     * A single ACTION_DOWN Enter is sent to the field, with no matching ACTION_UP.
     */
    private static void pressEnter(SearchActivity search, int field) {
        search.findViewById(field).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private static void click(SearchActivity search, int id) {
        search.findViewById(id).performClick();
    }

    @Test
    public void aroundThePositionTheNearSurgeriesComeNearestFirstWithTheirDistances() throws Exception {
        SearchActivity search = openSearch(true);
        waitFor(() -> list(search).getAdapter() != null);

        // Ids come nearest first. Below 1 km distances show whole metres (300 m, 805 m); from 1 km
        // they show km with one decimal (1.1 km, 2.5 km).
        assertEquals(Arrays.asList(1, 2, 3, 4), listed(search));
        assertEquals("300 m", text(row(search, 0), R.id.distanceItem));
        assertEquals("805 m", text(row(search, 1), R.id.distanceItem));
        assertEquals("1.1 km", text(row(search, 2), R.id.distanceItem));
        assertEquals("2.5 km", text(row(search, 3), R.id.distanceItem));
        assertEquals("Dr. Petra Schmitz", text(row(search, 2), R.id.nameItem));
        assertEquals(View.INVISIBLE, search.findViewById(R.id.no_position_warning_container).getVisibility());
    }

    @Test
    public void withoutAPositionTheUserGoesToTheSettingsOrOnToTheWarning() throws Exception {
        start = App.quietLaunch();
        start.findViewById(R.id.searchBtn).performClick();
        // With no position the search button asks first, and the positive answer opens the system
        // location settings instead of the search.
        waitFor(() -> dialogFragment(start, "gotoGPS") != null);
        ((AlertDialog) dialogFragment(start, "gotoGPS")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(start).getNextStartedActivity().getAction());

        // The negative answer opens the search anyway, with the no-position warning shown.
        start.findViewById(R.id.searchBtnContainer).performClick();
        waitFor(() -> dialogFragment(start, "gotoGPS") != null);
        ((AlertDialog) dialogFragment(start, "gotoGPS")).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        SearchActivity search = App.next(start, SearchActivity.class);
        assertEquals(View.VISIBLE, search.findViewById(R.id.no_position_warning_container).getVisibility());

        // The warning's two buttons either open the settings or simply hide the warning.
        click(search, R.id.button_no_gps_go_to_setting_container);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(search).getNextStartedActivity().getAction());
        click(search, R.id.button_no_gps_container);
        assertEquals(View.INVISIBLE, search.findViewById(R.id.no_position_warning_container).getVisibility());
    }

    @Test
    public void aTypedTownListsTheSurgeriesAroundItAfterThePauseOrOnEnter() throws Exception {
        SearchActivity search = openSearch(false);

        // Köln is typed in Berlin. Surgeries 9 and 11 around Köln appear only after the pause, and
        // the second is 1.5 km away.
        assertEquals(Arrays.asList(9, 11), searchAfter(search, () -> type(search, R.id.inputOrt, "Köln")));
        assertEquals("1.5 km", text(row(search, 1), R.id.distanceItem));

        // Time is taken before typing, so the 2500 ms bound covers typing, Enter and the whole
        // search.
        long typed = System.currentTimeMillis();
        assertEquals(Arrays.asList(12, 13), searchAfter(search, () -> {
            type(search, R.id.inputOrt, "Dresden");
            pressEnter(search, R.id.inputOrt);
        }));
        assertTrue("Enter searches before the typing pause runs out", System.currentTimeMillis() - typed < 2500);
    }

    @Test
    public void fromThreeLettersTheTownFieldOffersTownsShortestFirst() throws Exception {
        SearchActivity search = openSearch(false);
        AutoCompleteTextView town = search.findViewById(R.id.inputOrt);

        // Two letters offer nothing, and the adapter stays null.
        type(search, R.id.inputOrt, "Fr");
        waitFor(() -> true);
        assertNull(town.getAdapter());
        // Three letters offer both towns, shorter name first: "Frankfurt (Oder)" has 16
        // characters, "Frankfurt am Main" 17.
        type(search, R.id.inputOrt, "Fra");
        waitFor(() -> town.getAdapter() != null && town.getAdapter().getCount() == 2);
        assertEquals("Frankfurt (Oder)", town.getAdapter().getItem(0));
        assertEquals("Frankfurt am Main", town.getAdapter().getItem(1));

        town.showDropDown();
        // The drop-down's ListView is reached through AutoCompleteTextView's private mPopup field,
        // read by reflection.
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        ListView dropDown = ((ListPopupWindow) popup.get(town)).getListView();
        // Picking entry 1 searches at once, fills the field with that entry, and lists surgery 14.
        assertEquals(Collections.singletonList(14), searchAfter(search, () ->
                dropDown.performItemClick(dropDown.getAdapter().getView(1, null, dropDown), 1, 1)));
        assertEquals("Frankfurt am Main", town.getText().toString());
    }

    @Test
    public void aPostcodeListsItsSurgeriesFirstThenASeparatorThenThoseAround() throws Exception {
        SearchActivity search = openSearch(false);

        // 53111 lists 1 to 3 as its own surgeries. Row 3 starts the surrounding ones, so it alone
        // carries the separator, with no "no result" note.
        assertEquals(Arrays.asList(1, 2, 3, 4), searchAfter(search, () -> type(search, R.id.inputPLZ, "53111")));
        assertEquals(View.GONE, row(search, 2).findViewById(R.id.surg_list_sep_postcode).getVisibility());
        assertEquals(View.VISIBLE, row(search, 3).findViewById(R.id.surg_list_sep_postcode).getVisibility());
        assertEquals(View.GONE, row(search, 3).findViewById(R.id.surg_list_no_result_postcode).getVisibility());

        // 53113 has no surgery of its own, so row 0 already carries both the separator and the "no
        // result" note, and the same four follow.
        assertEquals(Arrays.asList(1, 2, 3, 4), searchAfter(search, () -> type(search, R.id.inputPLZ, "53113")));
        assertEquals(View.VISIBLE, row(search, 0).findViewById(R.id.surg_list_no_result_postcode).getVisibility());
        assertEquals(View.VISIBLE, row(search, 0).findViewById(R.id.surg_list_sep_postcode).getVisibility());
    }

    @Test
    public void aTownAndAPostcodeApartLetTheUserChooseWhereToSearch() throws Exception {
        SearchActivity search = openSearch(false);
        // A Bonn postcode and the town Köln lie apart, so the screen asks where to search instead
        // of searching.
        type(search, R.id.inputPLZ, "53111");
        type(search, R.id.inputOrt, "Köln");
        waitFor(() -> dialogFragment(search, "chooseGeoSearchMode") != null);
        // Back leaves the question open.
        dialogFragment(search, "chooseGeoSearchMode").onBackPressed();
        waitFor(() -> true);
        assertTrue("the back key leaves the search waiting", dialogFragment(search, "chooseGeoSearchMode") != null);
        // The positive answer searches by town: Köln gives 9 and 11.
        assertEquals(Arrays.asList(9, 11), searchAfter(search, () ->
                ((AlertDialog) dialogFragment(search, "chooseGeoSearchMode")).getButton(DialogInterface.BUTTON_POSITIVE).performClick()));

        // A changed postcode asks again; the negative answer searches by postcode 01067, giving 12
        // and 13.
        type(search, R.id.inputPLZ, "01067");
        waitFor(() -> dialogFragment(search, "chooseGeoSearchMode") != null);
        assertEquals(Arrays.asList(12, 13), searchAfter(search, () ->
                ((AlertDialog) dialogFragment(search, "chooseGeoSearchMode")).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()));

        // the screen opened again lists around the postcode at once, as the search without a choice does
        assertEquals(Arrays.asList(12, 13), listed(App.search(start)));
    }

    @Test
    public void aRotatedSearchScreenKeepsItsListItsDialogsAndItsSearches() throws Exception {
        SearchActivity search = openSearch(true);
        waitFor(() -> list(search).getAdapter() != null);
        // The distance dialog survives rotation and still works there; item 3 widens the list from
        // four to eight surgeries.
        click(search, R.id.inputDistanceButton);
        waitFor(() -> dialogFragment(search, "selectDistance") != null);
        SearchActivity rotated = App.rotate(search);
        waitFor(() -> dialogFragment(rotated, "selectDistance") != null);
        assertEquals(Arrays.asList(1, 2, 3, 4, 7, 5, 6, 8), searchAfter(rotated, () ->
                shadowOf((AlertDialog) dialogFragment(rotated, "selectDistance")).clickOnItem(3)));

        // Rotating while the town/postcode question is open keeps the last list and shows the
        // question again.
        type(rotated, R.id.inputPLZ, "53111");
        type(rotated, R.id.inputOrt, "Köln");
        waitFor(() -> dialogFragment(rotated, "chooseGeoSearchMode") != null);
        SearchActivity again = App.rotate(rotated);
        assertEquals(Arrays.asList(1, 2, 3, 4, 7, 5, 6, 8), listed(again));
        waitFor(() -> dialogFragment(again, "chooseGeoSearchMode") != null);
        ((AlertDialog) dialogFragment(again, "chooseGeoSearchMode")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the choice, emptying the postcode and entering Dresden with Enter searches by town
        // alone.
        assertEquals(Arrays.asList(12, 13), searchAfter(again, () -> {
            type(again, R.id.inputPLZ, "");
            type(again, R.id.inputOrt, "Dresden");
            pressEnter(again, R.id.inputOrt);
        }));
    }

    @Test
    public void choosingTenKilometresSearchesAgainAndListsMore() throws Exception {
        SearchActivity search = openSearch(true);
        waitFor(() -> list(search).getAdapter() != null);
        click(search, R.id.inputDistanceButton);
        waitFor(() -> dialogFragment(search, "selectDistance") != null);

        // Item 3 is 10 km. The list grows from four to eight, still nearest first, and the button
        // shows the chosen distance.
        assertEquals(Arrays.asList(1, 2, 3, 4, 7, 5, 6, 8), searchAfter(search, () ->
                shadowOf((AlertDialog) dialogFragment(search, "selectDistance")).clickOnItem(3)));
        assertEquals("10 km", ((TextView) search.findViewById(R.id.inputDistanceButton)).getText().toString());
    }

    @Test
    public void filtersNarrowTheListToSurgeriesWithAllTickedEntries() throws Exception {
        SearchActivity search = openSearch(true);
        waitFor(() -> list(search).getAdapter() != null);

        // One container opens and applies the disciplines panel; ticking box 2 leaves surgery 4.
        click(search, R.id.setDisciplinesButtonContainer);
        assertEquals(View.VISIBLE, search.findViewById(R.id.disciplines_filter_map_container).getVisibility());
        click(search, R.id.disciplinesCheckbox2);
        assertEquals(Collections.singletonList(4), searchAfter(search, () -> click(search, R.id.setDisciplinesButtonContainer)));
        assertEquals(View.INVISIBLE, search.findViewById(R.id.disciplines_filter_map_container).getVisibility());

        // Unticking box 2 restores the four nearby surgeries before an offer is tried.
        click(search, R.id.setDisciplinesButtonContainer);
        click(search, R.id.disciplinesCheckbox2);
        click(search, R.id.setDisciplinesButtonContainer);
        waitFor(() -> listed(search).size() == 4);
        click(search, R.id.containerOffersButton);
        // Offer 3 narrows the list to 2 and 3. Its button image and inputButtonBarrierefrei turn
        // fully opaque (255), while inputButtonAngstpatient stays at 80.
        assertEquals(Arrays.asList(2, 3), searchAfter(search, () -> click(search, R.id.offers3ButtonContainer)));
        assertEquals(255, ((ImageView) search.findViewById(R.id.inputButtonBarrierefrei)).getImageAlpha());
        assertEquals(255, ((ImageView) search.findViewById(R.id.offers3ButtonImage)).getImageAlpha());
        assertEquals(80, ((ImageView) search.findViewById(R.id.inputButtonAngstpatient)).getImageAlpha());

        click(search, R.id.containerFocusesButton);
        click(search, R.id.focusesCheckbox1);
        // A focus adds to the offer already ticked, and both must hold, leaving surgery 3.
        assertEquals(Collections.singletonList(3), searchAfter(search, () -> click(search, R.id.containerFocusesButton)));
    }

    @Test
    public void aSearchWithoutHitsShowsTheNoResultsPanelUntilOneFindsSome() throws Exception {
        SearchActivity search = openSearch(true);
        waitFor(() -> list(search).getAdapter() != null);
        // Discipline 4 matches nothing nearby, so the no-results panel shows.
        click(search, R.id.setDisciplinesButtonContainer);
        click(search, R.id.disciplinesCheckbox4);
        assertEquals(Collections.emptyList(), searchAfter(search, () -> click(search, R.id.setDisciplinesButtonContainer)));
        assertEquals(View.VISIBLE, search.findViewById(R.id.no_reuslts_container).getVisibility());

        // Widening to 10 km finds surgery 6 and hides the panel again.
        click(search, R.id.inputDistanceButtonContainer);
        waitFor(() -> dialogFragment(search, "selectDistance") != null);
        assertEquals(Collections.singletonList(6), searchAfter(search, () ->
                shadowOf((AlertDialog) dialogFragment(search, "selectDistance")).clickOnItem(3)));
        assertEquals(View.INVISIBLE, search.findViewById(R.id.no_reuslts_container).getVisibility());
    }

    /** The box narrows the query; the distance cuts off its corners. */
    @Test
    public void theBoundingBoxIsCutDownToTheDistance() throws Exception {
        // For 3000 m around Bonn the box spans ±0.02698° of latitude and ±0.04263° of longitude.
        // These fit 3000 m divided by about 111.2 km per degree, widened for longitude by 1 / cos
        // 50.74°, about 1 / 0.6328.
        double[] box = Position.getBoundingBox(BONN_LAT, BONN_LON, 3000);
        assertEquals(BONN_LAT - 0.02698, box[0], 1e-4);
        assertEquals(BONN_LON - 0.04263, box[1], 1e-4);
        assertEquals(BONN_LAT + 0.02698, box[2], 1e-4);
        assertEquals(BONN_LON + 0.04263, box[3], 1e-4);

        SearchActivity search = openSearch(true);
        DatabaseHelper db = new DatabaseHelper(search);
        // surgery 7 (50.76, 7.065) lies in the box's corner, 3.4 km away
        assertFalse(App.ids(db.getClosestSurgeriesFor(box, 3000)).contains(7));
        // At 3500 m surgery 7 is admitted, while 5 stays out.
        assertTrue(App.ids(db.getClosestSurgeriesFor(box, 3500)).contains(7));
        assertFalse(App.ids(db.getClosestSurgeriesFor(box, 3500)).contains(5));
    }

    @Test
    public void filtersAndPostcodesMatchExactly() throws Exception {
        SearchActivity search = openSearch(true);
        DatabaseHelper db = new DatabaseHelper(search);
        // Offers 0 and 2 ticked together leave only surgery 5 within 10 km.
        SearchActivity.offersToSearch[0] = true;
        SearchActivity.offersToSearch[2] = true;
        List<Surgery> both = db.getClosestSurgeriesFor(Position.getBoundingBox(BONN_LAT, BONN_LON, 10000), 10000);
        assertEquals(Collections.singletonList(5), App.ids(both));

        // The static flags are set back so later lookups are not filtered. Postcodes match
        // exactly, so "1067" without its leading zero finds nothing.
        SearchActivity.offersToSearch[0] = false;
        SearchActivity.offersToSearch[2] = false;
        assertEquals(Arrays.asList(12, 13), App.ids(db.getSurgeriesForPostcode("01067")));
        assertTrue(db.getSurgeriesForPostcode("1067").isEmpty());
    }

    @Test
    public void aTownIsLookedUpExactlyFirstThenByItsBeginning() throws Exception {
        openSearch(false);
        GeoDatabaseHelper geo = new GeoDatabaseHelper(App.context());
        // The exact lookup ignores case, so "bonn" gives 50.7374. "Bernau" gives 52.6795, and an
        // unknown town gives null.
        assertEquals(50.7374, geo.getCoordinatesForCity("bonn")[0], 1e-6);
        assertEquals(52.6795, geo.getCoordinatesForCity("Bernau")[0], 1e-6);
        assertNull(geo.getCoordinatesForCity("Atlantis"));
        // After solveProblematicCoordinates, " Frankfurt " resolves to 50.1109, and the
        // suggestions for "Bo" leave out Berlin.
        assertEquals(50.1109, geo.getCoordinatesForCity(Helper.solveProblematicCoordinates(" Frankfurt "))[0], 1e-6);
        assertFalse(geo.getCitiesForString("Bo").contains("Berlin"));
    }
}
