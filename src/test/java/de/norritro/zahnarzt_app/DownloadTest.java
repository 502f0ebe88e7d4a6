/*
 * Drives the first-start download of the surgeries through StartActivity while the stub server is
 * switched between outcomes: no internet, HTTP status 500, a transfer broken off, and success. The
 * tests set App.server() fields before launching or before the click that retries, follow the
 * dialogs by fragment tag or by a view they contain, and check the result in the surgeries table
 * and in the files lastupdateDatabaseKZBV and surgeries.csv. In these tests a successful download
 * yields ids 1 to 15 without 7 and 10, and a failed one leaves the table as it was.
 */
package de.norritro.zahnarzt_app;

import static de.norritro.zahnarzt_app.App.dialogFragment;
import static de.norritro.zahnarzt_app.App.dialogWith;
import static de.norritro.zahnarzt_app.App.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;

import de.norritro.zahnarzt_app.db.DatabaseHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Downloading the surgeries from the web API (stub server) on the first start of 1.0.5. */
@RunWith(AppTestRunner.class)
public class DownloadTest {

    /**
     * A helper of the test's own on the app context, used to seed and inspect the table apart from
     * the activities.
     */
    private final DatabaseHelper db = new DatabaseHelper(App.context());

    /**
     * Reads every _id in ascending order; the cursor is closed by try-with-resources and the
     * database right after it.
     */
    private List<Integer> idsInDatabase() {
        List<Integer> ids = new ArrayList<>();
        SQLiteDatabase database = db.getReadableDatabase();
        try (Cursor cursor = database.rawQuery("SELECT _id FROM surgeries ORDER BY _id", null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
        }
        database.close();
        return ids;
    }

    @Test
    public void withoutInternetTheForcedDownloadRebuildsTheTableAfterARetry() throws Exception {
        App.server().internetReachable = false;
        App.server().updateStatus = 500;
        StartActivity start = App.launch();
        waitFor(() -> dialogFragment(start, "no_internet_database_download") != null);
        // Row 99 is not in the server's data, so it marks whether the table was rebuilt: it
        // survives the failed attempt and is gone after the retry.
        db.getWritableDatabase().execSQL("INSERT INTO surgeries (_id, practice_name) VALUES (99, 'nicht mehr geführt')");
        db.close();

        App.server().internetReachable = true;
        dialogFragment(start, "no_internet_database_download").findViewById(R.id.no_internet_database_download_button_container).performClick();
        waitFor(() -> dialogFragment(start, "force_download") != null);
        dialogFragment(start, "force_download").findViewById(R.id.force_download_button_container).performClick();

        // On the forced path the failure dialog offers only the single retry button, not the
        // yes/no pair.
        waitFor(() -> dialogWith(R.id.dialog_failure_download_one_button) != null);
        Dialog failure = dialogWith(R.id.dialog_failure_download_one_button);
        assertEquals(View.VISIBLE, failure.findViewById(R.id.dialog_failure_download_one_button).getVisibility());
        assertEquals(View.GONE, failure.findViewById(R.id.dialog_failure_download_two_buttons_container).getVisibility());
        assertTrue(idsInDatabase().contains(99));

        // The retry succeeds only because the status is switched to 200 before the click.
        App.server().updateStatus = 200;
        failure.findViewById(R.id.dialog_failure_download_one_button).performClick();
        String downloading = start.getString(R.string.dialog_downloading_csv_file);
        // Two downloading dialogs are expected, one per attempt; the wait ends when the second,
        // the retry's, is no longer showing.
        waitFor(() -> App.dialogsShowing(downloading).size() == 2 && !App.dialogsShowing(downloading).get(1).isShowing());
        assertFalse(failure.isShowing());
        // Row 99 has gone and ids 7 and 10 are absent, so the table was replaced by the server's
        // list rather than merged with it.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 8, 9, 11, 12, 13, 14, 15), idsInDatabase());
        try (ObjectInputStream in = new ObjectInputStream(App.context().openFileInput("lastupdateDatabaseKZBV"))) {
            // The saved value is a timestamp string in the form yyyy-MM-dd HH:mm:ss.
            assertTrue(((String) in.readObject()).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        }
    }

    @Test
    public void aFailedUpdateAsksToRetryAndNoKeepsTheDatabase() throws Exception {
        // Without forcing, a failed update offers yes and no buttons, and no keeps the existing
        // table.
        App.server().updateStatus = 500;
        StartActivity start = App.launch();
        waitFor(() -> dialogWith(R.id.dialog_failure_download_two_buttons_container) != null);
        Dialog failure = dialogWith(R.id.dialog_failure_download_two_buttons_container);
        assertEquals(View.GONE, failure.findViewById(R.id.dialog_failure_download_one_button).getVisibility());
        assertEquals(View.VISIBLE, failure.findViewById(R.id.dialog_failure_download_two_buttons_container).getVisibility());

        failure.findViewById(R.id.dialog_failure_download_no_button_container).performClick();
        waitFor(() -> !failure.isShowing());
        // Surgery 15 arrives only with a download, so its absence and the unchanged id 2 show
        // nothing was imported; the update date stays 0 and no timestamp file is written.
        assertNull(db.getSurgeriesWithId(15));
        assertEquals("Praxis Rheinblick", db.getSurgeriesWithId(2).getPracticeName());
        assertEquals(0, App.updateDate());
        assertFalse(Arrays.asList(App.context().fileList()).contains("lastupdateDatabaseKZBV"));
    }

    @Test
    public void withoutFreeStorageTheDownloadIsNotStored() throws Exception {
        StartActivity start = App.launchWithoutStorage();
        // With no free storage the download stops before anything reaches the table.
        waitFor(() -> dialogFragment(start, "not_enough_storage") != null);
        assertNull(db.getSurgeriesWithId(15));

        dialogFragment(start, "not_enough_storage").findViewById(R.id.not_enough_storage_button_container).performClick();
        waitFor(() -> dialogFragment(start, "not_enough_storage") == null);
        // Closing the storage dialog on this path does not lead on to the forced download.
        assertNull(dialogFragment(start, "force_download"));
    }

    /** Once the user has made room, only on the external storage, the forced download is retried there. */
    @Test
    public void aForcedDownloadWithoutStorageIsRetriedOnTheExternalStorage() throws Exception {
        App.server().internetReachable = false;
        StartActivity start = App.launchWithoutStorage();
        waitFor(() -> dialogFragment(start, "no_internet_database_download") != null);
        App.server().internetReachable = true;
        dialogFragment(start, "no_internet_database_download").findViewById(R.id.no_internet_database_download_button_container).performClick();
        waitFor(() -> dialogFragment(start, "force_download") != null);
        dialogFragment(start, "force_download").findViewById(R.id.force_download_button_container).performClick();
        waitFor(() -> dialogFragment(start, "not_enough_storage") != null);

        // Registers 1,000,000 blocks with 500,000 free and available on the external storage and
        // marks it mounted, while the internal storage stays full.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000, 500_000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dialogFragment(start, "not_enough_storage").findViewById(R.id.not_enough_storage_button_container).performClick();
        waitFor(() -> dialogFragment(start, "force_download") != null);
        dialogFragment(start, "force_download").findViewById(R.id.force_download_button_container).performClick();
        // Both the update date and surgery 15 must appear, so the wait covers the whole import.
        waitFor(() -> App.updateDate() > 0 && idsInDatabase().contains(15));
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 8, 9, 11, 12, 13, 14, 15), idsInDatabase());
        // The CSV downloaded into the external folder kzbv_app is not left behind after the
        // import.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "kzbv_app/surgeries.csv").exists());
    }

