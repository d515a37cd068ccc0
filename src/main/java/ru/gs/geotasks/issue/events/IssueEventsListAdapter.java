/*
 * Feeds a RecyclerView with one issue's event timeline: a welcome header, one row per comment or
 * history event, and a trailing add-comment row. The list held in mEvents is stored in reverse of
 * the order passed to setItems. Adapter positions are offset by one from that list, because
 * position 0 is the header and position size+1 is the footer. Comment rows can open a reply
 * screen, a map of the comment's first point, or a jump to the comment they answer, which is
 * reported through BackToCommentButtonManagement. History rows can open the old or new address on
 * a map.
 */
package ru.gs.geotasks.issue.events;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.history.HistoryItem;
import ru.gs.geotasks.issue.IssueMapActivity;
import ru.gs.geotasks.issue.RowMission;
import ru.gs.geotasks.issue.commentMediaAddition.IssueCommentsMediaActivity;
import ru.gs.geotasks.issue.commentMediaAddition.MapForCommentLocationActivity;
import ru.gs.geotasks.issue.fieldblocks.media.MediaAdapter;
import ru.gs.geotasks.map.MapWithSeveralPointsActivity;
import ru.gs.geotasks.tables.JComment;
import ru.gs.geotasks.tables.JFileInfo;
import ru.gs.geotasks.tables.JIssue;
import ru.gs.geotasks.tables.JIssuePoint;
import ru.gs.geotasks.tables.JUser;
import ru.gs.geotasks.user.UserActivity;
import ru.gs.geotasks.utils.DateFormatter;
import ru.gs.geotasks.utils.StatusOptions;
import ru.gs.geotasks.utils.custom_views.FullHeightGridView;

/**
 * Binds three view types. The item count is always the event count plus the two fixed rows, so an
 * empty list still shows the header and the add-comment row.
 */
public class IssueEventsListAdapter  extends RecyclerView.Adapter {
    private static final int TYPE_WELCOME_ITEM = 0;
    private static final int TYPE_EVENT_ITEM = 1;
    private static final int TYPE_ADD_COMMENT_ITEM = 2;
    /**
     * Event rows in display order. Adapter position p > 0 and p <= size maps to index p-1.
     */
    private List<IEventItem> mEvents;
    private long mIssueId;
    /**
     * Passed to every MediaAdapter built in setFiles. A change takes effect only for rows bound
     * after it.
     */
    private boolean mIsFilesDownloaded = false;
    /**
     * A lookup from user id to user, filled once in the constructor. Users that appear in the
     * database later are missing from it, so their events show the unknown-user label.
     */
    private HashMap<Long,JUser> mUsers = new HashMap<>();

    private Activity mActivity;
    private BackToCommentButtonManagement mBackToCommentButtonManagement;

    public IssueEventsListAdapter (Activity activity, long issueId, BackToCommentButtonManagement backToCommentButtonManagement){
        mActivity = activity;
        mEvents = new ArrayList<>();
        mIssueId = issueId;
        mBackToCommentButtonManagement = backToCommentButtonManagement;

        for (JUser user: JUser.getAllUsers()){
            mUsers.put(user.getId(), user);
        }
    }

    /**
     * Replaces the contents rather than the list reference, so the adapter never shares the
     * caller's list. The copy is then reversed. This method sends no change notification itself.
     */
    public void setItems (List<IEventItem> items)
    {
        mEvents.clear();
        mEvents.addAll(items);

        // For example, items [a, b, c] are stored as [c, b, a], so c appears right under the
        // header at position 1.
        Collections.reverse(mEvents);
    }

    public void setFilesDownloaded (boolean isFilesDownloaded ){
        mIsFilesDownloaded = isFilesDownloaded;
    }

