/*
 * Plays one episode. onCreate builds the direct URL from the "sid" extra and loads it in a
 * JavaScript-enabled WebView, keeping a spinner up until the page finishes. While the page loads,
 * the WebViewClient injects a script that makes inline video blocks call processVideo when tapped,
 * and it checks each loaded resource URL for video file endings. Either path ends in alertBox,
 * which offers a download, in-app playback, external players or casting. A rewarded ad is loaded
 * at start and shown on back; closing or completing it finishes the activity, and onDestroy
 * releases it.
 */
package fsi.filmigratis.net.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import fsi.filmigratis.net.R;

/**
 * Implements the rewarded-ad listener so the ad's callbacks arrive in this activity.
 */
public class WebViewActivity extends AppCompatActivity implements RewardedVideoAdListener {

    private InterstitialAd mInterstitialAd;
     private RewardedVideoAd mRewardedVideoAd;

    private String weburl;
    private ProgressBar pbar;
    private TextView txt;
    /**
     * Holds the last dialog built so alertBox can tell whether one is already on screen.
     */
    private AlertDialog alert;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        //TOOLBAR
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.app_title));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The "sid" extra is the episode id, passed to the server as the ep parameter.
        int id = getIntent().getExtras().getInt("sid");

        weburl = (getString(R.string.api_url) +"direct.php?ep="+id);

        webView=findViewById(R.id.webView);
        pbar=findViewById(R.id.pbar);
        txt = findViewById(R.id.aspetti);
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);


        // JavaScript is needed for the injected scripts and for the page's own player.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Lets the injected play() call start media without a user tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Exposes this activity's @JavascriptInterface methods to page scripts under the name
        // FBDownloader, which the injected onClick handlers call.
        webView.addJavascriptInterface(this, "FBDownloader");
        loadRewardedVideoAd();
        pbar.setVisibility(View.VISIBLE);
        txt.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                pbar.setVisibility(View.GONE);
                txt.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                // Tries to start the first video element; if the page has none, the script fails
                // inside the page and nothing else happens.
                webView.loadUrl("javascript:(function() { document.getElementsByTagName('video')[0].play(); })()");


            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels every navigation the page starts itself, so the WebView
                // stays on the first page; loadUrl calls made by this code are unaffected.
                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                // Defines prepareVideo on each resource load. For every div whose data-sigil
                // contains inlineVideo, it deletes the sigil so the div is handled only once, and
                // it sets an onClick that passes src and videoID from the div's data-store JSON to
                // processVideo.
                webView.loadUrl("javascript:(window.prepareVideo = function() { var el = document.querySelectorAll('div[data-sigil]');for(var i=0;i<el.length; i++){var sigil = el[i].dataset.sigil;if(sigil.indexOf('inlineVideo') > -1){delete el[i].dataset.sigil;console.log(i);var jsonData = JSON.parse(el[i].dataset.store);el[i].setAttribute('onClick', 'FBDownloader.processVideo(\"'+jsonData['src']+'\",\"'+jsonData['videoID']+'\");');}}})()");
                // Sets prepareVideo to run when the page's load event fires.
                webView.loadUrl("javascript:(function() { window.onload = prepareVideo; })()");


                // Both branches offer the URL. "x.mp4?mime=true" matches the first and "x.m3u8"
                // the second, but a URL with any other query string matches neither.
                if (url.endsWith(".mp4?mime=true")) {
                    alertBox(url);
                } else if (url.endsWith(".mp4") || url.endsWith(".flv") || url.endsWith(".avi") || url.endsWith(".m3u8") ||  url.endsWith(".ts")) {
                    alertBox(url);
                }
            }
        });

        webView.loadUrl(weburl);

    }//OnCreate

    /** Called by the page's script when a prepared video is tapped: offers that video. */
    @JavascriptInterface
    public void processVideo(final String src, String videoID) {
        // Bridge methods run off the main thread, so the dialog is posted to the UI thread through
        // the WebView.
        webView.post(new Runnable() {
            @Override
            public void run() {
                alertBox(src);
            }
        });
    }

    private void loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd(getString(R.string.Admob_reward),
                new AdRequest.Builder().build());
    }


    @Override
    public void onRewardedVideoAdLeftApplication() {
        // Shown when the user leaves the app from the ad.
        Toast.makeText(WebViewActivity.this, "Grazie mille!", Toast.LENGTH_SHORT).show();

    }
    @Override
    public void onRewardedVideoAdClosed() {
        // Back shows this ad instead of finishing, so closing the ad is what ends the screen.
        finish();
    }


    @Override
    public void onRewardedVideoCompleted() {
        finish();
    }

    @Override
    public void onRewardedVideoAdLoaded() {
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {

    }

    @Override
    public void onRewarded(RewardItem rewardItem) {

    }




    private void alertBox(final String link) {
        // A stream loads many matching resources: the video is offered once at a time.
        if (alert != null && alert.isShowing()) {
            return;
        }
        // The six items are indexed 0 to 5, matching the switch cases below.
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setTitle("IL TUO FILM E PRONTO!");
        build.setItems(new CharSequence[]{"Scarica", "> Guarda (clicca qui)", "Guarda (Alt. Wuffy Player)", "Guarda (Alt. MX Player)", "ChromeCast (Web Video Cast)", "\u25c4 INDIETRO"}, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int select) {
                switch (select) {
                    case 0:
                        //DOWNLOAD
                        if (isPackageInstalled("com.dv.adm")) {
                            // Opens a fixed editor activity in the download manager's package and
                            // hands it the link in an extra.
                            Intent adm = new Intent(Intent.ACTION_MAIN);
                            adm.setClassName("com.dv.adm", "com.dv.adm.AEditor");
                            adm.putExtra("com.dv.get.ACTION_LIST_ADD", link);
                            startActivity(adm);
                            Toast.makeText(WebViewActivity.this, "Scarico e iniziato. Apri ADM e guarda", Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            Toast.makeText(WebViewActivity.this, "Devi installare ADM (Advanced Download Manager)", Toast.LENGTH_LONG).show();
                            // Going back may show the rewarded ad before the screen closes.
                            onBackPressed();
                        }
                        break;
                    case 1:
                        //GUARDOJ ME PLAYER
                        Intent intent = new Intent(WebViewActivity.this, Player.class);
                        intent.putExtra("playLink", link);
                        startActivity(intent);
                        break;
                    case 2:
                        //GUARDOJ ME WUFFY PLAYER
                        if (isPackageInstalled("co.wuffy.player")) {
                            final Intent video = new Intent(android.content.Intent.ACTION_VIEW);
                            video.setDataAndType(Uri.parse(link), "video/*");
                            video.setPackage("co.wuffy.player");
                            startActivity(video);
                        } else {
                            Toast.makeText(WebViewActivity.this, "Wuffy Player non e installato!", Toast.LENGTH_SHORT).show();
                            onBackPressed();
                        }
                        break;

                    case 3:
                        //GUARDOJ ME MX PLAYER
                        if (isPackageInstalled("com.mxtech.videoplayer.ad")) {
                            final Intent mx = new Intent(android.content.Intent.ACTION_VIEW);
                            mx.setDataAndType(Uri.parse(link), "video/*");
                            mx.setPackage("com.mxtech.videoplayer.ad");
                            startActivity(mx);
                        } else {
                            Toast.makeText(WebViewActivity.this, "MX Player non e installato!", Toast.LENGTH_SHORT).show();
                            onBackPressed();
                        }
                        break;
                    case 4:
                        //CASTI ME WEB VIDEO CAST
                        if (isPackageInstalled("com.instantbits.cast.webvideo")) {
                            // The cast intent sets only the data and the target package, with no
                            // action.
                            Intent cast = new Intent();
                            cast.setData(Uri.parse(link));
                            cast.setPackage("com.instantbits.cast.webvideo");
                            startActivity(cast);
                        } else {
                            Toast.makeText(WebViewActivity.this, "Web Video Caster non e installato!", Toast.LENGTH_SHORT).show();
                            onBackPressed();
                        }
                        break;
                    case 5:
                        //KTHEHU PRAPA
                        onBackPressed();
                        break;

                }
            }
        });
        // The dialog cannot be dismissed by tapping outside it or pressing back, so the user must
        // pick an item; the last item leads back.
        build.setCancelable(false);
        alert = build.create();
        alert.show();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go back
                onBackPressed();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    // The ad instance is shared: it lets go of this screen, its listener, when the screen ends.
    @Override
    protected void onDestroy() {
        // Releases the ad instance's hold on this activity, which is registered as its listener.
        mRewardedVideoAd.destroy(this);
        super.onDestroy();
    }

    //SHFAQ REKLAMEN PARA SE TE DALIM
    @Override
    public void onBackPressed() {
        // When the ad is shown, finishing is left to the ad's closed or completed callback.
        if(mRewardedVideoAd.isLoaded()){
            mRewardedVideoAd.show();
        }else{
            finish();
        }
    }

    /**
     * Reports whether a package is installed by asking PackageManager for it;
     * NameNotFoundException means it is absent. The alertBox options use this check before
     * launching other apps.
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





} //EOF
