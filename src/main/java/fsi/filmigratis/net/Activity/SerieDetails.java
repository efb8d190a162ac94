/*
 * Shows one series: its details, its episodes and its comments. onCreate wires the views, an
 * interstitial ad and two buttons, then starts the SeriesDetails task. That task fetches one JSON
 * reply holding all three parts, fills the activity's fields and the Comment and EpisodesX lists
 * off the main thread, and then binds them to the views and adapters in onPostExecute. Posting a
 * comment goes separately through SaveComment as a Volley GET. The series id comes from the "id"
 * intent extra; the username and the API base come from the "CODICE" preferences.
 */
package fsi.filmigratis.net.Activity;

import android.content.ActivityNotFoundException;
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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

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

public class SerieDetails extends AppCompatActivity {
    /**
     * Name of the preferences file read by both the comment button and the task; it holds the
     * "username" and "api" keys.
     */
    public static final String MY_PREFS_NAME = "CODICE";
    private static final String TAG = "SerieFragment";
    private InterstitialAd mInterstitialAd;
    private TextView mtitle,mviews,mdata,mkat,mtot;
    private Button desc,condividi,bcommenta;
    private EditText bcomment;
    private ImageView mCover;
    private NestedScrollView nview;
    private GridLayoutManager mGridLayoutManager;
    private ProgressBar pbar;
    private RecyclerView rvComment;
    private RecyclerView eprv;
    /**
     * Written by doInBackground on a worker thread and read later by onPostExecute and the
     * description and share listeners. They stay null when the reply is missing or has no "serie"
     * array.
     */
    private String xtitle,xdesc,xviews,xdata,ximage,cats,TotCom;
    private LinearLayout nlinear;
    //LISTA E COMMENTEVE
    private List<Comments> Comment = new ArrayList<>();
    //LISTA E EPISODEVE
    private List<Episodes> EpisodesX = new ArrayList<>();
    /**
     * Series id, read from the intent inside doInBackground and used to build the episodes URL.
     */
    private int xId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.serie_detail);

        //TOOLBAR
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.app_title));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        //KTHEN ID
        pbar = findViewById(R.id.pbar);
        rvComment = findViewById(R.id.rvcomments);
        eprv = findViewById(R.id.eprv);
        eprv.setHasFixedSize(true);
        nview = findViewById(R.id.scrollView);
        nlinear = findViewById(R.id.linear);

        //KTHEN ID PER DATA DHE TJERAT
        mtitle = findViewById(R.id.title);
        mviews = findViewById(R.id.views);
        mdata = findViewById(R.id.data);
        mkat = findViewById(R.id.kategoria);
        mCover = findViewById(R.id.filmbg);
        desc = findViewById(R.id.trama);
        mtot = findViewById(R.id.comments);
        bcommenta = findViewById(R.id.commenta);
        bcomment = findViewById(R.id.comment);
        condividi = findViewById(R.id.condividi);

        //ADS
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.Admob_interstitial));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        if(mInterstitialAd.isLoaded()){
            mInterstitialAd.show();
        }

        //BUTONI QE HAP FAQEN NE FB
        condividi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("fb://page/000000000000000")));
                } catch (ActivityNotFoundException e) {
                    // APP E FB NUK ESHTE, HAPE NE WEB
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.facebook.com/example-page-000000000000000/")));
                }
            }
        });


        bcommenta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only text longer than three characters is sent: "ciao" (4) is posted, while
                // "ok!" (3) shows the toast.
                if(bcomment.getText().toString().length() > 3) {
                    String cms = bcomment.getText().toString();
                    // Assumes the intent carries extras; this is the same series id the task uses.
                    final int id = getIntent().getExtras().getInt("id");
                    SharedPreferences prefs = getSharedPreferences(
                            MY_PREFS_NAME, MODE_PRIVATE);

                    // Comments are posted as "Unknown" when no username was stored.
                    String user = prefs.getString("username", "Unknown");
                    SaveComment(cms,id,user );
                    // The box is cleared as soon as the request is queued, before the server
                    // answers.
                    bcomment.setText("");
                }else{
                    Toast.makeText(SerieDetails.this, "Scrivi piu di 3 caratteri!", Toast.LENGTH_SHORT).show();
                }

            }
        });


        //ASYNC EMRI I METODES QE DO SHFAQIM TE GJITHA DATEN
        new SeriesDetails().execute();


        //MBYLL KRYEKUT
        nview.setVisibility(View.GONE);

    }//OnCreate


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow goes through onBackPressed, so it gets the same ad-or-finish handling as
        // the back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go back
                onBackPressed();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // When an interstitial is ready, this press shows it and leaves the screen open; only a
        // press with no ad ready finishes the activity.
        if(mInterstitialAd.isLoaded()){
            mInterstitialAd.show();
        }else{
            finish();
        }
    }


    /**
     * Reports whether a package is installed by asking PackageManager for its info;
     * NameNotFoundException means it is absent.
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
     * Sends the comment as query parameters. Uri.encode escapes the user and text so spaces or '&'
     * cannot split the query: for example "Ana B" becomes "Ana%20B".
     */
    private void SaveComment(String comments, final int Id, String user){

        // A new queue is made for each comment and stopped in both callbacks once its single
        // request is done.
        RequestQueue queue = Volley.newRequestQueue(this);
        String url =getString(R.string.api_url) +"comments.php?sid="+Id+"&u="+  Uri.encode(user)+ "&c=" + Uri.encode(comments);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                queue.stop();
                // Success is signalled only by the exact body "added"; any other body, even one
                // with extra whitespace, shows the error toast.
                if(response.equals("added")) {
                    Toast.makeText(SerieDetails.this, "Commento e stato inviato!", Toast.LENGTH_SHORT).show();

                }else{
                    Toast.makeText(SerieDetails.this, "Errore trovato! Il programmatore e stato avvisato :)", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();

                // Every Volley failure, such as a timeout, no network or an HTTP error, shows this
                // same message.
                Toast.makeText(SerieDetails.this, "Error, Server 500 Overloaded", Toast.LENGTH_SHORT).show();

            }
        });
        queue.add(stringRequest);
    }



    /****
     *
     * // ASYNC  HTTPHANDLE DHE FILLOJMË TE SHKARKOJMË PËRMBAJTJEN NË LLOJ  JSON
     *
     *****/
    private class SeriesDetails extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // SHQFAQ QIKYEN NE KRYEKUT
            nlinear.setVisibility(View.VISIBLE);


        }

        @Override
        protected Void doInBackground(Void... arg0) {

            HttpHandler sh = new HttpHandler();
            xId = getIntent().getExtras().getInt("id");

            SharedPreferences prefs = getSharedPreferences(
                    MY_PREFS_NAME, MODE_PRIVATE);

            // The base URL comes from preferences with a default, whereas SaveComment builds its
            // URL from the api_url string resource.
            String apiurl = prefs.getString("api", "https://api.example/");
            String url = apiurl+"api/episodes.php?sid="+xId;
            // BOJME KALL DHE PI PERGJIGJET
            String jsonStr = sh.makeServiceCall(url);

            Log.e(TAG, "Pergjigja nga url: " + jsonStr);

            // On a null reply the fields, TotCom and both lists stay empty, yet onPostExecute
            // still runs and shows the blank screen.
            if (jsonStr != null) {
                try {

                    JSONObject jsonObj = new JSONObject(jsonStr);

                    //Vendosja e qas texteve
                    JSONArray series = jsonObj.getJSONArray("serie");
                    // Each entry overwrites the same fields, so when "serie" has several entries
                    // the last one is shown.
                    for (int i = 0; i < series.length(); i++) {
                        JSONObject s = series.getJSONObject(i);
                        xtitle = s.getString("title");
                        xdesc = s.getString("description");
                        xviews = s.getString("views");
                        xdata = s.getString("data");
                        ximage = s.getString("image");
                        cats = s.getString("category");

                    }
                    JSONArray episodes = jsonObj.getJSONArray("episodes");
                    // Each episode keeps only its id and title.
                    for (int i = 0; i < episodes.length(); i++) {
                        JSONObject eps = episodes.getJSONObject(i);
                        Episodes episodesx = new Episodes();
                        episodesx.setId(eps.getInt("id"));
                        episodesx.setTitle(eps.getString("title"));

                        EpisodesX.add(episodesx);

                    }


                    //BOJME KOMENET
                    JSONArray comments = jsonObj.getJSONArray("comments");
                    // The label comes from the array length: 3 comments give "3 COMMENTI".
                    TotCom = comments.length()+" COMMENTI";
                    for (int i = 0; i < comments.length(); i++) {
                        JSONObject comentet = comments.getJSONObject(i);
                        Comments comment = new Comments();
                        comment.setData(comentet.getString("data"));
                        comment.setComment(comentet.getString("comment"));
                        comment.setName(comentet.getString("user"));

                        Comment.add(comment);

                    }
                } catch (final JSONException e) {
                    // A missing key or malformed JSON stops parsing at that point. Items already
                    // added to the lists remain, but the label is set to zero.
                    Log.e(TAG, "Error ne lexim te json: " + e.getMessage());
                    TotCom = "0 COMMENTI";

                }

            } else {
                Log.e(TAG, "Nuk shkarkova asnje gje. Webi nuk punon.");

            }


            return null;
        }
        /****
         *
         * // KUR JEMI KRYE, SHFAQEN TE GJITHA TE DHENAT
         *
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Closed before the details came: there is no screen to fill.
            if (isDestroyed()) {
                return;
            }

            // MBYLL PBAR DHE SHQFAQE DATEN
               pbar.setVisibility(View.GONE);

               /**
                *
                * // DHENIA E INFORMACIONEVE
                *
                * **/
               mtitle.setText(xtitle);
               // TextView.setText shows nothing for a null string, which is the case when the
               // download failed.
               mviews.setText(xviews);
               mdata.setText(xdata);
               mkat.setText(cats);
               mtot.setText(TotCom);
               // Glide loads the cover asynchronously and ties the request to this activity's
               // lifecycle.
               Glide.with(SerieDetails.this).load(ximage).into(mCover);

               // DIALOG PER PERSHKRIM & BUTONI

                desc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //FILLOJE KLIKU NE BUTON DIALOGUN PERSHKRINESE
                        AlertDialog.Builder adb;
                        // From Lollipop on, the dialog uses the Material alert theme; older
                        // versions get the builder's default theme.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                            adb = new AlertDialog.Builder(SerieDetails.this, android.R.style.Theme_Material_Dialog_Alert);
                        } else {
                            adb = new AlertDialog.Builder(SerieDetails.this);
                        }
                        adb.setTitle("TRAMA");
                        adb.setMessage(xdesc);
                        // The handler is empty because the button's default behaviour already
                        // dismisses the dialog.
                        adb.setNegativeButton("Chiudi", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // BUTONI VETEM MBYLL DIALOGUN
                            }
                        });
                        adb.setIcon(android.R.drawable.ic_dialog_info);
                        adb.show();

                    }
                });

            //FILLOJE BUTONI E SHARENET
                condividi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        // The share text is the shareSerie format string filled with the series
                        // title.
                        String shareBody = getString(R.string.shareSerie, xtitle);
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.shareTitle));
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        startActivity(Intent.createChooser(sendIntent, getString(R.string.shareTitle)));
                    }
                });


               // SETUP I COMMENTEVE
               final CommentAdapter ca = new CommentAdapter(SerieDetails.this, Comment);
               // A grid with one column lays the comments out as a single vertical list.
               mGridLayoutManager = new GridLayoutManager(getApplication(), 1);
               rvComment.setLayoutManager(mGridLayoutManager);
               rvComment.setAdapter(ca);

              // SHFAQI LISTEN ME LINKET E EPISODEVE
               final EpisodesAdapter episodesAdapter = new EpisodesAdapter(SerieDetails.this, EpisodesX);
               // Both adapters receive the same list objects that doInBackground filled.
               eprv.setAdapter(episodesAdapter);


               // MBYLL KRYEKUT SE SHQFAQEN TE GJITHA
                nlinear.setVisibility(View.GONE);
                //SHFAQE SCROLLVEW
                nview.setVisibility(View.VISIBLE);

        }

    }


}
