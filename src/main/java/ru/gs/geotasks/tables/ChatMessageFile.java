/*
 * Stores chat attachments as Sugar ORM rows and finds those of one stored message, which links
 * them through parentMessageDbId set before saving.
 */
package ru.gs.geotasks.tables;

import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;

import java.util.List;

/**
 * A file attached to a chat message. The server id, name and type travel in the message JSON; the
 * local path and the owning message's database id stay on the device.
 */
public class ChatMessageFile extends SugarRecord<ChatMessageFile> {
    @Expose
    private long id;
    @Expose
    private String name;
    @Expose
    private long fileTypeId;
    private String path;
    private Long parentMessageDbId;

    public ChatMessageFile() {
    }

    /**
     * Builds a local attachment from a path and a type; the server id and name stay 0 and null
     * until set.
     */
    public ChatMessageFile(String filePath, int fileType) {
        this.path = filePath;
        this.fileTypeId = fileType;
    }

    /**
     * Selects by parent id, bound as text, and returns the rows in DB_ID order; a message without
     * files gives an empty list.
     */
    public static List<ChatMessageFile> getFilesByMessageDbId(Long messageDbId) {
        return find(ChatMessageFile.class, "PARENT_MESSAGE_DB_ID = ?", new String[]{String.valueOf(messageDbId)}, null, "DB_ID", null);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getFileTypeId() {
        return fileTypeId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setParentMessageDbId(Long parentMessageDbId) {
        this.parentMessageDbId = parentMessageDbId;
    }
}
