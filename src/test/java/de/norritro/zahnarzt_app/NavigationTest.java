/*
 * Checks navigation between screens by clicking views and dispatching synthetic touch events, then
 * reading the intents each activity queued on its Robolectric shadow. The helper started drains
 * the whole queue and requires one screen name. A swipe that starts the same screen twice
 * therefore still counts once, and each check begins with an empty queue. Screens nothing opens in
 * these flows are built directly from intents. Static fields such as StartActivity.lastActivity
 * and historySurgeries are set before a step to choose the branch under test.
 */
package de.norritro.zahnarzt_app;

import static de.norritro.zahnarzt_app.App.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import de.norritro.zahnarzt_app.db.GeoDatabaseHelper;
import de.norritro.zahnarzt_app.listener.MyOnGestureListener;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Info, bottom bar, swipes, and the screens that only an intent naming them starts. */
@RunWith(AppTestRunner.class)
public class NavigationTest {

    /** The screen started since the last look; a swipe may start it twice. */
    private static String started(Activity from) {
        // null when nothing was queued. Each getNextStartedActivity call removes the intent it
        // returns, so the loop ends with the queue empty.
        String screen = null;
        for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
            // A second intent naming another screen fails at once; a repeat of the same screen is
            // accepted.
            if (screen != null && !screen.equals(intent.getComponent().getClassName())) {
                throw new AssertionError("started " + screen + " and " + intent.getComponent());
            }
            screen = intent.getComponent().getClassName();
        }
        return screen;
    }

    /**
     * The trailing 0 is metaState. All events of one swipe share one downTime, as the events of a
     * single gesture do.
     */
    private static MotionEvent event(long downTime, long time, int action, float x, float y) {
        return MotionEvent.obtain(downTime, time, action, x, y, 0);
    }

    /** A quick swipe from (x, y) by dx and dy, as the screen or the view receives it; y 24 is the header. */
    private static void swipe(View target, Activity screen, float x, float y, float dx, float dy) {
        // Down, a move halfway at 40 ms, then up at the full offset at 80 ms. For example, x 100
        // with dx 200 passes 200 and ends at 300.
        long now = SystemClock.uptimeMillis();
        MotionEvent[] events = {event(now, now, MotionEvent.ACTION_DOWN, x, y),
                event(now, now + 40, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2),
                event(now, now + 80, MotionEvent.ACTION_UP, x + dx, y + dy)};
        for (MotionEvent e : events) {
            // With a target the events go straight to that view and never pass through the
            // activity's own dispatchTouchEvent; with null they enter through the activity.
            if (target != null) {
                target.dispatchTouchEvent(e);
            } else {
                screen.dispatchTouchEvent(e);
            }
        }
    }

    @Test
    public void theInfoButtonShowsTheInfoAndTheDisclaimerLinksTheDisclaimer() throws Exception {
        StartActivity start = App.quietLaunch();
        start.findViewById(R.id.infoBtn).performClick();
        Intent infoIntent = shadowOf(start).getNextStartedActivity();
        // The controller is kept so later intents reach the same InfoActivity through newIntent,
        // and the same TextView shows whether its text switched.
        ActivityController<InfoActivity> info = Robolectric.buildActivity(InfoActivity.class, infoIntent).setup();
        TextView text = info.get().findViewById(R.id.info_text);
        assertEquals(start.getString(R.string.info_text), text.getText().toString());

        // The disclaimer link reuses the running info screen and swaps its text to the disclaimer;
        // the info button's container swaps it back.
        start.findViewById(R.id.start_disclaimer).performClick();
        info.newIntent(shadowOf(start).getNextStartedActivity());
        assertEquals(start.getString(R.string.disclaimer_info), text.getText().toString());
        start.findViewById(R.id.infoBtnContainer).performClick();
        info.newIntent(shadowOf(start).getNextStartedActivity());
        assertEquals(start.getString(R.string.info_text), text.getText().toString());
        // "Read more" is checked on a freshly built info screen, which also shows the disclaimer.
        start.findViewById(R.id.start_disclaimer_read_more).performClick();
        Intent readMore = shadowOf(start).getNextStartedActivity();
        assertEquals(start.getString(R.string.disclaimer_info), ((TextView) Robolectric.buildActivity(InfoActivity.class, readMore)
                .setup().get().findViewById(R.id.info_text)).getText().toString());
    }

    @Test
    public void theBottomBarOpensTheOtherScreensAndHidesItself() throws Exception {
        StartActivity start = App.launchAt(50.7374, 7.0982);
        SearchActivity search = App.search(start);

        // The arrow shows the bar and hides itself.
        search.findViewById(R.id.arrowBtnBottom).performClick();
        assertEquals(View.VISIBLE, search.findViewById(R.id.buttonsBottom).getVisibility());
        assertEquals(View.INVISIBLE, search.findViewById(R.id.arrowBtnBottom).getVisibility());
        // Tapping search while already on the search screen starts nothing but still closes the
        // bar.
        search.findViewById(R.id.searchBtnBottom).performClick();
        waitFor(() -> true);
        assertNull(started(search));
        assertEquals(View.INVISIBLE, search.findViewById(R.id.buttonsBottom).getVisibility());
        // Each pair holds a button id and an index into the expected classes. The arrow container
        // is tapped first each time so the bar is open.
        for (int[] button : new int[][] {{R.id.homeBtnBottom, 0}, {R.id.historyBtnBottomContainer, 1}, {R.id.mapSearchBtnBottom, 2}}) {
            search.findViewById(R.id.arrowBtnBottomContainer).performClick();
            search.findViewById(button[0]).performClick();
            waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
            Class<?> expected = new Class<?>[] {StartActivity.class, HistoryActivity.class, MapSearchActivity.class}[button[1]];
            assertEquals(expected.getName(), started(search));
        }

        // Left alone, the bar hides itself; the 2900 ms wall-clock check allows a little slack
        // below a 3 s delay.
        search.findViewById(R.id.arrowBtnBottom).performClick();
        long shown = System.currentTimeMillis();
        waitFor(() -> search.findViewById(R.id.buttonsBottom).getVisibility() == View.INVISIBLE);
        assertTrue(System.currentTimeMillis() - shown >= 2900);
        assertEquals(View.VISIBLE, search.findViewById(R.id.arrowBtnBottom).getVisibility());

        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        info.findViewById(R.id.arrowBtnBottom).performClick();
        // On the info screen a single touch on the overlay closes the bar and removes the overlay
        // (GONE, not just INVISIBLE).
        View overlay = info.findViewById(R.id.container_bottom_info);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        long now = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(event(now, now, MotionEvent.ACTION_DOWN, 100, 100));
        assertEquals(View.INVISIBLE, info.findViewById(R.id.buttonsBottom).getVisibility());
        assertEquals(View.GONE, overlay.getVisibility());
        info.findViewById(R.id.arrowBtnBottom).performClick();
        info.findViewById(R.id.searchBtnBottomContainer).performClick();
        waitFor(() -> shadowOf(info).peekNextStartedActivity() != null);
        assertEquals(SearchActivity.class.getName(), started(info));
    }

    @Test
    public void aSwipeToTheRightGoesBackFromEachScreen() throws Exception {
        StartActivity start = App.launchAt(50.7374, 7.0982);
        SearchActivity search = App.search(start);
        // y 24 lies on the header. A 200 px swipe to the right with a 10 px drift goes back to the
        // start screen.
        swipe(null, search, 100, 24, 200, 10);
        assertEquals(StartActivity.class.getName(), started(search));

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        swipe(null, history, 100, 24, 200, -10);
        assertEquals(StartActivity.class.getName(), started(history));
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        swipe(null, info, 100, 24, 200, 0);
        assertEquals(StartActivity.class.getName(), started(info));

        start.findViewById(R.id.mapSearchBtn).performClick();
        MapSearchActivity map = App.next(start, MapSearchActivity.class);
        // On the map the swipe goes to the gesture zone view, starting at x 2, instead of to the
        // activity.
        swipe(map.findViewById(R.id.gesture_zone), map, 2, 300, 200, 5);
        assertEquals(StartActivity.class.getName(), started(map));

        // lastActivity is set again after openDetail, so the swipe reads the history value
        // whatever opening the detail left there.
        StartActivity.lastActivity = Constants.FLING_HISTORY_ACTIVITY;
        SurgeryDetailActivity detail = App.openDetail(1);
        StartActivity.lastActivity = Constants.FLING_HISTORY_ACTIVITY;
        DetailTest.waitForExtraData(detail);
        swipe(null, detail, 100, 24, 200, 0);
        assertEquals(HistoryActivity.class.getName(), started(detail));
        // With the map constant instead, the same swipe goes to the map.
        StartActivity.lastActivity = Constants.FLING_MAP_SEARCH_ACTIVITY;
        swipe(null, detail, 100, 24, 200, 0);
        assertEquals(MapSearchActivity.class.getName(), started(detail));

        // None of these count: 100 px is too short, 60 px vertical is too far off, and the third
        // swipe goes left.
        swipe(null, info, 20, 300, 100, 0);
        swipe(null, info, 20, 300, 200, 60);
        swipe(null, info, 220, 300, -200, 0);
        assertNull(started(info));
    }

    /** At least MIN_DIST_X_FLING to the right, at most MAX_DIST_Y_FLING up or down. */
    @Test
    public void aFlingCountsFrom150PixelsToTheRightAndUpTo30Off() throws Exception {
        Activity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        MyOnGestureListener listener = new MyOnGestureListener(info);
        long now = SystemClock.uptimeMillis();
        // Both edges of the limits are probed. 150 px right with 30 px up or down counts, while
        // 149 px or 31 px off does not. A 150 px move to the left with negative velocity does not
        // count either.
        MotionEvent down = event(now, now, MotionEvent.ACTION_DOWN, 100, 300);
        assertTrue(listener.onFling(down, event(now, now + 80, MotionEvent.ACTION_UP, 250, 330), 2000, 0));
        assertTrue(listener.onFling(down, event(now, now + 80, MotionEvent.ACTION_UP, 250, 270), 2000, 0));
        assertFalse(listener.onFling(down, event(now, now + 80, MotionEvent.ACTION_UP, 249, 300), 2000, 0));
        assertFalse(listener.onFling(down, event(now, now + 80, MotionEvent.ACTION_UP, 250, 331), 2000, 0));
        assertFalse(listener.onFling(down, event(now, now + 80, MotionEvent.ACTION_UP, -50, 300), -2000, 0));
    }

    @Test
    public void theIntroSetsUpTheDataRestoresTheHistoryAndOpensTheStartScreen() throws Exception {
        // The intro starts from a fresh process, with a history file written for ids 12 and 4.
        App.newProcess();
        App.writeHistory(12, 4);
        Intent intent = new Intent(App.context(), IntroActivity.class);
        // Window focus is given so the intro's background animation can be checked as running.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, intent).setup().windowFocusChanged(true).get();
        assertTrue(((AnimationDrawable) intro.findViewById(R.id.intro_view).getBackground()).isRunning());
        // The history comes back in the written order: 12, then 4.
        assertEquals(Arrays.asList(12, 4), App.ids(StartActivity.historySurgeries));
        // By this point the geo database answers lookups; Dresden's latitude is 51.0504.
        assertEquals(51.0504, new GeoDatabaseHelper(App.context()).getCoordinatesForCity("Dresden")[0], 1e-6);

        waitFor(() -> shadowOf(intro).peekNextStartedActivity() != null);
        assertEquals(StartActivity.class.getName(), started(intro));
        waitFor(intro::isFinishing);

        // Without the history file, the intro still opens the start screen and leaves
        // historySurgeries null instead of filling it.
        App.context().deleteFile("historyKZBV");
        StartActivity.historySurgeries = null;
        IntroActivity second = Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
        waitFor(second::isFinishing);
        assertNull(StartActivity.historySurgeries);
        assertEquals(StartActivity.class.getName(), started(second));

        // the back key closes the intro before its end: no start screen follows
        ActivityController<IntroActivity> left = Robolectric.buildActivity(IntroActivity.class, intent).setup();
        left.get().onBackPressed();
        left.pause().stop().destroy();
        // The 800 ms sleep gives any delayed start time to fire before the queue is read.
        Thread.sleep(800);
        waitFor(() -> true);
        assertNull(started(left.get()));
    }

    @Test
    public void theImpressumScreenShowsTheBarAndGoesBackToTheDetail() throws Exception {
        Intent intent = new Intent(App.context(), ImpressumActivity.class);
        ImpressumActivity impressum = Robolectric.buildActivity(ImpressumActivity.class, intent).setup().get();
        // The arrow is already visible when the screen opens.
        assertEquals(View.VISIBLE, impressum.findViewById(R.id.arrowBtnBottom).getVisibility());
        impressum.findViewById(R.id.arrowBtnBottomContainer).performClick();
        assertEquals(View.VISIBLE, impressum.findViewById(R.id.buttonsBottom).getVisibility());
        impressum.findViewById(R.id.historyBtnBottom).performClick();
        assertEquals(HistoryActivity.class.getName(), started(impressum));

        // Back goes to the detail screen with no extras; a missing Bundle counts as an empty key
        // set.
        impressum.findViewById(R.id.header_small_back_btn).performClick();
        Intent back = shadowOf(impressum).getNextStartedActivity();
        assertEquals(SurgeryDetailActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Collections.emptySet(), back.getExtras() == null ? Collections.emptySet() : back.getExtras().keySet());
        // Building the detail from that bare intent must not throw.
        Robolectric.buildActivity(SurgeryDetailActivity.class, back).setup();
    }
}
