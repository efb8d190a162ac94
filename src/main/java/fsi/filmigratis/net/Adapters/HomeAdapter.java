/*
 * Binds Movies items to item_movie rows with a title and a Glide-loaded image. A tap starts the
 * screen that details() names and passes the item id under "id". Subclasses change only that
 * target: HomeSeriesAdapter returns SerieDetails, and SeriesAdapter inherits that choice.
 */
package fsi.filmigratis.net.Adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import fsi.filmigratis.net.Activity.Moviedetails;
import fsi.filmigratis.net.Models.Movies;
import fsi.filmigratis.net.R;

import java.util.List;

/**
 * Films of a home row or of the search results: a tap opens the film's details.
 */
public class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.ViewHolder> {
    private Context mContext;
    private List<Movies> mData;

    public HomeAdapter(Context mContext, List<Movies> mData) {
        this.mContext = mContext;
        this.mData = mData;
    }

    /**
     * The details screen that a tap opens with the item's "id".
     */
    protected Class<?> details() {
        return Moviedetails.class;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_movie, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Declared final so the listener opens the item bound at this position.
        final Movies movie = mData.get(position);
        holder.title.setText(movie.getTitle());
        Glide.with(mContext).load(movie.getImage()).into(holder.image);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // details() is called at tap time, so an overriding subclass decides which screen
                // each tap opens.
                Intent intent = new Intent(mContext, details());
                intent.putExtra("id", movie.getId());
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Caches the title and image views once per inflated row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView image;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            image = itemView.findViewById(R.id.image);
        }
    }
}
