/*
 * Holds a chat message's content, stored through Sugar ORM and serialised to JSON by toString
 * through Gson using only the @Expose fields. save writes the reference and user location rows
 * first, then the message row, then each file and coordinate as a child row carrying this
 * message's row key. initializeFiles and initializeCoordinates read those child rows back by the
 * same key. Mentions and issues are kept as id arrays and handed out as lists.
 */
package ru.gs.geotasks.tables;

import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class MessageBody extends SugarRecord<MessageBody> {
    @Expose
    private String message;
    @Expose
    private ChatMessageReference reference;
    @Expose
    @Ignore
    private List<ChatMessageFile> files = new ArrayList<>();
    @Expose
    @Ignore
    private List<ChatMessagePoint> coordinates = new ArrayList<>();
    /**
     * These start as empty arrays, so getMentions and getIssues return empty lists until a setter
     * runs.
     */
    @Expose
    private Long[] mentions = new Long[0];
    @Expose
    private Long[] issues = new Long[0];
    @Expose
    private UserLocation userLocation;

    public MessageBody() {
    }

    public MessageBody(String message){
        this.message = message;
    }

    public String getMessageText() {
        return message;
    }

    public void initializeFiles() {
        // Reads by this message's row key, so it finds files only for a message that has already
        // been saved.
        files = ChatMessageFile.getFilesByMessageDbId(getDbId());
    }

    public void initializeCoordinates() {
        coordinates = ChatMessagePoint.getPointsByMessageDbId(getDbId());
    }

    public void addFile(ChatMessageFile file) {
        files.add(file);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setUserLocation(Location location) {
        // A null location leaves any earlier userLocation in place.
        if (location != null)
            this.userLocation = new UserLocation(location.getLatitude(), location.getLongitude(), location.getTime());
    }

    public void setIssues(List<Long> issues) {
        this.issues = issues.toArray(new Long[0]);
    }

    public void setIssuesIdsListByIssuesList(List<JIssue> issuesList) {
        // An empty list leaves the previous ids untouched, unlike setIssues, which would replace
        // them with an empty array.
        if (!issuesList.isEmpty()) {
            issues = new Long[issuesList.size()];
            for (int i = 0; i< issuesList.size(); i++)
                issues[i] = issuesList.get(i).getId();
        }
    }

    public void setUsersIdsListByUsersList(List<JUser> usersList) {
        if (!usersList.isEmpty()) {
            mentions = new Long[usersList.size()];
            for (int i = 0; i < usersList.size(); i++)
                mentions[i] = usersList.get(i).getId();
        }
    }

    public void setMentions(List<Long> mentions) {
        this.mentions = mentions.toArray(new Long[0]);
    }

    /**
     * Arrays.asList gives a fixed-size view of the array: set writes through to it, while add or
     * remove throws.
     */
    public List<Long> getIssues() {
        return Arrays.asList(issues);
    }

    public List<Long> getMentions() {
        return Arrays.asList(mentions);
    }

    public void setReference(ChatMessageReference reference) {
        this.reference = reference;
    }

    @Override
    public void save() {
        if (reference != null)
            reference.save();
        if (userLocation != null)
            userLocation.save();
        super.save();
        // Children are saved after super.save because each needs this message's row key as its
        // parent.
        if (files != null) {
            for (ChatMessageFile file: files) {
                file.setParentMessageDbId(this.getDbId());
                file.save();
            }
        }
        if (coordinates != null) {
            for (ChatMessagePoint point: coordinates) {
                point.setParentMessageDbId(this.getDbId());
                point.save();
            }
        }
    }

    @Override
    public String toString() {
        // Only fields marked @Expose are written.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        return gson.toJson(this);
    }
//- - - - -    getters* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *   ;
    public ChatMessageReference getReference() {
        return reference;
    }

    /**
     * Unlike getReferenceUserName, this expects reference to be set.
     */
    public String getReferenceMessageId() {
        return reference.getId();
    }

    public List<ChatMessageFile> getAllFiles() {
        return files;
    }
    public List<ChatMessageFile> getFilesList() {
        return getFilesListByFileType(2);
    }

    public List<ChatMessageFile> getPhotoList() {
        return getFilesListByFileType(1);
    }
    public List<ChatMessageFile> getVideoList() {
        return getFilesListByFileType(3);
    }
    public List<ChatMessageFile> getAudioList() {
        return getFilesListByFileType(4);
    }

    /**
     * Type codes follow the getters above: 1 for getPhotoList, 2 for getFilesList, 3 for
     * getVideoList and 4 for getAudioList. The result is a new list that keeps the original order.
     */
    public List<ChatMessageFile> getFilesListByFileType(int fileTypeId) {
        List<ChatMessageFile> list = new LinkedList<>();
        for (ChatMessageFile file: files) {
            if (file.getFileTypeId() == fileTypeId)
                list.add(file);
        }
        return list;
    }

    public void setFiles(List<ChatMessageFile> files) {
        this.files = files;
    }

    public List<ChatMessagePoint> getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(List<ChatMessagePoint> coordinates) {
        this.coordinates = coordinates;
    }

    public String getReferenceUserName() {
        return reference != null ? reference.getUserName() : null;
    }

    public String getReferenceMessage() {
        return reference != null ? reference.getMessage() : null;
    }
}
