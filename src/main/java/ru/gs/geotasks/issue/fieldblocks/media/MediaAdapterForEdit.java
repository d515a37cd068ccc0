/*
 * Extends MediaAdapter with a visible delete button per tile and an optional trailing progress
 * row. Deleting asks for confirmation and hands the item to a DeleteAction; the adapter does not
 * remove the item itself. setFileInProcess toggles the extra row, and getCount and getItemViewType
 * together decide which position shows it.
 */
package ru.gs.geotasks.issue.fieldblocks.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.gs.geotasks.R;
import ru.gs.geotasks.tables.JFileInfo;

public class MediaAdapterForEdit extends MediaAdapter {

    public interface DeleteAction {
        void deleteFile(JFileInfo jFileInfo);
    }

    protected DeleteAction deleteAction;

    /**
     * When true, getCount reports one extra position for the progress row.
     */
    protected boolean isFileInProcess = false;

    protected static final int MEDIA_VIEW_TYPE = 0;
    protected static final int PROGRESS_VIEW_TYPE = 1;
    protected static final int ADD_ITEM_VIEW_TYPE = 2;

    public MediaAdapterForEdit(Activity activity, long issueId,  List<JFileInfo> items,DeleteAction deleteAction){
        super(activity, issueId,items);
        this.deleteAction=deleteAction;
    }
    public MediaAdapterForEdit(Activity activity, List<JFileInfo> items,DeleteAction deleteAction){
        super(activity,items);
        this.deleteAction=deleteAction;
    }

    /**
     * The button's tag is the JFileInfo set in getView. With no tag, no dialog is shown.
     */
    View.OnClickListener deleteClick = new View.OnClickListener() {
        @Override
        public void onClick( View view ) {
            //вызываем диалоговое окно с подтверждением удаления файла
            final Object tag = view.getTag( );
            if( tag != null ) {
                AlertDialog.Builder builder = new AlertDialog.Builder( activity, R.style.AlertDialogStyle );
                builder
                        .setMessage( activity.getString( R.string.delete_question ) )
                        .setTitle( activity.getString( R.string.confirm_action ) )
                        .setPositiveButton( activity.getString( R.string.delete_action ), new DialogInterface.OnClickListener( ) {
                            @Override
                            public void onClick(DialogInterface dialog, int which ) {
                                deleteAction .deleteFile((JFileInfo)tag);
                            }
                        } )
                        .setNegativeButton( activity.getString( R.string.no ), null );
                builder.create( ).show( );
                }
        }
    };


    public void setFileInProcess(boolean isInProcess) {
        this.isFileInProcess = isInProcess;
        // Refreshing is required because the row count changes with this flag.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

            // The progress row is inflated fresh and never goes through super.getView, since
            // getItem at that position would be past the end of items.
            if (getItemViewType(position) == PROGRESS_VIEW_TYPE) {
                view = layoutInflater.inflate(R.layout.file_in_processing_item_layout, null);
            } else if (getItemViewType(position) == MEDIA_VIEW_TYPE){
                // holder and fileInfo are read immediately after super.getView because that call
                // has just set them for this position.
                view = super.getView(position, view, parent); //вызывается метод суперкласса, который возвращает заполненный преготовленный view
                holder.delete.setOnClickListener(deleteClick);
                holder.delete.setVisibility(View.VISIBLE);
                holder.delete.setTag(fileInfo);

                holder.useLocation.setTag(fileInfo);
            }


        return view;
    }

    @Override
    public int getCount() {

        // For example, with 3 items while processing, the count is 4 and position 3 is the
        // progress row.
        return (!isFileInProcess) ? items.size() : items.size() + 1; //последний элемент с progress bar
    }

    @Override
    public int getViewTypeCount() {
        // Declaring two types makes the list reuse only same-type views, so media rows get a media
        // layout as convertView.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return (position == getCount() - 1 && isFileInProcess) ? PROGRESS_VIEW_TYPE : MEDIA_VIEW_TYPE;
    }

}
