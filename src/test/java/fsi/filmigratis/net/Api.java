package fsi.filmigratis.net;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import apistub.ApiServer;

import java.net.BindException;
import java.net.URI;
import java.util.function.BooleanSupplier;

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
            try {
                server = ApiServer.start(URI.create(apiUrl).getPort());
            } catch (BindException running) {
                // started by another sandbox of this run
            }
        }
        String base = apiUrl.substring(0, apiUrl.length() - "api/".length());
        app.getSharedPreferences("CODICE", Context.MODE_PRIVATE).edit().putString("api", base).commit();
        return base;
    }

    /** Runs the main looper until done holds, for up to ten seconds, while the app's requests run. */
    public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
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
