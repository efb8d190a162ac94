/*
 * Binds Category items to item_category rows, filling the title, description and a Glide-loaded
 * image. A tap creates a new SearchFragment whose "Categorie" argument is the category name and
 * swaps it into the home_frag container. The swap is recorded on the back stack, so Back returns
 * to the category grid.
 */
package fsi.filmigratis.net.Adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import fsi.filmigratis.net.Fragments.SearchFragment;
import fsi.filmigratis.net.Models.Category;
import fsi.filmigratis.net.R;

import java.util.List;

/**
 * Categories of the grid: a tap lists the category's films in a SearchFragment.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {
    /**
     * Must be a FragmentActivity: the tap handler casts it to reach the support fragment manager,
     * and any other Context throws ClassCastException on the first tap.
     */
    private Context mContext;
    /**
     * The list is held by reference, not copied; getItemCount reads its current size.
     */
    private List<Category> mData;

    public CategoryAdapter(Context mContext, List<Category> mData) {
        this.mContext = mContext;
        this.mData = mData;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with false takes the parent's layout params without attaching the row,
        // because RecyclerView attaches it itself.
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_category, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Declared final so the listener below captures the category of this position; when the
        // holder is rebound, a new listener replaces this one.
        final Category category = mData.get(position);
        holder.title.setText(category.getCategory());
        holder.description.setText(category.getDescription());
        Glide.with(mContext).load(category.getImage()).into(holder.image);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString("Categorie", category.getCategory());
                SearchFragment fragment = new SearchFragment();
                fragment.setArguments(args);
                ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction()
                        .replace(R.id.home_frag, fragment).addToBackStack(null).commit();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Finds the three views once per inflated row, so each bind only sets values.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title, description;
        ImageView image;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
            image = itemView.findViewById(R.id.image);
        }
    }
}
