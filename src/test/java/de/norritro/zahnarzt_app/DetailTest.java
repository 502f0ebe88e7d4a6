/*
 * Exercises the surgery detail screen end to end under AppTestRunner, with its data served by the
 * stub server. Each test opens the search at fixed coordinates, taps a row to start
 * SurgeryDetailActivity, checks the fields filled at once from the list entry, then waits for the
 * second load and checks the fields it adds. The actions are then tapped one by one and judged by
 * the intents Robolectric records. The static helpers are package-private because HistoryTest
 * reuses them, and the history is read both from StartActivity.historySurgeries and from the
 * private file historyKZBV.
 */
package de.norritro.zahnarzt_app;

import static de.norritro.zahnarzt_app.App.dialogFragment;
import static de.norritro.zahnarzt_app.App.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The detail screen of a surgery and its actions. */
@RunWith(AppTestRunner.class)
public class DetailTest {

    /**
     * Language rows in the same order as Constants.LANGUAGES: the loop in
     * namesOffersAndLanguagesOfAGroupPractice pairs index i of both arrays, using the name only as
     * the failure message, so a row added here needs its name at the same index there; indices 2,
     * 7 and 11 are the rows expected visible.
     */
    private static final int[] LANGUAGE_ROWS = {R.id.detailLanguagesContainerArabisch, R.id.detailLanguagesContainerBulgarisch,
            R.id.detailLanguagesContainerEnglisch, R.id.detailLanguagesContainerFrance, R.id.detailLanguagesContainerGriechisch,
            R.id.detailLanguagesContainerItalienisch, R.id.detailLanguagesContainerKroatisch, R.id.detailLanguagesContainerPolnisch,
            R.id.detailLanguagesContainerPortugiesisch, R.id.detailLanguagesContainerRumaenisch, R.id.detailLanguagesContainerRussia,
            R.id.detailLanguagesContainerSpanisch, R.id.detailLanguagesContainerTschechisch, R.id.detailLanguagesContainerTurkey,
            R.id.detailLanguagesContainerUngarisch, R.id.detailLanguagesContainerPersisch, R.id.detailLanguagesContainerSerbisch,
            R.id.detailLanguagesContainerSlowenisch, R.id.detailLanguagesContainerSlowakisch, R.id.detailLanguagesContainerAlbanisch,
            R.id.detailLanguagesContainerDaenisch, R.id.detailLanguagesContainerNiederlaendisch};

    /**
     * Reads the text of a view found under the given root; the cast fails with ClassCastException
     * if the id is not a TextView, and an id not found gives a NullPointerException, so the test
     * fails at the lookup.
     */
    static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Returns one of View.VISIBLE, View.INVISIBLE or View.GONE; an id not found fails with a
     * NullPointerException.
     */
    static int visibility(SurgeryDetailActivity detail, int id) {
        return detail.findViewById(id).getVisibility();
    }

    /** the detail has loaded its extra data: the progress dialog is gone */
    static void waitForExtraData(SurgeryDetailActivity detail) throws InterruptedException {
        String loading = detail.getString(R.string.loading_content);
        // The list of loading dialogs can hold dialogs that are no longer showing, so requiring it
        // to be non-empty keeps the wait from ending before the loading dialog has appeared at
        // all; the wait then also needs App.loading() to report false.
        waitFor(() -> !App.dialogsShowing(loading).isEmpty() && !App.loading());
    }

