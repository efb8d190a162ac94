package fsi.filmigratis.net;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the API replacement, then MainActivity under Robolectric, the app's host
 * here; prints the titles of each row of the home screen. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        System.out.println("API: " + Api.start());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] rows = {R.id.rvCinema, R.id.rvUltimi, R.id.rvRandom, R.id.rvSerie, R.id.rvAzione, R.id.rvFanta, R.id.rvAnimazione};
        final RecyclerView last = activity.findViewById(R.id.rvAnimazione);
        Api.waitFor(() -> last.getAdapter() != null);
        for (int id : rows) {
            RecyclerView row = activity.findViewById(id);
            StringBuilder titles = new StringBuilder(activity.getResources().getResourceEntryName(id) + ":");
            for (int i = 0; i < row.getAdapter().getItemCount(); i++) {
                RecyclerView.ViewHolder item = row.getAdapter().createViewHolder(row, 0);
                row.getAdapter().bindViewHolder(item, i);
                titles.append(" | ").append(((TextView) item.itemView.findViewById(R.id.title)).getText());
            }
            System.out.println(titles);
        }
    }
}
