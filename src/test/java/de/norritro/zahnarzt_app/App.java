package de.norritro.zahnarzt_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import de.norritro.zahnarzt_app.db.DatabaseHelper;
import de.norritro.zahnarzt_app.model.Surgery;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** What the tests do to the device and the app as a user or the system would. */
final class App {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static StubServer server() {
        try {
            return StubServer.startForApp();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The device has free storage: Robolectric's file systems report none until told. */
    static void giveDeviceStorage() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000, 500_000);
    }

    /** A new process starts the launcher and plays the intro until the start screen shows. */
    static StartActivity launch() throws Exception {
        giveDeviceStorage();
        return launchWithoutStorage();
    }

    static StartActivity launchWithoutStorage() throws Exception {
        newProcess();
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        ViewFlipper flipper = start.findViewById(R.id.flipper);
        waitFor(() -> flipper.getDisplayedChild() == 1);
        return start;
    }

    /** The detail screen of a surgery of the delivered database, opened as from the search list. */
    static SurgeryDetailActivity openDetail(int id) throws Exception {
        DatabaseHelper db = new DatabaseHelper(context());
        db.createDatabase();
        db.close();
        StartActivity.surgeries = new ArrayList<>(Arrays.asList(db.getSurgeriesWithId(id)));
        if (StartActivity.historySurgeries == null) {
            StartActivity.historySurgeries = new ArrayList<>();
        }
        StartActivity.lastActivity = 0;
        Intent intent = new Intent(context(), SurgeryDetailActivity.class).putExtra("activity", 0).putExtra("position", 0);
        return Robolectric.buildActivity(SurgeryDetailActivity.class, intent).setup().get();
    }

    /** When the database was last updated or checked, as the start screen keeps it. */
    static long updateDate() {
        return context().getSharedPreferences("StartActivity", Context.MODE_PRIVATE).getLong("update_date", 0);
    }

    /** A new process: the app's statics as the class loader leaves them. */
    static void newProcess() throws ReflectiveOperationException {
        setStatic(StartActivity.class, "showIntro", true);
        StartActivity.historySurgeries = null;
        StartActivity.surgeries = null;
        StartActivity.actual_location = null;
        StartActivity.last_gps_loc = null;
        StartActivity.internetAvailable = false;
        StartActivity.positionAvailable = false;
        StartActivity.cityInput = false;
        StartActivity.isDialogOpen = false;
        StartActivity.lastActivity = 0;
        SearchActivity.cityToSearch = "";
        SearchActivity.oldCityToSearch = "";
        SearchActivity.postcodeToSearch = "";
        SearchActivity.oldPostcodeToSearch = "";
        SearchActivity.distanceToSearch = 0;
        SearchActivity.oldDistanceToSearch = 0;
        MapSearchActivity.distanceToSearch = 1226;
        MapSearchActivity.cityToSearch = null;
        MapSearchActivity.postcodeToSearch = null;
        MapSearchActivity.addedSurgeries = null;
        MapSearchActivity.actual_location = null;
    }

    /** A start with the database up to date: the start-up check finds nothing to offer. */
    static StartActivity quietLaunch() throws Exception {
        first105Done();
        writeObject("lastupdateDatabaseKZBV", "2020-01-01 00:00:00");
        StartActivity start = launch();
        waitForStartupCheck();
        return start;
    }

    /** A quiet start of a device at the given position. */
    static StartActivity launchAt(double latitude, double longitude) throws Exception {
        placeDevice(latitude, longitude);
        return quietLaunch();
    }

    /** The search screen that the start screen's search button opens. */
    static SearchActivity search(StartActivity start) throws InterruptedException {
        start.findViewById(R.id.searchBtn).performClick();
        return next(start, SearchActivity.class);
    }

    /** The start-up data check has logged out again: its loading dialog is gone. */
    static void waitForStartupCheck() throws InterruptedException {
        waitFor(() -> server().logins.get() > 0 && updateDate() > 0 && dialogWith(R.id.dialog_loading_update_data_text) == null);
    }

    /** The screen that the start screen started last, built from its intent. */
    static <T extends Activity> T next(Activity from, Class<T> screen) throws InterruptedException {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(screen.getName())) {
            throw new AssertionError("started " + intent.getComponent());
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** This install already had its first start of release 1.0.5. */
    static void first105Done() {
        context().getSharedPreferences("StartActivity", Context.MODE_PRIVATE).edit().putBoolean("first105", true).commit();
    }

    static void writeObject(String file, Object object) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context().openFileOutput(file, Context.MODE_PRIVATE))) {
            out.writeObject(object);
        }
    }

    static void writeHistory(Integer... ids) throws IOException {
        writeObject("historyKZBV", new ArrayList<>(Arrays.asList(ids)));
    }

    /** The device's position, as its location providers report it. */
    static void placeDevice(double latitude, double longitude) {
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
    }

    /** The ids of the surgeries, in their order. */
    static List<Integer> ids(List<Surgery> surgeries) {
        List<Integer> ids = new ArrayList<>();
        for (Surgery surgery : surgeries) {
            ids.add(surgery.getId());
        }
        return ids;
    }

    /** The ids of the surgeries in the screen's list, top first. */
    static List<Integer> listed(Activity screen) {
        ListAdapter adapter = ((ListView) screen.findViewById(android.R.id.list)).getAdapter();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            ids.add(((Surgery) adapter.getItem(i)).getId());
        }
        return ids;
    }

    /** Whether a view of the dialog shows the text. */
    static boolean shows(Dialog dialog, String text) {
        return dialog.getWindow() != null && holds(dialog.getWindow().getDecorView(), text);
    }

    private static boolean holds(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holds(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The dialogs shown in this test that show the text, oldest first. */
    static List<Dialog> dialogsShowing(String text) {
        List<Dialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (shows(dialog, text)) {
                dialogs.add(dialog);
            }
        }
        return dialogs;
    }

    /** Whether one of the app's loading dialogs shows now. */
    static boolean loading() {
        return dialogsShowing(context().getString(R.string.loading_content)).stream().anyMatch(Dialog::isShowing);
    }

    /** The showing dialog whose content holds the view, or null. */
    static Dialog dialogWith(int viewId) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
                return dialog;
            }
        }
        return null;
    }

    /** The dialog of the showing dialog fragment with this tag, or null. */
    static Dialog dialogFragment(FragmentActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing() ? fragment.getDialog() : null;
    }

    /** Runs the main looper until the condition holds; timers, tasks and HTTP run on real threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            Thread.sleep(10);
        }
    }

    /** The screen as the system builds it anew, e.g. after a rotation, from its saved state. */
    static <T extends Activity> T rotate(T screen) {
        return controller(screen).recreate().get();
    }

    static <T extends Activity> ActivityController<T> controller(T screen) {
        return ReflectionHelpers.getField(shadowOf(screen), "controller");
    }

    static void setStatic(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private App() {
    }
}
