/*
 * Loads the full list of series from the server and shows them in a RecyclerView. onCreateView
 * starts getSeries, whose background step builds the URL from the base saved under "api". It
 * fetches "api/serie.php?serie=ALL" and parses the "series" array into the shared Series list.
 * onPostExecute then wraps that list in a SeriesAdapter on the UI thread and hides the spinner.
 */
package fsi.filmigratis.net.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import fsi.filmigratis.net.Adapters.SeriesAdapter;
import fsi.filmigratis.net.HttpHandler;
import fsi.filmigratis.net.Models.Movies;
import fsi.filmigratis.net.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeriesFragment extends Fragment {
    private static final String TAG = "MainActivity";

    /**
     * Refilled from empty by each getSeries run; the adapter reads it after the task ends.
     */
    private List<Movies> Series = new ArrayList<>();

    private FragmentManager fragmentManager;

    private ProgressBar pbar;

    RecyclerView seriesRV;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.series_fragment, container, false);
        seriesRV = view.findViewById(R.id.sRFrag);
        pbar = view.findViewById(R.id.pbar);
        // Needs the fragment to be attached, since getActivity() supplies the manager.
        fragmentManager = getActivity().getSupportFragmentManager();
        new getSeries().execute();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private class getSeries extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            HttpHandler sh = new HttpHandler();
            // Null once the screen has been left: there is then nothing to load.
            Context context = getContext();
            if (context == null) {
                return null;
            }
            SharedPreferences prefs = context.getSharedPreferences("CODICE", Context.MODE_PRIVATE);
            String apiurl = prefs.getString("api", "https://api.example/");
            String jsonStr = sh.makeServiceCall(apiurl+"api/serie.php?serie=ALL");
            // Cleared after the request, so a null response, or a parse error before the first
            // item, leaves an empty list.
            Series.clear();

            Log.e(TAG, "Pergjigja nga url: " + jsonStr);

            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    JSONArray serie = jsonObj.getJSONArray("series");
                    // Each entry needs "image", "title" and an integer "id"; one missing key
                    // throws and stops the loop, keeping the entries already added.
                    for (int i = 0; i < serie.length(); i++) {
                        JSONObject c = serie.getJSONObject(i);
                        Movies x = new Movies();
                        x.setImage(c.getString("image"));
                        x.setTitle(c.getString("title"));
                        x.setId(c.getInt("id"));
                        Series.add(x);
                    }
                } catch (final JSONException e) {
                    Log.e(TAG, "Error ne lexim te json: " + e.getMessage());
                }
            } else {
                Log.e(TAG, "Nuk shkarkova asnje gje. Webi nuk punon.");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The adapter is set even when the list is empty; this screen has no not-found text.
            SeriesAdapter adapter = new SeriesAdapter(getContext(), Series);
            seriesRV.setAdapter(adapter);
            pbar.setVisibility(View.GONE);
        }
    }
}
