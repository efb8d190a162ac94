/*
 * Shows one film's details, loaded from the server by the "id" int extra of the launching intent,
 * and lets the user post a comment, share the title and open the player screen. onCreate binds the
 * views, loads a banner and an interstitial ad, wires the comment button and then starts the
 * background task. The task reads the JSON into plain fields and the shared comment list off the
 * main thread, and onPostExecute copies them into the views and wires the description, share and
 * play buttons. Those fields are null until the task finishes, so the content is kept hidden until
 * then.
 */
package fsi.filmigratis.net.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import fsi.filmigratis.net.Adapters.CommentAdapter;
import fsi.filmigratis.net.HttpHandler;
import fsi.filmigratis.net.Models.Comments;
import fsi.filmigratis.net.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Moviedetails extends AppCompatActivity {
    private static final String TAG = "MovieFragment";
    /**
     * The x-prefixed strings, cats and TotCom are written only by the background task and read by
     * onPostExecute and the click handlers it installs; they stay null if the download or parse
     * fails.
     */
    private TextView mkat, mdata, mviews, mtot, mtitle;
    private Button desc, condividi, bcommenta, play;
    private EditText bcomment;
    private String ximage,xdata, xviews, xtitle, xdesc, cats, TotCom;
    private RecyclerView rvComment;
    private GridLayoutManager mGridLayoutManager;
    private ProgressBar pbar;
    /**
     * Created once in the constructor and filled in doInBackground; the adapter receives this same
     * list, so it must be complete before onPostExecute builds the adapter.
     */
    private List<Comments> Comment;
    private NestedScrollView nview;
    private LinearLayout nlinear;
    private InterstitialAd mInterstitialAd;
    private WebView webView;
    private AdView mAdView;
    /**
     * Copy of the intent id, passed on to the player screen as its "id" extra; it is 0 until the
     * background task has run.
     */
    private int xId = 0;
    private ImageView mCover;
    public static final String MY_PREFS_NAME = "CODICE";

    public Moviedetails() {
        Comment = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.movie_detail);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.app_title));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        pbar = findViewById(R.id.pbar);
        rvComment = findViewById(R.id.rvcomments);
        mtitle = findViewById(R.id.title);
        nview = findViewById(R.id.scrollView);
        nlinear = findViewById(R.id.linear);
        mviews = findViewById(R.id.views);
        mdata = findViewById(R.id.data);
        mkat = findViewById(R.id.kategoria);
        mCover = findViewById(R.id.filmbg);
        desc = findViewById(R.id.trama);
        mtot = findViewById(R.id.comments);
        bcommenta = findViewById(R.id.commenta);
        bcomment = findViewById(R.id.comment);
        condividi = findViewById(R.id.condividi);
        play = findViewById(R.id.play);

        // One interstitial instance serves both the back handling and the play button, and each
        // checks isLoaded before calling show.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.Admob_interstitial));
        AdRequest adRequesti = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequesti);
        if (mInterstitialAd.isLoaded()) { mInterstitialAd.show(); }

        // The content stays hidden until onPostExecute has filled it, so empty labels are never
        // shown.
        nview.setVisibility(View.GONE);

        bcommenta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // More than 3 characters are needed, spaces included: "abc" is rejected with a
                // toast, while "abcd" is sent.
                if(bcomment.getText().toString().length() > 3){
                    String comm = bcomment.getText().toString();
                    SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
                    // Falls back to "Unknown" when no username has been stored in these
                    // preferences.
                    String user = prefs.getString("username", "Unknown");
                    // getExtras returns null when the intent carries no extras, which would throw
                    // here; a missing "id" key gives 0.
                    int idF = getIntent().getExtras().getInt("id");

                    SaveComment(comm, idF, user);

                    // The box is cleared as soon as the request is queued, before the server has
                    // answered.
                    bcomment.setText("");
                }else{
                    Toast.makeText(Moviedetails.this, "Scrivi piu di 3 caratteri!", Toast.LENGTH_SHORT).show();
                }

            }
        });

        mAdView = findViewById(R.id.adView);
        // Asks the AdMob adapter to serve only ads with the "G" content rating for the banner.
        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "G");
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
        mAdView.loadAd(adRequest);

        // Starts the download; the views are filled later on the main thread in onPostExecute.
        new MovieDetails().execute();
    }

    /**
     * The toolbar's up arrow is routed through onBackPressed so it gets the same ad-then-finish
     * behaviour as the back key.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mInterstitialAd.isLoaded()) {
            // Leaves when the ad is closed, in place of the play button's listener.
            mInterstitialAd.setAdListener(new AdListener() {
                public void onAdClosed() {
                    finish();
                }
            });
            mInterstitialAd.show();
        }else{
            finish();
        }
    }

    /**
     * Returns true when the package manager can resolve the name and false when it throws
     * NameNotFoundException.
     */
    public boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Sends the comment as a GET with query parameters; Uri.encode escapes the user and text, so
     * "Mario R" becomes "Mario%20R". Each call makes its own Volley queue, and both listeners stop
     * it after the single reply so its threads end.
     */
    private void SaveComment(String comm, int filmId, final String user) {
        RequestQueue queue = Volley.newRequestQueue(this);
        String url = getString(R.string.api_url)+"comments.php?mid="+filmId+"&u="+Uri.encode(user)+"&c="+Uri.encode(comm);
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                queue.stop();
                // Only an exact body of "added" counts as success; any other body, even "added"
                // with a trailing newline, shows the error toast.
                if (response.equals("added")) {
                    Toast.makeText(Moviedetails.this, "Commento e stato inviato!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(Moviedetails.this, "Errore trovato! Il programmatore e stato avvisato :)", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                Toast.makeText(Moviedetails.this, "Error, Server 500 Overloaded", Toast.LENGTH_SHORT).show();
            }
        });

        queue.add(request);
    }

    /**
     * Loads and parses the film's JSON off the main thread; the loading layout is shown in
     * onPreExecute and hidden in onPostExecute.
     */
    private class MovieDetails extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            nlinear.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpHandler sh = new HttpHandler();
            int id = getIntent().getExtras().getInt("id");
            xId = id;
            String url = getString(R.string.api_url)+"movie.php?movie_id=" + id;
            // makeServiceCall returns null when nothing was downloaded, which skips parsing and
            // leaves every field, TotCom included, null.
            String jsonStr = sh.makeServiceCall(url);
            Log.e(TAG, "Pergjigja nga url: " + jsonStr);
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    JSONArray results = jsonObj.getJSONArray("search");
                    // Each entry overwrites the same fields, so with several entries the last one
                    // wins, and an empty array leaves them all null.
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject c = results.getJSONObject(i);
                        xtitle = c.getString("title");
                        xdesc = c.getString("description");
                        xviews = c.getString("views");
                        xdata = c.getString("data");
                        ximage = c.getString("image");
                        cats = c.getString("category");
                    }
                    JSONArray comments = jsonObj.getJSONArray("comments");
                    // The label is the count of entries, so three comments give "3 COMMENTI".
                    TotCom = comments.length() + " COMMENTI";

                    for (int k = 0; k < comments.length(); k++) {
                        JSONObject comm = comments.getJSONObject(k);
                        Comments comms = new Comments();
                        comms.setData(comm.getString("data"));
                        comms.setComment(comm.getString("comment"));
                        comms.setName(comm.getString("user"));
                        // Rows are appended to the list the adapter will show; comments added
                        // before a later parse error stay in it.
                        Comment.add(comms);
                    }

                } catch (final JSONException e) {
                    Log.e(TAG, "Error ne lexim te json: " + e.getMessage());
                    // Any JSONException, including a missing "comments" array, resets the label to
                    // zero even though fields parsed earlier keep their values.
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
            // Closed before the details came: there is no screen to fill.
            if (isDestroyed()) {
                return;
            }
            // From here on the code runs on the main thread; setText with a null field shows an
            // empty label.
            pbar.setVisibility(View.GONE);
            mtitle.setText(xtitle);
            mviews.setText(xviews);
            mdata.setText(xdata);
            mkat.setText(cats);
            mtot.setText(TotCom);
            Glide.with(Moviedetails.this).load(ximage).into(mCover);

            desc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder;
                    // Uses the Material alert theme on API 21 and above and the default dialog
                    // theme below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(Moviedetails.this, android.R.style.Theme_Material_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(Moviedetails.this);
                    }
                    builder.setTitle("TRAMA")
                            .setMessage(xdesc)
                            .setNegativeButton("Chiudi", new DialogInterface.OnClickListener() {
                                // The button needs no action: an AlertDialog dismisses itself when
                                // one of its buttons is pressed.
                                public void onClick(DialogInterface dialog, int which) { } })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
            });

            condividi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    // The shareMovie string is a format resource that receives the film title as
                    // its argument.
                    String shareBody = getString(R.string.shareMovie, xtitle);
                    sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.shareTitle));
                    sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.shareTitle)));
                }
            });

            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                        // The listener is attached after show; when the ad closes it loads a fresh
                        // interstitial for the next play or back press and then opens the player.
                        // Whichever of play or back set the listener last decides what closing the
                        // ad does.
                        mInterstitialAd.setAdListener(new AdListener() {
                            public void onAdClosed() {
                                AdRequest adRequesti = new AdRequest.Builder().build();
                                mInterstitialAd.loadAd(adRequesti);

                                Intent intent = new Intent(Moviedetails.this, MoviesWebview.class);
                                intent.putExtra("id", xId);
                                startActivity(intent);
                            }
                        });
                    } else {
                        // Without a loaded ad the player opens at once with the same "id" extra.
                        Intent intent = new Intent(Moviedetails.this, MoviesWebview.class);
                        intent.putExtra("id", xId);
                        startActivity(intent);
                    }
                }
            });

            // The adapter is built once from the finished list, so a comment posted afterwards
            // only appears when the screen is opened again.
            CommentAdapter adapter = new CommentAdapter(Moviedetails.this, Comment);
            // A span count of 1 lays the comments out as a single column.
            mGridLayoutManager = new GridLayoutManager(Moviedetails.this, 1);
            rvComment.setLayoutManager(mGridLayoutManager);
            rvComment.setAdapter(adapter);
            // Reveals the content and hides the loading layout that onPreExecute made visible.
            nview.setVisibility(View.VISIBLE);
            nlinear.setVisibility(View.GONE);
        }
    }
}