    /** The user taps the row of the surgery in the search list of a device at Bonn's centre. */
    static SurgeryDetailActivity openFromSearchList(SearchActivity search, int id) throws Exception {
        ListView list = search.findViewById(android.R.id.list);
        // Waits for the adapter to be set; calling getCount before that would throw a
        // NullPointerException.
        waitFor(() -> list.getAdapter() != null);
        // Scans by surgery id rather than by position, so the helper works whatever order the
        // search sorts its results in; each item is cast to the model's Surgery.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((de.norritro.zahnarzt_app.model.Surgery) list.getAdapter().getItem(i)).getId() == id) {
                // performItemClick needs a row view, so one is built from the adapter; position
                // and row id are both passed as i, and App.next returns the activity started by
                // the click.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return App.next(search, SurgeryDetailActivity.class);
            }
        }
        // Failing with AssertionError instead of returning null turns a missing surgery into a
        // test failure right here.
        throw new AssertionError("surgery " + id + " not listed");
    }

    static SearchActivity openSearchAtBonn() throws Exception {
        // Latitude 50.7374, longitude 7.0982 is the device position; the route intent in
        // theActionsOpenMapsPhoneContactsMailHomepageAndImprint expects exactly these numbers as
        // saddr.
        return App.search(App.launchAt(50.7374, 7.0982));
    }

    /**
     * Deserializes the history list the app writes to its private file historyKZBV; the cast is
     * unchecked, so only the outer List type is verified when the object is read.
     */
    private static List<Integer> savedHistory() throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(App.context().openFileInput("historyKZBV"))) {
            @SuppressWarnings("unchecked")
            List<Integer> ids = (List<Integer>) in.readObject();
            return ids;
        }
    }

    /**
     * Simulates one left-to-right swipe: down at x 40, a move to 200 after 40 ms and up at 340
     * after 80 ms, so 300 pixels across while y drifts only from 400 to 410; all three events
     * share the down time, as one gesture requires.
     */
    private static void swipeLeftToRight(SurgeryDetailActivity detail) {
        long now = android.os.SystemClock.uptimeMillis();
        detail.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 400, 0));
        detail.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, 200, 405, 0));
        detail.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 340, 410, 0));
    }

    /**
     * Checks the two-stage fill of the detail and both ways back to the search: the back button
     * for surgery 1 and a swipe for surgery 3.
     */
    @Test
    public void theDetailShowsTheListDataThenTheApiDataAndGoesBackToTheSearch() throws Exception {
        SearchActivity search = openSearchAtBonn();
        SurgeryDetailActivity detail = openFromSearchList(search, 1);
        // These fields are asserted before waitForExtraData, so they must already come from the
        // entry the search list passed along.
        assertEquals("Zahnarztpraxis am Markt", text(detail.getWindow().getDecorView(), R.id.detailPracticeName));
        assertEquals("Dr. Anna Becker", text(detail.getWindow().getDecorView(), R.id.detailName1));
        assertEquals("Markt 5", text(detail.getWindow().getDecorView(), R.id.detailStreet));
        assertEquals("53111 Bonn", text(detail.getWindow().getDecorView(), R.id.detailCity));
        assertEquals("0228 100200", text(detail.getWindow().getDecorView(), R.id.detailPhone));
        assertEquals("Zahnarzt", text(detail.getWindow().getDecorView(), R.id.detailDisciplines));
        assertEquals("Implantologie, Zahnersatz/Prothetik", text(detail.getWindow().getDecorView(), R.id.detailFocuses));
        assertEquals(View.VISIBLE, visibility(detail, R.id.angspatientIconDetail));
        // The history is updated on opening, in memory and on disk, before the extra data has
        // loaded.
        assertEquals(Collections.singletonList(1), App.ids(StartActivity.historySurgeries));
        assertEquals(Collections.singletonList(1), savedHistory());

        // Only after the second load are the second name, mobile, e-mail, homepage, language rows
        // and imprint row filled in.
        waitForExtraData(detail);
        assertEquals(View.VISIBLE, visibility(detail, R.id.detailGroupPractice));
        assertEquals("Dr. Tim Becker", text(detail.getWindow().getDecorView(), R.id.detailName2));
        assertEquals("Mobil: 0171 1002003", text(detail.getWindow().getDecorView(), R.id.detailMobile));
        assertEquals("praxis@am-markt.example", text(detail.getWindow().getDecorView(), R.id.detailEMail));
        assertEquals("http://www.am-markt.example", text(detail.getWindow().getDecorView(), R.id.detailHomepage));
        assertEquals(View.VISIBLE, visibility(detail, R.id.detailLanguagesContainerEnglisch));
        assertEquals(View.VISIBLE, visibility(detail, R.id.detailLanguagesContainerFrance));
        assertEquals(View.VISIBLE, visibility(detail, R.id.detailImpressumsContainer));

        detail.findViewById(R.id.header_small_back_btn).performClick();
        // getNextStartedActivity removes the intent it returns from Robolectric's queue, so each
        // later check sees only what the next action started.
        assertEquals(SearchActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // The same search activity is reused; surgery 3 has no practice name, so its container is
        // hidden and the map button meant for that case is shown instead.
        SurgeryDetailActivity second = openFromSearchList(search, 3);
        assertEquals(View.GONE, visibility(second, R.id.detailPracticeNameContainer));
        assertEquals("Dr. Petra Schmitz", text(second.getWindow().getDecorView(), R.id.detailName1));
        assertEquals(View.VISIBLE, visibility(second, R.id.detailNoPracticeNameMapButton));
        waitForExtraData(second);
        assertEquals(View.GONE, visibility(second, R.id.detailMobileContainer));
        assertEquals(View.GONE, visibility(second, R.id.detailImpressumsContainer));
        // The saved history is newest first: surgery 3 opened after 1 gives [3, 1].
        assertEquals(Arrays.asList(3, 1), savedHistory());
        swipeLeftToRight(second);
        assertEquals(SearchActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Each click is followed by its own getNextStartedActivity call, so every check picks up the
     * intent of the click just before it.
     */
    @Test
    public void theActionsOpenMapsPhoneContactsMailHomepageAndImprint() throws Exception {
        SearchActivity search = openSearchAtBonn();
        SurgeryDetailActivity detail = openFromSearchList(search, 1);
        waitForExtraData(detail);

        detail.findViewById(R.id.detailPracticeNameContainer).performClick();
        Intent geo = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        // The query repeats the surgery's coordinates 50.7401,7.0982 with the comma encoded as
        // %2C, then the practice name in brackets with spaces as %20, and zoom 14.
        assertEquals("geo:50.7401,7.0982?q=50.7401%2C7.0982(Zahnarztpraxis%20am%20Markt)&z=14", geo.getDataString());

        detail.findViewById(R.id.detailRouteButton).performClick();
        Intent route = shadowOf(detail).getNextStartedActivity();
        // saddr is the device position from openSearchAtBonn and daddr the surgery's; the intent
        // is pinned to the Google Maps package.
        assertEquals("http://maps.google.com/maps?saddr=50.7374,7.0982&daddr=50.7401,7.0982", route.getDataString());
        assertEquals("com.google.android.apps.maps", route.getComponent().getPackageName());

        detail.findViewById(R.id.detailCallButton).performClick();
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // ACTION_CALL dials directly; the number is passed as stored, space included.
        assertEquals("tel:0228 100200", call.getDataString());
        detail.findViewById(R.id.detailMobileContainer).performClick();
        assertEquals("tel:0171 1002003", shadowOf(detail).getNextStartedActivity().getDataString());

        // SHOW_OR_CREATE_CONTACT looks the contact up by the tel: URI and carries the name and
        // e-mail extras to prefill a new one.
        detail.findViewById(R.id.detailContactsContainer).performClick();
        Intent contact = shadowOf(detail).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, contact.getAction());
        assertEquals("tel:0228 100200", contact.getDataString());
        assertEquals("Zahnarztpraxis am Markt", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("praxis@am-markt.example", contact.getStringExtra(ContactsContract.Intents.Insert.EMAIL));

        detail.findViewById(R.id.detailEMail).performClick();
        // The mail intent is wrapped in a chooser; the ACTION_SEND intent itself travels in the
        // chooser's EXTRA_INTENT extra.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"praxis@am-markt.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        detail.findViewById(R.id.detailHomepageContainer).performClick();
        assertEquals("http://www.am-markt.example", shadowOf(detail).getNextStartedActivity().getDataString());

        detail.findViewById(R.id.detailImpressumsContainer).performClick();
        // The imprint is a dialog fragment, so the test waits for it by tag before reading its
        // text; tapping its button container must close it.
        waitFor(() -> dialogFragment(detail, "impressum_dialog") != null);
        Dialog imprint = dialogFragment(detail, "impressum_dialog");
        assertTrue(text(imprint.getWindow().getDecorView(), R.id.impressum_text).startsWith("Zahnarztpraxis am Markt, Dr. Anna Becker"));
        imprint.findViewById(R.id.impressum_button_container).performClick();
        assertFalse(imprint.isShowing());

        // A maps package with versionName 7.0.0 is installed; after that the map button starts no
        // activity and shows the maps_failure dialog instead.
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        maps.versionName = "7.0.0";
        shadowOf(detail.getPackageManager()).installPackage(maps);
        detail.findViewById(R.id.detailMapButton).performClick();
        waitFor(() -> dialogFragment(detail, "maps_failure") != null);
        assertEquals(null, shadowOf(detail).getNextStartedActivity());
        // App.rotate returns the recreated activity; the dialog must come back there under the
        // same tag, and its button container closes it.
        SurgeryDetailActivity rotated = App.rotate(detail);
        waitFor(() -> dialogFragment(rotated, "maps_failure") != null);
        dialogFragment(rotated, "maps_failure").findViewById(R.id.maps_failure_button_container).performClick();
        waitFor(() -> dialogFragment(rotated, "maps_failure") == null);

        SurgeryDetailActivity second = openFromSearchList(search, 3);
        waitForExtraData(second);
        // For a surgery without practice name the contact name falls back to the first doctor's
        // name; getCharSequenceExtra reads it whether it was stored as a String or as another
        // CharSequence.
        second.findViewById(R.id.detailContactsButton).performClick();
        assertEquals("Dr. Petra Schmitz", shadowOf(second).getNextStartedActivity().getCharSequenceExtra(ContactsContract.Intents.Insert.NAME).toString());
    }

    /** Name lines with and without title and first name; offers and languages of a practice. */
    @Test
    public void namesOffersAndLanguagesOfAGroupPractice() throws Exception {
        // App.openDetail opens the detail of surgery 4 directly, without going through the search
        // list.
        SurgeryDetailActivity group = App.openDetail(4);
        waitForExtraData(group);
        View screen = group.getWindow().getDecorView();
        // Name lines keep the full title as given, here a three-part one, while surgery 11 below
        // has no title at all.
        assertEquals("Dr. med. dent. Lena Hoffmann", text(screen, R.id.detailName1));
        assertEquals("Dr. Jan Hoffmann", text(screen, R.id.detailName2));
        assertEquals("Dr. Eva Lang", text(screen, R.id.detailName3));
        assertEquals("Dr. Ole Hansen", text(screen, R.id.detailName4));
        assertEquals("Dr. Ida Roth", text(screen, R.id.detailName5));
        // Five names need the second and third name lines to be shown.
        assertEquals(View.VISIBLE, visibility(group, R.id.detailAllNameContainerLine2));
        assertEquals(View.VISIBLE, visibility(group, R.id.detailAllNameContainerLine3));
        // A positive width checks that the third name is actually laid out with room, which its
        // visibility alone would not show.
        assertTrue(group.findViewById(R.id.detailName3Container).getWidth() > 0);
        // Surgery 4 has no offers, so the placeholder icon and text take the place of the first
        // offer row.
        assertEquals(View.VISIBLE, visibility(group, R.id.detailNoOfferIcon));
        assertEquals(View.VISIBLE, visibility(group, R.id.detailNoOffersText));
        assertEquals(View.GONE, visibility(group, R.id.detailOffers1));
        for (int i = 0; i < LANGUAGE_ROWS.length; i++) {
            // Every language row is checked: only the three spoken ones are visible, all others
            // are GONE rather than merely invisible.
            boolean spoken = i == 2 || i == 7 || i == 11; // Englisch, Polnisch, Spanisch
            assertEquals(Constants.LANGUAGES[i], spoken ? View.VISIBLE : View.GONE, visibility(group, LANGUAGE_ROWS[i]));
        }

        // A single practice: no group row, and since it has offers the placeholder is hidden.
        SurgeryDetailActivity single = App.openDetail(11);
        waitForExtraData(single);
        assertEquals("Max Lehmann", text(single.getWindow().getDecorView(), R.id.detailName1));
        assertEquals(View.GONE, visibility(single, R.id.detailGroupPractice));
        assertEquals(View.VISIBLE, visibility(single, R.id.detailOffers1));
        assertEquals(View.VISIBLE, visibility(single, R.id.detailOffers3));
        assertEquals(View.GONE, visibility(single, R.id.detailNoOfferIcon));
    }
}
