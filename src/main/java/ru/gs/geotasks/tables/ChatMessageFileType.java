/*
 * Maps the attachment kind table through Sugar ORM; each row holds just an id and a name.
 */
package ru.gs.geotasks.tables;

import com.orm.SugarRecord;

/**
 * A kind of chat attachment. The ids used by the chat are 1 for photo, 2 for file, 3 for video and
 * 4 for audio (see MessageBody).
 */
public class ChatMessageFileType extends SugarRecord<ChatMessageFileType> {
    private long id;
    private String name;

    public ChatMessageFileType() {
    }
}
