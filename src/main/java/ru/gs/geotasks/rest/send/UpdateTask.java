/*
 * Extends the task creation body with the issue id and an optional new status id.
 */
package ru.gs.geotasks.rest.send;

import org.json.JSONException;

import ru.gs.geotasks.issue.EditableIssue;

public class UpdateTask extends CreateTask{
    long id;
    Long statusId;
    Long mainPhotoId;

    public UpdateTask(EditableIssue issue) throws JSONException {
        super(issue);
        if (issue.getChanged().getStatus() != null) statusId = issue.getChanged().getStatus().id;
        this.id = issue.getIssueId();
    }

    /**
     * Sends only an id and status; every inherited field stays unset because the empty parent
     * constructor runs.
     */
    public UpdateTask(long id, long newState){
        this.id = id;
        this.statusId = newState;
    }
}
