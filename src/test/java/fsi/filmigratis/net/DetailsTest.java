/*
 * Robolectric tests of the film and series detail screens, run against the API replacement that
 * Api.start launches before each test. Each screen is opened directly with an "id" extra and read
 * once its loading view hides. The tests check the shown data, the TRAMA dialog, the share chooser
 * and the play intents. They also post a comment and find it after reopening, show an older series
 * fragment twice, and press Back before any answer arrives.
 */
package fsi.filmigratis.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import fsi.filmigratis.net.Activity.Moviedetails;
import fsi.filmigratis.net.Activity.MoviesWebview;
import fsi.filmigratis.net.Activity.SerieDetails;
import fsi.filmigratis.net.Activity.WebViewActivity;
import fsi.filmigratis.net.Fragments.SerieFragment;
import fsi.filmigratis.net.Fragments.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
    /**
     * Stores the replacement server's base in the "api" preference before every test, so the
     * screens load from it.
     */
    @Before
    public void api() throws Exception {
        Api.start();
    }

    /** Opens the details of item id, as a tap in a list does, and waits until they show. */
    private static <T extends Activity> T open(Class<T> screen, int id) throws InterruptedException {
        // setup() takes the activity through create, start and resume, which begins its load.
        final T activity = Robolectric.buildActivity(screen, new Intent().putExtra("id", id)).setup().get();
        // Uses the hiding of the linear view as the sign that loading ended. waitFor's result is
        // ignored here, so a load that is still running after ten seconds shows up as failed
        // assertions later.
        Api.waitFor(() -> activity.findViewById(R.id.linear).getVisibility() != android.view.View.VISIBLE);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** TRAMA shows the description; CONDIVIDI offers the share text. */
    private static void tramaAndShare(Activity activity, String description, String share) {
        activity.findViewById(R.id.trama).performClick();
        // The TRAMA tap opens a dialog whose message view holds the description. Dismissing it
        // keeps the dialog from staying open over the share step.
        Dialog trama = ShadowDialog.getLatestDialog();
        assertEquals(description, ((TextView) trama.findViewById(android.R.id.message)).getText().toString());
        trama.dismiss();

        activity.findViewById(R.id.condividi).performClick();
        // getNextStartedActivity takes the oldest intent from the queue of started ones. The share
        // intent comes wrapped in a chooser, with the send intent inside EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(share, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void filmDetailsShowTramaShareAndPlay() throws Exception {
        Moviedetails film = open(Moviedetails.class, 1);
        assertEquals("Il Guardiano del Porto", text(film, R.id.title));
        assertEquals("Azione, Drammatico", text(film, R.id.kategoria));
        // The label has the form "<count> COMMENTI", and here it agrees with the adapter's two
        // rows.
        assertEquals("2 COMMENTI", text(film, R.id.comments));
        RecyclerView comments = film.findViewById(R.id.rvcomments);
        assertEquals(2, comments.getAdapter().getItemCount());
        tramaAndShare(film, "Un vecchio guardiano difende il porto da una banda di contrabbandieri.",
                 "Guarda il film Il Guardiano del Porto gratis sulla nostra app!");

        // Play passes the same id it was opened with, 1, to MoviesWebview.
        film.findViewById(R.id.play).performClick();
        Intent play = shadowOf(film).getNextStartedActivity();
        assertEquals(MoviesWebview.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra("id", 0));
    }

    @Test
    public void seriesDetailsShowEpisodesThatOpenTheirPlayScreen() throws Exception {
        SerieDetails serie = open(SerieDetails.class, 23);
        assertEquals("Frontiera Zero", text(serie, R.id.title));
        RecyclerView episodes = serie.findViewById(R.id.eprv);
        assertEquals(4, episodes.getAdapter().getItemCount());
        tramaAndShare(serie, "Una colonia lontana cerca di sopravvivere da sola.",
                 "Guarda la serie Frontiera Zero gratis sulla nostra app!");

        // The tap goes through EpisodesAdapter, so the first of the four episodes arrives as the
        // "sid" extra, 106, not as "id".
        Api.tapFirst(episodes);
        Intent play = shadowOf(serie).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(106, play.getIntExtra("sid", 0));
    }

    @Test
    public void oldSeriesScreenShowsItsListsOnceWhenBackAgain() throws Exception {
        // Shows the fragment twice: after Settings replaces it and Back brings it back, its view
        // is rebuilt. The counts must stay 3 and 1, so showing it again must not append the lists
        // a second time.
        SerieFragment serie = new SerieFragment();
        MainActivity activity = Api.show(serie, 21);
        for (int shown = 0; shown < 2; shown++) {
            // Looked up again on each pass, because the second showing has a new view.
            final RecyclerView episodes = serie.getView().findViewById(R.id.eprv);
            assertTrue(Api.waitFor(() -> episodes.getAdapter() != null));
            assertEquals(3, episodes.getAdapter().getItemCount());
            RecyclerView comments = serie.getView().findViewById(R.id.rvcomments);
            assertEquals(1, comments.getAdapter().getItemCount());

            // commit and Back both run later, so each is followed by idling the main looper.
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.home_frag, new Settings()).addToBackStack(null).commit();
            Api.idle();
            activity.onBackPressed();
            Api.idle();
        }
    }

    /** Sends a comment on item id of a details screen, and opens the details again. */
    private static void comment(Class<? extends Activity> screen, int id) throws Exception {
        // The comment is signed with the stored name, so the name is set before the screen opens.
        Api.prefs().edit().putString("username", "Bruno").commit();
        Activity details = open(screen, id);
        // Counts the comments before sending, to predict the label after reopening; for example, 2
        // before gives "3 COMMENTI".
        int before = ((RecyclerView) details.findViewById(R.id.rvcomments)).getAdapter().getItemCount();
        EditText field = details.findViewById(R.id.comment);
        // Three characters are rejected with a toast and send nothing.
        field.setText("Bel");
        details.findViewById(R.id.commenta).performClick();
        assertEquals("Scrivi piu di 3 caratteri!", ShadowToast.getTextOfLatestToast());

        field.setText("Bello davvero");
        details.findViewById(R.id.commenta).performClick();
        assertTrue(Api.waitFor(() -> "Commento e stato inviato!".equals(ShadowToast.getTextOfLatestToast())));

        // A new screen fetches the comments again, so the sent comment must come back from the
        // server.
        Activity again = open(screen, id);
        assertEquals((before + 1) + " COMMENTI", text(again, R.id.comments));
        RecyclerView comments = again.findViewById(R.id.rvcomments);
        // The new comment is last, at index before because indexes start at 0, so the test waits
        // until that row is laid out.
        Api.waitFor(() -> comments.getChildCount() > before);
        TextView last = comments.getChildAt(before).findViewById(R.id.comment);
        assertEquals("Bello davvero", last.getText().toString());
    }

    @Test
    public void commentsOnFilmsAndSeriesShowWhenOpenedAgain() throws Exception {
        // Film 3 and series 22 are ids whose comment counts no other test here asserts.
        comment(Moviedetails.class, 3);
        comment(SerieDetails.class, 22);
    }

    /** Back closes each screen at once, also before its details have loaded. */
    @Test
    public void backClosesDetailsAndPlayScreens() throws Exception {
        // With the executor overridden, AsyncTask work is collected in loads instead of running,
        // so every screen is still loading when Back is pressed.
        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        for (Class<? extends Activity> screen : new Class[] {Moviedetails.class, SerieDetails.class, MoviesWebview.class, WebViewActivity.class}) {
            // Both extras are given because the details and MoviesWebview screens take "id", while
            // WebViewActivity takes "sid".
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, new Intent().putExtra("id", 1).putExtra("sid", 101)).setup();
            controller.get().onBackPressed();
            // The screen's simple name becomes the failure message, telling which screen did not
            // finish.
            assertTrue(screen.getSimpleName(), controller.get().isFinishing());
            controller.destroy();
        }
        // The queued loads run only after all four screens are destroyed, so their answers reach
        // screens that are gone; the test passes if nothing throws.
        for (Runnable load : loads) {
            load.run();
        }
        // Delivers what the finished loads posted to the main looper.
        Api.idle();
    }
}
