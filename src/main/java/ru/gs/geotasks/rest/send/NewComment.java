/*
 * Builds a comment request for an issue, with an optional reference id and text, to which
 * attachments of each kind and coordinate points are added one at a time.
 */
package ru.gs.geotasks.rest.send;

import java.util.LinkedList;
import java.util.List;

public class NewComment {
    long issueId;
    Long referenceId;
    String comment;
    /**
     * All lists start empty rather than null, so a comment without attachments sends empty lists
     * and the add methods never meet a null list.
     */
    List<FileInstance> files = new LinkedList<>();
    List<FileInstance> photos = new LinkedList<>();
    List<FileInstance> videos = new LinkedList<>();
    List<FileInstance> sounds = new LinkedList<>();
    List<CreatePoint> coordinates = new LinkedList<>();

    public NewComment(long issueId, Long referenceId, String comment) {
        this.issueId = issueId;
        this.referenceId = referenceId;
        this.comment = comment;
    }

    public void addFile(FileInstance file){
        files.add(file);
    }
    public void addPhoto(FileInstance photo){
        photos.add(photo);
    }
    public void addVideo(FileInstance video){
        videos.add(video);
    }
    public void addSound(FileInstance sound){
        sounds.add(sound);
    }
    public void addCoordinate(CreatePoint point) { coordinates.add(point); }
}