    /**
     * Returns null for any view type other than the three constants. getItemViewType never
     * produces another value.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        switch (viewType) {
            case TYPE_WELCOME_ITEM: {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.issue_events_list_welcome_item, parent, false);
                holder = new WelcomeItemViewHolder(view);
                break;
            }
            case TYPE_EVENT_ITEM: {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.issue_events_list_item_layout, parent, false);
                holder = new MainItemViewHolder(view);
                break;
            }
            case TYPE_ADD_COMMENT_ITEM: {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.issue_events_list_add_comment_item_layout, parent, false);
                holder = new AddCommentItemViewHolder(view);
                break;
            }
            default:{
            }
        }
        return holder;
    }

    /**
     * Dispatches on the same position rules as getItemViewType. Event rows get their list index,
     * not the adapter position.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {

        switch (getItemViewType(position)) {
            case TYPE_WELCOME_ITEM: {
                fillWelcomeItem(rawHolder);
                break;
            }
            case TYPE_EVENT_ITEM: {
                MainItemViewHolder holder = (MainItemViewHolder) rawHolder;

                // Removes the header offset. For example, adapter position 1 reads mEvents index
                // 0.
                int pos = position-1;
                fillEventsItem(holder, pos);
                break;
            }
            case TYPE_ADD_COMMENT_ITEM: {
                fillAddCommentItem(rawHolder);
                break;
            }
            default:{
            }
        }
    }

    /**
     * With 3 events the positions are 0 (header), 1 to 3 (events) and 4 (add comment). Any other
     * position is treated as an event.
     */
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_WELCOME_ITEM : position == mEvents.size()+1 ? TYPE_ADD_COMMENT_ITEM : TYPE_EVENT_ITEM;
    }

    /**
     * If the issue is not found in the store, the date stays 0 and that value is formatted as-is.
     */
    private void fillWelcomeItem(RecyclerView.ViewHolder rawHolder){
        long issueCreateDate = 0;

        if (JIssue.getIssueFromDb(mIssueId, RowMission.STORE.ordinal()) != null) {
            issueCreateDate = JIssue.getIssueFromDb(mIssueId, RowMission.STORE.ordinal()).createDate;
        }

        String firstPart = mActivity.getString(R.string.events_list_welcome_text_first_part);
        String createDate = DateFormatter.getFormattedDate(issueCreateDate, 1);
        String secondPart = mActivity.getString(R.string.events_list_welcome_text_second_part);

        // The space comes after firstPart, and there is none between the date and secondPart.
        SpannableString commentText = new SpannableString(firstPart + " " + createDate + secondPart);
        // The bold range starts at the space and ends after the date. For example, with a
        // firstPart of length 7 and a date of length 10, the span covers characters 7 to 18: the
        // space at index 7 and the date at indexes 8 to 17.
        commentText.setSpan(new android.text.style.StyleSpan(Typeface.BOLD), firstPart.length(), (firstPart + createDate).length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        WelcomeItemViewHolder holder = (WelcomeItemViewHolder) rawHolder;

        holder.welcomeText.setText(commentText);
    }

    private void fillAddCommentItem(RecyclerView.ViewHolder rawHolder){
        AddCommentItemViewHolder holder = (AddCommentItemViewHolder) rawHolder;

        // The whole footer row is clickable. It uses the same request code 10 as a reply to a
        // comment, so the result handler cannot tell a new root comment from a reply by code
        // alone.
        holder.itemView.setOnClickListener(v -> mActivity.startActivityForResult(IssueCommentsMediaActivity.getIntentForRootComment(mActivity, mIssueId), 10));
    }

    /**
     * Here position is already the mEvents index, not the adapter position. The shared parts
     * (author, files, date) are set for every type. The type-specific parts branch on getType, and
     * a type matching neither constant keeps whatever the recycled view showed before.
     */
    private void fillEventsItem (MainItemViewHolder holder, int position) {
        JUser user = mUsers.get(mEvents.get(position).getUserId());

        IEventItem eventItem = mEvents.get(position);

        setUserNamePhoto(holder, position, user);

        if (eventItem.getType().equals(JComment.COMMENT_EVENT_TYPE) ) {

                JComment comment = (JComment) eventItem;

                setCommentText(holder, position, comment);

                setLocationInComment(holder, position);

                setAddCommentButton(holder, position, comment);
        } else if (eventItem.getType().equals(HistoryItem.HISTORY_EVENT_TYPE)) {
            // Recycled views may still show reply and button state from an earlier comment row, so
            // history rows hide them explicitly.
            holder.commentToWhichCommentAddedLayout.setVisibility(View.GONE);
            holder.eventText.setText(eventItem.getText());
            holder.addCommentButton.setVisibility(View.GONE);

            setLocationLayoutInHistory(holder, (HistoryItem) eventItem);
        }

        setFiles(holder, position);

        // Relative time is computed at bind time, so it only refreshes when the row is rebound.
        holder.date.setText(DateFormatter.getRelativeDateTime(mEvents.get(position).getDate()));
    }

    /**
     * Both click handlers look up the user again by id when clicked, reading mEvents at the
     * captured index. They need the network, and offline they only show a toast.
     */
    private void setUserNamePhoto(MainItemViewHolder holder, int position, JUser user) {
        StatusOptions.setIconForUser(holder.userPhoto, user, false);

        if (user != null) {
            holder.userName.setText(user.getName());
            holder.userName.setOnClickListener(v -> {
                if (MyApp.getInstance().isNetworkStateOnline()) {
                    mActivity.startActivity(UserActivity.getIntent(mActivity, JUser.getUserById(mEvents.get(position).getUserId())));
                } else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.exception_no_connection), Toast.LENGTH_SHORT).show();
                }
            });
            holder.userPhoto.setOnClickListener(v -> {
                if (MyApp.getInstance().isNetworkStateOnline()) {
                    mActivity.startActivity(UserActivity.getIntent(mActivity, JUser.getUserById(mEvents.get(position).getUserId())));
                } else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.exception_no_connection), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // Clears the name listener so a recycled row does not open the previous author's
            // profile.
            holder.userName.setText(mActivity.getString(R.string.user_unknown));
            holder.userName.setOnClickListener(null);
        }
    }

    /**
     * A null or empty file list hides the grid. Otherwise a new MediaAdapter is built on each bind
     * with the current download flag.
     */
    private void setFiles(MainItemViewHolder holder, int position) {
        List<JFileInfo> fileInfoList = mEvents.get(position).getFiles();
        if (fileInfoList != null && !fileInfoList.isEmpty()) {
            holder.filesGridView.setVisibility(View.VISIBLE);
            holder.filesGridView.setAdapter(new MediaAdapter(mActivity, mIssueId, fileInfoList, mIsFilesDownloaded));
        } else {
            holder.filesGridView.setVisibility(View.GONE);
        }
    }

    /**
     * The reply carries the event id read from mEvents at click time and the comment author's
     * name. The result comes back with request code 10.
     */
    private void setAddCommentButton(MainItemViewHolder holder, int position, JComment comment) {
        holder.addCommentButton.setVisibility(View.VISIBLE);
        holder.addCommentButton.setOnClickListener(v -> mActivity.startActivityForResult(IssueCommentsMediaActivity.getIntentForAnswerToComment(mActivity,
                mIssueId, mEvents.get(position).getId(), comment.getUserName()),10));
    }

    /**
     * Only the first point of a comment is used, both for the address label and for the map opened
     * on click. Any further points are ignored.
     */
    private void setLocationInComment(MainItemViewHolder holder, int position) {
        List<JIssuePoint> coordinates = ((JComment) mEvents.get(position)).getCoordinates();

        if (coordinates != null && !coordinates.isEmpty()) {
            holder.locationLayout.setVisibility(View.VISIBLE);
            holder.locationText.setText(coordinates.get(0).address);
            holder.showAddressLayout.setVisibility(View.VISIBLE);
            holder.showAddressLayout.setOnClickListener(v -> {
                Intent intent = MapWithSeveralPointsActivity.getIntent(MapForCommentLocationActivity.class, coordinates.get(0).getLatLng(), coordinates.get(0).getAddress(), coordinates.get(0).getZoom(), false);
                mActivity.startActivity(intent);
            });
        } else {
            holder.locationLayout.setVisibility(View.GONE);
            holder.showAddressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The location label is always hidden for history rows. Only the map button is shown, and only
     * when the address changed.
     */
    private void setLocationLayoutInHistory(MainItemViewHolder holder, HistoryItem eventItem){
        holder.locationLayout.setVisibility(View.GONE);

        if (eventItem.isAddressChangesExist()) {
            holder.showAddressLayout.setVisibility(View.VISIBLE);
            // The positive button opens the new coordinates (getCoordinates(true)), the negative
            // button opens the old ones, and the neutral button just dismisses the dialog.
            holder.showAddressLayout.setOnClickListener(v -> new AlertDialog.Builder(mActivity, R.style.AlertDialogStyle)
                    .setMessage(R.string.choose_address_to_see_on_map)
                    .setPositiveButton(R.string.new_in_dialog, (dialogInterface, i) -> openMapWithLocation(eventItem.getCoordinates(true)))
                    .setNeutralButton(mActivity.getString(R.string.cancel), (dialogInterface, i) -> dialogInterface.dismiss())
                    .setNegativeButton(R.string.old_in_dialog, (dialogInterface, i) -> openMapWithLocation(eventItem.getCoordinates(false)))
                    .create()
                    .show());
        } else {
            holder.showAddressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the shown text as the comment text followed by one line per deleted file name. The
     * reply header is set up here too. The returned comment is the argument itself.
     */
    private JComment setCommentText(MainItemViewHolder holder, int position, JComment comment) {
        SpannedString commentTextWithoutUserNameAndDeletedFiles = comment.getText();
        List<JFileInfo> deletedFiles = comment.getDeletedFiles();
        String deletedFilesText = "";

        // For example, deleted files x.jpg and y.pdf add "\nx.jpg\ny.pdf" after the body.
        if (!deletedFiles.isEmpty()) {
            for (JFileInfo fileInfo : deletedFiles) {
                deletedFilesText += "\n" + fileInfo.getName();
            }
        }

        if (comment.getUserToWhichCommentAdded() != null) {

            holder.commentToWhichCommentAddedLayout.setVisibility(View.VISIBLE);
            SpannableString commentToWhichCommentAddedText = new SpannableString(comment.getCommentToWhichCommentAdded());
            holder.commentToWhichCommentAdded.setText(commentToWhichCommentAddedText);
            holder.userToWhichCommentAdded.setText(comment.getUserToWhichCommentAdded());
        
            // Looks up the referenced comment when clicked. Nothing happens if it is not in the
            // current list, because the lookup then returns -1.
            holder.commentToWhichCommentAddedLayout.setOnClickListener(v -> {
                int positionToScroll = getPositionToScroll(comment.getReferenceId());

                if (positionToScroll > 0) {
                    // Adding 1 turns this row's list index into its adapter position, so both
                    // arguments are adapter positions.
                    mBackToCommentButtonManagement.setComeBackPosition(position+1, positionToScroll);
                }
            });
        } else {
            holder.commentToWhichCommentAddedLayout.setVisibility(View.GONE);
        }

        // With no deleted files, the two spans below start and end at the same offset and style
        // nothing.
        SpannableString commentText = new SpannableString(commentTextWithoutUserNameAndDeletedFiles + deletedFilesText);
        // Strikethrough and italic cover only the appended file names, from the end of the
        // original text to the end of the string.
        commentText.setSpan(new android.text.style.StrikethroughSpan(), commentTextWithoutUserNameAndDeletedFiles.length(), commentText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        commentText.setSpan(new android.text.style.StyleSpan(Typeface.ITALIC), commentTextWithoutUserNameAndDeletedFiles.length(), commentText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.eventText.setText(commentText);
        return comment;
    }

    /**
     * Returns the adapter position of the first event with the given id (list index + 1), or -1 if
     * there is none. A match is therefore always at least 1.
     */
    public int getPositionToScroll(long commentId){
        for (int position = 0; position < mEvents.size(); position++){
            if ((commentId == mEvents.get(position).getId())) {
                return position+1;
             }
        }
        return -1;
    }

    /**
     * Unlike the comment map, this passes no address or zoom, only the coordinates.
     */
    private void openMapWithLocation(LatLng latLng) {
        Intent intent = MapWithSeveralPointsActivity.getIntent(IssueMapActivity.class, latLng, null, false);
        mActivity.startActivity(intent);
    }

    /**
     * The header and footer both report id 0. Event rows report their own event id.
     */
    @Override
    public long getItemId(int position) {
        return (position == 0 || position == mEvents.size()+1) ? 0 : mEvents.get(position - 1).getId();
    }

    @Override
    public int getItemCount() {
        return mEvents.size()+2;
    }

    /**
     * Swaps the activity used for later binds. Click handlers already attached also read this
     * field when clicked, so they pick up the new activity.
     */
    public void setActivity(Activity activity){
        mActivity = activity;
    }

    /**
     * Looks up every child view once per inflated row. The bind methods set or clear each one's
     * visibility and listeners, because rows are recycled across comment and history events.
     */
    public class MainItemViewHolder extends RecyclerView.ViewHolder{
        TextView date;
        TextView userName;
        CircleImageView userPhoto;
        TextView eventText;
        RelativeLayout locationLayout;
        TextView locationText;
        FullHeightGridView filesGridView;
        TextView addCommentButton;
        RelativeLayout showAddressLayout;
        LinearLayout commentToWhichCommentAddedLayout;
        TextView commentToWhichCommentAdded;
        TextView userToWhichCommentAdded;

        public MainItemViewHolder(View itemView) {
            super(itemView);

            this.date = (TextView) itemView.findViewById(R.id.event_date);
            this.userName =  (TextView) itemView.findViewById(R.id.user_name);
            this.userPhoto  = (CircleImageView) itemView.findViewById(R.id.comment_author_photo);
            this.eventText = (TextView)itemView.findViewById(R.id.event_text);
            this.locationLayout = (RelativeLayout) itemView.findViewById(R.id.location_layout);
            this.locationText = (TextView) itemView.findViewById(R.id.location_text);
            this.filesGridView =(FullHeightGridView) itemView.findViewById(R.id.events_list_item_grid_view);
            this.addCommentButton = (TextView) itemView.findViewById(R.id.add_comment);
            this.showAddressLayout = (RelativeLayout) itemView.findViewById(R.id.show_address_layout);
            this.commentToWhichCommentAddedLayout = (LinearLayout) itemView.findViewById(R.id.comment_to_which_comment_added_layout);
            this.commentToWhichCommentAdded = (TextView) itemView.findViewById(R.id.comment_to_which_comment_added);
            this.userToWhichCommentAdded = (TextView) itemView.findViewById(R.id.user_to_which_comment_added);
        }
    }

    public class WelcomeItemViewHolder extends RecyclerView.ViewHolder{
        TextView welcomeText;

        public WelcomeItemViewHolder(View itemView) {
            super(itemView);

            this.welcomeText = (TextView) itemView.findViewById(R.id.welcome_text_description);
        }
    }

    /**
     * Has no child views, since fillAddCommentItem only attaches a click handler to the whole row.
     */
    public class AddCommentItemViewHolder extends RecyclerView.ViewHolder{

        public AddCommentItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Both arguments are adapter positions: the row the jump started from and the row of the
     * referenced comment.
     */
    public interface BackToCommentButtonManagement {
        void setComeBackPosition(int removingPosition, int scrollingPosition);
    }
}
