/*
 * Lists the actions offered when adding media: the label list is fixed by the media type passed to
 * the constructor, and getView picks one icon per row. Type 1 gives photo gallery and camera, 3
 * gives video gallery and recording, 2 gives audio gallery and recording, and 4 gives all six of
 * those plus a document entry. Row order in the constructor and icon order in getView must stay in
 * step, because both are keyed only by position. The list does not change after construction.
 */
package ru.gs.geotasks.issue.fieldblocks.media;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.gs.geotasks.R;

public class TaskDataAttachmentAdapter implements ListAdapter {

    Context context;
    /**
     * Row labels in display order; positions index into it directly.
     */
    List<String> lst;
    /**
     * Kept so getView can choose icons for the same set of rows the constructor built.
     */
    int mediaType;

    public TaskDataAttachmentAdapter(Context context, int mediaType) {
        this.context = context;
        lst = new ArrayList<>();
        this.mediaType = mediaType;

        // Any type other than 1 to 4 matches no case and leaves the list empty, giving a count of
        // zero.
        switch (mediaType) {
            case 1:
                lst.add(context.getResources().getString(R.string.add_photo_from_gallery));
                lst.add(context.getResources().getString(R.string.make_photo));
                break;
            case 3:
                lst.add(context.getResources().getString(R.string.add_video_from_gallery));
                lst.add(context.getResources().getString(R.string.make_video));
                break;
            case 2:
                lst.add(context.getResources().getString(R.string.add_audio_from_gallery));
                lst.add(context.getResources().getString(R.string.make_audio));
                break;
            // Seven entries: the three single-kind pairs in the order photo, video, audio, then
            // the document entry. getView's case 4 expects exactly this order.
            case 4:
                lst.add(context.getResources().getString(R.string.add_photo_from_gallery));
                lst.add(context.getResources().getString(R.string.make_photo));
                lst.add(context.getResources().getString(R.string.add_video_from_gallery));
                lst.add(context.getResources().getString(R.string.make_video));
                lst.add(context.getResources().getString(R.string.add_audio_from_gallery));
                lst.add(context.getResources().getString(R.string.make_audio));
                lst.add(context.getResources().getString(R.string.add_document));
                break;
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Every row is selectable; there are no separator rows.
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public int getCount() {
        return lst.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the label string for the row, not a media code.
        return lst.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on each call; convertView is not reused.
        View row = LayoutInflater.from(context).inflate(R.layout.add_dialog_item, parent, false);

        ImageView img = (ImageView) row.findViewById(R.id.add_dialog_item_image_view);
        TextView txt = (TextView) row.findViewById(R.id.add_dialog_item_text_view);

        // Example: type 4, position 6 shows the document label with the file icon, and type 1,
        // position 1 shows the camera label with the camera icon.
        switch (mediaType) {
            case 1:
                switch (position) {
                    case 0:
                        img.setImageResource(R.drawable.ic_photo_library_24dp);
                        break;
                    case 1:
                        img.setImageResource(R.drawable.ic_photo_camera_24dp);
                        break;
                    // Positions without an icon case keep whatever image the row layout declares.
                    default:
                        break;
                }
                break;
            case 3:
                switch (position) {
                    case 0:
                        img.setImageResource(R.drawable.ic_video_collection_24dp);
                        break;
                    case 1:
                        img.setImageResource(R.drawable.ic_videocam_24dp);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (position) {
                    case 0:
                        img.setImageResource(R.drawable.ic_my_library_music_24dp);
                        break;
                    case 1:
                        img.setImageResource(R.drawable.ic_mic_24dp);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (position) {
                    case 0:
                        img.setImageResource(R.drawable.ic_photo_library_24dp);
                        break;
                    case 1:
                        img.setImageResource(R.drawable.ic_photo_camera_24dp);
                        break;
                    case 2:
                        img.setImageResource(R.drawable.ic_video_collection_24dp);
                        break;
                    case 3:
                        img.setImageResource(R.drawable.ic_videocam_24dp);
                        break;
                    case 4:
                        img.setImageResource(R.drawable.ic_my_library_music_24dp);
                        break;
                    case 5:
                        img.setImageResource(R.drawable.ic_mic_24dp);
                        break;
                    case 6:
                        img.setImageResource(R.drawable.ic_insert_drive_file_24dp);
                        break;
                    default:
                        break;
                }
        }

        // The label is set for every type, so a row without a matching icon still shows its text.
        txt.setText(lst.get(position));

        return row;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }
}