    @Test
    public void aBrokenOffDownloadImportsNothingAndIsOfferedAgain() throws Exception {
        App.first105Done();
        StartActivity start = App.launch();
        // With App.first105Done called first, launching offers choose_new_database instead of
        // forcing a download.
        waitFor(() -> dialogFragment(start, "choose_new_database") != null);
        // The update date as it stood before the download; a broken transfer must leave it
        // unchanged.
        long checked = App.updateDate();
        App.server().updateBrokenOff = true;
        dialogFragment(start, "choose_new_database").findViewById(R.id.choose_new_database_yes_button_container).performClick();
        String downloading = start.getString(R.string.dialog_downloading_csv_file);
        waitFor(() -> !App.dialogsShowing(downloading).isEmpty() && !App.dialogsShowing(downloading).get(0).isShowing());
        // Progress below 100 confirms the transfer stopped early rather than completing.
        assertTrue(((ProgressDialog) App.dialogsShowing(downloading).get(0)).getProgress() < 100);
        assertEquals(checked, App.updateDate());
        assertNull(db.getSurgeriesWithId(15));
        // No partial surgeries.csv is kept in the files directory.
        assertFalse(new File(App.context().getFilesDir(), "surgeries.csv").exists());

        App.server().updateBrokenOff = false;
        // With the server working again, the next launch offers the update once more.
        StartActivity next = App.launch();
        waitFor(() -> dialogFragment(next, "choose_new_database") != null);
    }

    /** An import whose file can't be read leaves the table as it was and says so. */
    @Test
    public void anImportThatCannotReadItsFileChangesNothingAndFails() throws Exception {
        // Builds the table and closes the helper so the snapshot below reads the built rows.
        db.createDatabase();
        db.close();
        List<Integer> before = idsInDatabase();
        String folder = App.context().getFilesDir().getPath();
        // No surgeries.csv exists in the files folder here, so both imports throw
        // FileNotFoundException, and the table is compared with the snapshot after each one.
        assertThrows(FileNotFoundException.class, () -> db.createSurgeriesTableFromCSV(folder, "surgeries.csv"));
        assertEquals(before, idsInDatabase());
        assertThrows(FileNotFoundException.class, () -> db.updateSurgeriesFromCSV(folder, "surgeries.csv"));
        assertEquals(before, idsInDatabase());
    }
}
