/*
 * Binds Comments items to item_comment rows, one row per list element, copying the name, data and
 * comment text into three text views. Rows have no click handling, so the list only displays.
 */
package fsi.filmigratis.net.Adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fsi.filmigratis.net.Models.Comments;
import fsi.filmigratis.net.R;

import java.util.List;

/**
 * User, date and text of each comment on a film or a series.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {
    private Context mContext;
    private List<Comments> mData;

    /**
     * Keeps the caller's list itself; later changes to it show only after the owner notifies the
     * adapter.
     */
    public CommentAdapter(Context mContext, List<Comments> mData) {
        this.mContext = mContext;
        this.mData = mData;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_comment, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Comments comment = mData.get(position);
        holder.user.setText(comment.getName());
        holder.data.setText(comment.getData());
        holder.comment.setText(comment.getComment());
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Looks up the views once per inflated row, so binding only sets text.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView user, data, comment;

        ViewHolder(View itemView) {
            super(itemView);
            user = itemView.findViewById(R.id.user);
            data = itemView.findViewById(R.id.data);
            comment = itemView.findViewById(R.id.comment);
        }
    }
}
