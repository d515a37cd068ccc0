/*
 * Binds one chat message into a reused row: body text with clickable @mentions, the time, a reply
 * preview, a photo grid, a location grid, file rows and issue rows. The constructor stores the
 * click listener and the adapter interactor, then calls findViews, which subclasses override to
 * look up their own extra views. fillViews sets the body, time and long press, then calls each
 * section helper; every section is either rebuilt or hidden, so nothing from a previously bound
 * message stays visible. Taps go to OnDataInChatItemClickListener; long presses and action
 * requests go to ChatAdapterInteractor.
 */
package ru.gs.geotasks.chat.adapters.other;

import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.chat.adapters.AdapterForCalculableGallery;
import ru.gs.geotasks.chat.interfaces.OnDataInChatItemClickListener;
import ru.gs.geotasks.tables.ChatMessage;
import ru.gs.geotasks.tables.ChatMessageFile;
import ru.gs.geotasks.tables.ChatMessagePoint;
import ru.gs.geotasks.tables.JUser;
import ru.gs.geotasks.utils.PhotoUrlFactory;
import ru.gs.geotasks.utils.custom_views.CalculableGalleryLayout;

public class ChatMessageViewHolder extends ChatRecyclerItemViewHolder<ChatMessage> {
    private TextView mChatBodyTextView;
    private TextView mChatMessageDateTextView;
    private LinearLayout mRepliedCommentLayout;
    private TextView mRepliedCommentTextView;
    private TextView mRepliedUserTextView;
    private CalculableGalleryLayout mPhotoGallery;
    private CalculableGalleryLayout mLocationGallery;
    private LinearLayout mContainerForFiles;
    private LinearLayout mContainerForIssues;

    /**
     * Protected so subclasses can forward their own taps, such as author clicks, to the same
     * listener.
     */
    protected OnDataInChatItemClickListener mOnDataInChatItemClickListener;
    /**
     * Built once in the constructor and shared by every file row; it reads the URL and name that
     * each row stores in its view tags.
     */
    private View.OnClickListener mOnFileItemClickListener;
    protected ChatAdapterInteractor mChatAdapterInteractor;

    public ChatMessageViewHolder(View itemView, OnDataInChatItemClickListener onDataInChatItemClickListener,
                                 ChatAdapterInteractor chatAdapterInteractor) {
        super(itemView);
        mOnDataInChatItemClickListener = onDataInChatItemClickListener;
        mChatAdapterInteractor = chatAdapterInteractor;
        mOnFileItemClickListener = v -> mOnDataInChatItemClickListener.onFileClick(
                (String)v.getTag(R.id.image_url), (String)v.getTag(R.id.image_name));

        // Called last, after both listeners exist; the call dispatches virtually, so a subclass
        // override runs here before the subclass constructor body.
        findViews(itemView);
    }

