/*
 * Stores issue comments and feeds them into the issue event list through IEventItem. Each row
 * carries a row state ordinal, and the same server id may be stored once per state: getComments
 * splits rows into the NORMAL state and all others, and save matches on id and state together.
 * Replies point at their parent through referenceId, and mergeWithNonRootComments places them
 * under their parent in display order. The two @Ignore fields hold the quoted parent's text and
 * author for display only.
 */
package ru.gs.geotasks.tables;

import android.text.SpannedString;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.ArrayList;
import java.util.List;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.issue.RowState;
import ru.gs.geotasks.issue.events.IEventItem;

public class JComment extends SugarRecord<JComment> implements IEventItem {

    /**
     * Type code that getType returns for every comment event.
     */
    public static int COMMENT_EVENT_TYPE = 2;

    public int level;
    public long issueId;
    public Long id;
    public Boolean isSystem;


    public List<JFileInfo> files;
    public int rowStateOrdinal;
    public String comment;
    public String updateText;
    public long date;

    public int visible;


    @Ignore
    public String commentToWhichCommentAdded;
    @Ignore
    public String userToWhichCommentAdded;


    public List<JIssuePoint> coordinates;


    public JUser userInfo;
    public Long referenceId;


    public JComment() {
    }


    /**
     * The author is taken from the signed-in account, so a new comment is attributed to the
     * current user.
     */
    public JComment(long issueId, int rowStateOrdinal, Long referenceId, int level) {
        this.issueId = issueId;
        this.rowStateOrdinal = rowStateOrdinal;
        this.referenceId = referenceId;
        this.level = level;
        userInfo = MyApp.getAccount().getSimpleUser();
    }


    public static List<JComment> getComments(long issueId, boolean isOriginal) {
        List<JComment> commentsList;
        String conditionStatement;
        // When true, the query reads rows in the NORMAL state; when false, it reads rows in any
        // other state. Both queries take the NORMAL ordinal as their argument.
        if (isOriginal) {
            conditionStatement = String.format("ISSUE_ID = ? AND ROW_STATE_ORDINAL = ?");
        } else
            conditionStatement = String.format("ISSUE_ID = ? AND ROW_STATE_ORDINAL != ?");
        commentsList = JComment.find(JComment.class, conditionStatement, String.valueOf(issueId), String.valueOf(RowState.NORMAL.ordinal()));

        return commentsList;
    }

    ;

    /**
     * Comments of this issue that are in other row states stay in place.
     */
    public static void deleteNormalComments(long issueId) {
            JComment.deleteAll(JComment.class, "ISSUE_ID = ? AND ROW_STATE_ORDINAL == ?", String.valueOf(issueId), String.valueOf(RowState.NORMAL.ordinal()));
    }


    public static void deleteAllComments(long issueId) {
        JComment.deleteAll(JComment.class, "ISSUE_ID = ?", String.valueOf(issueId));
    }


    /**
     * The loop runs over a copy of the roots, so inserting replies into rootComments does not
     * disturb it. Each root's direct replies go right after it. The root is found again with
     * lastIndexOf because earlier inserts shift positions. Example: roots [A id 1, B id 2] and
     * replies [c ref 1, d ref 2, e ref 1] give [A, c, e, B] after A. B is then at index 3, so d
     * goes to index 4: [A, c, e, B, d]. rootComments itself is changed and returned.
     */
    public static List<JComment> mergeWithNonRootComments(List<JComment> rootComments, List<JComment> nonRootComments) {
        List<JComment> tempRootComments = new ArrayList<>();
        List<JComment> commentsToComments = new ArrayList<>();

        tempRootComments.addAll(rootComments);

        for (JComment comment : tempRootComments) {
            int indexOfRootComment = rootComments.lastIndexOf(comment) + 1;
            for (JComment comment1 : nonRootComments) {
                if (comment.id.equals(comment1.referenceId))
                    commentsToComments.add(comment1);
            }

            if (rootComments.size() == 0)
                rootComments.addAll(commentsToComments);
            else
                rootComments.addAll(indexOfRootComment, commentsToComments);

            commentsToComments.clear();
        }

        return rootComments;
    }


    public void save() {
        if (getDbId() == null) {
            // Matching on both id and row state keeps a NORMAL copy and a copy in another state as
            // separate rows.
            List<JComment> jComments = JComment.find(JComment.class, "id = ? and ROW_STATE_ORDINAL = ?", new String[]{String.valueOf(id), String.valueOf(rowStateOrdinal)}, null, "DB_ID", "1");
            for (JComment jComment : jComments) {
                setDbId(jComment.getDbId());
            }
        }
        super.save();
    }

    ;


    @Override
    public SpannedString getText() {
        return new SpannedString(comment);
    }

    @Override
    public long getDate() {
        return date;
    }

    @Override
    public Long getUserId() {
        return userInfo.getId();
    }

    @Override
    public Integer getType() {
        return COMMENT_EVENT_TYPE;
    }


    /**
     * Leaves out files marked deleted; getDeletedFiles returns the rest, so the two lists together
     * cover files.
     */
    @Override
    public List<JFileInfo> getFiles() {
        List<JFileInfo> files = new ArrayList<>();
        for (JFileInfo jFileInfo : this.files) {
            if (!jFileInfo.isDeleted())
                files.add(jFileInfo);
        }
        return files;
    }

    public List<JFileInfo> getDeletedFiles() {
        List<JFileInfo> deletedFiles = new ArrayList<>();
        for (JFileInfo jFileInfo : this.files) {
            if (jFileInfo.isDeleted())
                deletedFiles.add(jFileInfo);
        }
        return deletedFiles;
    }


    public long getId() {
        return id;
    }

    public List<JIssuePoint> getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(List<JIssuePoint> coordinates) {
        this.coordinates = coordinates;
    }

    public Long getReferenceId() {
        return referenceId;
    }

    public String getUserName() {
        return userInfo.getName();
    }

    public String getComment() {
        return comment;
    }

    public void setCommentToWhichCommentAdded(String commentToWhichCommentAdded) {
        this.commentToWhichCommentAdded = commentToWhichCommentAdded;
    }

    public void setUserNameToWhichCommentAdded(String userNameToAnwerd) {
        this.userToWhichCommentAdded = userNameToAnwerd;
    }

    public String getCommentToWhichCommentAdded() {
        return commentToWhichCommentAdded;
    }

    public String getUserToWhichCommentAdded() {
        return userToWhichCommentAdded;
    }
}
