/*
 * Builds one scrolling list of attachments: plain and hot photos, map points, videos, audio, files
 * and, once added, linked issues, grouped into sections that each start with a text divider. The
 * constructor and setIssuesDataList flatten these inputs into mCommonItemList. getItemViewType
 * maps each entry's kind onto one of three row layouts, and onBindViewHolder hands each row to a
 * fill method that loads its image or text and wires its taps. Delete taps remove the entry, and
 * its divider once the section is empty, then report the removal through ActivityInteraction,
 * which also opens photos, maps, files and issues and supplies the Context for the divider labels.
 */
package ru.gs.geotasks.utils.media_providers;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.fieldblocks.media.FileInformation;
import ru.gs.geotasks.tables.BasePoint;
import ru.gs.geotasks.tables.JIssue;
import ru.gs.geotasks.utils.PhotoUrlFactory;

public class AdapterForAllAttachmentsList extends RecyclerView.Adapter {

    /**
     * Flat, ordered backing list in which each divider entry is followed by its section's entries;
     * adapter positions are indexes into it, and the delete handlers edit it in place.
     */
    private LinkedList<CommonItem> mCommonItemList;
    private ActivityInteraction mActivityInteraction;

    /**
     * Row layouts returned by getItemViewType, separate from the CommonItem kinds; several kinds
     * share one layout.
     */
    public final static int DIVIDER_VIEW_TYPE = 0;
    public final static int PHOTO_VIEW_TYPE = 1;
    public final static int TEXT_VIEW_TYPE = 2;

    public AdapterForAllAttachmentsList(ArrayList<String> photoPathsList, ArrayList<String> hotPhotoPathsList,
                                        ArrayList<String> videoPathsList, ArrayList<String> audioPathsList,
                                        ArrayList<String> filePathsList, ArrayList<BasePoint> messagePointsList, ActivityInteraction activityInteraction) {
        super();
        mActivityInteraction = activityInteraction;
        mCommonItemList = new LinkedList<>();

        // Plain and hot photos share one section under a single divider, with plain photos first,
        // so the section appears if either list is non-empty.
        if (!photoPathsList.isEmpty() || !hotPhotoPathsList.isEmpty()) {
            mCommonItemList.add(new CommonItem(mActivityInteraction.getContext().getString(R.string.attached_photo_list)));
            for (String path : photoPathsList) {
                mCommonItemList.add(new CommonItem(path, CommonItem.PHOTO_ITEM_TYPE));
            }
            for (String path : hotPhotoPathsList) {
                mCommonItemList.add(new CommonItem(path, CommonItem.HOT_PHOTO_ITEM_TYPE));
            }
        }

        // Points come before the video, audio and file sections and are drawn as map images in the
        // photo layout.
        if (!messagePointsList.isEmpty()) {
            mCommonItemList.add(new CommonItem(mActivityInteraction.getContext().getString(R.string.attached_location_list)));
            for (BasePoint point : messagePointsList) {
                mCommonItemList.add(new CommonItem(point));
            }
        }

        // Each of these sections is added only when its list is non-empty, so no divider heads an
        // empty section; the call order fixes the order of sections on screen.
        addAttachmentsByTypeWithDivider(videoPathsList, mActivityInteraction.getContext().getString(R.string.attached_video_list), CommonItem.VIDEO_ITEM_TYPE);
        addAttachmentsByTypeWithDivider(audioPathsList, mActivityInteraction.getContext().getString(R.string.attached_audio_list), CommonItem.AUDIO_ITEM_TYPE);
        addAttachmentsByTypeWithDivider(filePathsList, mActivityInteraction.getContext().getString(R.string.attached_files_list), CommonItem.FILE_ITEM_TYPE);
    }

    private void addAttachmentsByTypeWithDivider(ArrayList<String> attachmentsPathsList, String dividerText, int itemType) {
        if (!attachmentsPathsList.isEmpty()) {
            mCommonItemList.add(new CommonItem(dividerText));
            for (String path : attachmentsPathsList) {
                mCommonItemList.add(new CommonItem(path, itemType));
            }
        }
    }

