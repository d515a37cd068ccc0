/*
 * Click callbacks for content inside chat items: user mentions, replied messages, issues, files,
 * photos, addresses and comment authors. OnlineChatUsersViewHolder sends its icon clicks through
 * onUserMentionClick.
 */
package ru.gs.geotasks.chat.interfaces;

import android.view.View;

import java.util.List;

import ru.gs.geotasks.tables.ChatMessageFile;
import ru.gs.geotasks.tables.ChatMessagePoint;
import ru.gs.geotasks.tables.JUser;

public interface OnDataInChatItemClickListener {
    void onUserMentionClick(long userLongId);
    void onRepliedMessageClick(String repliedMessageId);
    void onIssueClick(Long issuePosition);
    void onFileClick(String fileId, String fileName);
    /**
     * Receives the whole photo list with the index of the photo that was clicked, plus the view
     * the caller can animate from.
     */
    void onPhotoClick(List<ChatMessageFile> photoList, View animationView, int position);
    void onAddressClick(List<ChatMessagePoint> points, int position);
    void onCommentAuthorPhotoNameClick(JUser user);
}
