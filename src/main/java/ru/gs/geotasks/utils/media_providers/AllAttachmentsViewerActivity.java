/*
 * Shows a message's attachments in a grid and returns whatever the user did not delete. The
 * attachments are photos, hot photos, videos, sounds, files, map points and linked issues. Builder
 * makes both the intent that launches this screen (context constructor) and the result intent
 * (no-argument constructor); both use the same extra keys. Deletions are not applied right away:
 * they are recorded in a retained headless fragment, so they outlive activity recreation. The
 * intent's lists are filtered against them when the grid is built and again in finishActivity,
 * which sets RESULT_OK before finishing. Back and the up arrow both end up there.
 */
package ru.gs.geotasks.utils.media_providers;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import ru.gs.geotasks.BaseActivity;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.browse.IssueBrowseActivity;
import ru.gs.geotasks.issue.commentMediaAddition.MapForCommentLocationActivity;
import ru.gs.geotasks.issue.fieldblocks.media.BitmapViewer.BitmapViewerActivity;
import ru.gs.geotasks.issue.fieldblocks.media.MediaManager;
import ru.gs.geotasks.map.MapWithSeveralPointsActivity;
import ru.gs.geotasks.tables.BasePoint;
import ru.gs.geotasks.tables.JIssue;
import ru.gs.geotasks.utils.parcelable.ImageDataForFullSizeViewing;
import ru.gs.geotasks.utils.parcelable.ParcelableLong;

import rx.functions.Action1;

public class AllAttachmentsViewerActivity extends BaseActivity implements AdapterForAllAttachmentsList.ActivityInteraction {

    public static final int REQUEST_CODE_FOR_ALL_MEDIA_VIEWER_ACTIVITY = 100;
    /**
     * Tag for finding the retained fragment again after the activity is recreated, so earlier
     * deletions and the cached issue load are reused.
     */
    private static final String TAG="ALL_MEDIA_VIEWER_FRAGMENT_TAG";

