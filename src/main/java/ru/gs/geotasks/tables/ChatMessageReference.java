/*
 * Copies the referenced message's id, author name and text into a record that offers only getters.
 */
package ru.gs.geotasks.tables;

import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;

/**
 * The message an answer refers to: its stanza id, its author's name and its text, as shown in the
 * reply preview.
 */
public class ChatMessageReference extends SugarRecord<ChatMessageReference> {
    @Expose
    private String id;
    @Expose
    private String userName;
    @Expose
    private String message;

    public ChatMessageReference() {
    }

    /**
     * The values are taken once here, so later changes to the ChatMessage don't reach the
     * reference.
     */
    public ChatMessageReference(ChatMessage chatMessage) {
        this.id = chatMessage.getId();
        this.userName = chatMessage.getAuthorName();
        this.message = chatMessage.getMessageText();
    }

    public String getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getMessage() {
        return message;
    }
}
