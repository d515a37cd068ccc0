/*
 * Pages through images at full size. Callers build the intent with getIntent, which packs the
 * image list and a start index into extras. onCreate reads them back, corrects the index and hands
 * the list to an adapter that makes one ImageView per page. The action bar title follows the
 * selected page, and Glide loads and releases each page as the pager creates and destroys it.
 */
package ru.gs.geotasks.issue.fieldblocks.media;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import java.util.ArrayList;
import java.util.List;

import ru.gs.geotasks.R;
import ru.gs.geotasks.utils.parcelable.ImageDataForFullSizeViewing;

/**
 * Full-size viewing of photos: the screen pages through the given images, each loaded by its path
 * or URL and cached under its signature.
 */
public class BitmapViewer {

    /**
     * Extra keys shared by getIntent and onCreate, so both sides read and write the same names.
     */
    private static final String IMAGE_DATA_LIST = "image_data_list";
    private static final String INITIAL_POSITION = "initial_position";

    public static class BitmapViewerActivity extends AppCompatActivity {

        private ArrayList<ImageDataForFullSizeViewing> mImageDataList;

        /**
         * A single image becomes a one-item list opened at index 0.
         */
        public static Intent getIntent(Context context, ImageDataForFullSizeViewing imageData) {
            List<ImageDataForFullSizeViewing> list = new ArrayList<>();
            list.add(imageData);
            return getIntent(context, list, 0);
        }

        public static Intent getIntent(Context context, List<ImageDataForFullSizeViewing> imageDataList, int initialPosition) {
            Intent intent = new Intent(context, BitmapViewerActivity.class);
            // The list is copied into an ArrayList because the parcelable list extra accepts only
            // that type.
            intent.putParcelableArrayListExtra(IMAGE_DATA_LIST, new ArrayList<>(imageDataList));
            intent.putExtra(INITIAL_POSITION, initialPosition);
            return intent;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.bitmap_viewer_activity_layout);
            if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            mImageDataList = getIntent().getParcelableArrayListExtra(IMAGE_DATA_LIST);
            // Defaults to 0 when the extra is missing; the check below turns, say, index 5 in a
            // list of 3 into 0.
            int position = getIntent().getIntExtra(INITIAL_POSITION, 0);
            // the caller's position may count other kinds of files too
            if (position < 0 || position >= mImageDataList.size()) position = 0;

            ViewPager viewPager = (ViewPager) findViewById(R.id.bitmap_viewer_pager);
            viewPager.setAdapter(new ImagesPagerAdapter());
            // Keeps the title on the name of the page the user swipes to.
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    setTitle(mImageDataList.get(position).getImageName());
                }
            });
            viewPager.setCurrentItem(position);
            // For index 0 the pager is already on that page, so no selection callback fires and
            // the title is set here directly; an empty list is skipped because get(0) would throw.
            if (!mImageDataList.isEmpty()) setTitle(mImageDataList.get(position).getImageName());
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // The Up arrow closes the screen rather than navigating to a parent.
            if (item.getItemId() == android.R.id.home) {
                finish();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        private class ImagesPagerAdapter extends PagerAdapter {

            @Override
            public int getCount() {
                return mImageDataList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the ImageView itself as the page key, so comparing
                // identity is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(BitmapViewerActivity.this);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ImageDataForFullSizeViewing imageData = mImageDataList.get(position);
                // The signature becomes part of Glide's cache key, so a new signature for the same
                // path loads afresh instead of reusing the cached bitmap; a failed load shows
                // ic_error.
                Glide.with(BitmapViewerActivity.this)
                        .load(imageData.getPath())
                        .signature(new StringSignature(imageData.getSignature()))
                        .error(R.drawable.ic_error)
                        .into(imageView);
                container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Cancels any pending load and releases the bitmap before the view leaves the
                // pager, so the removed page holds no image.
                Glide.clear((View) object);
                container.removeView((View) object);
            }
        }
    }
}
