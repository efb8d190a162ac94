/*
 * Shows one series' details, episode list and comments, and lets the user post a comment, share
 * the title or open a social page. onCreateView finds the views, sets the like and comment
 * listeners, then starts SerieDetails. That task reads the series id from the arguments and
 * fetches one JSON response from the episodes endpoint under the saved "api" base. On a background
 * thread it fills the detail strings and the EpisodesX and Comment lists. onPostExecute pushes
 * these into the views, binds the description and share buttons, and sets adapters on both lists.
 * Comment posting goes through SaveComment with Volley, apart from that task.
 */
package fsi.filmigratis.net.Fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;

import fsi.filmigratis.net.Adapters.CommentAdapter;
import fsi.filmigratis.net.Adapters.EpisodesAdapter;
import fsi.filmigratis.net.HttpHandler;
import fsi.filmigratis.net.Models.Comments;
import fsi.filmigratis.net.Models.Episodes;
import fsi.filmigratis.net.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SerieFragment extends Fragment {
    private static final String TAG = "SerieFragment";
    /**
     * Preference file name; the same file holds the username read here and the "api" base read by
     * the task.
     */
    public static final String MY_PREFS_NAME = "CODICE";

    /**
     * Filled by SerieDetails on the background thread and handed to CommentAdapter in
     * onPostExecute.
     */
    private List<Comments> Comment = new ArrayList<>();

    /**
     * Filled the same way and handed to EpisodesAdapter in onPostExecute.
     */
    private List<Episodes> EpisodesX = new ArrayList<>();

    private RecyclerView rvComment;

    private RecyclerView eprv;

    private GridLayoutManager mGridLayoutManager;

    private EditText bcomment;

    private Button desc;

    private Button bcommenta, condividi, like;

    private ImageView mCover;

    /**
     * Set from the "id" argument in doInBackground.
     */
    private int xId;

    /**
     * Written by doInBackground and read in onPostExecute and by the description and share
     * listeners. They stay null when no response arrives; TotCom gets "0 COMMENTI" on a JSON
     * error.
     */
    private String xtitle, xdesc, cats, xviews, xdata, ximage, TotCom;

    private TextView mtitle, mviews, mtot, mdata, mkat;

    private ProgressBar pbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.serie_details, container, false);
        pbar = view.findViewById(R.id.pbar);
        rvComment = view.findViewById(R.id.rvcomments);
        eprv = view.findViewById(R.id.eprv);
        eprv.setHasFixedSize(true);
        mtitle = view.findViewById(R.id.title);
        mviews = view.findViewById(R.id.views);
        mdata = view.findViewById(R.id.data);
        mkat = view.findViewById(R.id.kategoria);
        mCover = view.findViewById(R.id.filmbg);
        desc = view.findViewById(R.id.trama);
        mtot = view.findViewById(R.id.comments);
        bcommenta = view.findViewById(R.id.commenta);
        bcomment = view.findViewById(R.id.comment);
        condividi = view.findViewById(R.id.condividi);
        like = view.findViewById(R.id.facebook);

        like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // The fb: page URI is tried first. If no installed app handles it,
                    // startActivity throws ActivityNotFoundException and the web address is opened
                    // instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000")));
                } catch(ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/Example-Page-000000000000000/?ref=bookmarks")));
                }
            }
        });

        bcommenta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text must be longer than 3 characters: "abcd" (4) is sent, while "abc" (3)
                // only gets the toast.
                if (bcomment.getText().toString().length() > 3) {
                    String comment = bcomment.getText().toString();
                    int id = getArguments().getInt("id");

                    SharedPreferences sp = getContext().getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
                    // Falls back to "Unknown" when no username has been saved.
                    String user = sp.getString("username", "Unknown");

                    SaveComment(comment, id, user);
                    // Cleared at once, before the server answers, so the typed text is gone even
                    // if the request fails.
                    bcomment.setText("");
                } else {
                    Toast.makeText(getContext(), "Scrivi piu di 3 caratteri!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        new SerieDetails().execute();

        return view;
    }

    /**
     * Sends the comment as a GET to the api_url string resource, not to the saved "api" base. The
     * user and comment are URI-encoded so that spaces or '&' stay inside their parameters. A fresh
     * RequestQueue is made for each call and is stopped from within whichever callback runs for
     * the single request. Only a reply body of exactly "added" counts as success; any other body
     * shows the error toast, and network or HTTP failures reach the error listener.
     */
    private void SaveComment(final String comment, final int id, final String user) {
        RequestQueue requestQueue = Volley.newRequestQueue(getContext());

        final String url = getString(R.string.api_url)+"comments.php?sid="+id+"&u="+Uri.encode(user)+"&c="+Uri.encode(comment);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        requestQueue.stop();
                        if (response.equals("added")) {
                            Toast.makeText(getContext(), "Commento e stato inviato!", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getContext(), "Errore trovato! Il programmatore e stato avvisato :)", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestQueue.stop();
                        Toast.makeText(getContext(), "Error, Server 500 Overloaded", Toast.LENGTH_SHORT).show();
                    }
                });

        requestQueue.add(stringRequest);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private class SerieDetails extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            HttpHandler sh = new HttpHandler();
            int i = getArguments().getInt("id");
            xId = i;
            // Null once the screen has been left: there is then nothing to load.
            Context context = getContext();
            if (context == null) {
                return null;
            }
            SharedPreferences prefs = context.getSharedPreferences("CODICE", Context.MODE_PRIVATE);
            String apiurl = prefs.getString("api", "https://api.example/");
            // One request returns all three sections: "serie", "episodes" and "comments".
            String jsonStr = sh.makeServiceCall(apiurl+"api/episodes.php?sid=" + i);

            Log.e(TAG, "Pergjigja nga url: " + jsonStr);
            // Cleared so that a view made again on this fragment does not show the lists twice.
            EpisodesX.clear();
            Comment.clear();

            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    JSONArray serie = jsonObj.getJSONArray("serie");
                    // Each object in "serie" overwrites the same fields, so with several the last
                    // one wins; an empty array leaves them as they were.
                    for (int j = 0; j < serie.length(); j++) {
                        JSONObject c = serie.getJSONObject(j);
                        xtitle = c.getString("title");
                        xdesc = c.getString("description");
                        xviews = c.getString("views");
                        xdata = c.getString("data");
                        ximage = c.getString("image");
                        cats = c.getString("category");
                    }

                    // A missing "episodes" or "comments" key throws JSONException and skips the
                    // sections after it, while items already added stay in the lists.
                    JSONArray episodes = jsonObj.getJSONArray("episodes");
                    for (int j = 0; j < episodes.length(); j++) {
                        JSONObject c = episodes.getJSONObject(j);
                        Episodes x = new Episodes();
                        x.setId(c.getInt("id"));
                        x.setTitle(c.getString("title"));
                        EpisodesX.add(x);
                    }

                    JSONArray comments = jsonObj.getJSONArray("comments");
                    // Counted before parsing: a 5-entry array gives "5 COMMENTI".
                    TotCom = comments.length()+" COMMENTI";
                    for (int j = 0; j < comments.length(); j++) {
                        JSONObject c = comments.getJSONObject(j);
                        Comments k = new Comments();
                        k.setData(c.getString("data"));
                        k.setComment(c.getString("comment"));
                        k.setName(c.getString("user"));
                        Comment.add(k);
                    }

                } catch (final JSONException e) {
                    Log.e(TAG, "Error ne lexim te json: " + e.getMessage());
                    // Replaces any count set earlier, so the label reads 0 even when some comments
                    // were parsed before the error.
                    TotCom = "0 COMMENTI";
                }
            } else {
                Log.e(TAG, "Nuk shkarkova asnje gje. Webi nuk punon.");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // All view updates are skipped once the fragment has no Context, since Glide and the
            // adapters below need one.
            if (getContext() == null) {
                return;
            }
            pbar.setVisibility(View.GONE);
            mtitle.setText(xtitle);
            mviews.setText(xviews);
            mdata.setText(xdata);
            mkat.setText(cats);
            mtot.setText(TotCom);

            Glide.with(getContext())
                    .load(ximage)
                    .into(mCover);

            desc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder;
                    // The Material alert theme is applied only on Lollipop (API 21) and up.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(getContext());
                    }
                    builder.setTitle("TRAMA")
                            .setMessage(xdesc)
                            .setNegativeButton("Chiudi", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
            });

            condividi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    // shareSerie is a format string that takes the series title as its argument.
                    String shareBody = getString(R.string.shareSerie, xtitle);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.shareTitle));
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.shareTitle)));
                }
            });

            CommentAdapter mCommentAdapter = new CommentAdapter(getContext(), Comment);
            // A single-column grid, so the comments stack as a vertical list.
            mGridLayoutManager = new GridLayoutManager(getActivity(), 1);
            rvComment.setLayoutManager(mGridLayoutManager);
            rvComment.setAdapter(mCommentAdapter);

            EpisodesAdapter episodesAdapter = new EpisodesAdapter(getContext(), EpisodesX);
            eprv.setAdapter(episodesAdapter);
        }
    }
}
