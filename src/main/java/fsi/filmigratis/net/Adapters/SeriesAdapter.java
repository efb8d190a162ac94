package fsi.filmigratis.net.Adapters;

import android.content.Context;

import fsi.filmigratis.net.Models.Movies;

import java.util.List;

/**
 * Series of the series grid: a tap opens the series' details.
 */
public class SeriesAdapter extends HomeSeriesAdapter {
    public SeriesAdapter(Context mContext, List<Movies> mData) {
        super(mContext, mData);
    }
}
