package fsi.filmigratis.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void api() throws Exception {
        Api.start();
    }

    @Test
    public void startAsksTheNameOnceAndShowsHome() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Api.find(dialog.getWindow().getDecorView(), EditText.class).setText("Anna");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Api.waitFor(() -> !dialog.isShowing());
        assertEquals("Anna", activity.getSharedPreferences("CODICE", Context.MODE_PRIVATE).getString("username", null));

        final RecyclerView cinema = activity.findViewById(R.id.rvCinema);
        assertTrue(Api.waitFor(() -> cinema.getAdapter() != null && cinema.getAdapter().getItemCount() > 0));
        Api.waitFor(() -> cinema.getChildCount() > 0);
        System.out.println(cinema.getChildCount() + " children " + ((android.widget.TextView) cinema.getChildAt(0).findViewById(R.id.title)).getText());
        cinema.getChildAt(0).performClick();
        System.out.println(shadowOf(activity).getNextStartedActivity());
    }
}
