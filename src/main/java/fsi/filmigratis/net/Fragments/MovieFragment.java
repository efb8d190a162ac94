/*
 * Shows one movie's details, its comments, an ad and a WebView that plays the movie's stream page,
 * and offers any video link it finds through a chooser dialog. onCreateView binds the views and
 * listeners, sets up the WebView and starts the MovieDetails task. That task fetches the movie
 * JSON for the "id" argument into fields shared with its UI step, then fills the views and loads
 * the stream page. The WebView client injects script on each resource load and calls alertBox when
 * a resource URL ends like a video file; the page's script can also reach processVideo through the
 * JavaScript bridge named "FBDownloader". Comments are posted by SaveComment with the username
 * stored in the "CODICE" preferences.
 */
package fsi.filmigratis.net.Fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import fsi.filmigratis.net.Activity.Player;
import fsi.filmigratis.net.Adapters.CommentAdapter;
import fsi.filmigratis.net.HttpHandler;
import fsi.filmigratis.net.Models.Comments;
import fsi.filmigratis.net.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieFragment extends Fragment{
    private static final String TAG = "MovieFragment";
    /**
     * Name of the private preferences file that holds "username"; the comment button opens the
     * same file by its literal name.
     */
    public static final String MY_PREFS_NAME = "CODICE";
    /**
     * Set from the "id" argument in the background task and used to build the stream page URL.
     */
    private int xId;
    /**
     * Written by doInBackground and read by onPostExecute, which AsyncTask runs after the
     * background step has finished. They stay null when the download returns nothing.
     */
    private String xtitle,cats,xdesc,xviews,xdata,ximage,TotCom;
    private WebView webView;
    private ImageView mCover;
    private TextView mtitle,mviews,mdata,mkat,mtot;
    private ProgressBar pbar;
    private Button desc,condividi,like,bcommenta;
    private EditText bcomment;
    private RecyclerView rvComment;
    private GridLayoutManager mGridLayoutManager;
    /**
     * The same list object is handed to CommentAdapter, so refilling it changes what the adapter
     * shows.
     */
    private List<Comments> Comment = new ArrayList<>();
    private AdView mAdView;
    /**
     * The last chooser shown, kept so alertBox can tell whether one is still open.
     */
    private AlertDialog alert;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.movie_details,container,false);
        pbar = view.findViewById(R.id.pbar);
        webView = view.findViewById(R.id.webview);
        rvComment = view.findViewById(R.id.rvcomments);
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
                try {
                    // Tries the Facebook app's page scheme first; if no activity handles it, the
                    // browser URL below is opened instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/1234567890")));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExamplePage-1234567890/?ref=bookmarks")));
                }
            }
        });

        bcommenta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs at least 4 characters: "ciao" (4) is sent, "ok!" (3) only shows the toast.
                if(bcomment.getText().toString().length()>3){
                String comment = bcomment.getText().toString();
                // Same argument key the details task reads, so the comment goes to the movie on
                // screen.
                int movid = getArguments().getInt("id");
                SharedPreferences prefs = getContext().getSharedPreferences("CODICE", Context.MODE_PRIVATE);
                // Falls back to "Unknown" when no username was ever saved.
                String user = prefs.getString("username", "Unknown");

                SaveComment(comment,movid,user);
                // Cleared as soon as the request is queued, before any reply, so the text is gone
                // even if sending fails.
                bcomment.setText("");
                }else{
                    Toast.makeText(getContext(),"Scrivi piu di 3 caratteri!",Toast.LENGTH_SHORT).show();
                }
            }
        });
        mAdView = view.findViewById(R.id.adView);
        Bundle extras = new Bundle();
        // Asks the ad network for content rated no higher than "G".
        extras.putString("max_ad_content_rating", "G");

        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
        mAdView.loadAd(adRequest);

        // JavaScript must be on for the injected scripts and the bridge to run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Lets the play() call injected after page load start video without a user tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // On API 17 and above, only methods marked @JavascriptInterface, such as processVideo,
            // are reachable from the page.
            webView.addJavascriptInterface(this, "FBDownloader");
        }
        // The task only loads the page in onPostExecute, which runs on the main thread after this
        // method returns, so the client set below is already in place.
        new MovieDetails().execute();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Starts the first video element; if the page has none, the script fails inside
                // the page and nothing plays.
                webView.loadUrl("javascript:(function() { document.getElementsByTagName('video')[0].play(); })()");
            }
            @Override
            public void onLoadResource(WebView view, String url) {

                // Defines window.prepareVideo: for each div whose data-sigil contains
                // "inlineVideo", it drops the sigil, parses its data-store JSON and makes a click
                // call processVideo with that JSON's src and videoID. Dropping the sigil means a
                // div is rewired only once, even though this runs on every resource load.
                webView.loadUrl("javascript:(window.prepareVideo = function() { var el = document.querySelectorAll('div[data-sigil]');for(var i=0;i<el.length; i++){var sigil = el[i].dataset.sigil;if(sigil.indexOf('inlineVideo') > -1){delete el[i].dataset.sigil;console.log(i);var jsonData = JSON.parse(el[i].dataset.store);el[i].setAttribute('onClick', 'FBDownloader.processVideo(\"'+jsonData['src']+'\",\"'+jsonData['videoID']+'\");');}}})()");
                // Runs prepareVideo on the window's load event, so it only takes effect if that
                // event has not fired yet.
                webView.loadUrl("javascript:(function() { window.onload = prepareVideo; })()");

                // Suffixes are matched at the very end of the URL: ".../a.mp4" or
                // ".../a.mp4?mime=true" open the chooser, ".../a.mp4?x=1" does not.
                if(url.endsWith(".mp4?mime=true")){
                    alertBox(url);
                }else if(url.endsWith(".mp4") || url.endsWith(".flv") || url.endsWith(".avi") || url.endsWith(".m3u8") || url.endsWith(".ts")){
                    alertBox(url);
                }
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url)
            {
                // Returning true keeps the WebView on the loaded page when a link in it is
                // followed; pages passed to loadUrl are not affected.
                return true;
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /** Called by the page's script when a prepared video is tapped: offers that video. */
    @JavascriptInterface
    public void processVideo(final String src, String videoID) {
        // Bridge calls arrive on a WebView background thread, so the dialog is posted to the UI
        // thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                alertBox(src);
            }
        });
    }

    /**
     * Shows a non-cancelable chooser for a video link: download through an external download
     * manager, play in the Player activity, play in one of two external players, or leave the
     * screen.
     */
    private void alertBox(String link) {
        // A stream loads many matching resources: the video is offered once at a time.
        if (alert != null && alert.isShowing()) {
            return;
        }
        AlertDialog.Builder myLink = new AlertDialog.Builder(getContext());
        myLink.setTitle("IL TUO FILM E PRONTO!");
        // Item positions 0 to 4 are the switch cases below.
        CharSequence[] items = { "Scarica", "> Guarda (clicca qui)", "Guarda (Alt. Wuffy Player)", "Guarda (Alt. MX Player)", "◄ INDIETRO" };
        myLink.setItems(items, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
                switch (which)
                {
                    case 0:
                        // Scarica con ADM
                        if(isPackageInstalled("com.dv.adm")){
                        Intent i = new Intent(Intent.ACTION_MAIN);
                        // Targets that package's editor activity by explicit class and passes the
                        // link under its list-add extra; if the package is absent only a toast is
                        // shown.
                        i.setClassName("com.dv.adm", "com.dv.adm.AEditor");
                        i.putExtra("com.dv.get.ACTION_LIST_ADD", link);
                        startActivity(i);
                        Toast.makeText(getContext(),"Il download e iniziato! Vai su ADM per vederlo",Toast.LENGTH_LONG).show();
                        }else{Toast.makeText(getContext(),"ADM non e installato! Scarica: Advanced Download Manager",Toast.LENGTH_LONG).show();}
                        break;
                    case 1:
                        // Play link inside app
                        Intent player = new Intent(getContext(), Player.class);
                        // The Player activity receives the link under "playLink".
                        player.putExtra("playLink",link);
                        startActivity(player);
                        break;
                    case 2:
                        // Play link in Wuffy Player
                        if(isPackageInstalled("co.wuffy.player")){
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri uri = Uri.parse(link);
                        intent.setDataAndType(uri,"video/*");
                        intent.setPackage("co.wuffy.player");
                        startActivity(intent);
                        }else Toast.makeText(getContext(),"Wuffy Player non e installato!",Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        // Play link in MX Player
                        if(isPackageInstalled("com.mxtech.videoplayer.ad")){
                        Intent intent3 = new Intent(Intent.ACTION_VIEW);
                        Uri uri3 = Uri.parse(link);
                        intent3.setDataAndType(uri3,"video/*");
                        intent3.setPackage("com.mxtech.videoplayer.ad");
                        startActivity(intent3);
                        }else Toast.makeText(getContext(),"MX Player non e installato!",Toast.LENGTH_SHORT).show();
                        break;
                    case 4:
                        // Indietro
                        getActivity().getSupportFragmentManager().popBackStack();
                        break;
                }
            }
        });
        // With no cancel, the dialog closes only through an item, and while it is open further
        // alertBox calls return early.
        myLink.setCancelable(false);
        alert = myLink.create();
        alert.show();
    }

    /**
     * Loads the movie JSON off the main thread and then fills the screen; the progress bar is
     * shown before and hidden after.
     */
    private class MovieDetails extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            HttpHandler sh = new HttpHandler();
            // Reads the argument before the context check below, since it needs no context.
            int vid = getArguments().getInt("id");
            xId = vid;
            // Null once the screen has been left: there is then nothing to load.
            Context context = getContext();
            if (context == null) {
                return null;
            }
            // For id 42 this is api_url followed by "movie.php?movie_id=42".
            String url = context.getString(R.string.api_url)+"movie.php?movie_id=" + vid;
            String jsonStr = sh.makeServiceCall(url);

            Log.e(TAG, "Pergjigja nga url: " + jsonStr);
            // Cleared so that a view made again on this fragment does not show the comments twice.
            Comment.clear();
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // Getting JSON Array node
                    JSONArray results = jsonObj.getJSONArray("search");

                    // looping through the movie entries
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject c = results.getJSONObject(i);
                        xtitle = c.getString("title");
                        xdesc = c.getString("description");
                        xviews = c.getString("views");
                        xdata = c.getString("data");
                        ximage = c.getString("image");
                        cats = c.getString("category");
                    }

                    // getting JSON Array node 2
                    JSONArray comments = jsonObj.getJSONArray("comments");
                    // 3 comments give "3 COMMENTI".
                    TotCom = comments.length() + " COMMENTI";
                    // looping through all comments
                    for (int i = 0; i < comments.length(); i++) {
                        JSONObject v = comments.getJSONObject(i);
                        Comments comment = new Comments();

                        comment.setData(v.getString("data"));
                        comment.setComment(v.getString("comment"));
                        comment.setName(v.getString("user"));

                        // adding comment to comment list
                        Comment.add(comment);
                    }
                } catch (final JSONException e) {
                    Log.e(TAG, "Error ne lexim te json: " + e.getMessage());
                    // Comments already added before the parse error stay in the list, and fields
                    // already set keep their values.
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
            // The fragment has left its activity, so there are no views to fill.
            if (getContext() == null) {
                return;
            }

            pbar.setVisibility(View.GONE);
            mtitle.setText(xtitle);
            mviews.setText(xviews);
            mdata.setText(xdata);
            mkat.setText(cats);
            mtot.setText(TotCom);

        //BIND IMAGE TO ACTIVITY

            Glide.with(getContext()).load(ximage).into(mCover);
            // Loading the stream page here triggers the WebView client's hooks above.
            webView.loadUrl(getString(R.string.api_url)+"direct.php?ID="+xId);

            // zgjidh nese hapet trama apo jo
            desc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder;
                    // Uses the Material alert theme on API 21 and above, the default dialog theme
                    // before that.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(getContext());
                    }
                    builder.setTitle("TRAMA")
                            .setMessage(xdesc)
                            .setNegativeButton("Chiudi", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // chiudi  popup
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
            });
            // klikko butonin shper
            condividi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    // The shareMovie string is formatted with the movie title.
                    String shareBody = getString(R.string.shareMovie,xtitle);
                    String shareSub = getString(R.string.shareTitle);
                    share.putExtra(Intent.EXTRA_SUBJECT, shareSub);
                    share.putExtra(Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(share, getString(R.string.shareTitle)));
                }
            });
            // A new adapter is built on each run, always over the same list object.
            CommentAdapter adapter = new CommentAdapter(getContext(), Comment);
            mGridLayoutManager = new GridLayoutManager(getActivity(), 1);
            rvComment.setLayoutManager(mGridLayoutManager);
            rvComment.setAdapter(adapter);
        }
    }
    /**
     * Sends a comment with a GET request whose parameters are URI-encoded: username "a b" becomes
     * "a%20b". Each call creates its own queue and stops it when a reply or an error arrives.
     */
    private void SaveComment(String comment,int filmid,String username){
        RequestQueue queue = Volley.newRequestQueue(getContext());
        String url = getString(R.string.api_url)+"comments.php?mid="+filmid+"&u="+Uri.encode(username)+"&c="+Uri.encode(comment);

        final StringRequest myReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                queue.stop();
                // Only the exact reply "added" counts as success.
                if(response.equals("added")) {
                    Toast.makeText(getContext(), "Commento e stato inviato!", Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(getContext(), "Errore trovato! Il programmatore e stato avvisato :)", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                Toast.makeText(getContext(), "Error, Server 500 Overloaded", Toast.LENGTH_SHORT).show();
            }
        });
        queue.add(myReq);
    }

    /**
     * getPackageInfo throws NameNotFoundException when no package has that name, which is turned
     * into false.
     */
    public boolean isPackageInstalled(String packageName) {
        PackageManager packageManager = getContext().getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
