/*
 * Supplies square image tiles to a CalculableGalleryLayout that shows only as many tiles as fit in
 * its width. getCount must run first: it decides how many tiles fit and how long their side is.
 * getItem then sizes each tile and loads its image with Glide at that size. On the last visible
 * tile it shows a "more" overlay when items were left out. Clicks go to GalleryInteraction with
 * the position and a flag telling whether the tile stands for the hidden rest.
 */
package ru.gs.geotasks.chat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import ru.gs.geotasks.R;
import ru.gs.geotasks.chat.adapters.other.GalleryInteraction;
import ru.gs.geotasks.utils.custom_views.CalculableGalleryLayout;

public class AdapterForCalculableGallery implements CalculableGalleryLayout.Adapter {

    private int mItemsCount;
    /**
     * Set by getCount: the number of tiles actually shown, never more than mItemsCount; getItem
     * reads it together with mSideLength.
     */
    private int mChildrenCount;
    private int mSideLength;
    private GalleryInteraction mGalleryInteraction;

    public AdapterForCalculableGallery(int itemsCount,
                                       GalleryInteraction galleryInteraction) {
        mItemsCount = itemsCount;
        mGalleryInteraction = galleryInteraction;
    }

    @Override
    public View getItem(ViewGroup parent, int position) {
        View itemView = LayoutInflater.
                from(parent.getContext()).inflate(R.layout.media_item_for_calculable_gallery, parent, false);

        LinearLayout.LayoutParams layoutParams =
                (LinearLayout.LayoutParams) itemView.getLayoutParams();
        layoutParams.height = mSideLength;
        layoutParams.width = mSideLength;
        itemView.setLayoutParams(layoutParams);

        Glide.with(parent.getContext())
                .load(mGalleryInteraction.getUrl(position, mSideLength))
                .asBitmap()
                .placeholder(R.color.customer_name)
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into((ImageView) itemView.findViewById(R.id.image_in_media_item));

        // Only the last visible tile gets the overlay, and only when some items did not fit; with
        // 5 items and 3 shown, position 2 is marked.
        if (position == mChildrenCount - 1 && mChildrenCount < mItemsCount) {
            ((View) itemView.findViewById(R.id.more_media_layout)).setVisibility(View.VISIBLE);
            itemView.setOnClickListener(v -> mGalleryInteraction.onClick(
                    itemView.findViewById(R.id.image_in_media_item),
                    position,
                    true));
        } else {
            itemView.findViewById(R.id.more_media_layout).setVisibility(View.GONE);
            itemView.setOnClickListener(v -> mGalleryInteraction.onClick(
                    itemView.findViewById(R.id.image_in_media_item),
                    position,
                    false));
        }

        if (position == mChildrenCount - 1) {
            // The last tile loses the padding the other tiles keep from the layout.
            itemView.setPadding(0, 0, 0, 0);
        }

        return itemView;
    }

    @Override
    public int getCount(Context context, int maxLayoutWidth, int minItemWidth, boolean canStretch) {
        // minItemWidth must be positive. Example: width 1000 and minimum 300 fit 3 tiles; with 5
        // items, 3 are shown at side 300, and with 2 items both stretch to 1000 / 2 = 500.
        int amountOfItemsWhichCanBePlacedWithoutPaddingConsidering = maxLayoutWidth / minItemWidth;
        mChildrenCount = Math.min(mItemsCount, amountOfItemsWhichCanBePlacedWithoutPaddingConsidering);
        if (canStretch) {
            if (mItemsCount >= amountOfItemsWhichCanBePlacedWithoutPaddingConsidering) {
                mSideLength = minItemWidth;
            } else  {
                mSideLength = maxLayoutWidth / mChildrenCount;
            }
        } else {
            // Without stretching, every tile keeps the minimum width and any width left over stays
            // empty.
            mSideLength = minItemWidth;
        }
        return mChildrenCount;
    }
}
