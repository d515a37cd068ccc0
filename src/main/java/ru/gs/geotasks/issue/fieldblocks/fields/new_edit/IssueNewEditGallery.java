/*
 * Edits an issue's attached files as a grid backed by a single adapter, which starts empty and
 * grows as capture results are processed. Capture results reach onActivityResult. There the media
 * manager turns each result into a JFileInfo on an AsyncTask, and the file is added both to the
 * issue and to the grid. If mediaManager is still null when a result arrives, the result is held
 * in the local fields and replayed on the UI thread once updateState receives MEDIA_LOADED.
 * Deleting a file removes it from the grid and hands it back to the issue marked NEED_DELETE.
 * putChanges later reads these files to report additions and removals, along with the main-photo
 * change.
 */
package ru.gs.geotasks.issue.fieldblocks.fields.new_edit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.RowState;
import ru.gs.geotasks.issue.capabilities.CapabilityMode;
import ru.gs.geotasks.issue.edit.IFieldEdit;
import ru.gs.geotasks.issue.edit.IssueFieldsManagerEdit;
import ru.gs.geotasks.issue.fieldblocks.ModifiedField;
import ru.gs.geotasks.issue.fieldblocks.UpdateClause;
import ru.gs.geotasks.issue.fieldblocks.media.MediaAdapter;
import ru.gs.geotasks.issue.fieldblocks.media.MediaAdapterForEdit;
import ru.gs.geotasks.issue.fieldblocks.media.MediaAdapterForExtendedEdit;
import ru.gs.geotasks.issue.fieldblocks.templates.GalleryFieldBase;
import ru.gs.geotasks.tables.JFileInfo;
import ru.gs.geotasks.utils.DimenConverter;
import ru.gs.geotasks.utils.dialogs.ErrorDialogs;

public class IssueNewEditGallery extends GalleryFieldBase implements IFieldEdit, MediaAdapterForEdit.DeleteAction {


     /**
      * When true, initView hides new_gallery_image, turns off all-caps on the title, indents it by
      * 13dp and strips the grid's padding.
      */
     boolean editMode;

     /**
      * Holds the most recently started processing task; each accepted result replaces it.
      */
     AsyncTask captureMediaAsyncTask;

     /**
      * Same instance that getAdapter returns; it also carries the create-mode flag, the busy flag
      * and the add-button visibility.
      */
     MediaAdapterForExtendedEdit adapterForExtendedEdit;

     //для лока поля
     View lockLayout;
     /**
      * lockLayout is the overlay shown while the "update" capability is missing; lock receives the
      * click listener and the tags set in initView.
      */
     View lock;

     //запоминаем результаты вызова камеры,
    //а внутрь onActivityResult заходим, только когда новая галерея уже "проинициализировалась" в IssueFieldsManager.
    // так как это _может_ не успеть произойти до самого вызова onActivityResult
    //(в нашем случае, медиа менеджер создается в новой галерее)
    boolean needToCallOnActivityResult = false;
    /**
     * While no result is pending these hold -1, -1 and null.
     */
    int localRequestCode;
    int localResultCode;
    Intent localData;

    public IssueNewEditGallery(IssueFieldsManagerEdit parentManager, boolean editMode) {
        super(parentManager);
        this.editMode = editMode;
    }

    @Override
    protected ViewGroup getCurrentViewGroup(ViewGroup rootView)
    {
          return (ViewGroup)rootView.findViewById(R.id.first_container);
    }