    /**
     * Rebuilds the issue rows on every bind; an empty list only hides the container, and any old
     * rows left inside are cleared before it is shown again.
     */
    private void addViewsByIssuesList(List<Long> issuesIdList) {
        if (!issuesIdList.isEmpty()) {

            mContainerForIssues.setVisibility(View.VISIBLE);
            mContainerForIssues.removeAllViews();

            for (Long issueId : issuesIdList) {
                // Inflated with itemView as parent so layout params are resolved, but not
                // attached; addView below attaches it.
                LinearLayout itemLayout = (LinearLayout) LayoutInflater
                        .from(itemView.getContext()).inflate(R.layout.media_item_text_view_in_chat, (ViewGroup) itemView, false);

                ((TextView)itemLayout.findViewById(R.id.item_text))
                        .setText(String.format("%s #%s", itemView.getContext().getString(R.string.issue), issueId));

                ((ImageView)itemLayout.findViewById(R.id.item_type_image))
                        .setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_book_black_24dp));

                // Each row captures its own issueId, so a tap reports that issue; for id 42 the
                // row reads the issue label followed by #42.
                itemLayout.setOnClickListener(v -> mOnDataInChatItemClickListener.onIssueClick(issueId));

                mContainerForIssues.addView(itemLayout);
            }
        } else {
            mContainerForIssues.setVisibility(View.GONE);
        }
    }

    /**
     * Same rebuild-or-hide pattern as the issue rows, with one row per file in list order.
     */
    private void addViewsByFilesList(List<ChatMessageFile> filesInfoList) {
        if (!filesInfoList.isEmpty()) {

            mContainerForFiles.setVisibility(View.VISIBLE);
            mContainerForFiles.removeAllViews();

            for (int i = 0; i < filesInfoList.size(); i++) {
                LinearLayout fileNameLayout = (LinearLayout)LayoutInflater
                        .from(itemView.getContext()).inflate(R.layout.media_item_text_view_in_chat, (ViewGroup) itemView, false);

                ((TextView)fileNameLayout.findViewById(R.id.item_text)).setText(filesInfoList.get(i).getName());

                ImageView fileTypeImage = ((ImageView)fileNameLayout.findViewById(R.id.item_type_image));

                // Picks the icon by file type id: 4 gets the audio track icon, 3 the movie icon, 2
                // the attachment icon; any other id keeps the icon the inflated layout already
                // has.
                switch ((int)filesInfoList.get(i).getFileTypeId()) {
                    case 4:
                        fileTypeImage.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_audiotrack_black_24px));
                        break;
                    case 3:
                        fileTypeImage.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_movie_black_24px));
                        break;
                    case 2:
                        fileTypeImage.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_attachment_black_24));
                        break;
                }

                // The tags carry the download URL built from the file id and the display name,
                // both read back by the shared file click listener.
                fileNameLayout.setTag(R.id.image_url, PhotoUrlFactory.getUrlForFileInChat(filesInfoList.get(i).getId()));
                fileNameLayout.setTag(R.id.image_name, filesInfoList.get(i).getName());
                fileNameLayout.setOnClickListener(mOnFileItemClickListener);
                // The container was just emptied, so inserting at index i is the same as
                // appending.
                mContainerForFiles.addView(fileNameLayout, i);
            }
        } else {
            mContainerForFiles.setVisibility(View.GONE);
        }
    }

    @Override
    public void findViews(View view) {
        mChatBodyTextView = (TextView) view.findViewById(R.id.chat_message_body);
        mChatMessageDateTextView = (TextView) view.findViewById(R.id.chat_message_date);
        mRepliedCommentLayout = (LinearLayout) view.findViewById(R.id.replied_comment_layout);
        mRepliedCommentTextView = (TextView) view.findViewById(R.id.replied_comment_text);
        mRepliedUserTextView = (TextView) view.findViewById(R.id.user_to_which_answer_added);
        mPhotoGallery = (CalculableGalleryLayout) view.findViewById(R.id.photo_gallery_in_chat_item);
        mLocationGallery = (CalculableGalleryLayout) view.findViewById(R.id.location_layout_in_chat_item);
        mContainerForFiles = (LinearLayout) view.findViewById(R.id.container_for_files_in_chat_item);
        mContainerForIssues = (LinearLayout) view.findViewById(R.id.container_for_issues_in_chat_item);
    }

    /**
     * Expects getMentions to return a non-null list. The body starts hidden and is shown only when
     * there are mentions or non-empty text, so an empty message with no mentions shows no body
     * line.
     */
    @Override
    public void fillViews(ChatMessage chatItem) {
        List<Long> userMentions = chatItem.getMessageBody().getMentions();
        mChatBodyTextView.setVisibility(View.GONE);

        if (!userMentions.isEmpty()) {
            mChatBodyTextView.setVisibility(View.VISIBLE);

            // A user not found by id falls back to the deleted-user string formatted with that id,
            // so the mention is still shown. Example: mentions [7, 9] with only user 7 found give
            // @ plus the name of 7, then ", @" plus the deleted-user string for 9, then ": " and
            // the message text.
            JUser user = JUser.getUserById(userMentions.get(0));
            final String usersMentionSpannedText = user != null ? user.getName() : String.format(
                    mChatBodyTextView.getContext().getString(R.string.deleted_user), userMentions.get(0));
            Spanned spannedUsers = getSpannableByUser(userMentions.get(0), usersMentionSpannedText);

            for (int index = 1; index < userMentions.size(); index++) {
                JUser jUser = JUser.getUserById(userMentions.get(index));
                String text = jUser != null ? jUser.getName() : String.format(
                        mChatBodyTextView.getContext().getString(R.string.deleted_user), userMentions.get(index));
                Spannable spannableString = getSpannableByUser(userMentions.get(index), text);

                // TextUtils.concat returns a spanned result when any piece is spanned, which this
                // cast relies on; the color and click spans survive the join.
                spannedUsers = (Spanned) TextUtils.concat(spannedUsers, ", ", spannableString);
            }

            mChatBodyTextView.setText(TextUtils.concat(spannedUsers, ": ", chatItem.getMessageText()));
            // LinkMovementMethod is what lets the ClickableSpan on each mention receive taps;
            // without it the mentions are colored but do nothing.
            mChatBodyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        } else if (chatItem.getMessageText() != null && !chatItem.getMessageText().isEmpty()) {
            mChatBodyTextView.setVisibility(View.VISIBLE);
            mChatBodyTextView.setText(chatItem.getMessageText());
            // Cleared for plain text because a holder reused from a row with mentions would
            // otherwise keep the link movement method.
            mChatBodyTextView.setMovementMethod(null);
        }

        mChatMessageDateTextView.setText(chatItem.getTimeText());
        // Returning true consumes the long press, so no further long-click handling runs after
        // showMessageGeneralActions.
        itemView.setOnLongClickListener(v -> {
            mChatAdapterInteractor.showMessageGeneralActions(chatItem);
            return true;
        });
        setReferenceMessageLayout(chatItem);
        setFiles(chatItem);
        setLocationLayout(chatItem);
        addViewsByIssuesList(chatItem.getIssueIdList());
    }

    private Spannable getSpannableByUser(long id, String name) {
        Spannable spannableString = new SpannableString(String.format("@%s", name));
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(MyApp.getInstance(), R.color.app_default_color)),
                0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                mOnDataInChatItemClickListener.onUserMentionClick(id);
            }
        }, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Shows the reply preview only when the message has a reference; null or empty referenced text
     * falls back to the attachments string so the preview always has a label.
     */
    private void setReferenceMessageLayout(ChatMessage chatMessage) {
        if (chatMessage.getReference() != null) {
            mRepliedCommentLayout.setVisibility(View.VISIBLE);

            mRepliedCommentTextView.setText(chatMessage.getReferenceStringMessage() != null &&
                    !chatMessage.getReferenceStringMessage().isEmpty() ? chatMessage.getReferenceStringMessage() :
                    mRepliedCommentLayout.getContext().getString(R.string.attachments));
            mRepliedUserTextView.setText(chatMessage.getReferenceUserName());

            // The listener reports the referenced message id, not the id of this message.
            mRepliedCommentLayout.setOnClickListener(v -> {
                mOnDataInChatItemClickListener.onRepliedMessageClick(chatMessage.getReferenceMessageId());
            });
        } else {
            mRepliedCommentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Photos go to the grid; videos, audio and other files become text rows.
     */
    private void setFiles(ChatMessage chatMessage) {
        final List<ChatMessageFile> photoInfoList = chatMessage.getPhotoList();

        if (photoInfoList != null && !photoInfoList.isEmpty()) {
            mPhotoGallery.setVisibility(View.VISIBLE);
            // Old cells are removed before a new adapter is set, because the holder may have shown
            // another message's photos.
            mPhotoGallery.removeAllViews();

            // Both branches forward the full photo list, the tapped view and its position.
            GalleryInteraction galleryInteraction = new GalleryInteraction() {
                @Override
                public void onClick(View v, int position, boolean isLastVisiblePosition) {
                    if (!isLastVisiblePosition) {
                        mOnDataInChatItemClickListener.onPhotoClick(photoInfoList, v, position);
                    } else {
                        //Если нажата ячейка с оставшимся количеством фотографий
                        mOnDataInChatItemClickListener.onPhotoClick(photoInfoList, v, position);
                    }
                }

                @Override
                public String getUrl(int position, int sideLength) {
                    ChatMessageFile chatMessageFile = photoInfoList.get(position);
                    return chatMessageFile.getPath() != null ? chatMessageFile.getPath() :
                        PhotoUrlFactory.getUrlForSmallPhotoInChat(chatMessageFile.getId(), sideLength, sideLength);
                }
            };

            // The adapter receives only the item count and this interaction, which supplies URLs
            // and handles clicks by position.
            mPhotoGallery.setAdapter(new AdapterForCalculableGallery(photoInfoList.size(), galleryInteraction));

            mPhotoGallery.notifyDataSetChanged();

        } else {
            mPhotoGallery.setVisibility(View.GONE);
        }

        // File rows appear as videos first, then audio, then other files; getVideoList is expected
        // to return a non-null list.
        List<ChatMessageFile> filesInfoList = chatMessage.getVideoList();

        filesInfoList.addAll(chatMessage.getAudioList());
        filesInfoList.addAll(chatMessage.getFilesList());

        addViewsByFilesList(filesInfoList);
    }

    /**
     * Same rebuild-or-hide pattern as the photo grid, with one map image per coordinate.
     */
    private void setLocationLayout(ChatMessage chatMessage) {
        final List<ChatMessagePoint> messageCoordinates = chatMessage.getCoordinates();

        if (messageCoordinates != null && !messageCoordinates.isEmpty()) {
            mLocationGallery.setVisibility(View.VISIBLE);

            mLocationGallery.removeAllViews();

            GalleryInteraction galleryInteraction = new GalleryInteraction() {
                @Override
                public void onClick(View v, int position, boolean isLastVisiblePosition) {
                    if (!isLastVisiblePosition) {
                        mOnDataInChatItemClickListener.onAddressClick(messageCoordinates, position);
                    } else {
                        //Если нажата ячейка с оставшимся количеством элементов
                        mOnDataInChatItemClickListener.onAddressClick(messageCoordinates, position);
                    }
                }

                @Override
                public String getUrl(int position, int sideLength) {
                    // Each image URL is built from the point's coordinates and zoom at the cell's
                    // side length.
                    return PhotoUrlFactory
                            .getUrlForLocationPhoto(itemView.getContext(), messageCoordinates.get(position).getLatLng(),
                                    messageCoordinates.get(position).getZoom(), sideLength);
                }
            };

            mLocationGallery.setAdapter(new AdapterForCalculableGallery(messageCoordinates.size(),
                    galleryInteraction));

            mLocationGallery.notifyDataSetChanged();

        } else {
            mLocationGallery.setVisibility(View.GONE);
        }
    }
}
