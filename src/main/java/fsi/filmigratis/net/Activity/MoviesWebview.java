/*
 * Loads the server page for the film id into a WebView, watches the resources it loads for video
 * stream URLs and offers any link it finds in a dialog: download it, play it in the internal
 * player or hand it to another installed app. Script injected into the page can also report a
 * video through the JavaScript bridge registered as "FBDownloader", which calls processVideo. A
 * rewarded ad is loaded at start and shown on leaving; closing or completing it finishes the
 * screen, so back and up go through the ad when one is ready. The WebView settings and the bridge
 * are set up before the first loadUrl, so they apply to that page.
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

public class MoviesWebview extends AppCompatActivity implements RewardedVideoAdListener {
    private String weburl;
    private InterstitialAd mInterstitialAd;
    WebView webView;
    private ProgressBar pbar;
    private RewardedVideoAd mRewardedVideoAd;
    private TextView txt;
    /**
     * Holds the one video dialog, so later matches can tell whether it is still on screen.
     */
    private AlertDialog alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.app_title));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Throws when the intent has no extras; a missing "id" key yields 0 in the URL.
        int id = getIntent().getExtras().getInt("id");
        weburl = getString(R.string.api_url)+"direct.php?ID="+id;

        webView = findViewById(R.id.webView);
        pbar = findViewById(R.id.pbar);
        txt = findViewById(R.id.aspetti);

        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);

        // JavaScript must be enabled for the injected scripts and the bridge to run; letting media
        // play without a gesture lets the play() call in onPageFinished start the video.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Page script reaches this activity under the name "FBDownloader"; on API 17 and above
        // only methods annotated with @JavascriptInterface, here processVideo, can be called.
        webView.addJavascriptInterface(this, "FBDownloader");
        loadRewardedVideoAd();

        // The spinner and waiting text stay up, with the WebView hidden, until the first page
        // finishes loading.
        pbar.setVisibility(View.VISIBLE);
        txt.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                pbar.setVisibility(View.GONE);
                txt.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                // Starts the first video element on the page; when the page has none, the script
                // fails inside the page and nothing else happens.
                webView.loadUrl("javascript:(function() { document.getElementsByTagName('video')[0].play(); })()");
            }

            // Runs for every resource the page loads and re-injects the script each time.
            // prepareVideo removes the inlineVideo marker from each matching element, so an
            // element is handled only once, and adds a tap handler that passes its src and videoID
            // from the data-store JSON to the bridge.
            public void onLoadResource(WebView view, String url) {
                webView.loadUrl("javascript:(window.prepareVideo = function() { var el = document.querySelectorAll('div[data-sigil]');"+
                        "for(var i=0;i<el.length; i++){var sigil = el[i].dataset.sigil;"+
                        "if(sigil.indexOf('inlineVideo') > -1){"+
                        "delete el[i].dataset.sigil;console.log(i);"+
                        "var jsonData = JSON.parse(el[i].dataset.store);"+
                        "el[i].setAttribute('onClick', 'FBDownloader.processVideo(\"'+jsonData['src']+'\",\"'+jsonData['videoID']+'\");');}}})()");
                webView.loadUrl("javascript:(function() { window.onload = prepareVideo; })()");

                // Matching is on the URL's ending, so ".../film.m3u8" opens the dialog, while
                // ".../film.mp4?token=1" does not because of the query.
                if(url.endsWith(".mp4?mime=true")){
                    alertBox(url);
                }else if(url.endsWith(".mp4") || url.endsWith(".flv") || url.endsWith(".avi") ||
                        url.endsWith(".m3u8") || url.endsWith(".ts")){
                    alertBox(url);
                }

            }

            // Returning true cancels every navigation the page itself starts, so the WebView stays
            // on the page it was given.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

        });
        webView.loadUrl(weburl);
    }

    /** Called by the page's script when a prepared video is tapped: offers that video. */
    @JavascriptInterface
    public void processVideo(final String src, String videoID) {
        // Bridge calls arrive on a WebView thread rather than the main thread, so the dialog is
        // built from a task posted to the view.
        webView.post(new Runnable() {
            @Override
            public void run() {
                alertBox(src);
            }
        });
    }

    /**
     * Requests the rewarded video named by the Admob_reward resource; readiness is checked later
     * in onBackPressed.
     */
    private void loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd(getString(R.string.Admob_reward), new AdRequest.Builder().build());
    }

    @Override
    public void onRewardedVideoAdLoaded() { }

    @Override
    public void onRewardedVideoAdOpened() { }

    @Override
    public void onRewardedVideoStarted() { }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        // Shows the callback's own name as the toast text.
        String message = "onRewardedVideoAdLeftApplication";
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Closing the ad ends the screen, finishing the back press that showed it.
        finish();
    }

    @Override
    public void onRewardedVideoCompleted() {
        finish();
    }

    @Override
    public void onRewarded(RewardItem reward) {  }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) { }

    /**
     * The option order fixes the switch indexes below, from 0 for download to 5 for back.
     */
    private void alertBox(final String link) {
        // A stream loads many matching resources: the video is offered once at a time.
        if (alert != null && alert.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("IL TUO FILM E PRONTO!");
        CharSequence[] options = {"Scarica","> Guarda (clicca qui)","Guarda (Alt. Wuffy Player)","Guarda (Alt. MX Player)","ChromeCast (Web Video Cast)","◄ INDIETRO"};
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Hands the link to an external download manager through an explicit component
                    // and its list-add extra, then leaves through onBackPressed, which may show
                    // the rewarded ad first. When that app is missing, a toast is shown and the
                    // screen still leaves.
                    case 0: //ADM download
                        if (isPackageInstalled("com.dv.adm")) {
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.setClassName("com.dv.adm", "com.dv.adm.AEditor");
                            intent.putExtra("com.dv.get.ACTION_LIST_ADD", link);
                            startActivity(intent);
                            Toast.makeText(MoviesWebview.this, "Scarico e iniziato. Apri ADM e guarda", Toast.LENGTH_LONG).show();
                            onBackPressed();
                        } else { Toast.makeText(MoviesWebview.this, "Devi installare ADM (Advanced Download Manager)", Toast.LENGTH_LONG).show(); onBackPressed(); }
                    break;

                    // Opens the internal player with the link as its "playLink" extra; this screen
                    // stays open beneath it.
                    case 1: //Internal
                        Intent intent = new Intent(MoviesWebview.this, Player.class);
                        intent.putExtra("playLink", link);
                        startActivity(intent);
                    break;

                    case 2: //WUFFY
                        if (isPackageInstalled("co.wuffy.player")) {
                            Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                            i.setDataAndType(Uri.parse(link), "video/*");
                            i.setPackage("co.wuffy.player");
                            startActivity(i);
                        } else { Toast.makeText(MoviesWebview.this, "Wuffy Player non e installato!", Toast.LENGTH_SHORT).show(); onBackPressed(); }
                    break;

                    case 3: //MX
                        if (isPackageInstalled("com.mxtech.videoplayer.ad")) {
                            Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                            i.setDataAndType(Uri.parse(link), "video/*");
                            i.setPackage("com.mxtech.videoplayer.ad");
                            startActivity(i);
                        } else { Toast.makeText(MoviesWebview.this, "MX Player non e installato!", Toast.LENGTH_SHORT).show(); onBackPressed(); }
                    break;

                    case 4: //WEB CASTER
                        if (isPackageInstalled("com.instantbits.cast.webvideo")) {
                            // This intent carries only the data and the target package, with no
                            // action set.
                            Intent intent2 = new Intent();
                            intent2.setData(Uri.parse(link));
                            intent2.setPackage("com.instantbits.cast.webvideo");
                            startActivity(intent2);
                        } else { Toast.makeText(MoviesWebview.this, "Web Video Caster non e installato!", Toast.LENGTH_SHORT).show(); onBackPressed(); }
                    break;

                    case 5:
                        onBackPressed();
                    break;
                }
            }
        });
        // A non-cancelable dialog ignores the back key and touches outside it, so it closes only
        // when an option is picked.
        builder.setCancelable(false);
        alert = builder.create();
        alert.show();
    }

    // The ad instance is shared: it lets go of this screen, its listener, when the screen ends.
    @Override
    protected void onDestroy() {
        mRewardedVideoAd.destroy(this);
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With a loaded ad, finishing waits for the ad's close or complete callback; without one, the
     * screen ends at once.
     */
    @Override
    public void onBackPressed() {
        if (mRewardedVideoAd.isLoaded()) {
            mRewardedVideoAd.show();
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

}
