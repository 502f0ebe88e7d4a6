/*
 * Checks the history of opened surgeries as HistoryActivity lists it, as the static
 * StartActivity.historySurgeries holds it and as it survives a restart and a rotation. Surgeries
 * are opened through DetailTest's helpers from one search at fixed coordinates, and the history
 * screen is reached through the start screen's history button. Opening a surgery from the search
 * puts it first, opening one from the history keeps the order, and at most 20 entries are kept.
 */
package de.norritro.zahnarzt_app;

import static de.norritro.zahnarzt_app.App.listed;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import de.norritro.zahnarzt_app.model.Surgery;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The history of the surgeries opened. */
@RunWith(AppTestRunner.class)
public class HistoryTest {

    /**
     * Starts HistoryActivity through the start screen's button and returns the activity that click
     * started.
     */
    private static HistoryActivity openHistory(StartActivity start) throws InterruptedException {
        start.findViewById(R.id.historyBtn).performClick();
        return App.next(start, HistoryActivity.class);
    }

    @Test
    public void theHistoryListsTheOpenedSurgeriesNewestFirstAndKeepsThemAcrossARestart() throws Exception {
        StartActivity start = App.launchAt(50.7374, 7.0982);
        SearchActivity search = App.search(start);
        for (int id : new int[] {1, 2, 3}) {
            // Each detail is allowed to finish its second load before the next one is opened.
            DetailTest.waitForExtraData(DetailTest.openFromSearchList(search, id));
        }
        HistoryActivity history = openHistory(start);
        assertEquals(Arrays.asList(3, 2, 1), listed(history));
        assertEquals(View.GONE, history.findViewById(R.id.no_results_history_container).getVisibility());

        DetailTest.waitForExtraData(DetailTest.openFromSearchList(search, 1));
        history = openHistory(start);
        // Reopening surgery 1 from the search moves it to the front: 3, 2, 1 becomes 1, 3, 2.
        assertEquals(Arrays.asList(1, 3, 2), listed(history));

        ListView list = history.findViewById(android.R.id.list);
        // Position 1 holds surgery 3; the detail is started with the int extra "activity" set to
        // 2, and opening it from the history leaves the order at 1, 3, 2.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        SurgeryDetailActivity detail = App.next(history, SurgeryDetailActivity.class);
        assertEquals(2, detail.getIntent().getIntExtra("activity", -1));
        assertEquals(3, detail.getSelectedSurgery().getId());
        DetailTest.waitForExtraData(detail);
        assertEquals(Arrays.asList(1, 3, 2), App.ids(StartActivity.historySurgeries));
        detail.findViewById(R.id.header_small_back_btn).performClick();
        // From a detail opened in the history, the back button returns to the history, not to the
        // search.
        assertEquals(HistoryActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // App.quietLaunch gives a new start screen, and the history read there still lists 1, 3,
        // 2.
        StartActivity restarted = App.quietLaunch();
        history = openHistory(restarted);
        assertEquals(Arrays.asList(1, 3, 2), listed(history));
        HistoryActivity rotated = App.rotate(history);
        // Exactly one fragment after rotation, so recreating the activity does not add a second
        // list.
        assertEquals(1, rotated.getSupportFragmentManager().getFragments().size());
        assertEquals(Arrays.asList(1, 3, 2), listed(rotated));
    }

    @Test
    public void anEmptyHistoryShowsThePlaceholder() throws Exception {
        HistoryActivity history = openHistory(App.quietLaunch());
        assertEquals(View.VISIBLE, history.findViewById(R.id.no_results_history_container).getVisibility());
    }

    /** Newest first, a repeated surgery moves to the front, at most 20 are kept. */
    @Test
    public void theHistoryKeepsTheTwentyNewest() {
        // Resets the shared static list so the counts below do not depend on earlier tests.
        StartActivity.historySurgeries = new ArrayList<>();
        for (int id = 1; id <= 22; id++) {
            Surgery surgery = new Surgery();
            surgery.setId(id);
            StartActivity.addSurgeryToHistory(surgery);
        }
        // Adding ids 1 to 22 to a list capped at 20 drops the two oldest: 22 is first and 3 is
        // last.
        assertEquals(20, StartActivity.historySurgeries.size());
        assertEquals(22, StartActivity.historySurgeries.get(0).getId());
        assertEquals(3, StartActivity.historySurgeries.get(19).getId());

        Surgery again = new Surgery();
        again.setId(10);
        // Re-adding 10 removes its old entry before putting it first, so the size stays 20 and 3
        // stays last instead of being evicted.
        StartActivity.addSurgeryToHistory(again);
        assertEquals(20, StartActivity.historySurgeries.size());
        assertEquals(Arrays.asList(10, 22, 21), App.ids(StartActivity.historySurgeries.subList(0, 3)));
        assertEquals(3, StartActivity.historySurgeries.get(19).getId());
    }
}
