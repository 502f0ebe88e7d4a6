/*
 * Shows the surgeries kept in StartActivity.historySurgeries, using swipe gestures to move between
 * screens. onCreate inflates the layout, routes touches in the history area to a GestureDetector
 * backed by MyOnGestureListener, and points the back button to the start screen. It then reuses or
 * adds an ArrayListFragment and attaches the bottom bar. Each onResume reloads the history into
 * the fragment, or shows the no-results panel when the history is empty.
 */
package de.norritro.zahnarzt_app;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import de.norritro.zahnarzt_app.adapters.SurgeryAdapter;
import de.norritro.zahnarzt_app.listener.GotoStartOnClickListener;
import de.norritro.zahnarzt_app.listener.MyOnGestureListener;

public class HistoryActivity extends MainMenuActivity {

    private static final String LOG_TAG = "KZBV HistoryActivity";

    private ArrayListFragment listFragment;
    private GestureDetector myGesture;

    private RelativeLayout no_results_history_container;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_history);

        // take gesturezone
        final RelativeLayout gestureZone = (RelativeLayout) findViewById(R.id.history_layout);

        myGesture = new GestureDetector(this, new MyOnGestureListener(
                HistoryActivity.this));

        gestureZone.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return myGesture.onTouchEvent(event);
            }
        });

        gestureZone.setClickable(true);

        // let the backbutton link to start
        RelativeLayout header_small_back_btn = (RelativeLayout) findViewById(R.id.header_small_back_btn);
        header_small_back_btn
                .setOnClickListener(new GotoStartOnClickListener(this));

        // After recreation the FragmentManager restores the fragment on its own, so adding another
        // would stack a duplicate in the same container.
        listFragment = (ArrayListFragment) getSupportFragmentManager().findFragmentById(R.id.list_container_history);
        if (listFragment == null) {
            listFragment = new ArrayListFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.list_container_history, listFragment).commit();
        }

        // Add bottom_bar
        super.setBottomBar();

        no_results_history_container = (RelativeLayout) findViewById(R.id.no_results_history_container);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so entries added elsewhere appear on return. When the history is
        // empty the adapter is left as it was and only the empty-state panel is shown.
        if(StartActivity.historySurgeries.size() > 0) {
            // Replaces whatever adapter the fragment holds at that moment, including one set by
            // its own location search.
            listFragment.setListAdapter(new SurgeryAdapter(HistoryActivity.this, R.layout.surgery_list_item, StartActivity.historySurgeries));
            no_results_history_container.setVisibility(View.GONE);
        }
        else {
            no_results_history_container.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        // Every event first goes through normal view dispatch, then to the gesture detector. The
        // detector's answer, not the views', is returned.
        return myGesture.onTouchEvent(ev);
    }



}
