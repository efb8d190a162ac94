/*
 * Shows a grid of movie results fetched from the server, either for one category or for a keyword
 * search, chosen by the fragment's arguments. onCreateView finds the views and starts getResults
 * with scrollCount as its page number. The task's background step builds the request URL from the
 * base saved under the "api" preference and parses the JSON "search" array into the shared results
 * list. onPostExecute then runs on the UI thread and either hands that list to a new HomeAdapter
 * or shows the not-found text.
 */
package fsi.filmigratis.net.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import fsi.filmigratis.net.Adapters.HomeAdapter;
import fsi.filmigratis.net.HttpHandler;
import fsi.filmigratis.net.Models.Movies;
import fsi.filmigratis.net.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment {

    private static final String TAG = "SearchFragment";

    private String url;

    private List<Movies> results = new ArrayList<>();

    private RecyclerView rvSearch;

    private GridLayoutManager mGridLayoutManager;

    private ProgressBar pbar;

    int pastVisiblesItems, visibleItemCount, totalItemCount;

    private TextView notfound;

    private LinearLayout mlinear;

    /**
     * Page number sent with keyword searches; it starts at 1 and is passed to the task as its only
     * argument.
     */
    private int scrollCount = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_result_rv, container, false);

        pbar = view.findViewById(R.id.pbar);

        mlinear = view.findViewById(R.id.linear);

        notfound = view.findViewById(R.id.notfound);

        rvSearch = view.findViewById(R.id.rvSearch);

        rvSearch.setHasFixedSize(true);

        new getResults().execute(scrollCount);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * True only when the adapter's final position is the first completely visible item: with 10
     * items it needs position 9. False for an empty adapter or when no item is fully visible
     * (NO_POSITION).
     */
    private boolean isLastItemDisplaying() {
        if (rvSearch.getAdapter().getItemCount() != 0) {
            int lastVisibleItemPosition = mGridLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition == rvSearch.getAdapter().getItemCount() - 1) {
                return true;
            }
        }

        return false;
    }

    private class getResults extends AsyncTask<Integer, Integer, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbar.setVisibility(View.VISIBLE);
            notfound.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Integer... arg0) {
            // Page number from execute(scrollCount); only the keyword branch puts it into the URL.
            int scroll = arg0[0];
            HttpHandler sh = new HttpHandler();
            String ktg = getArguments().getString("Categorie");
            // Null once the screen has been left: there is then nothing to load.
            Context context = getContext();
            if (context == null) {
                return null;
            }
            SharedPreferences prefs = context.getSharedPreferences("CODICE", Context.MODE_PRIVATE);
            String apiurl = prefs.getString("api", "https://api.example/");
            // A non-null "Categorie" argument takes precedence, and the category URL carries no
            // page number.
            if (getArguments().getString("Categorie") != null) {
                url = apiurl+"api/categories.php?categorie=" + ktg;
            } else {
                // URI-encoded so spaces or '&' cannot break the query string, e.g. "star wars"
                // becomes "star%20wars".
                String key = Uri.encode(getArguments().getString("keyword"));
                url = apiurl+"api/search.php?search=" + key + "&page=" + scroll;
            }

            String jsonStr = sh.makeServiceCall(url);
            // Cleared after the network call, so the list holds only this response's items. A null
            // response, or a JSON error before any item is added, leaves it empty.
            results.clear();

            Log.e(TAG, "Pergjigja nga url: " + jsonStr);

            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    JSONArray search = jsonObj.getJSONArray("search");
                    for (int i = 0; i < search.length(); i++) {
                        JSONObject c = search.getJSONObject(i);
                        Movies x = new Movies();
                        x.setImage(c.getString("image"));
                        x.setTitle(c.getString("title"));
                        x.setId(c.getInt("id"));
                        results.add(x);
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

            // An empty list can come from no hits, a null response or a parse error; in each case
            // the spinner is hidden and the not-found text is shown instead of setting an adapter.
            if (results.size() > 0) {
                // A new adapter is made on each run rather than an existing one being refreshed.
                HomeAdapter homeAdapter = new HomeAdapter(getContext(), results);
                rvSearch.setAdapter(homeAdapter);
                pbar.setVisibility(View.GONE);
            } else {
                pbar.setVisibility(View.GONE);
                notfound.setVisibility(View.VISIBLE);
            }
        }
    }
}