    /**
     * Appends the issue section after every section built in the constructor. A null or empty list
     * adds nothing but still triggers a full refresh, and a second call appends another issue
     * section.
     */
    public void setIssuesDataList(List<JIssue> issuesDataList) {
        if (issuesDataList != null && !issuesDataList.isEmpty()) {
            mCommonItemList.add(new CommonItem(mActivityInteraction.getContext().getString(R.string.attached_issues_list)));
            for (JIssue issue : issuesDataList) {
                mCommonItemList.add(new CommonItem(issue));
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The holder stays null for any viewType other than the three constants, and
        // getItemViewType only returns those three.
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case DIVIDER_VIEW_TYPE:
                holder = new DividerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.all_attachments_list_divider_layout, parent, false));
                break;

            case PHOTO_VIEW_TYPE:
                holder = new PhotoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.all_attachments_photo_item_layout, parent, false));
                break;

            case TEXT_VIEW_TYPE:
                holder = new TextItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.all_attachments_item_description_layout, parent, false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the row layout; each fill method then reads the entry again to pick its
        // finer kind.
        switch (getItemViewType(position)) {
            case DIVIDER_VIEW_TYPE:
                fillDividerItem((DividerViewHolder) holder, position);
                break;

            case PHOTO_VIEW_TYPE:
                fillPhotoItem((PhotoViewHolder) holder, position);
                break;

            case TEXT_VIEW_TYPE:
                fillItemWhichContainsJustText((TextItemViewHolder) holder, position);
                break;
        }
    }

    /**
     * Serves plain photos, hot photos and points. The first two load their own path, and a point
     * loads a map image URL that PhotoUrlFactory builds from the point's LatLng and zoom.
     */
    public void fillPhotoItem(final PhotoViewHolder photoViewHolder, int position) {
        String path = null;
        final CommonItem item = mCommonItemList.get(position);
        switch (item.getItemViewType()) {
            case CommonItem.HOT_PHOTO_ITEM_TYPE:
            case CommonItem.PHOTO_ITEM_TYPE:
                path = item.getPath();
                break;

            case CommonItem.POINT_ITEM_TYPE:
                path = PhotoUrlFactory.getUrlForLocationPhoto(photoViewHolder.itemView.getContext(), item.getPoint().getLatLng(), item.getPoint().getZoom());
                break;
        }
        if (path != null) {
            // Loads the image as a bitmap scaled to fit, shows the customer_name colour until it
            // is ready, and caches it on disk with DiskCacheStrategy.ALL.
            Glide.with(photoViewHolder.itemView.getContext()).load(path).asBitmap().placeholder(R.color.customer_name).fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL).into(photoViewHolder.photoImageView);

            photoViewHolder.deletePhotoButton.setOnClickListener((view) -> {
                // Looks the entry up by object instead of using the bound position, because
                // earlier deletions shift positions without rebinding this row. A result of -1
                // means the entry is already gone, for example after a second quick tap.
                int indexOfItemInList = mCommonItemList.indexOf(item);
                if (indexOfItemInList == -1) return;
                // Notifies before editing the list, because removeDividerIfItemIsLast needs the
                // item still at this index to inspect its neighbours.
                notifyItemRemoved(indexOfItemInList);
                removeDividerIfItemIsLast(indexOfItemInList);
                // Removes by object, not index: if the divider was just removed, the item has
                // moved from index i to i-1.
                mCommonItemList.remove(item);

                // The callback runs after this adapter's list is updated and passes the path or
                // point, so the owner can drop the same attachment from its own data.
                switch (item.getItemViewType()) {
                    case CommonItem.HOT_PHOTO_ITEM_TYPE:
                        mActivityInteraction.onHotPhotoDelete(item.getPath());
                        break;

                    case CommonItem.PHOTO_ITEM_TYPE:
                        mActivityInteraction.onPhotoDelete(item.getPath());
                        break;

                    case CommonItem.POINT_ITEM_TYPE:
                        mActivityInteraction.onPointDelete(item.getPoint());
                        break;
                }
            });

            switch (item.getItemViewType()) {
                case CommonItem.HOT_PHOTO_ITEM_TYPE:
                case CommonItem.PHOTO_ITEM_TYPE:
                    // Photos open in a viewer with the tapped view passed along; points open on a
                    // map instead.
                    photoViewHolder.photoImageView.setOnClickListener((view) -> mActivityInteraction.openPhoto(item.getPath(), view));
                    break;

                case CommonItem.POINT_ITEM_TYPE:
                    photoViewHolder.photoImageView.setOnClickListener((view) -> mActivityInteraction.openMap(item.getPoint()));
                    break;
            }
        }
    }

    // Removes the section divider when the item being removed is the only one left in its section
    private void removeDividerIfItemIsLast(int itemPositionInAttachmentsList) {
        // Must run while the item is still in the list at the given index. Every section starts
        // with its divider, so a divider just before the item and either a divider or the list end
        // just after it mean the item is the section's only entry. Example: in [Video divider,
        // clip, Audio divider, song], deleting clip at index 1 finds dividers at 0 and 2, so the
        // Video divider is removed and clip moves to index 0.
        if (mCommonItemList.get(itemPositionInAttachmentsList - 1).getItemViewType() == CommonItem.DIVIDER_ITEM_TYPE) {
            if (((itemPositionInAttachmentsList + 1 < mCommonItemList.size() && mCommonItemList.get(itemPositionInAttachmentsList + 1).getItemViewType() == CommonItem.DIVIDER_ITEM_TYPE) ||
                    itemPositionInAttachmentsList + 1 == mCommonItemList.size())) {
                notifyItemRemoved(itemPositionInAttachmentsList - 1);
                // Removes the divider found at index-1; the caller then removes the item itself by
                // object.
                mCommonItemList.remove(mCommonItemList.get(itemPositionInAttachmentsList - 1));
            }
        }
    }

    /**
     * Video, audio and file rows show the file name and open the file by path, differing only in
     * icon. Issue rows show the issue's id and text and open the issue by id.
     */
    public void fillItemWhichContainsJustText(final TextItemViewHolder textItemViewHolder, int position) {
        final CommonItem item = mCommonItemList.get(position);

        switch (item.getItemViewType()) {
            case CommonItem.VIDEO_ITEM_TYPE:
                textItemViewHolder.itemDescriptionTextView.setText(item.getName());
                textItemViewHolder.itemView.setOnClickListener((view) -> {
                    mActivityInteraction.openFileByPath(item.getPath());
                });
                textItemViewHolder.itemImageView.setImageDrawable(ContextCompat.getDrawable(textItemViewHolder.itemView.getContext(), R.drawable.ic_movie_black_24px));
                break;

            case CommonItem.AUDIO_ITEM_TYPE:
                textItemViewHolder.itemDescriptionTextView.setText(item.getName());
                textItemViewHolder.itemView.setOnClickListener((view) -> {
                    mActivityInteraction.openFileByPath(item.getPath());
                });
                textItemViewHolder.itemImageView.setImageDrawable(ContextCompat.getDrawable(textItemViewHolder.itemView.getContext(), R.drawable.ic_audiotrack_black_24px));
                break;

            case CommonItem.FILE_ITEM_TYPE:
                textItemViewHolder.itemDescriptionTextView.setText(item.getName());
                textItemViewHolder.itemView.setOnClickListener((view) -> {
                    mActivityInteraction.openFileByPath(item.getPath());
                });
                textItemViewHolder.itemImageView.setImageDrawable(ContextCompat.getDrawable(textItemViewHolder.itemView.getContext(), R.drawable.ic_attachment_black_24));
                break;

            case CommonItem.ISSUE_ITEM_TYPE:
                // For example, id 42 with text "Check pump" is shown as "# 42, Check pump".
                textItemViewHolder.itemDescriptionTextView.setText(String.format("# %s, %s", item.getIssue().getId(), item.getIssue().text));
                textItemViewHolder.itemView.setOnClickListener((view) -> mActivityInteraction.openIssue(item.getIssue().getId()));
                textItemViewHolder.itemImageView.setImageDrawable(ContextCompat.getDrawable(textItemViewHolder.itemView.getContext(), R.drawable.ic_content_paste_black_24px));
                break;
        }

        // Follows the same order as the photo rows: find by object, notify, drop an emptied
        // section's divider, remove, then report by kind. Issues are reported by id rather than by
        // path.
        textItemViewHolder.deletePhotoButton.setOnClickListener((view) -> {
            int indexOfItemInList = mCommonItemList.indexOf(item);
            if (indexOfItemInList == -1) return;
            notifyItemRemoved(indexOfItemInList);
            removeDividerIfItemIsLast(indexOfItemInList);
            mCommonItemList.remove(item);

            switch (item.getItemViewType()) {
                case CommonItem.VIDEO_ITEM_TYPE:
                    mActivityInteraction.onVideoDelete(item.getPath());
                    break;

                case CommonItem.AUDIO_ITEM_TYPE:
                    mActivityInteraction.onAudioDelete(item.getPath());
                    break;

                case CommonItem.FILE_ITEM_TYPE:
                    mActivityInteraction.onFileDelete(item.getPath());
                    break;

                case CommonItem.ISSUE_ITEM_TYPE:
                    mActivityInteraction.onIssueDelete(item.getIssue().getId());
                    break;
            }
        });
    }

    public void fillDividerItem(DividerViewHolder dividerViewHolder, int position) {
        dividerViewHolder.dividerTextView.setText(mCommonItemList.get(position).getDividerText());
    }

    @Override
    public int getItemViewType(int position) {
        // Collapses the eight entry kinds into three layouts: image rows, icon-and-text rows and
        // dividers.
        switch (mCommonItemList.get(position).getItemViewType()) {
            case CommonItem.PHOTO_ITEM_TYPE:
            case CommonItem.HOT_PHOTO_ITEM_TYPE:
            case CommonItem.POINT_ITEM_TYPE:
                return PHOTO_VIEW_TYPE;

            case CommonItem.VIDEO_ITEM_TYPE:
            case CommonItem.AUDIO_ITEM_TYPE:
            case CommonItem.FILE_ITEM_TYPE:
            case CommonItem.ISSUE_ITEM_TYPE:
                return TEXT_VIEW_TYPE;

            case CommonItem.DIVIDER_ITEM_TYPE:
                return DIVIDER_VIEW_TYPE;
        }
        // Fallback for an unmatched kind; 0 equals DIVIDER_VIEW_TYPE.
        return 0;
    }

    @Override
    public int getItemCount() {
        return mCommonItemList.size();
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder {
        ImageView photoImageView;
        ImageButton deletePhotoButton;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            photoImageView = itemView.findViewById(R.id.image);
            deletePhotoButton = itemView.findViewById(R.id.delete);
        }
    }

    public class TextItemViewHolder extends RecyclerView.ViewHolder {
        TextView itemDescriptionTextView;
        ImageButton deletePhotoButton;
        ImageView itemImageView;

        public TextItemViewHolder(View itemView) {
            super(itemView);
            itemDescriptionTextView = itemView.findViewById(R.id.item_description);
            itemImageView = itemView.findViewById(R.id.item_image);
            deletePhotoButton = itemView.findViewById(R.id.delete_item_button);
        }
    }

    public class DividerViewHolder extends RecyclerView.ViewHolder {
        TextView dividerTextView;

        public DividerViewHolder(View itemView) {
            super(itemView);
            dividerTextView = itemView.findViewById(gs.geo4.me.R.id.dividerText);
        }
    }

    /**
     * One list entry. Which fields are set depends on the constructor used, and mItemViewType
     * records that choice, so callers read only the getter that matches the kind.
     */
    public class CommonItem {

        /**
         * Entry kinds, separate from the adapter's view-type constants: 0 here means hot photo,
         * while view type 0 means divider.
         */
        public final static int HOT_PHOTO_ITEM_TYPE = 0;
        public final static int PHOTO_ITEM_TYPE = 1;
        public final static int VIDEO_ITEM_TYPE = 2;
        public final static int AUDIO_ITEM_TYPE = 3;
        public final static int FILE_ITEM_TYPE = 4;
        public final static int POINT_ITEM_TYPE = 5;
        public final static int ISSUE_ITEM_TYPE = 6;
        public final static int DIVIDER_ITEM_TYPE = 7;

        private String mName;
        private JIssue mIssue;
        private String mPath;
        private BasePoint mPoint;
        private String mDividerText;
        private int mItemViewType;

        public CommonItem(String dividerName) {
            mDividerText = dividerName;
            mItemViewType = DIVIDER_ITEM_TYPE;
        }

        /**
         * Used for photo, hot photo, video, audio and file entries. The caller passes the kind,
         * and the display name is derived from the path by FileInformation.getFileName.
         */
        public CommonItem(String path, int itemViewType) {
            mPath = path;
            mName = FileInformation.getFileName(path);
            mItemViewType = itemViewType;
        }

        public CommonItem(BasePoint point) {
            mPoint = point;
            mItemViewType = POINT_ITEM_TYPE;
        }

        public CommonItem(JIssue issue) {
            mIssue = issue;
            mItemViewType = ISSUE_ITEM_TYPE;
        }

        public int getItemViewType() {
            return mItemViewType;
        }

        public String getDividerText() {
            return mDividerText;
        }

        public String getName() {
            return mName;
        }

        public JIssue getIssue() {
            return mIssue;
        }

        public String getPath() {
            return mPath;
        }

        public BasePoint getPoint() {
            return mPoint;
        }
    }

    /**
     * Callbacks to the host. The delete methods fire after the entry has left this adapter's list,
     * and the open methods fire on taps. getContext is read in the constructor and in
     * setIssuesDataList for section labels, so it must already work when the adapter is built.
     */
    public interface ActivityInteraction {
        void onPhotoDelete(String url);

        void onHotPhotoDelete(String url);

        void onVideoDelete(String path);

        void onAudioDelete(String path);

        void onFileDelete(String path);

        void onPointDelete(BasePoint messagePoint);

        void onIssueDelete(long issueId);

        void openPhoto(String url, View view);

        void openFileByPath(String path);

        void openMap(BasePoint messagePoint);

        void openIssue(long id);

        Context getContext();
    }
}
