/*
 * Shows a scrolling set of images, each with a check box, and tracks which ones are ticked. Ticked
 * state is held in a SparseBooleanArray keyed by position. Every check change writes to that array
 * and pushes the full list of ticked paths to FragmentInteraction, while updateCheckedItems,
 * clearCheckedItems and setItems let the owner replace the selection or the images and redraw.
 */
package ru.gs.geotasks.utils.media_providers;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import ru.gs.geotasks.R;

public class AdapterForHotGallery extends RecyclerView.Adapter<AdapterForHotGallery.PhotoForSelectViewHolder> {
    ArrayList<String> mImageUrlsList;
    Context mContext;
    FragmentInteraction mFragmentInteraction;
    /**
     * Maps position to ticked; absent positions read as false. Keys are indexes into
     * mImageUrlsList, so each refers to whatever path sits at that index.
     */
    SparseBooleanArray mSparseBooleanArray;

    /**
     * One listener is shared by all holders: the check box tag says which position changed, and
     * each change sends the whole ticked list rebuilt by getCheckedItems.
     */
    CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mSparseBooleanArray.put((Integer) buttonView.getTag(), isChecked);
            mFragmentInteraction.updateCheckedItems(getCheckedItems());
        }
    };

    public AdapterForHotGallery(Context context, FragmentInteraction fragmentInteraction, ArrayList<String> imageList) {
        super();
        mContext = context;
        mFragmentInteraction = fragmentInteraction;
        mImageUrlsList = imageList;
        mSparseBooleanArray = new SparseBooleanArray();
    }

    @Override
    public PhotoForSelectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PhotoForSelectViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_item_with_check_box_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(PhotoForSelectViewHolder holder, int position) {
        Glide.with(mContext).load(mImageUrlsList.get(position)).into(holder.imageView);
        int padding = mContext.getResources().getDimensionPixelSize(R.dimen.dp_5);
        // Every item except the last has no right padding, so neighbours are separated only by the
        // next item's left padding; the last item also gets right padding to keep the same margin
        // at the end.
        if (position != mImageUrlsList.size() - 1) {
            holder.itemView.setPadding(padding, padding, 0, padding);
        }
        else {
            holder.itemView.setPadding(padding, padding, padding, padding);
        }
        // The tag is set before setChecked because a recycled holder still has the shared listener
        // attached. setChecked can fire that listener, which must then write the value just read
        // to the new position.
        holder.checkBox.setTag(position);
        holder.checkBox.setChecked(mSparseBooleanArray.get(position));
        holder.checkBox.setOnCheckedChangeListener(mCheckedChangeListener);
    }

    @Override
    public int getItemCount() {
        return mImageUrlsList.size();
    }

    /**
     * Rebuilds the selection from paths: each path found in the image list ticks its first
     * matching index, and unknown paths are skipped.
     */
    public void updateCheckedItems(ArrayList<String> photoPathsList) {
        mSparseBooleanArray.clear();
        for(String path : photoPathsList) {
            int index = mImageUrlsList.indexOf(path);
            if(index != -1) {
                mSparseBooleanArray.append(index, true);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces the images but keeps the ticked positions, which then apply to the paths now at
     * those indexes.
     */
    public void setItems(ArrayList<String> imageUrlsList) {
        mImageUrlsList = imageUrlsList;
        notifyDataSetChanged();
    }

    public void clearCheckedItems() {
        mSparseBooleanArray.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns ticked paths in list order; keys at or beyond the current size are ignored.
     */
    public ArrayList<String> getCheckedItems() {
        ArrayList<String> checkedPhotoUrl = new ArrayList<>();
        for (int i = 0; i < mImageUrlsList.size(); i++) {
            if (mSparseBooleanArray.get(i)) {
                checkedPhotoUrl.add(mImageUrlsList.get(i));
            }
        }
        return checkedPhotoUrl;
    }

    class PhotoForSelectViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        ImageView imageView;

        public PhotoForSelectViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkbox);
            imageView = itemView.findViewById(R.id.photo);
        }
    }

    public interface FragmentInteraction {
        void updateCheckedItems(ArrayList<String> photoPaths);
    }
}
