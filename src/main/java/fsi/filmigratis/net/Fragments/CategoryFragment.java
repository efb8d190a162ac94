/*
 * Loads the full list of movie categories from a web API and shows them in a grid. onCreateView
 * binds the views and starts GetCategories, which shows the progress bar, downloads and parses the
 * JSON off the main thread into Cats, and then attaches a CategoryAdapter on the main thread. The
 * base URL comes from the "api" entry of the private "CODICE" preferences, with a built-in
 * default. The grid has two columns in landscape and one otherwise.
 */
package fsi.filmigratis.net.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import fsi.filmigratis.net.Adapters.CategoryAdapter;
import fsi.filmigratis.net.HttpHandler;
import fsi.filmigratis.net.Models.Category;
import fsi.filmigratis.net.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryFragment extends Fragment
{

    private static final String TAG = "MainActivity";


    private ProgressBar pbar;

    private FragmentManager fragmentManager;
    RecyclerView catRV;
    /**
     * Shared between the two threads of GetCategories: filled in doInBackground, then handed to
     * the adapter in onPostExecute.
     */
    private List<Category> Cats = new ArrayList<>();

    public CategoryFragment()
    {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.category_fragment, container, false);
        catRV = rootView.findViewById(R.id.rvCategory);
        pbar = rootView.findViewById(R.id.pbar);
        fragmentManager = getActivity().getSupportFragmentManager();
        // Views must be bound first, because onPreExecute and onPostExecute use pbar and catRV. A
        // new download starts each time the view is created.
        new GetCategories().execute();
        return rootView;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }
    /**
     * One download per instance. Cats is cleared at the start of each run, so a rerun replaces the
     * list instead of appending to it.
     */
    private class GetCategories extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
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
            // The path is appended with no separator, so a stored value must end with a slash.
            String api = prefsapi.getString("api", "https://api.example/");
            // Making a request to url and getting response
              String  url =  api +
                        "api/categories.php?categorie=ALL";

            String jsonStr = sh.makeServiceCall(url);

            Log.e(TAG, "Pergjigja nga url: " + jsonStr);
            // Cleared before the null check, so a failed download leaves the list empty rather
            // than stale.
            Cats.clear();
            if (jsonStr != null)
            {
                try
                {
                    JSONObject jsonO = new JSONObject(jsonStr);

                    // Getting JSON Array node
                    JSONArray cats = jsonO.getJSONArray("categories");
                    // Each element needs string fields title, description and image. If one is
                    // missing, the catch below ends the loop, and the categories already added
                    // stay in the list.
                    for (int i = 0; i < cats.length(); i++)
                    {
                        JSONObject a = cats.getJSONObject(i);
                        Category category = new Category();

                        category.setCategory(a.getString("title"));
                        category.setDescription(a.getString("description"));
                        category.setImage(a.getString("image"));

                        Cats.add(category);
                    }
                } catch (final JSONException e)
                {
                    Log.e(TAG, "Error ne lexim te json: " + e.getMessage());

                }

            } else
            {
                // onPostExecute still runs in this case and shows an empty grid.
                Log.e(TAG, "Nuk shkarkova asnje gje. Webi nuk punon.");

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Skips the view work once the fragment has no context, so getResources is not
            // reached.
            if (getContext() == null)
            {
                return;
            }
            // Nese eshte portret ose pejsazh
            int columns =1;
            // Any orientation other than landscape, including undefined, falls to the
            // single-column branch.
            if (getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE)
            {
                columns = 2;
            }
            else
            {
                columns = 1;
            }

            catRV.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayoutManager.HORIZONTAL, false));
            CategoryAdapter adapter = new CategoryAdapter(getContext(), Cats);


            // GridLayoutManager lays out vertically by default, so landscape shows two categories
            // per row and portrait shows a plain list.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), columns);
            catRV.setLayoutManager(gridLayoutManager);
            catRV.setAdapter(adapter);
            // Hidden whether the list is full or empty, so the spinner never stays up after a
            // finished run.
            pbar.setVisibility(View.GONE);

        }

    }

}
