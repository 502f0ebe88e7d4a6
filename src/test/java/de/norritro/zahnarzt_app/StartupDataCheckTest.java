/*
 * Runs the app's start-up data check against a stub web server and checks the local surgery
 * database afterwards. Each test sets up stored state through App before launch, then waits for
 * the choose_new_database offer or for the check to end. Without first105Done the launch counts as
 * the first start of 1.0.5 and loads the update without asking. With it, the update is offered,
 * and Yes or No decides whether it is loaded.
 */
package de.norritro.zahnarzt_app;

import static de.norritro.zahnarzt_app.App.dialogFragment;
import static de.norritro.zahnarzt_app.App.dialogWith;
import static de.norritro.zahnarzt_app.App.ids;
import static de.norritro.zahnarzt_app.App.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import de.norritro.zahnarzt_app.db.DatabaseHelper;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The start-up data check against the web API (stub server). */
@RunWith(AppTestRunner.class)
public class StartupDataCheckTest {

    /**
     * One helper on the app context, read after each step to see what the check changed.
     */
    private final DatabaseHelper db = new DatabaseHelper(App.context());

    @Test
    public void startDeletesReportedSurgeriesAndYesDownloadsTheOfferedUpdate() throws Exception {
        App.first105Done();
        App.writeHistory(7, 1);
        App.placeDevice(50.7374, 7.0982);
        StartActivity start = App.launch();

        // Deletions happen before the offer: when the dialog shows, 7 and 10 are gone, the history
        // keeps only 1, and surgery 2 still has its old name.
        waitFor(() -> dialogFragment(start, "choose_new_database") != null);
        assertNull(db.getSurgeriesWithId(7));
        assertNull(db.getSurgeriesWithId(10));
        assertEquals(Collections.singletonList(1), ids(StartActivity.historySurgeries));
        assertEquals("Praxis Rheinblick", db.getSurgeriesWithId(2).getPracticeName());

        // The update date is taken before Yes, so the wait below ends only once the download has
        // stored a newer one.
        long checked = App.updateDate();
        dialogFragment(start, "choose_new_database").findViewById(R.id.choose_new_database_yes_button_container).performClick();
        waitFor(() -> App.updateDate() > checked);
        assertEquals("Praxis Rheinblick und Partner", db.getSurgeriesWithId(2).getPracticeName());
        assertEquals("0228 300499", db.getSurgeriesWithId(2).getPhone());

        start.findViewById(R.id.searchBtn).performClick();
        ListView list = App.next(start, SearchActivity.class).findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null);
        // Surgery 15 arrives only with the update, so finding it after the search screen loads
        // shows the new data is in use.
        assertTrue(ids(StartActivity.surgeries).contains(15));
    }

    @Test
    public void aRotatedStartScreenKeepsTheOfferAndItsButtons() throws Exception {
        App.first105Done();
        StartActivity start = App.launch();
        waitFor(() -> dialogFragment(start, "choose_new_database") != null);
        // After rotation the test waits for a second login at the stub server and for no loading
        // dialog, then uses the dialog fragment restored in the rotated activity.
        StartActivity rotated = App.rotate(start);
        waitFor(() -> App.server().logins.get() == 2 && dialogWith(R.id.dialog_loading_update_data_text) == null);

        long checked = App.updateDate();
        DialogFragment restored = (DialogFragment) rotated.getSupportFragmentManager().getFragments().get(0);
        restored.getDialog().findViewById(R.id.choose_new_database_yes_button_container).performClick();
        waitFor(() -> App.updateDate() > checked);
        assertEquals("Praxis Rheinblick und Partner", db.getSurgeriesWithId(2).getPracticeName());
        rotated.findViewById(R.id.historyBtn).performClick();
        // The start screen's buttons still lead on after rotation.
        App.next(rotated, HistoryActivity.class);
    }

    @Test
    public void noLeavesTheDatabaseAsItWas() throws Exception {
        App.first105Done();
        StartActivity start = App.launch();
        waitFor(() -> dialogFragment(start, "choose_new_database") != null);

        dialogFragment(start, "choose_new_database").findViewById(R.id.choose_new_database_no_button_container).performClick();
        // The extra pause gives a late download time to happen before the asserts, so a wrongly
        // loaded update would show.
        App.waitForStartupCheck();
        Thread.sleep(300);
        waitFor(() -> true);
        assertNull(dialogFragment(start, "choose_new_database"));
        assertNull(db.getSurgeriesWithId(15));
        assertEquals("Praxis Rheinblick", db.getSurgeriesWithId(2).getPracticeName());
    }

    /** A JSON object answer means nothing new, and an empty list of deleted ids deletes nothing. */
    @Test
    public void nothingNewOnTheServerOffersNothing() throws Exception {
        App.first105Done();
        // With this stored last-update time the check ends without an offer: 7 stays and 15 never
        // arrives.
        App.writeObject("lastupdateDatabaseKZBV", "2020-01-01 00:00:00");
        StartActivity start = App.launch();
        App.waitForStartupCheck();

        assertNull(dialogFragment(start, "choose_new_database"));
        assertNotNull(db.getSurgeriesWithId(7));
        assertNull(db.getSurgeriesWithId(15));
    }

    /** The first start of 1.0.5 downloads the update at once, and only that once. */
    @Test
    public void firstStartOf105DownloadsTheUpdateOnce() throws Exception {
        StartActivity start = App.launch();
        waitFor(() -> db.getSurgeriesWithId(15) != null && db.getSurgeriesWithId(2).getPhone().equals("0228 300499"));
        assertNull(dialogFragment(start, "choose_new_database"));
        assertTrue(App.context().getSharedPreferences("StartActivity", Context.MODE_PRIVATE).getBoolean("first105", false));

        // The second launch must log in again, yet offer nothing, and only one downloading dialog
        // may be counted.
        int loginsOfFirstStart = App.server().logins.get();
        waitFor(() -> App.server().logins.get() == loginsOfFirstStart && dialogWith(R.id.dialog_loading_update_data_text) == null);
        StartActivity second = App.launch();
        waitFor(() -> App.server().logins.get() > loginsOfFirstStart && dialogWith(R.id.dialog_loading_update_data_text) == null);
        assertNull(dialogFragment(second, "choose_new_database"));
        assertEquals(1, App.dialogsShowing(start.getString(R.string.dialog_downloading_csv_file)).size());
    }
}
