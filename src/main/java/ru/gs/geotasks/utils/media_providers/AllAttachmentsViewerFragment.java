/*
 * Holds the state that must outlive recreation of the attachments viewer screen: one deletion list
 * per attachment kind and the cached issue load. The retained instance is found again by tag, and
 * the activity reads the lists when building its grid and when returning its result. The delete
 * methods only append; filtering is done by the activity.
 */
package ru.gs.geotasks.utils.media_providers;

import android.app.Fragment;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import ru.gs.geotasks.tables.BasePoint;
import ru.gs.geotasks.tables.JIssue;
import ru.gs.geotasks.utils.parcelable.ParcelableLong;

import rx.Observable;

public class AllAttachmentsViewerFragment extends Fragment{

    /**
     * Null until the first getIssuesList call, then the same cached instance for the fragment's
     * lifetime.
     */
    Observable<List<JIssue>> mIssuesListObservable;

    ArrayList<String> deletedPhotoList = new ArrayList<>();
    ArrayList<String> deletedHotPhotoList = new ArrayList<>();
    ArrayList<BasePoint> deletedLocationsList = new ArrayList<>();
    ArrayList<String> deletedVideoList = new ArrayList<>();
    ArrayList<String> deletedAudioList = new ArrayList<>();
    ArrayList<String> deletedFilesList = new ArrayList<>();
    ArrayList<ParcelableLong> deletedIssuesList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the deletion lists and the cached observable across
        // configuration changes.
        setRetainInstance(true);

    }

    /**
     * The first call creates the load and wraps it with cache(), so later subscribers, such as a
     * recreated activity, get the same result without a second query. The ids passed on later
     * calls are ignored.
     */
    public Observable<List<JIssue>> getIssuesList(List<Long> issuesIdsList){
        if (mIssuesListObservable == null) {
            mIssuesListObservable = JIssue.getOriginalIssuesListByIdAndCircleIdAsync(issuesIdsList).cache();
        }
        return mIssuesListObservable;
    }

    public ArrayList<String> getDeletedPhotoList() {
        return deletedPhotoList;
    }

    public ArrayList<BasePoint> getDeletedLocationsList() {
        return deletedLocationsList;
    }

    public ArrayList<String> getDeletedVideoList() {
        return deletedVideoList;
    }

    public ArrayList<String> getDeletedAudioList() {
        return deletedAudioList;
    }

    public ArrayList<String> getDeletedFilesList() {
        return deletedFilesList;
    }

    public ArrayList<ParcelableLong> getDeletedIssuesList() {
        return deletedIssuesList;
    }

    public ArrayList<String> getDeletedHotPhotoList() {
        return deletedHotPhotoList;
    }

    /**
     * Appends without checking for duplicates; a repeated path is harmless because the activity
     * removes with removeAll.
     */
    public void deleteHotPhoto(String path){
        deletedHotPhotoList.add(path);
    }

    public void deletePhoto(String path){
        deletedPhotoList.add(path);
    }

    public void deletePoint(BasePoint point){
        deletedLocationsList.add(point);
    }

    public void deleteVideo(String path){
        deletedVideoList.add(path);
    }

    public void deleteAudio(String path){
        deletedAudioList.add(path);
    }

    public void deleteFile(String path){
        deletedFilesList.add(path);
    }

    /**
     * Wrapped so it can be subtracted from the parcelable issue id list passed in the intent.
     */
    public void deleteIssue(long id){
        deletedIssuesList.add(new ParcelableLong(id));
    }

}