    @Override
    public void updateState(UpdateClause updateClause) {
        super.updateState(updateClause);

        // No original issue means the issue is being created, so the adapter goes into create mode
        // and every capability is allowed; an existing issue is checked normally.
        if (updateClause == UpdateClause.INIT_DATA) {
            adapterForExtendedEdit.setCreateMod(issueFieldsManager.getIssue().getOriginal() == null);
            adapterForExtendedEdit.setTask(issueFieldsManager.getIssue());
            issueFieldsManager.getCapabilityManager().initialize(
                    issueFieldsManager.getIssue(), issueFieldsManager.getIssue().getOriginal() != null ? CapabilityMode.NORMAL : CapabilityMode.ALL_ALLOWED);
        }

        // Only a deferred result is replayed. The replayed call clears the flag, so a later
        // MEDIA_LOADED does not repeat it.
        if (updateClause == UpdateClause.MEDIA_LOADED && needToCallOnActivityResult) {

            //onActivityResult будет вызван из main UI потока, поэтому и вызываем runOnUiThread
            issueFieldsManager.getParentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onActivityResult(localRequestCode, localResultCode, localData);
                }
            });
        }


    }

    @Override
    public void initAdapter() {
        //создаём пустой адаптер, файлы в него добавляются позже
        adapterForExtendedEdit = new MediaAdapterForExtendedEdit(issueFieldsManager,new ArrayList<JFileInfo>(), this);
    }

    @Override
    public MediaAdapter getAdapter() {
        return adapterForExtendedEdit;
    }


    /**
     * Must run before setUIEnabled and setOnLockClickListener, which dereference lockLayout and
     * lock assigned here.
     */
    public View initView(Context context, ViewGroup rootView) {
        View resultView = super.initView(context, rootView);
        lockLayout = resultView.findViewById(R.id.gallery_locked);
        lock = resultView.findViewById(R.id.lock);

        // The tags let the shared lock click listener tell which field was tapped and which
        // capability it needs.
        lock.setTag(R.string.tag_field_name, getFieldName(context.getResources()));
        lock.setTag(R.string.tag_field_capabilities, getRequiredCapabilities());

        if (editMode) {
            resultView.findViewById(R.id.new_gallery_image).setVisibility(View.GONE);

            title.setAllCaps(false);
            title.setPadding((int)DimenConverter.dpToPx(context, 13), 0, 0, 0);

            newGalleryGridView.setPadding(0, 0, 0, 0);
        }

        return resultView;
    }

    @Override
    protected View getRootView(LayoutInflater inflate, ViewGroup rootView) {
          return inflate.inflate(R.layout.new_gallery_resource, rootView, false);
        }

    public String getFieldName(Resources resources) {
        return resources.getString(R.string.attached_files);
    }

    @Override
    public boolean haveHeader() {
        return false;
    }

    @Override
    public void putChanges(List <ModifiedField> list, Resources resources) {
        //пройдём по списку изменённых файлов и установить before и after
        for (JFileInfo fileInfo: issueFieldsManager.getIssue().getChanged().getFiles()) {

            ModifiedField gallery = new ModifiedField(getFieldName(resources));


            if (fileInfo.rowStateOrdinal == RowState.NEED_DELETE.ordinal()) {
                //удален
                gallery.setBefore(fileInfo.getName());
            } else {
                gallery.setAfter(fileInfo.getName());
            }

            list.add(gallery);
        }




        //Главное фото - особый случай, оно может быть по умолчанию (отсутствовать на сервере - id),
        // а может быть загруженное (появляется в списке файлов).
        ModifiedField main = new ModifiedField(MyApp.getInstance().getString(R.string.issue_main_photo));
        // Before is the original main photo id, prefixed with "#id ", when one exists.
        if (issueFieldsManager.getIssue().getOriginal() != null && issueFieldsManager.getIssue().getOriginal().getMainPhotoId() != null)
            main.setBefore("#id " + issueFieldsManager.getIssue().getOriginal().getMainPhotoId());
        // An explicit main photo id on the changed issue wins. Otherwise the entry is added with
        // the name of the changed file flagged isMainPhoto. If neither is present, no main-photo
        // entry is added even when the original had one.
        if (issueFieldsManager.getIssue().getChanged().getMainPhotoId() != null) {
            //если новое главное фото - default
            main.setAfter("#id " + issueFieldsManager.getIssue().getChanged().getMainPhotoId());
                list.add(main);
        } else {
            //если новое главное фото - загруженное
            for (JFileInfo fileInfo : issueFieldsManager.getIssue().getChanged().getFiles()) {
                if (fileInfo.isMainPhoto) {
                    main.setAfter(fileInfo.getName());
                    list.add(main);
                }

            }

        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Cancelled results are dropped before anything is stored, so nothing is deferred for
        // them.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        // Only request codes from 100 to 106 inclusive are handled; any other code is ignored.
        if (requestCode >= 100 && requestCode <= 106) {


            //при первоначальном заходе, мы сюда можем зайти до того, как проинициализировался MediaManager.
            //запоминаем результаты вызова камеры,
            //а внутрь onActivityResult заходим, только когда новая галерея уже "проинициализировалась" в IssueFieldsManager.
            // так как это _может_ не успеть произойти до самого вызова onActivityResult
            if (mediaManager == null) {
                localRequestCode = requestCode;
                localResultCode = resultCode;
                localData = data;

                needToCallOnActivityResult = true;
                return;
            }
            // Pending state is cleared before processing starts, so the same result is not
            // replayed on a later MEDIA_LOADED.
            localRequestCode = -1;
            localResultCode = -1;
            localData = null;
            needToCallOnActivityResult = false;




            captureMediaAsyncTask = new AsyncTask<Void, Void, JFileInfo>(){
                //отмечаем, что файл в обработке
                @Override
                protected void onPreExecute() {
                    // Marks the adapter busy and notifies FILE_PROCESSING_STARTED before the
                    // background work; onPostExecute undoes both before it looks at the result.
                    adapterForExtendedEdit.setFileInProcess(true);
                    issueFieldsManager.notifyHasUpdate(UpdateClause.FILE_PROCESSING_STARTED);
                }

                @Override
                protected JFileInfo doInBackground(Void... params) {
                    // The media manager's processing runs off the UI thread; its result reaches
                    // onPostExecute.
                    return mediaManager.onActivityResult(requestCode, resultCode, data);

                }

                @Override
                protected void onPostExecute(JFileInfo jFileInfo) {
                    super.onPostExecute(jFileInfo);

                    adapterForExtendedEdit.setFileInProcess(false);
                    issueFieldsManager.notifyHasUpdate(UpdateClause.FILE_PROCESSING_ENDED);

                    // There are three outcomes. A file with no errors is added to the issue and
                    // the grid, and may show its information message. A file with errors shows
                    // those errors in a dialog. A null result shows only the generic error.
                    if (jFileInfo != null) {

                        if (jFileInfo.getErrors() == null) {

                            issueFieldsManager.getIssue().addFile(jFileInfo);
                            adapterForExtendedEdit.add(jFileInfo);

                            // Pins the grid's minimum height to its current measured height after
                            // the new item is added.
                            IssueNewEditGallery.this.newGalleryGridView.setMinimumHeight(newGalleryGridView.getMeasuredHeight());
                            //если есть информационное сообщение - показываем
                            if (jFileInfo.getInformationMessage() != null) {
                                Toast.makeText(
                                        issueFieldsManager.getParentActivity(), jFileInfo.getInformationMessage(), Toast.LENGTH_LONG).show();
                            }

                        } else {
                            ErrorDialogs.showDialog(null,
                                    issueFieldsManager.getParentActivity().getString(R.string.media_handling_error_occurred) + "\n" + jFileInfo.getErrors(), false);
                        }

                    } else
                        ErrorDialogs.showDialog(
                                issueFieldsManager.getParentActivity().getString(R.string.media_handling_error_occurred));

                }


            }.execute();
        }


    }

    @Override
    public void setUiStateAllowed(Set<String> missedCapabilities) {
        setUIEnabled(true);
    }

    @Override
    public void setUiStateDenied(Set<String> missedCapabilities) {
        setUIEnabled(false);
    }

    /**
     * Enabled hides the lock overlay and shows the add-photo button; disabled shows the overlay
     * and hides the button.
     */
    public void setUIEnabled(boolean enabled) {
        lockLayout.setVisibility(enabled ? View.GONE : View.VISIBLE);
        adapterForExtendedEdit.setAddPhotoButtonVisibility(enabled);
    }

    @Override
    public void setOnLockClickListener(View.OnClickListener listener) {
        lock.setOnClickListener(listener);
    }

    @Override
    public String getRequiredCapabilities() {
        return "update";
    }

    @Override
    public void deleteFile(JFileInfo fileInfo) {
        // The file leaves the grid at once but not the issue. Its dbId is cleared and it is
        // re-added with NEED_DELETE, the state putChanges reports as a removal.
        adapterForExtendedEdit.remove(fileInfo);

        //отмечаем на удаление
        fileInfo.setDbId(null);
        fileInfo.rowStateOrdinal = RowState.NEED_DELETE.ordinal();
        issueFieldsManager.getIssue().addFile(fileInfo);
    }
}
