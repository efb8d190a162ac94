/*
 * Sets up the toolbar and places HomeFragment in home_frag on first creation. It asks once for a
 * user name and keeps it under "username" in the MY_PREFS_NAME preferences. Search submits and
 * menu picks all go through show, which swaps a new fragment into home_frag and records the swap
 * on the back stack, so Back walks back through the screens.
 */
package fsi.filmigratis.net;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import fsi.filmigratis.net.Fragments.CategoryFragment;
import fsi.filmigratis.net.Fragments.HomeFragment;
import fsi.filmigratis.net.Fragments.RequestFragment;
import fsi.filmigratis.net.Fragments.SearchFragment;
import fsi.filmigratis.net.Fragments.SeriesFragment;
import fsi.filmigratis.net.Fragments.Settings;

/**
 * The launcher: the toolbar with search and menu, and the container home_frag that shows
 * HomeFragment first and each screen the menu opens.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Name of the preferences file that holds "username"; the tests' Api.prefs opens the same file
     * by this literal name.
     */
    public static final String MY_PREFS_NAME = "CODICE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.app_title));
        setSupportActionBar(mToolbar);

        // Runs only on first creation, because after a recreation the fragment manager restores
        // the shown fragment itself. This transaction is not put on the back stack, so Back from
        // home leaves the activity.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.home_frag, new HomeFragment()).commit();
        }

        // The comment and request screens sign with this name.
        final SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        // The prompt runs while no "username" key exists. OK stores whatever was typed, empty text
        // included, so once OK is pressed this check passes and later starts skip the dialog.
        if (!prefs.contains("username")) {
            final EditText name = new EditText(this);
            // Not cancelable, so the dialog can only be closed through OK.
            new AlertDialog.Builder(this)
                    .setTitle("Come ti chiami?")
                    .setView(name)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // apply writes the file in the background, but the in-memory
                            // preferences see the name at once.
                            prefs.edit().putString("username", name.getText().toString()).apply();
                        }
                    })
                    .show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        SearchView search = (SearchView) menu.findItem(R.id.search).getActionView();
        // A submit builds a SearchFragment whose "keyword" argument is the query text. Returning
        // true marks the submit as handled here.
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Bundle args = new Bundle();
                args.putString("keyword", query);
                Fragment fragment = new SearchFragment();
                fragment.setArguments(args);
                show(fragment);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves text changes to the SearchView's default handling, so
                // results appear only on submit.
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each pick shows a fresh fragment instance, so a screen opened again starts from scratch.
        // Items not listed here fall through to the superclass.
        switch (item.getItemId()) {
            case R.id.nav_home:
                show(new HomeFragment());
                return true;
            case R.id.nav_categorie:
                show(new CategoryFragment());
                return true;
            case R.id.nav_serie:
                show(new SeriesFragment());
                return true;
            case R.id.nav_richieste:
                show(new RequestFragment());
                return true;
            case R.id.nav_impostazioni:
                show(new Settings());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void show(Fragment fragment) {
        // The back stack entry lets Back restore the previous screen. commit runs later on the
        // main looper, not at once, which is why the tests idle the looper after a pick.
        getSupportFragmentManager().beginTransaction().replace(R.id.home_frag, fragment).addToBackStack(null).commit();
    }
}
