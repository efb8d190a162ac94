package fsi.filmigratis.net;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import apistub.ApiServer;

import java.net.URI;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Points the app at the API replacement in stubs/, on the port of the api_url build setting.
 */
public class Api {
    static ApiServer server;

    /** Starts the API replacement once and stores its base as the "api" setting; returns the base. */
    public static String start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String apiUrl = app.getString(R.string.api_url);
        if (server == null) {
            server = ApiServer.start(URI.create(apiUrl).getPort());
        }
        String base = apiUrl.substring(0, apiUrl.length() - "api/".length());
        prefs().edit().putString("api", base).commit();
        return base;
    }

    /** The app's "CODICE" preferences. */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("CODICE", Context.MODE_PRIVATE);
    }

    /** Shows fragment, with its "id" argument, in a started MainActivity whose user has a name. */
    public static MainActivity show(Fragment fragment, int id) {
        prefs().edit().putString("username", "Anna").commit();
        Bundle args = new Bundle();
        args.putInt("id", id);
        fragment.setArguments(args);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.home_frag, fragment).commitNow();
        return activity;
    }

    /** Runs what is due on the main looper, such as a fragment transaction. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for up to ten seconds, while the app's requests run. */
    public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        return done.getAsBoolean();
    }

    /** Taps the first item of a list once it shows. */
    public static void tapFirst(final RecyclerView list) throws InterruptedException {
        waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
    }

    /** The first view of the given type under root, as a user sees it on the screen. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