    /**
     * Retained fragment that owns the deletion lists and the issue observable; assigned in
     * setUpFragment and read by almost every other method.
     */
    private AllAttachmentsViewerFragment mAllAttachmentsViewerFragment;
    private AdapterForAllAttachmentsList mAdapterForAllAttachmentsList;
    private RecyclerView mAllAttachmentsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //show back arrow button
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //set title in action bar
        setTitle(getString(R.string.attachments_to_message));
        // The layout must be set before setUpListWithAttachments looks up the RecyclerView.
        // setUpFragment must run first because the adapter is filled from the fragment's deletion
        // lists.
        setContentView(R.layout.all_media_viewer_activity_layout);
        setUpFragment();
        setUpListWithAttachments();

    }

    private void setUpListWithAttachments(){
        mAllAttachmentsList = (RecyclerView)findViewById(R.id.all_attachments_list);
        // The launching intent must carry this extra, even as an empty list, because isEmpty is
        // called on it below without a null check.
        ArrayList<ParcelableLong> issuesWrappedIdsList = getIntent().getParcelableArrayListExtra(Builder.ISSUES_IDS_LIST_KEY);
        // Each list is filtered by the fragment's deletions before the adapter sees it, so after a
        // rotation the items deleted earlier stay hidden. Every list extra must be present, since
        // the merge calls removeAll on it.
        mAdapterForAllAttachmentsList = new AdapterForAllAttachmentsList(
                mergeNormalAndDeletedAttachmentsLists(getIntent().getStringArrayListExtra(Builder.PHOTOS_DATA_LIST_KEY), mAllAttachmentsViewerFragment.getDeletedPhotoList()),
                mergeNormalAndDeletedAttachmentsLists(getIntent().getStringArrayListExtra(Builder.HOT_PHOTOS_DATA_LIST_KEY),mAllAttachmentsViewerFragment.getDeletedHotPhotoList()),
                mergeNormalAndDeletedAttachmentsLists(getIntent().getStringArrayListExtra(Builder.VIDEO_PATHS_LIST_KEY), mAllAttachmentsViewerFragment.getDeletedVideoList()),
                mergeNormalAndDeletedAttachmentsLists(getIntent().getStringArrayListExtra(Builder.SOUNDS_PATHS_LIST_KEY), mAllAttachmentsViewerFragment.getDeletedAudioList()),
                mergeNormalAndDeletedAttachmentsLists(getIntent().getStringArrayListExtra(Builder.FILES_PATHS_LIST_KEY), mAllAttachmentsViewerFragment.getDeletedFilesList()),
                mergeNormalAndDeletedPointsLists(getIntent().getParcelableArrayListExtra(Builder.POINTS_LIST_KEY), mAllAttachmentsViewerFragment.getDeletedLocationsList()),
                this);
        // Column count is display width divided by the pixel size of the 100dp dimension, using
        // integer division. For example, 1080 px wide at 3x density gives 1080 / 300 = 3 columns.
        final int amountOfItemsWhichCanBePlaced = MyApp.getDisplayWidth()/(int)getResources().getDimension(R.dimen.dp_100);
        GridLayoutManager.SpanSizeLookup onSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // media items (view type 1) take one cell, everything else takes the whole row
                return mAdapterForAllAttachmentsList.getItemViewType(position) != 1 ? amountOfItemsWhichCanBePlaced : 1;
            }
        };
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this,amountOfItemsWhichCanBePlaced);
        gridLayoutManager.setSpanSizeLookup(onSpanSizeLookup);
        mAllAttachmentsList.setLayoutManager(gridLayoutManager);
        mAllAttachmentsList.setAdapter(mAdapterForAllAttachmentsList);
        //set issues data if there are any
        if (!issuesWrappedIdsList.isEmpty()) {
            // The fragment caches the observable, so a recreated activity re-subscribes to the
            // same result instead of starting a second load. The issue rows appear only after this
            // callback fills the adapter.
            mAllAttachmentsViewerFragment.getIssuesList(ParcelableLong.getLongListFromParcelableLongList(issuesWrappedIdsList)).
                    subscribe(new Action1<List<JIssue>>() {
                        @Override
                        public void call(List<JIssue> jIssues) {
                            mAdapterForAllAttachmentsList.setIssuesDataList(jIssues);
                            // A full refresh is needed because the issues arrive after the adapter
                            // has already been attached with the other lists.
                            mAdapterForAllAttachmentsList.notifyDataSetChanged();

                        }
                    });
        }
    }

    /**
     * Looks up the fragment by tag first, because a retained fragment survives recreation. A new
     * one is added without a container (it has no UI), and its reference is kept directly, so it
     * can be used before the asynchronous commit completes.
     */
    private void setUpFragment(){
        FragmentManager fm = this.getFragmentManager();

        // Check to see if we have been created before.
        Fragment fragment = fm.findFragmentByTag(TAG);
        if (null == fragment) {
            mAllAttachmentsViewerFragment = new AllAttachmentsViewerFragment();
            fm.beginTransaction().add(mAllAttachmentsViewerFragment, TAG).commit();
        } else {
            mAllAttachmentsViewerFragment = (AllAttachmentsViewerFragment) fragment;
        }

    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour, which would finish without a result, so the
        // filtered lists are always returned.
        finishActivity();
    }

    /**
     * Rebuilds every list from the launching intent minus the recorded deletions and packs them
     * into a component-less result intent. The users key is not written.
     */
    public void finishActivity(){
        AllAttachmentsViewerActivity.Builder builder = new AllAttachmentsViewerActivity.Builder();
        Intent resultIntent =
                builder.putPhotosList(mergeNormalAndDeletedAttachmentsLists(getIntent().getStringArrayListExtra(Builder.PHOTOS_DATA_LIST_KEY), mAllAttachmentsViewerFragment.getDeletedPhotoList()))
                .putHotPhotosList(mergeNormalAndDeletedAttachmentsLists(getIntent().getStringArrayListExtra(Builder.HOT_PHOTOS_DATA_LIST_KEY), mAllAttachmentsViewerFragment.getDeletedHotPhotoList()))
                .putVideoList(mergeNormalAndDeletedAttachmentsLists(getIntent().getStringArrayListExtra(Builder.VIDEO_PATHS_LIST_KEY), mAllAttachmentsViewerFragment.getDeletedVideoList()))
                .putSoundsList(mergeNormalAndDeletedAttachmentsLists(getIntent().getStringArrayListExtra(Builder.SOUNDS_PATHS_LIST_KEY), mAllAttachmentsViewerFragment.getDeletedAudioList()))
                .putFilesList(mergeNormalAndDeletedAttachmentsLists(getIntent().getStringArrayListExtra(Builder.FILES_PATHS_LIST_KEY), mAllAttachmentsViewerFragment.getDeletedFilesList()))
                .putLocationList(mergeNormalAndDeletedPointsLists(getIntent().getParcelableArrayListExtra(Builder.POINTS_LIST_KEY), mAllAttachmentsViewerFragment.getDeletedLocationsList()))
                .putIssuesList(mergeNormalAndDeletedIssuesIdsLists(getIntent().getParcelableArrayListExtra(Builder.ISSUES_IDS_LIST_KEY), mAllAttachmentsViewerFragment.getDeletedIssuesList()))
                .build();
        // The result must be set before finish so the calling activity receives RESULT_OK with the
        // filtered lists.
        setResult(Activity.RESULT_OK, resultIntent);
        this.finish();
    }


    /**
     * Despite its name, this subtracts rather than merges: it removes from the first list every
     * element equal to any deleted one and returns that same, now modified, list. For example,
     * ["a","b","a"] minus ["a"] gives ["b"]. Running it twice with the same deletions changes
     * nothing further, which matters because it runs both on creation and on finish.
     */
    public ArrayList<String> mergeNormalAndDeletedAttachmentsLists(ArrayList<String> normalAttachmentsList, ArrayList<String> deletedAttachmentsList){
        normalAttachmentsList.removeAll(deletedAttachmentsList);
        return normalAttachmentsList;
    }

    /**
     * Matching relies on BasePoint.equals, so a point is removed only if it equals one recorded by
     * onPointDelete.
     */
    public ArrayList<BasePoint> mergeNormalAndDeletedPointsLists(ArrayList<BasePoint> normalAttachmentsList, ArrayList<BasePoint> deletedAttachmentsList){
        normalAttachmentsList.removeAll(deletedAttachmentsList);
        return normalAttachmentsList;
    }

    /**
     * deleteIssue records new ParcelableLong wrappers, so an issue id is removed only if
     * ParcelableLong.equals compares the wrapped values.
     */
    public ArrayList<ParcelableLong> mergeNormalAndDeletedIssuesIdsLists(ArrayList<ParcelableLong> normalAttachmentsList, ArrayList<ParcelableLong> deletedAttachmentsList){
        normalAttachmentsList.removeAll(deletedAttachmentsList);
        return normalAttachmentsList;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow in the action bar returns the same result as the back button.
        if (item.getItemId()==android.R.id.home){
            finishActivity();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Delete callbacks only record the item in the fragment. The intent's lists stay untouched
     * until they are filtered on finish.
     */
    @Override
    public void onHotPhotoDelete(String path) {
        mAllAttachmentsViewerFragment.deleteHotPhoto(path);
    }

    @Override
    public void onPhotoDelete(String path) {
        mAllAttachmentsViewerFragment.deletePhoto(path);
    }

    @Override
    public void onPointDelete(BasePoint point) {
        mAllAttachmentsViewerFragment.deletePoint(point);
    }

    @Override
    public void onVideoDelete(String path) {
        mAllAttachmentsViewerFragment.deleteVideo(path);
    }

    @Override
    public void onAudioDelete(String path) {
        mAllAttachmentsViewerFragment.deleteAudio(path);
    }

    @Override
    public void onFileDelete(String path) {
        mAllAttachmentsViewerFragment.deleteFile(path);
    }

    @Override
    public void onIssueDelete(long id) {
        mAllAttachmentsViewerFragment.deleteIssue(id);
    }

    @Override
    public void openFileByPath(String path) {
        MediaManager.openMediaFile(this,path);
    }

    @Override
    public void openPhoto(String path, View v) {
        Intent subActivity = BitmapViewerActivity.getIntent(this, new ImageDataForFullSizeViewing(path));
        // The thumbnail scale-up animation needs a Bitmap, so it is used only when the tapped view
        // shows a BitmapDrawable; otherwise the viewer opens without it. The view passed in must
        // be an ImageView because of the cast.
        if (((ImageView)v).getDrawable() instanceof BitmapDrawable){
            Bundle scaleBundle = ActivityOptions.makeThumbnailScaleUpAnimation(v,
                    ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap(), 0, 0).toBundle();
            startActivity(subActivity,scaleBundle);
        } else {
            startActivity(subActivity);
        }
    }

    @Override
    public void openIssue(long id) {
        startActivity(IssueBrowseActivity.getIntent(this,id));
    }

    @Override
    public void openMap(BasePoint point) {
        startActivity(MapWithSeveralPointsActivity.getIntent(MapForCommentLocationActivity.class,point.getLatLng(),point.getAddress(),point.getZoom(),false));

    }

    /**
     * The context constructor targets this activity for launching; the no-argument one makes the
     * bare result intent. build returns the held Intent itself, so puts made after build still
     * change it.
     */
    public static class Builder{
        public static final String PHOTOS_DATA_LIST_KEY = "PHOTOS_DATA_LIST_KEY";
        public static final String HOT_PHOTOS_DATA_LIST_KEY = "HOT_PHOTOS_DATA_LIST_KEY";
        public static final String POINTS_LIST_KEY = "POINTS_LIST_KEY";
        public static final String VIDEO_PATHS_LIST_KEY = "VIDEO_PATHS_LIST_KEY";
        public static final String SOUNDS_PATHS_LIST_KEY = "SOUNDS_PATHS_LIST_KEY";
        public static final String FILES_PATHS_LIST_KEY = "FILES_PATHS_LIST_KEY";
        public static final String ISSUES_IDS_LIST_KEY = "ISSUES_IDS_LIST_KEY";
        public static final String USERS_IDS_LIST_KEY = "USERS_IDS_LIST_KEY";

        private Intent mIntent;

        public Intent build(){
            return mIntent;
        }

        public Builder(Context context){
            mIntent = new Intent(context,AllAttachmentsViewerActivity.class);
        }


        public Builder(){
            mIntent = new Intent();
        }

        public Builder putPhotosList(ArrayList<String> photosDataList){
            mIntent.putStringArrayListExtra(Builder.PHOTOS_DATA_LIST_KEY, photosDataList);
            return this;
        }

        public Builder putHotPhotosList(ArrayList<String> photosDataList){
            mIntent.putStringArrayListExtra(Builder.HOT_PHOTOS_DATA_LIST_KEY, photosDataList);
            return this;
        }

        public Builder putVideoList(ArrayList<String> photosDataList){
            mIntent.putStringArrayListExtra(Builder.VIDEO_PATHS_LIST_KEY, photosDataList);
            return this;
        }

        public Builder putSoundsList(ArrayList<String> photosDataList){
            mIntent.putStringArrayListExtra(Builder.SOUNDS_PATHS_LIST_KEY, photosDataList);
            return this;
        }

        public Builder putFilesList(ArrayList<String> photosDataList){
            mIntent.putStringArrayListExtra(Builder.FILES_PATHS_LIST_KEY, photosDataList);
            return this;
        }

        public Builder putIssuesList(ArrayList<ParcelableLong> issuesIdsList){
            mIntent.putParcelableArrayListExtra(Builder.ISSUES_IDS_LIST_KEY, issuesIdsList);
            return this;
        }

        public Builder putLocationList(ArrayList<BasePoint> locationList){
            mIntent.putParcelableArrayListExtra(Builder.POINTS_LIST_KEY, locationList);
            return this;
        }



    }

}
