/*
 * Builds the home screen as seven horizontal carousels of movies and series, all from one API
 * response. onCreateView binds the seven RecyclerViews, a container and a progress bar, then
 * starts DownloadMovies. That task hides the container, fetches "api/home.php" under the base URL
 * stored in the private "CODICE" preferences, and parses seven named JSON arrays into seven lists.
 * On the main thread it then gives each list its own row adapter and shows the container again.
 * The series row uses HomeSeriesAdapter and the other six rows use HomeAdapter.
 */
package fsi.filmigratis.net.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import fsi.filmigratis.net.Adapters.HomeAdapter;
import fsi.filmigratis.net.Adapters.HomeSeriesAdapter;
import fsi.filmigratis.net.HttpHandler;
import fsi.filmigratis.net.Models.Movies;
import fsi.filmigratis.net.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment
{
    private static final String TAG = "MainActivity";

    private LinearLayout linear;

    private ProgressBar pbar;

    private FragmentManager fragmentManager;

    RecyclerView rvAzione, rvLatest, inCinemaRv, rvAnimazione, rvSuggests, rvSerie, rvFanta;

    /**
     * Each list feeds one row in onPostExecute. InCinema goes to inCinemaRv, Latest to
     * rvLatest, Suggests to rvSuggests and Serie to rvSerie. Azione, Fantascienza and Animazione
     * go to the rows with matching names.
     */
    private List<Movies> InCinema = new ArrayList<>();
    private List<Movies> Latest = new ArrayList<>();
    private List<Movies> Suggests = new ArrayList<>();
    private List<Movies> Serie = new ArrayList<>();
    private List<Movies> Azione = new ArrayList<>();
    private List<Movies> Fantascienza = new ArrayList<>();
    private List<Movies> Animazione = new ArrayList<>();
    public static final int BANNER = 0;
    public static final int RECVIEW1 = 1;
    public static final int RECVIEW2 = 2;
    private static int currFocus;


    public HomeFragment()
    {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.home_fragment, container, false);
        // The layout ids differ from the field names: rvCinema is bound to inCinemaRv, rvUltimi to
        // rvLatest and rvRandom to rvSuggests.
        inCinemaRv = rootView.findViewById(R.id.rvCinema);
        rvLatest = rootView.findViewById(R.id.rvUltimi);
        rvSuggests = rootView.findViewById(R.id.rvRandom);
        rvSerie = rootView.findViewById(R.id.rvSerie);
        rvAzione = rootView.findViewById(R.id.rvAzione);
        rvFanta = rootView.findViewById(R.id.rvFanta);
        rvAnimazione = rootView.findViewById(R.id.rvAnimazione);


        linear = rootView.findViewById(R.id.linear);
        pbar = rootView.findViewById(R.id.pbar);
        fragmentManager = getActivity().getSupportFragmentManager();
        // Runs after all views and pbar are bound, because onPreExecute and onPostExecute touch
        // them directly.
        new DownloadMovies().execute();
        return rootView;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Fills all seven lists in the background, then wires them to the rows in onPostExecute. The
     * lists are fields of the fragment, so each run clears and rebuilds them before they are
     * shown.
     */
    private class DownloadMovies extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The whole content container stays hidden until every row has an adapter, so partly
            // built rows are never visible.
            linear.setVisibility(View.GONE);
            pbar.setVisibility(View.VISIBLE);


        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            HttpHandler sh = new HttpHandler();
            // Null once the screen has been left: there is then nothing to load.
            Context context = getContext();
            if (context == null)
            {
                return null;
            }
            SharedPreferences prefsapi = context.getSharedPreferences("CODICE", Context.MODE_PRIVATE);
            // The stored value must end with a slash, because "api/home.php" is appended directly.
            // Without a stored value the URL becomes the default followed by "api/home.php".
            String api = prefsapi.getString("api", "https://api.example/");
            // Making a request to url and getting response
            String url =  api +  "api/home.php";


            String jsonStr = sh.makeServiceCall(url);

            Log.e(TAG, "Pergjigja nga url: " + jsonStr);
            // All seven lists are emptied before the response is checked. After a null response or
            // a parse failure, the rows that were not reached show nothing instead of data from an
            // earlier run.
            InCinema.clear();
            Latest.clear();
            Suggests.clear();
            Serie.clear();
            Azione.clear();
            Fantascienza.clear();
            Animazione.clear();
            if (jsonStr != null)
            {
                try
                {
                    final JSONObject jsonA = new JSONObject(jsonStr);
                    // Getting JSON Array node
                    JSONArray incinema = jsonA.getJSONArray("incinema");
                    for (int i = 0; i < incinema.length(); i++)
                    {
                        JSONObject a = incinema.getJSONObject(i);
                        Movies data = new Movies();

                        data.setImage(a.getString("image"));
                        data.setTitle(a.getString("title"));
                        // getInt throws JSONException when id cannot be read as an int. That stops
                        // the parse for this array and every array after it.
                        data.setId(a.getInt("id"));


                        InCinema.add(data);


                    }
                    JSONArray latest = jsonA.getJSONArray("latest");
                    for (int i = 0; i < latest.length(); i++)
                    {
                        JSONObject a = latest.getJSONObject(i);
                        Movies data = new Movies();

                        data.setImage(a.getString("image"));
                        data.setTitle(a.getString("title"));
                        data.setId(a.getInt("id"));


                        Latest.add(data);


                    }
                    JSONArray suggests = jsonA.getJSONArray("suggests");
                    for (int i = 0; i < suggests.length(); i++)
                    {
                        JSONObject a = suggests.getJSONObject(i);
                        Movies data = new Movies();

                        data.setImage(a.getString("image"));
                        data.setTitle(a.getString("title"));
                        data.setId(a.getInt("id"));


                        Suggests.add(data);


                    }
                    JSONArray serie = jsonA.getJSONArray("serie");
                    for (int i = 0; i < serie.length(); i++)
                    {
                        JSONObject a = serie.getJSONObject(i);
                        Movies data = new Movies();

                        data.setImage(a.getString("image"));
                        data.setTitle(a.getString("title"));
                        data.setId(a.getInt("id"));


                        Serie.add(data);


                    }
                    JSONArray azione = jsonA.getJSONArray("azione");
                    for (int i = 0; i < azione.length(); i++)
                    {
                        JSONObject a = azione.getJSONObject(i);
                        Movies data = new Movies();

                        data.setImage(a.getString("image"));
                        data.setTitle(a.getString("title"));
                        data.setId(a.getInt("id"));


                        Azione.add(data);


                    }

                    JSONArray fantascienza = jsonA.getJSONArray("fantascienza");
                    for (int i = 0; i < fantascienza.length(); i++)
                    {
                        JSONObject a = fantascienza.getJSONObject(i);
                        Movies data = new Movies();

                        data.setImage(a.getString("image"));
                        data.setTitle(a.getString("title"));
                        data.setId(a.getInt("id"));


                        Fantascienza.add(data);


                    }

                    // Unlike the other keys, this lookup uses a capital A. Keys are matched
                    // case-sensitively, so the response must use exactly "Animazione".
                    JSONArray animazione = jsonA.getJSONArray("Animazione");
                    for (int i = 0; i < animazione.length(); i++)
                    {
                        JSONObject a = animazione.getJSONObject(i);
                        Movies data = new Movies();

                        data.setImage(a.getString("image"));
                        data.setTitle(a.getString("title"));
                        data.setId(a.getInt("id"));


                        Animazione.add(data);


                    }





                } catch (final JSONException e)
                {
                    // Lists filled before the failure keep their items, and onPostExecute still
                    // shows them.
                    Log.e(TAG, "Error ne lexim te json: " + e.getMessage());

                }

            } else
            {
                // Every list stays empty, so all seven rows are shown with no items.
                Log.e(TAG, "Nuk shkarkova asnje gje. Webi nuk punon.");

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // Every row uses a horizontal, non-reversed LinearLayoutManager, so each category
            // scrolls sideways in its own strip.
            inCinemaRv.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayoutManager.HORIZONTAL, false));
            HomeAdapter adapter = new HomeAdapter(getContext(), InCinema);
            inCinemaRv.setAdapter(adapter);

            rvLatest.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayoutManager.HORIZONTAL, false));
            HomeAdapter adapter2 = new HomeAdapter(getContext(), Latest);
            rvLatest.setAdapter(adapter2);

            rvAzione.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayoutManager.HORIZONTAL, false));
            HomeAdapter adapter3 = new HomeAdapter(getContext(), Azione);
            rvAzione.setAdapter(adapter3);

            rvFanta.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayoutManager.HORIZONTAL, false));
            HomeAdapter adapter4 = new HomeAdapter(getContext(), Fantascienza);
            rvFanta.setAdapter(adapter4);

            rvAnimazione.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayoutManager.HORIZONTAL, false));
            HomeAdapter adapter5 = new HomeAdapter(getContext(), Animazione);
            rvAnimazione.setAdapter(adapter5);

            rvSuggests.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayoutManager.HORIZONTAL, false));
            HomeAdapter adapter6 = new HomeAdapter(getContext(), Suggests);
            rvSuggests.setAdapter(adapter6);

            rvSerie.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayoutManager.HORIZONTAL, false));
            // Series items go through HomeSeriesAdapter rather than HomeAdapter, although they are
            // parsed into the same Movies type.
            HomeSeriesAdapter adapter7 = new HomeSeriesAdapter(getContext(), Serie);
            rvSerie.setAdapter(adapter7);
            // Shown even when some or all lists are empty, and the spinner is hidden in the same
            // step.
            linear.setVisibility(View.VISIBLE);
            pbar.setVisibility(View.GONE);
        }
    }


}
