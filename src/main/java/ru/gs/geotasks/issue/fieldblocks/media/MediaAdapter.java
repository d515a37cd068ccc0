/*
 * A grid/list adapter that shows one tile per JFileInfo. The tile shows the content if the file is
 * present locally for the issue; otherwise it shows a waiting placeholder or an error icon,
 * depending on whether downloading has finished. Photos open a full-size viewer over all photo
 * items, and other types open through MediaManager. getView stores the row's holder and item in
 * fields that fillImage and subclasses read straight after it.
 */
package ru.gs.geotasks.issue.fieldblocks.media;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.fieldblocks.media.BitmapViewer.BitmapViewerActivity;
import ru.gs.geotasks.tables.JFileInfo;
import ru.gs.geotasks.utils.PhotoUrlFactory;
import ru.gs.geotasks.utils.parcelable.ImageDataForFullSizeViewing;

public class MediaAdapter extends BaseAdapter {

    protected Activity activity;
    protected LayoutInflater layoutInflater;
    protected List<JFileInfo> items;
    protected List<JFileInfo> photosList;
    /**
     * holder and fileInfo are scratch state for the row currently being bound. They are only valid
     * right after getView has set them for a position, and fillImage and
     * MediaAdapterForEdit.getView rely on that order.
     */
    protected MediaHolder holder;
    protected JFileInfo fileInfo;
    /**
     * Used both to check whether a file exists locally and to build photo viewer URLs.
     */
    protected long issueId;
    /**
     * False means missing files are still pending, so a placeholder is shown. True means a missing
     * file is an error.
     */
    protected boolean isFilesDownloaded;
    protected MediaManager mediaManager;

    public MediaAdapter(Activity activity, long issueId, List<JFileInfo> items, boolean isFilesDownloaded) {
        this.activity = activity;
        this.items = items;
        this.issueId = issueId;
        this.isFilesDownloaded=isFilesDownloaded;
        layoutInflater = LayoutInflater.from(this.activity);
    }
    /**
     * This and the next constructor leave isFilesDownloaded false and, here, issueId 0. Missing
     * files then show the waiting placeholder.
     */
    public MediaAdapter(Activity activity, List<JFileInfo> items){
        this.activity=activity;
        this.items=items;
        layoutInflater = LayoutInflater.from(activity);
    }
    public MediaAdapter(Activity activity, long issueId, List<JFileInfo> items){
        this.activity=activity;
        this.items=items;
        this.issueId=issueId;
        layoutInflater = LayoutInflater.from(activity);
    }

    public void setIssueId(long issueId) {
        this.issueId = issueId;
    }

