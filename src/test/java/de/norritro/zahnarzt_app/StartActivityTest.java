/*
 * Follows a first launch of the app from its launcher intent until the start page shows. The
 * activity is only created at first, so the intro page and its animation can be checked before
 * start and resume run. The test then waits for flipper page 1 and for the dialog that the Google
 * Play services stub shows when that package is missing.
 */
package de.norritro.zahnarzt_app;

import static de.norritro.zahnarzt_app.App.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ViewFlipper;

import de.norritro.zahnarzt_app.db.DatabaseHelper;
import de.norritro.zahnarzt_app.db.GeoDatabaseHelper;
import de.norritro.zahnarzt_app.model.Surgery;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class StartActivityTest {

    /** The launcher plays the intro, then shows the start screen with the delivered data. */
    @Test
    public void firstStartCopiesDatabasesRestoresHistoryAndWarnsWithoutPlayServices() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        App.giveDeviceStorage();
        App.newProcess();
        App.writeHistory(4, 1);

        // The launcher intent must resolve to StartActivity, or the test would drive a screen the
        // device never opens first.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, launch).create();
        ViewFlipper flipper = controller.get().findViewById(R.id.flipper);
        // Child 0 is the intro; the wait below expects child 1.
        assertEquals(0, flipper.getDisplayedChild());
        AnimationDrawable intro = (AnimationDrawable) controller.get().findViewById(R.id.intro_view).getBackground();
        // More than one frame means the intro is an animation, not a still image.
        assertTrue(intro.getNumberOfFrames() > 1);
        controller.start().postCreate(null).resume().visible().windowFocusChanged(true);

        waitFor(() -> flipper.getDisplayedChild() == 1 && playServicesDialog() != null);

        assertTrue(app.getDatabasePath("surgeries").exists());
        Surgery surgery = new DatabaseHelper(app).getSurgeriesWithId(1);
        assertEquals("Zahnarztpraxis am Markt", surgery.getPracticeName());
        double[] bonn = new GeoDatabaseHelper(app).getCoordinatesForCity("Bonn");
        assertEquals(50.7374, bonn[0], 1e-6);

        // The history is read only after a positive update date appears, since 0 is what getLong
        // gives when none is stored.
        waitFor(() -> controller.get().getPreferences(Context.MODE_PRIVATE).getLong("update_date", 0) > 0);
        // Sets make the comparison ignore order: ids 4 and 1, written into the history above, must
        // both come back.
        assertEquals(new HashSet<>(Arrays.asList(1, 4)), new HashSet<>(App.ids(StartActivity.historySurgeries)));
    }

    /**
     * Returns the first showing AlertDialog whose title contains "Google Play", or null, so the
     * wait above can poll it.
     */
    private static Dialog playServicesDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof android.app.AlertDialog && dialog.isShowing()
                    && ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(dialog)).getTitle().toString().contains("Google Play")) {
                return dialog;
            }
        }
        return null;
    }
}
