/*
 * Drives the play flow under Robolectric. Most tests build a film or episode screen for an id, let
 * its WebView load the served direct.php page, replay the page's .mp4 link as a loaded resource,
 * then pick an item of the dialog that follows. Item 1 leads to the in-app Player with the link as
 * "playLink", and item 3 leads to an external player package, or to a toast when none is
 * installed. The last test checks that Player hands that extra to its VideoView.
 */
package fsi.filmigratis.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.VideoView;

import fsi.filmigratis.net.Activity.MoviesWebview;
import fsi.filmigratis.net.Activity.Player;
import fsi.filmigratis.net.Activity.WebViewActivity;
import fsi.filmigratis.net.Fragments.MovieFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    /**
     * Runs before every test, so each one has the API answering; the screens below request their
     * page during setup().
     */
    @Before
    public void api() throws Exception {
        Api.start();
    }

    /**
     * Lets a play screen's page load the video that the served page holds, twice, as a WebView
     * does for a stream; returns the video's URL. The page itself is checked to be the one asked
     * for, and the video to be offered once.
     */
    private static String loadVideo(WebView web, String page) {
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(web.getContext().getString(R.string.api_url) + page, url);
        Matcher video = Pattern.compile("src=\"([^\"]+\\.mp4)\"").matcher(new HttpHandler().makeServiceCall(url));
        assertTrue(video.find());
        shadowOf(web).getWebViewClient().onLoadResource(web, video.group(1));
        // The repeat checks that a second load of the same link opens no second dialog, as the
        // count below requires.
        shadowOf(web).getWebViewClient().onLoadResource(web, video.group(1));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        return video.group(1);
    }

    /** Picks an item of the "IL TUO FILM E PRONTO!" dialog. */
    private static void pick(int item) {
        AlertDialog ready = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks by position with a null view; the item number serves as both position and id.
        ready.getListView().performItemClick(null, item, item);
        Api.idle();
    }

    @Test
    public void filmVideoOffersTheInAppPlayer() throws Exception {
        MoviesWebview screen = Robolectric.buildActivity(MoviesWebview.class, new Intent().putExtra("id", 2)).setup().get();
        String video = loadVideo(screen.findViewById(R.id.webView), "direct.php?ID=2");
        pick(1);
        Intent player = shadowOf(screen).getNextStartedActivity();
        assertEquals(Player.class.getName(), player.getComponent().getClassName());
        assertEquals(video, player.getStringExtra("playLink"));

        WebView web = screen.findViewById(R.id.webView);
        // A non-video resource after the pick must raise no other dialog, so the shown-dialog list
        // still holds only the first.
        shadowOf(web).getWebViewClient().onLoadResource(web, "http://127.0.0.1/img/placeholder.png");
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void episodeVideoGoesToAnInstalledPlayerApp() throws Exception {
        PackageInfo mx = new PackageInfo();
        mx.packageName = "com.mxtech.videoplayer.ad";
        // Registers the package with Robolectric's package manager so the screen finds the player
        // app installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(mx);
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("sid", 107)).setup().get();
        String video = loadVideo(screen.findViewById(R.id.webView), "direct.php?ep=107");
        pick(3);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.mxtech.videoplayer.ad", view.getPackage());
        assertEquals(Uri.parse(video), view.getData());
        assertEquals("video/*", view.getType());
    }

    @Test
    public void missingPlayerAppGivesItsToastAndCloses() throws Exception {
        // No player package is installed in this test, so item 3 has no app to hand the video to.
        MoviesWebview screen = Robolectric.buildActivity(MoviesWebview.class, new Intent().putExtra("id", 4)).setup().get();
        loadVideo(screen.findViewById(R.id.webView), "direct.php?ID=4");
        pick(3);
        assertEquals("MX Player non e installato!", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void oldFilmScreenOffersItsVideo() throws Exception {
        MovieFragment film = new MovieFragment();
        MainActivity activity = Api.show(film, 2);
        final WebView web = film.getView().findViewById(R.id.webview);
        // The test waits until the fragment's WebView has loaded some URL before loadVideo checks
        // which one it was.
        assertTrue(Api.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null));
        String video = loadVideo(web, "direct.php?ID=2");
        pick(1);
        // The intent is read from the host activity, since the fragment has no started-activity
        // record of its own.
        assertEquals(video, shadowOf(activity).getNextStartedActivity().getStringExtra("playLink"));
    }

    @Test
    public void playerPlaysTheLink() {
        String link = "http://127.0.0.1:18080/video/film-2.mp4";
        Player player = Robolectric.buildActivity(Player.class, new Intent().putExtra("playLink", link)).setup().get();
        ShadowVideoView video = shadowOf(Api.find(player.getWindow().getDecorView(), VideoView.class));
        assertEquals(link, video.getVideoURIString());
        // START means the video view was asked to play, not only given the URI.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }
}
