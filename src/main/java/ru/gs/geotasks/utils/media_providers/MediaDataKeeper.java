/*
 * A mutable holder for a message's pending attachments: photo, hot photo, video, sound and file
 * paths, issues, users and map points, plus an optional chat message reference. The constructor
 * creates every list empty, and the getters hand out the live lists rather than copies. Callers
 * can therefore modify them directly, and clearAll or copyFrom changes what they already hold.
 * Setters replace the list references. The null checks below are absent, so the lists must stay
 * non-null for copyFrom, getOverallCount and clearAll to work.
 */
package ru.gs.geotasks.utils.media_providers;

import java.util.ArrayList;

import ru.gs.geotasks.tables.BasePoint;
import ru.gs.geotasks.tables.ChatMessageReference;
import ru.gs.geotasks.tables.JIssue;
import ru.gs.geotasks.tables.JUser;

public class MediaDataKeeper{

    private ArrayList<String> mPhotoList;
    private ArrayList<String> mHotPhotoList;
    private ArrayList<String> mVideoList;
    private ArrayList<String> mSoundList;
    private ArrayList<String> mFileList;
    private ArrayList<JIssue> mIssueList;
    private ArrayList<JUser> mUserList;
    private ArrayList<BasePoint> mPointList;
    private ChatMessageReference mChatMessageReference;

    public MediaDataKeeper(){
        mPhotoList = new ArrayList<>();
        mHotPhotoList = new ArrayList<>();
        mVideoList = new ArrayList<>();
        mSoundList = new ArrayList<>();
        mFileList = new ArrayList<>();
        mIssueList = new ArrayList<>();
        mUserList = new ArrayList<>();
        mPointList = new ArrayList<>();
    }

    /**
     * Appends the other keeper's items to the existing lists rather than replacing them, so
     * copying into a non-empty keeper can create duplicates. The chat message reference is not
     * copied.
     */
    public void copyFrom(MediaDataKeeper mediaDataKeeper){
        mPhotoList.addAll(mediaDataKeeper.getPhotoList());
        mHotPhotoList.addAll(mediaDataKeeper.getHotPhotoList());
        mVideoList.addAll(mediaDataKeeper.getVideoList());
        mSoundList.addAll(mediaDataKeeper.getSoundList());
        mFileList.addAll(mediaDataKeeper.getFileList());
        mIssueList.addAll(mediaDataKeeper.getIssueList());
        mUserList.addAll(mediaDataKeeper.getUserList());
        mPointList.addAll(mediaDataKeeper.getPointList());
    }


    public ArrayList<String> getPhotoList() {
        return mPhotoList;
    }

    public void setPhotoList(ArrayList<String> photoList) {
        mPhotoList = photoList;

    }

    public ArrayList<String> getHotPhotoList() {
        return mHotPhotoList;
    }

    public void setHotPhotoList(ArrayList<String> photoList) {
        mHotPhotoList = photoList;

    }

    public ArrayList<String> getVideoList() {
        return mVideoList;
    }

    public void setVideoList(ArrayList<String> videoList) {
        mVideoList = videoList;
    }

    public ArrayList<String> getSoundList() {
        return mSoundList;
    }

    public void setSoundList(ArrayList<String> soundList) {
        mSoundList = soundList;
    }

    public ArrayList<String> getFileList() {
        return mFileList;
    }

    public void setFileList(ArrayList<String> fileList) {
        mFileList = fileList;
    }

    public ArrayList<JIssue> getIssueList() {
        return mIssueList;
    }

    public void setIssueList(ArrayList<JIssue> issueList) {
        mIssueList = issueList;
    }

    public ArrayList<JUser> getUserList() {
        return mUserList;
    }

    public void setUserList(ArrayList<JUser> userList) {
        mUserList = userList;
    }

    public ArrayList<BasePoint> getPointList() {
        return mPointList;
    }

    public void setPointList(ArrayList<BasePoint> pointList) {
        mPointList = pointList;
    }


    /**
     * Lists plain photos that are not also hot photos, followed by all hot photos, so a path in
     * both lists appears once. For example, photos [a, b] and hot [b, c] give [a, b, c].
     */
    public ArrayList<String> getAllPhotoList(){
        ArrayList<String> allPhotos = new ArrayList<>();
        for (String path : mPhotoList){
            if (!mHotPhotoList.contains(path)){
                allPhotos.add(path);
            }
        }
        allPhotos.addAll(mHotPhotoList);
        return allPhotos;
    }

    public ChatMessageReference getChatMessageReference() {
        return mChatMessageReference;
    }

    public void setChatMessageReference(ChatMessageReference chatMessageReference) {
        this.mChatMessageReference = chatMessageReference;
    }

    public void deleteChatMessageReference(){
        mChatMessageReference = null;
    }

    /**
     * Counts hot and plain photos separately, so a path in both lists is counted twice. Users and
     * the chat message reference are not counted. For example, 2 photos, 1 video and 1 point give
     * 4.
     */
    public int getOverallCount(){
        return  mHotPhotoList.size() + mPhotoList.size() + mVideoList.size() + mSoundList.size() + mFileList.size() + mIssueList.size() + mPointList.size();
    }

    public void addPhotoPath(String photoPath){
        mPhotoList.add(photoPath);
    }

    public void addVideoPath(String videoPath){
        mVideoList.add(videoPath);
    }

    public void addSoundPath(String soundPath){
        mSoundList.add(soundPath);
    }

    public void addFilePath(String filePath){
        mFileList.add(filePath);
    }

    public void addPoint(BasePoint basePoint){
        mPointList.add(basePoint);
    }

    /**
     * Adds the user only if no existing entry is equal by JUser.equals, so the list holds each
     * user at most once.
     */
    public void addUser(JUser user){
        boolean userAlreadyExists = false;
        for (JUser jUser: mUserList){
            if (jUser.equals(user)){
                userAlreadyExists = true;
                break;
            }
        }
        if (!userAlreadyExists) {
            mUserList.add(user);
        }
    }

    /**
     * Removes only the first entry equal to the given user; addUser keeps entries unique, so that
     * is enough.
     */
    public void removeUser(JUser jUser){
        mUserList.remove(jUser);
    }

    /**
     * Clears the lists in place instead of replacing them, so lists previously obtained from the
     * getters become empty too.
     */
    public void clearAll(){
        mPhotoList.clear();
        mHotPhotoList.clear();
        mVideoList.clear();
        mSoundList.clear();
        mFileList.clear();
        mIssueList.clear();
        mUserList.clear();
        mPointList.clear();
        mChatMessageReference = null;
    }
}
