/*
 * Shows surgeries in a list and opens a detail screen for the tapped one. Once its host activity
 * exists, it searches for surgeries near StartActivity.actual_location and binds them through
 * SurgeryAdapter; a host may later replace that adapter. A tap stores the item id in position and
 * starts an AsyncTask. The task checks connectivity off the UI thread, then back on the UI thread
 * either starts SurgeryDetailActivity with the source screen and position or shows a toast. The
 * host must be a MainMenuActivity, because the background step casts to it.
 */
package de.norritro.zahnarzt_app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import de.norritro.zahnarzt_app.adapters.SurgeryAdapter;
import de.norritro.zahnarzt_app.controllers.SurgerySearchController;
import de.norritro.zahnarzt_app.exceptions.SearchException;
import de.norritro.zahnarzt_app.model.Surgery;

import java.io.IOException;
import java.util.List;

public class ArrayListFragment extends ListFragment {
    /**
     * Item id of the most recent tap, read later in onPostExecute; a second tap before the task
     * finishes overwrites it.
     */
    private int position;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_surgeries, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SurgerySearchController surgeryController = new SurgerySearchController(getActivity());

        // Without a known location no adapter is set here, so the list stays empty unless the host
        // sets one.
        if(StartActivity.actual_location != null) {
            Log.d("KZBV", "lat: " + StartActivity.actual_location.getLatitude() + " long: " + StartActivity.actual_location.getLongitude());

            try {
                // The search runs synchronously on the main thread, since onActivityCreated is a
                // lifecycle callback.
                List<Surgery> searchResult = surgeryController.searchSurgeries(StartActivity.actual_location);
                Log.d("KZBV", "searchResult.size(): " + searchResult.size());
                setListAdapter(new SurgeryAdapter(getActivity(), R.layout.surgery_list_item, searchResult));
            } catch (SearchException se) {
                // A failed search is only logged and leaves the list without an adapter.
                Log.e("KZBV ArrayListFragment", se.getMessage());
            }

        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.d("FragmentList", "Item clicked: " + id);
        // Stores the adapter's item id, not the row position, narrowed from long to int.
        this.position = (int)id;
        new LoadingStartDetailActivityTask().execute();
    }

    private class LoadingStartDetailActivityTask extends AsyncTask<Void, Void, Void> {
        Dialog progress;
        /**
         * Starts true and is overwritten in doInBackground before onPostExecute reads it.
         */
        boolean hasInternet = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = ProgressDialog.show(getActivity(), getString(R.string.loading_header), getString(R.string.loading_content));
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // dismiss progressbar-dialog
            progress.dismiss();

            // start new intent only if user has internet-connection
            if (hasInternet) {
                // set intent's target
                Intent intent = new Intent(getActivity(), SurgeryDetailActivity.class);
                // remember source-activity
                if (getActivity().getClass().equals(SearchActivity.class)) {
                    // The source screen is recorded twice, in the intent extra and in static
                    // StartActivity.lastActivity; any other host class sets neither.
                    intent.putExtra("activity", Constants.FLING_SEARCH_ACTIVITY);
                    StartActivity.lastActivity = Constants.FLING_SEARCH_ACTIVITY;
                } else if (getActivity().getClass().equals(HistoryActivity.class)) {
                    intent.putExtra("activity", Constants.HISTORY_ACTIVITY);
                    StartActivity.lastActivity = Constants.HISTORY_ACTIVITY;
                }
                intent.putExtra("position", position);
                startActivity(intent);
            }
            else {
                // inform user
                Toast.makeText(getActivity(), R.string.detail_not_available_no_internet, Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected Void doInBackground(Void... voids) {
            // check whether device has internet-connection
            try {
                // An IOException from the check counts as no connection, so the toast is shown
                // instead.
                hasInternet = ((MainMenuActivity)getActivity()).isInternetAvailable();
            }
            catch (IOException e) {
                e.printStackTrace();
                hasInternet = false;
            }

            return null;
        }
    }

}
