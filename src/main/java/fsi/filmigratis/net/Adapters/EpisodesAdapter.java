/*
 * Binds Episodes items to item_episode rows whose root view is itself the title TextView. A tap
 * starts WebViewActivity with the episode id under the "sid" extra, which is a different key from
 * the "id" extra the details screens use.
 */
package fsi.filmigratis.net.Adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fsi.filmigratis.net.Activity.WebViewActivity;
import fsi.filmigratis.net.Models.Episodes;
import fsi.filmigratis.net.R;

import java.util.List;

/**
 * Episodes of a series: a tap opens the episode's play screen.
 */
public class EpisodesAdapter extends RecyclerView.Adapter<EpisodesAdapter.ViewHolder> {
    private Context mContext;
    private List<Episodes> mData;

    public EpisodesAdapter(Context mContext, List<Episodes> mData) {
        this.mContext = mContext;
        this.mData = mData;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cast requires item_episode's root to be a TextView; any other root throws
        // ClassCastException here.
        return new ViewHolder((TextView) LayoutInflater.from(mContext).inflate(R.layout.item_episode, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Declared final so the click listener captures this episode; binding the holder again
        // replaces the listener.
        final Episodes episode = mData.get(position);
        holder.title.setText(episode.getTitle());
        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("sid", episode.getId());
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        /**
         * The holder's item view and its title are one and the same view, so the listener set on
         * title receives taps on the whole row.
         */
        ViewHolder(TextView title) {
            super(title);
            this.title = title;
        }
    }
}