    public void setFilesDownloaded(boolean filesDownloaded) {
        isFilesDownloaded = filesDownloaded;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {

        View view = convertView;

        // Views are reused through the holder stored in the tag, so findViewById runs only when a
        // row is first inflated.
        if( view == null ) {
            view = layoutInflater.inflate( R.layout.media_item, null );
            this.holder = new MediaHolder();
            this.holder.image = ( ImageView ) view.findViewById( R.id.image );
            this.holder.delete = ( Button ) view.findViewById( R.id.delete );
            this.holder.useLocation = ( ImageView ) view.findViewById( R.id.location_exist );

            view.setTag( this.holder );
        } else {
            this.holder = ( MediaHolder ) view.getTag();
        }

        fileInfo = getItem( position );

        // The three branches are: file present, show content; absent while downloads run, colored
        // placeholder with a "wait" snackbar; absent after downloads, error icon with a "does not
        // exist" snackbar. Each branch replaces the click listener, so a recycled view does not
        // keep the previous row's action.
        if (fileInfo.isFileExistInMemory(issueId)) {
            this.holder.image.setBackgroundColor(Color.TRANSPARENT);
            fillImage(position);
        } else if (!isFilesDownloaded) {
            // The drawable is cleared because a recycled view may still show an earlier row's
            // image.
            this.holder.image.setImageDrawable(null);
            this.holder.image.setBackgroundColor(ContextCompat.getColor(activity, R.color.customer_name));
            this.holder.image.setOnClickListener(view1 ->
                    Snackbar.make(activity.getWindow().getDecorView().findViewById(android.R.id.content),
                            activity.getString(R.string.wait_until_file_processing_will_finished), Snackbar.LENGTH_LONG).show());
        } else {
            this.holder.image.setBackgroundColor(Color.TRANSPARENT);
            this.holder.image.setImageResource(R.drawable.ic_error);
            this.holder.image.setOnClickListener(view1 ->
                    Snackbar.make(activity.getWindow().getDecorView().findViewById(android.R.id.content),
                            activity.getString(R.string.file_does_not_exist), Snackbar.LENGTH_LONG).show());
        }

        return view;
    }

    //в зависимости от типа файла вывод его на экран и задание обработчика для этого элемента
    protected void fillImage(int position) {

        // Glide gets the application context, so loads follow the application lifecycle rather
        // than the activity's.
        Context context = MyApp.getInstance();

        // A type id outside the four cases sets neither image nor listener, so a recycled view
        // keeps what it had.
        switch (fileInfo.getFileType().getId()) {
            case FileTypes.PHOTO: 
                Glide
                        .with(context)
                        .load(new File(fileInfo.getPath()))
                        .asBitmap()
                        .error(R.drawable.ic_error)
                        .into(this.holder.image);

                holder.image.setOnClickListener(view -> setClickListenerForImageView(view, position));
                break;
            case FileTypes.VIDEO: 
                Glide
                        .with(context)
                        .load(new File(fileInfo.getThumbnailBitmapPath()))
                        .into(this.holder.image);

                // The path is read through getItem(position) when clicked, not from the shared
                // fileInfo field, which by then points to whichever row was bound last.
                holder.image.setOnClickListener(view -> MediaManager.openMediaFile(activity, getItem(position).getPath()));
                break;
            case FileTypes.FILE:
                Glide
                        .with(context)
                        .load(R.drawable.ic_file)
                        .into(this.holder.image);
                holder.image.setOnClickListener(view -> MediaManager.openMediaFile(activity, getItem(position).getPath()));
                break;

            case FileTypes.SOUND:
                Glide
                        .with(context)
                        .load(R.drawable.ic_audio)
                        .into(this.holder.image);

                holder.image.setOnClickListener(view -> MediaManager.openMediaFile(activity, getItem(position).getPath()));
                break;
        }
    }

    public void setMediaManager( MediaManager mMediaManager ) {
        mediaManager = mMediaManager;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public JFileInfo getItem( int position ) {
        return items.get( position );
    }

    @Override
    public long getItemId( int position ) {
        // Returns the item's id only when the position is before the last index, the list is not
        // empty and the id is not null. Otherwise it returns 0.
        return ( ( position < getCount( ) - 1 ) && ( ! items.isEmpty( ) ) &&
                ( items.get( position ).getId( ) != null ) ) ?
                items.get( position ).getId( ) : 0;
    }

    /**
     * These mutators change the list passed to the constructor, so the caller's list changes too.
     * Each one then refreshes the view.
     */
    public void add( JFileInfo jFileInfo ) {
        items.add( jFileInfo );
        notifyDataSetChanged( );
    }

    public void remove( JFileInfo jFileInfo ) {
        items.remove( jFileInfo );
        notifyDataSetChanged( );
    }

    public void clear( ) {
        items.clear( );
        notifyDataSetChanged( );
    }

    /**
     * Replaces the contents rather than appending.
     */
    public void addAll( List<JFileInfo> list ) {
        items.clear( );
        items.addAll( list );
        notifyDataSetChanged( );
    }

    //динамическое задание обработчика для ImageView
    private void setClickListenerForImageView(View view, int position){
        Drawable drawable = ((ImageView) view).getDrawable();
        Bitmap thumbnailBitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;

        photosList = new LinkedList<>();
        ArrayList<ImageDataForFullSizeViewing> imageDataList = new ArrayList<>();

        for (JFileInfo fileInfo : items){
            if (fileInfo.getFileType().getId() == FileTypes.PHOTO && fileInfo.getPath() != null) {
                photosList.add(fileInfo);

                String url = PhotoUrlFactory.getUrlForPhotoInIssue(fileInfo, issueId);
                String name = fileInfo.getName();
                // The signature combines the id and name with a full-size suffix, so each file's
                // full-size image is distinct.
                String signature = fileInfo.getId() + "_" + fileInfo.getName() + "_full_size";

                imageDataList.add(new ImageDataForFullSizeViewing(url, name, signature));
            }
        }

        // The start index is the tapped item's place among the photos, which the list holds alone.
        Intent subActivity = BitmapViewerActivity.getIntent(activity, imageDataList, photosList.indexOf(getItem(position)));
        // If the tile shows a bitmap drawable, the viewer opens with a scale-up from that
        // thumbnail. Otherwise it scales up from the tile's bounds.
        ActivityOptions options = thumbnailBitmap != null
                ? ActivityOptions.makeThumbnailScaleUpAnimation(view, thumbnailBitmap, 0, 0)
                : ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
        Bundle bundle = options.toBundle();
        activity.startActivity(subActivity, bundle);
    }

    class MediaHolder {
        ImageView image;
        Button delete;
        ImageView useLocation;
    }
}
