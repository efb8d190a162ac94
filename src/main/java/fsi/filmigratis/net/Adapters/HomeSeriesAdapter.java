package fsi.filmigratis.net.Adapters;

import android.content.Context;

import fsi.filmigratis.net.Activity.SerieDetails;
import fsi.filmigratis.net.Models.Movies;

import java.util.List;

/**
 * Series of the home row: a tap opens the series' details.
 */
public class HomeSeriesAdapter extends HomeAdapter {
    public HomeSeriesAdapter(Context mContext, List<Movies> mData) {
        super(mContext, mData);
    }

    @Override
    protected Class<?> details() {
        return SerieDetails.class;
    }
}
