/*
 * Robolectric tests of MainActivity and the screens its menu opens, run against the API
 * replacement that Api.start launches before each test. They cover the one-time name prompt, the
 * home rows, categories, search, the series grid, the settings screen that changes the "api" base,
 * sending requests, the account subscription and the two page links. The last test leaves every
 * screen before its answer arrives. Most steps tap or submit, idle the main looper so fragment
 * transactions run, then wait for lists to fill.
 */
package fsi.filmigratis.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fsi.filmigratis.net.Activity.Moviedetails;
import fsi.filmigratis.net.Activity.SerieDetails;
import fsi.filmigratis.net.Fragments.MovieFragment;
import fsi.filmigratis.net.Fragments.SerieFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The replacement server's base as Api.start stored it, so the settings test can put it back.
     */
    private String base;
    private SharedPreferences prefs;

    @Before
    public void api() throws Exception {
        base = Api.start();
        prefs = Api.prefs();
    }

    /**
     * Each call builds a new activity through create, start and resume. Preferences stay for the
     * whole test, so a second start sees what the first one saved.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Picks a screen in the toolbar's menu. */
    private static void open(MainActivity activity, int item) {
        // clickMenuItem reaches onOptionsItemSelected, and idling then runs the fragment
        // transaction that show committed.
        shadowOf(activity).clickMenuItem(item);
        Api.idle();
    }

    private static String titleOf(View item) {
        return ((TextView) item.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void startAsksTheNameOnceAndShowsHome() throws Exception {
        start();
        // With no stored name, the first start shows the name dialog. Its field has no id, so it
        // is found by type in the decor view.
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Api.find(dialog.getWindow().getDecorView(), EditText.class).setText("Anna");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click saves the name and dismisses the dialog; waiting for the dismissal lets the
        // looper run first.
        Api.waitFor(() -> !dialog.isShowing());
        assertEquals("Anna", prefs.getString("username", null));

        MainActivity again = start();
        // The second start finds "username" present, so the count of shown dialogs stays at the
        // first one.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        final RecyclerView cinema = again.findViewById(R.id.rvCinema);
        Api.tapFirst(cinema);
        assertEquals("Il Guardiano del Porto", titleOf(cinema.getChildAt(0)));
    }

    @Test
    public void homeRowsOpenFilmAndSeriesDetails() throws Exception {
        MainActivity activity = start();
        RecyclerView animazione = activity.findViewById(R.id.rvAnimazione);
        // The first film of the animazione row has id 3, and a tap sends it to Moviedetails under
        // "id".
        Api.tapFirst(animazione);
        assertEquals("La Volpe e la Lanterna", titleOf(animazione.getChildAt(0)));
        Intent film = shadowOf(activity).getNextStartedActivity();
        assertEquals(Moviedetails.class.getName(), film.getComponent().getClassName());
        assertEquals(3, film.getIntExtra("id", 0));

        RecyclerView serie = activity.findViewById(R.id.rvSerie);
        // The first item of the series row opens SerieDetails with id 21, not Moviedetails.
        Api.tapFirst(serie);
        Intent series = shadowOf(activity).getNextStartedActivity();
        assertEquals(SerieDetails.class.getName(), series.getComponent().getClassName());
        assertEquals(21, series.getIntExtra("id", 0));
    }

    @Test
    public void categoryListsItsFilms() throws Exception {
        MainActivity activity = start();
        open(activity, R.id.nav_categorie);
        RecyclerView categories = activity.findViewById(R.id.rvCategory);
        // Tapping the first category queues a SearchFragment swap, which the idle below runs
        // before rvSearch is looked up.
        Api.tapFirst(categories);
        assertEquals("Azione", titleOf(categories.getChildAt(0)));
        Api.idle();

        final RecyclerView films = activity.findViewById(R.id.rvSearch);
        // The adapter is set only once the category's films arrive, so the test waits for it and
        // then expects 3 films.
        assertTrue(Api.waitFor(() -> films.getAdapter() != null));
        assertEquals(3, films.getAdapter().getItemCount());
    }

    @Test
    public void searchShowsMatchesOrNotFound() throws Exception {
        MainActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
        // true submits the query, as pressing search does. The mixed-case query still yields
        // exactly one match.
        search.setQuery("il PICCOLO", true);
        Api.idle();
        final RecyclerView results = activity.findViewById(R.id.rvSearch);
        Api.tapFirst(results);
        assertEquals("Il Piccolo Faro", titleOf(results.getChildAt(0)));
        assertEquals(1, results.getAdapter().getItemCount());

        // A query with no match makes the notfound view visible instead of listing results.
        search.setQuery("nessun titolo", true);
        assertTrue(Api.waitFor(() -> activity.findViewById(R.id.notfound).getVisibility() == View.VISIBLE));
    }

    @Test
    public void seriesGridOpensDetails() throws Exception {
        MainActivity activity = start();
        open(activity, R.id.nav_serie);
        RecyclerView series = activity.findViewById(R.id.sRFrag);
        Api.tapFirst(series);
        assertEquals("Cronache di Valmora", titleOf(series.getChildAt(0)));
        assertEquals(21, shadowOf(activity).getNextStartedActivity().getIntExtra("id", 0));
    }

    @Test
    public void settingsStoreTheBaseAndHomeLoadsFromIt() throws Exception {
        // Set before start, so home first loads from an address the test expects to give no films.
        // The rows then get an adapter with zero items rather than none.
        prefs.edit().putString("api", "http://127.0.0.1:9/").commit();
        MainActivity activity = start();
        final RecyclerView dead = activity.findViewById(R.id.rvCinema);
        assertTrue(Api.waitFor(() -> dead.getAdapter() != null));
        assertEquals(0, dead.getAdapter().getItemCount());

        open(activity, R.id.nav_impostazioni);
        EditText field = activity.findViewById(R.id.apiurl);
        // The settings screen shows the stored base, and linkone fills in a preset base.
        assertEquals("http://127.0.0.1:9/", field.getText().toString());
        activity.findViewById(R.id.linkone).performClick();
        assertEquals("https://mirror-one.example/", field.getText().toString());
        // Typing the test server's base and pressing cambia stores it as "api". After idling, home
        // loads again from it and shows 3 films in rvCinema.
        field.setText(base);
        activity.findViewById(R.id.cambia).performClick();
        assertEquals(base, prefs.getString("api", null));
        Api.idle();

        final RecyclerView cinema = activity.findViewById(R.id.rvCinema);
        assertTrue(Api.waitFor(() -> cinema.getAdapter() != null && cinema.getAdapter().getItemCount() == 3));
    }

    @Test
    public void requestIsSentWhenLongerThanThreeCharacters() throws Exception {
        // The name is stored before start, so no prompt opens and the request screen greets that
        // name.
        prefs.edit().putString("username", "Anna").commit();
        MainActivity activity = start();
        open(activity, R.id.nav_richieste);
        assertEquals("Ciao Anna, scrivi solo i titoli corretti dei film!",
                ((TextView) activity.findViewById(R.id.ciaonome)).getText().toString());
        EditText request = activity.findViewById(R.id.request);
        // Three characters get a toast and nothing is sent.
        request.setText("Uno");
        activity.findViewById(R.id.reqc).performClick();
        assertEquals("Testo devve essere piu di 3 caratteri", ShadowToast.getTextOfLatestToast());

        request.setText("La Torre Bianca");
        activity.findViewById(R.id.reqc).performClick();
        assertTrue(Api.waitFor(() -> "Richiesta e stata inviata!".equals(ShadowToast.getTextOfLatestToast())));
        // The server records each request as "request user=<name> request=<text>".
        assertTrue(Api.server.received.contains("request user=Anna request=La Torre Bianca"));

        // The base is changed while the screen is open, and the error toast still follows, so each
        // send reads the "api" setting at send time.
        prefs.edit().putString("api", "http://127.0.0.1:9/").commit();
        request.setText("Il Molo Nero");
        activity.findViewById(R.id.reqc).performClick();
        assertTrue(Api.waitFor(() -> "Error, riprova piu tardi".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void subscribeAsksThePermissionThenSendsTheFirstGoogleAccount() throws Exception {
        MainActivity activity = start();
        open(activity, R.id.nav_richieste);
        Button subscribe = activity.findViewById(R.id.inscriviti);
        // Without GET_ACCOUNTS, a tap requests the permission and leaves the button visible.
        subscribe.performClick();
        assertEquals(View.VISIBLE, subscribe.getVisibility());
        assertEquals(Manifest.permission.GET_ACCOUNTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // After the permission is granted and an account of type com.google exists, the next tap
        // hides the button. It then sends "subscribe em=<account name> " followed by more text.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("anna@example.com", "com.google"));
        subscribe.performClick();
        assertEquals(View.GONE, subscribe.getVisibility());
        assertTrue(Api.waitFor(() -> Api.server.received.stream().anyMatch(r -> r.startsWith("subscribe em=anna@example.com "))));
    }

    @Test
    public void facebookAndTelegramOpenTheirPages() throws Exception {
        MainActivity activity = start();
        open(activity, R.id.nav_richieste);
        // The fb and telegram buttons each start an activity whose data string is the fixed page
        // address asserted.
        activity.findViewById(R.id.fb).performClick();
        assertEquals("fb://page/000000000000000", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.telegram).performClick();
        assertEquals("tg://resolve?domain=example_channel", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** Each screen is left before its answer comes back; the answers then come to no screen. */
    @Test
    public void leavingScreensBeforeTheyLoadKeepsTheAppRunning() throws Exception {
        List<Runnable> loads = new ArrayList<>();
        // AsyncTask work is collected in loads instead of running, so every screen below is left
        // while its answer is still pending.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        MainActivity activity = start();
        for (int item : new int[] {R.id.nav_home, R.id.nav_categorie, R.id.nav_serie}) {
            open(activity, item);
            activity.onBackPressed();
        }
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
        // Submitting builds a SearchFragment, which Back then removes before its results come.
        search.setQuery("faro", true);
        Api.idle();
        activity.onBackPressed();
        // The older MovieFragment and SerieFragment, each given id 1, are shown and left the same
        // way.
        for (Fragment old : new Fragment[] {new MovieFragment(), new SerieFragment()}) {
            Bundle id = new Bundle();
            id.putInt("id", 1);
            old.setArguments(id);
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.home_frag, old).addToBackStack(null).commit();
            Api.idle();
            activity.onBackPressed();
        }
        // Runs every collected load after its screen is gone, and idling delivers the results;
        // nothing may throw.
        for (Runnable load : loads) {
            load.run();
        }
        Api.idle();

        prefs.edit().putString("username", "Carla").commit();
        open(activity, R.id.nav_richieste);
        ((EditText) activity.findViewById(R.id.request)).setText("Il Molo Nero");
        // Back right after the send must not stop the request: the server still has to record it.
        activity.findViewById(R.id.reqc).performClick();
        activity.onBackPressed();
        assertTrue(Api.waitFor(() -> Api.server.received.contains("request user=Carla request=Il Molo Nero")));
        // The pause and idle let the answer to that request arrive and be handled inside this
        // test, after its screen has been left.
        Thread.sleep(300);
        Api.idle();
    }
}
