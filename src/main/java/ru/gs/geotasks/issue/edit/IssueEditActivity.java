/*
 * Hosts the screen that creates a draft issue or edits an existing one, pairing an
 * IssueEditFragment that holds the field data with a one-marker map whose point edits go through
 * IssueMapManager. Intent extras choose new or edit mode, the fragment is built from them and kept
 * by initFragmentForContainer, and nearly every other method reaches the issue through that
 * fragment. Done checks the issue, saves it, then either starts IssuesSenderService online or
 * finishes with a list-refresh result offline. Cancel, and a confirmed back press, discard the
 * changes instead.
 */
package ru.gs.geotasks.issue.edit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannedString;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import ru.gs.geotasks.ApplicationPermission;
import ru.gs.geotasks.IssueMapManager;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.EditableIssue;
import ru.gs.geotasks.issue.fieldblocks.fields.new_edit.AssignedUserFieldEdit;
import ru.gs.geotasks.issues.issues_sender.IssuesSenderService;
import ru.gs.geotasks.map.PointFragment;
import ru.gs.geotasks.map.UniversalMapActivity;
import ru.gs.geotasks.map.map_fragments.BaseMapFragment;
import ru.gs.geotasks.rest.receive.JCustomFieldData;
import ru.gs.geotasks.tables.JCustomField;
import ru.gs.geotasks.tables.JIssuePoint;
import ru.gs.geotasks.tables.JStatus;
import ru.gs.geotasks.utils.CustomActionBarInstaller;
import ru.gs.geotasks.utils.FabricManager;
import ru.gs.geotasks.utils.dialogs.ErrorDialogs;
import ru.gs.geotasks.utils.dialogs.ProgressDialogFragment;
import ru.gs.geotasks.utils.dialogs.UniversalDialogFragment;
import ru.gs.geotasks.utils.exceptions.Exc;

public class IssueEditActivity
        extends UniversalMapActivity< EditableIssue >
        implements IssueMapManager.IssueMapManagerInteraction, PointFragment.OnPointFragmentInteraction< EditableIssue >,
        UniversalDialogFragment.OnDialogDoneListener {
    /**
     * Request code whose results onActivityResult does not pass on to the fragment or the map
     * manager.
     */
    public static final int ISSUE_ACTIVITY_REQUEST_CODE = 310;

    /**
     * Boolean result extra, set to true when the calling screen should reload its issue list after
     * this one closes.
     */
    public static final String UPDATE_LIST_AFTER_EXIT = "update_list_after_exit";
    private IssueEditFragment mIssueEditFragment;
    /**
     * Intent for a new issue: draftId becomes the issue id, is_new is true and userId is passed on
     * as the assigned user to preset.
     */
    public static Intent getIntent(Context context, long draftId, long userId) {
        Intent intent = new Intent(context, IssueEditActivity.class);
        intent.putExtra("is_new", true);
        intent.putExtra("issue_id", draftId);
        intent.putExtra("assigned_user_id", userId);
        return intent;
    }

    /**
     * Intent for editing an existing issue; since is_new and assigned_user_id are absent, onCreate
     * reads them as false and 0.
     */
    public static Intent getIntent(Context context, long issueId) {
        Intent intent = new Intent(context, IssueEditActivity.class);
        intent.putExtra("issue_id", issueId);
        return intent;
    }

    long issueId;
    long assignedUserId;
    boolean isNew;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate, so if the base class asks
        // getFragmentForContainer for the fragment while it is being created, the three fields
        // already hold the intent values.
        issueId = getIntent().getLongExtra("issue_id", 0);
        assignedUserId = getIntent().getLongExtra("assigned_user_id", 0);
        isNew = getIntent().getBooleanExtra("is_new", false);
        super.onCreate(savedInstanceState);
        mMapManager = new IssueMapManager(this, this);
        mPushForCurrentIssueReceiver = new PushForCurrentIssueReceiver();
        if (getSupportActionBar() != null) {
            // In new mode the two action-bar buttons read as create and delete, otherwise as done
            // and cancel; both keep the same listeners.
            CustomActionBarInstaller.installCustomActionBar(
                    getSupportActionBar(),
                    getDoneBtnOnClickListener(),
                    getCancelBtnOnClickListener(),
                    isNew ? getString(R.string.create_action) : getString(R.string.done),
                    isNew ? getString(R.string.delete_action) : getString(R.string.cancel)
            );
        }
        // An error stored by the sender service for this issue is shown once and then removed, so
        // reopening the screen does not show it again.
        if (IssuesSenderService.catchedErrors.containsKey(issueId)) {
            Exc.showErrorDialog(this, IssuesSenderService.catchedErrors.get(issueId), getString(R.string.issues_send_errors_occurred));
            IssuesSenderService.catchedErrors.remove(issueId);
        }
    }

    private View.OnClickListener getDoneBtnOnClickListener() {
        return v -> {
            Log.d("data_saving", "actionbar_done");
            // Saving needs a completely downloaded issue and the fragment's consent; otherwise the
            // user is only asked to wait.
            if (canEditIssue() && mIssueEditFragment.canSendIssue()) {
                if (mIssueEditFragment.hasUpdates()){
                    // An original assigned user, customer or type that is now deleted must be
                    // replaced before saving, so this blocks the save with an error dialog.
                    if (existDeletedValues()){
                        ErrorDialogs.showDialog(getString(R.string.error_catched), getString(R.string.necessary_to_choose_new_value), false);
                    } else {
                        // Filled by deletedCustomFieldsExists with only the custom fields that are
                        // still alive; it must start empty because that method compares its size
                        // with the issue's field count.
                        Map<String, JCustomFieldData> customFieldsForSend = new HashMap<>();
                        if (deletedCustomFieldsExists(customFieldsForSend)){
                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this, R.style.AlertDialogStyle);
                            builder.setMessage(R.string.warning_about_deleted_custom_fields);
                            // On confirmation the issue's custom fields are replaced by the
                            // filtered map, so values of deleted fields are left out; a JSON
                            // failure is only printed and saving still goes on.
                            builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                                try {
                                    mIssueEditFragment.getIssue().setCustomFields(customFieldsForSend);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                actionsDoneBtnIfIssueDataIsCorrect();
                            });
                            builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                                dialog.dismiss();
                            })
                            .create().show();
                        } else actionsDoneBtnIfIssueDataIsCorrect();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.changes_dont_exist), Toast.LENGTH_SHORT).show();
                }
            } else showWaitMessage();
        };
    }

    /**
     * Runs only after all checks in the done listener have passed: it stores the fragment data and
     * records a create or edit metric before choosing between sending now and leaving.
     */
    private void actionsDoneBtnIfIssueDataIsCorrect (){
        mIssueEditFragment.saveData();
        FabricManager.sendMetric(isNew ? "Task create" : "Task edit");
        if (MyApp.getInstance().isNetworkStateOnline()) {
            ProgressDialogFragment.showProgressDialog(getSupportFragmentManager(), getString(R.string.data_sync));
            // For a new issue the access state is switched to false before sending, the opposite
            // of the true value the downloader sets when it loads a draft.
            if (isNew) IssuesSenderService.changeIssueAccessState(mIssueEditFragment.getIssue().getIssueId(), false);
            // The second argument is true when the issue has no original version; unlike the
            // offline branch, nothing here finishes the activity.
            MyApp.getInstance().startService(IssuesSenderService.getIntentForOneIssue(
                    mIssueEditFragment.getIssue().getIssueId(), mIssueEditFragment.getIssue().getOriginal() == null));
        } else {
            setNeedUpdateListAndExit();
        }
    }

    /**
     * True only for an issue without an original version whose changed data has no customer.
     */
    private boolean isCustomerEmpty() {
        return mIssueEditFragment.getIssue().getOriginal() == null && mIssueEditFragment.getIssue().getChanged().getCustomer() == null;

    }
    /**
     * Copies into mapForSend every filled custom field that does not match, by field id, a field
     * marked deleted in JCustomField.getCustomFieldsByCircle(), and reports whether anything was
     * dropped.
     */
    public boolean deletedCustomFieldsExists (Map < String, JCustomFieldData > mapForSend) {
        boolean result = false;
        //Получаем список кастомных полей, которые остались после случившихся на сервере изменений
        List<JCustomField> customFieldsListFromDb = JCustomField.getCustomFieldsByCircle();
        Map<String, JCustomFieldData> customFieldsInIssue;
        try {
            customFieldsInIssue = mIssueEditFragment.getIssue().getChanged().getCustomFields();
            if (customFieldsInIssue!= null && !customFieldsInIssue.isEmpty()) {
                //проходимся по всем заполненным кастомным полям
                for (Map.Entry<String, JCustomFieldData> entry : customFieldsInIssue.entrySet()) {
                    boolean fildIsDeleted = false;
                    for (JCustomField customField: customFieldsListFromDb){
                        if (customField.getId() == entry.getValue().getFieldId() && customField.isDeleted()){
                            fildIsDeleted = true;
                        }
                    }
                    //удалённые пропускаем, не удалённые - в список для отправки
                    if (!fildIsDeleted){
                        mapForSend.put(entry.getKey(), entry.getValue());
                    }
                }
                // Any dropped entry makes the sizes differ: three filled fields with one of them
                // deleted give a map of two and a true result.
                if (mapForSend.size() != customFieldsInIssue.size()) {
                    result = true;
                }
            }
        } catch (JSONException e) {
        }
        // Null or empty custom fields, or a JSON failure while reading them, give false.
        return result;
    }
    /**
     * True when the original issue had an assigned user, customer or type that is now marked
     * deleted and the changed data has no value in its place; an issue without an original version
     * always gives false.
     */
    public boolean existDeletedValues(){
        return (mIssueEditFragment.getIssue().getOriginal() != null && mIssueEditFragment.getIssue().getOriginal().getAssignedUser() != null &&
                mIssueEditFragment.getIssue().getOriginal().getAssignedUser().isDeleted() &&
                mIssueEditFragment.getIssue().getChanged().getAssignedUser() == null) ||
                (mIssueEditFragment.getIssue().getOriginal() != null && mIssueEditFragment.getIssue().getOriginal().getCustomer() != null &&
                        mIssueEditFragment.getIssue().getOriginal().getCustomer().isDeleted() &&
                        mIssueEditFragment.getIssue().getChanged().getCustomer() == null) ||
                (mIssueEditFragment.getIssue().getOriginal() != null && mIssueEditFragment.getIssue().getOriginal().getType() != null &&
                (mIssueEditFragment.getIssue().getOriginal().getType().isDeleted() && mIssueEditFragment.getIssue().getChanged().getType() == null)
                );
    }
    /**
     * A new issue is also closed with RESULT_OK and the refresh flag, because its draft changes
     * the caller's list whether it was saved or deleted.
     */
    private void setNeedUpdateListAndExit() {
        Log.d("data_saving", "setNeedUpdateListAndExit");
        if (isNew)
            IssuesSenderService.changeIssueAccessState(mIssueEditFragment.getIssue().getIssueId(), false);
        setResult(RESULT_OK, new Intent().putExtra(UPDATE_LIST_AFTER_EXIT, true));
        finish();
    }

    private View.OnClickListener getCancelBtnOnClickListener() {
        return v -> deleteChangesAndExit();
    }

    /**
     * Changed data is discarded first; an edited issue then finishes without a result, while a new
     * one asks the caller to refresh its list.
     */
    public void deleteChangesAndExit() {
        Log.d("data_saving", "deleteChangesAndExit");
        mIssueEditFragment.deleteChangedData();
        if (isNew) {
            setNeedUpdateListAndExit();
        } else {
            finish();
        }
    }

    /**
     * The fragment is built from the mode and ids read in onCreate.
     */
    @Override
    public Fragment getFragmentForContainer() {
        return IssueEditFragment.newInstance(issueId, assignedUserId, isNew);
    }

    /**
     * Keeps the fragment that every other method reaches the issue through, so those methods need
     * this call to have happened first.
     */
    @Override
    public void initFragmentForContainer(Fragment fragment) {
        mIssueEditFragment = (IssueEditFragment) fragment;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for ISSUE_ACTIVITY_REQUEST_CODE stop here; every other result goes to the
        // fragment and then to the map manager.
        if (requestCode != ISSUE_ACTIVITY_REQUEST_CODE) {
            mIssueEditFragment.onActivityResult(requestCode, resultCode, data);
            mMapManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Without changes back behaves as usual; with changes it only closes after the user
        // confirms discarding them.
        if (mIssueEditFragment.changesExist()) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this, R.style.AlertDialogStyle);
            builder.setMessage(getString(R.string.changes_removing_question))
                    .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                        deleteChangesAndExit();
                    })
                    .setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                        dialog.dismiss();
                    }).create().show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void setContentTitle() {
    }

    @Override
    public void onMapPointSet(JIssuePoint issuePoint) {
        // The point is stored even when null, but the marker moves only for a real point; the
        // fragment refreshes its point view in both cases.
        mIssueEditFragment.getIssue().setPoint(issuePoint);
        if (issuePoint != null) changeMarkerPosition(mIssueEditFragment.getIssue());
        mIssueEditFragment.setupPoint();
    }

    @Override
    public boolean isIssueCompletelyDownloaded() {
        return mIssueEditFragment.isIssueCompletelyDownloaded();
    }

    @Override
    public JIssuePoint getIssuePoint() {
        return mIssueEditFragment.issueFieldsManagerEdit.getIssue().getPoint();
    }

    @Override
    public void changeMarkerPosition(EditableIssue item) {
        // With no marker on the map yet, the marker is created from a one-item list; afterwards
        // the existing marker is moved.
        if (oneMarkerMapFragment.getVisibleMarkers().isEmpty()) {
            addItemToMap();
        } else {
            oneMarkerMapFragment.changeMarkerPosition(item);
        }
    }

    /**
     * Builds a one-item list holding the fragment's issue and hands it to the map as its marker
     * data.
     */
    private void addItemToMap() {
        List items = new LinkedList();
        EditableIssue issue = (EditableIssue)mIssueEditFragment.issueFieldsManagerEdit.getIssue();
        items.add(issue);
        oneMarkerMapFragment.setMarkersData(items);
    }

    private IssueMapManager mMapManager;
    @Override
    public void onDialogDone(Intent outputResult) {
        // A dialog result is handled as if the assigned-user field had got RESULT_OK from an
        // activity.
        mIssueEditFragment.onActivityResult(AssignedUserFieldEdit.ASSIGNED_USER_FIELD_REQUEST_CODE, RESULT_OK, outputResult);
    }

    /**
     * Falls back to a placeholder text when the issue has no point or its point has no address.
     */
    @Override
    public String getAddress() {
        return mIssueEditFragment.issueFieldsManagerEdit.getIssue().getPoint() != null &&
                mIssueEditFragment.issueFieldsManagerEdit.getIssue().getPoint().address != null ?
                mIssueEditFragment.issueFieldsManagerEdit.getIssue().getPoint().address :
                getString(R.string.issue_has_not_address);
    }

    @Override
    public String getTextForNoCoordinateView() {
        return getString(R.string.issue_no_point_text_new);
    }

    @Override
    public View.OnClickListener getOnClickListenerForNoCoordinateTextView() {
        return v -> {
            // Tapping the no-coordinate text passes null to the map manager's click handler
            // instead of a map position.
            mMapManager.onMapClick(null);
        };
    }

    @Override
    public void setMap(GoogleMap googleMap) {
        mMapManager.setMap(googleMap);
    }

    @Override
    public String getTextForHotMapActionView() {
        return getString(R.string.use_my_location);
    }

    @Override
    public boolean isHotMapActionEnable() {
        // The use-my-location action is offered only when a new issue is being created.
        return isNew;
    }

    private void setUpMyLocation() {
        oneMarkerMapFragment.getMapAsync(googleMap -> {
            if (googleMap != null) {
                // Relies on the last location the app knows of; if there is none, only a toast is
                // shown and the point stays unchanged.
                Location loc = MyApp.getLastKnownLocation();
                if (loc == null) {
                    Toast.makeText(this, getString(R.string.coordinate_are_unknown), Toast.LENGTH_SHORT).show();
                } else {
                    mMapManager.setPoint(new LatLng(loc.getLatitude(), loc.getLongitude()), null, BaseMapFragment.DEFAULT_ZOOM, true);
                }
            }
        });
    }

    @Override
    public void runHotMapAction() {
        // With location permission already granted, the point is set at once; otherwise the
        // permission is requested first, with no rationale shown.
        if (ApplicationPermission.LocationPermission.isAllowed()) {
            setUpMyLocation();
        } else {
            invokeWithPermissions(new PermissionCallbackObject() {
                @Override
                public ApplicationPermission getNeedingPermission() {
                    return ApplicationPermission.LocationPermission;
                }

                @Override
                public void permissionSuccessCallback() {
                    // After the permission is granted, the map's my-location layer is turned on
                    // before the point is set.
                    oneMarkerMapFragment.getMapAsync(googleMap -> googleMap.setMyLocationEnabled(true));
                    setUpMyLocation();
                }
            }, RationaleType.NoRationale);
        }
    }

    /**
     * Created in onCreate; it is registered in onResume and unregistered in onPause, so it only
     * reacts while the screen is in the foreground.
     */
    private PushForCurrentIssueReceiver mPushForCurrentIssueReceiver;

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the key on pause pairs with storing the issue id on resume, so the preference
        // marks which issue is open only while this screen is visible.
        MyApp.getInstance().getDefaultPreferences().edit().remove("in_issue_browse").commit();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPushForCurrentIssueReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApp.getInstance().getDefaultPreferences().edit().putLong("in_issue_browse", issueId).commit();
        // Pushes about this issue arrive as a local broadcast and are shown as a snackbar.
        LocalBroadcastManager.getInstance(this).registerReceiver(mPushForCurrentIssueReceiver, new IntentFilter("push_for_current_issue_was_received"));
    }

    @Override
    public void showDetail(EditableIssue item) {
        // A user with permission opens the marker editor; anyone else gets a cancelable dialog
        // explaining why the point is locked.
        if (checkPermissionForPointEditing()) {
            mMapManager.openMarkerEditor();
        } else {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this, R.style.AlertDialogStyle);
            builder
                    .setTitle(String.format(getString(R.string.field_not_edit), getString(R.string.issue_point)))
                    .setMessage(getLockMessage());
            builder.setCancelable(true);
            builder.create().show();
        }
    }

    @Override
    public boolean checkPermissionForPointEditing() {
        return mIssueEditFragment.checkPermissionForPointEditing();
    }

    @Override
    public SpannedString getLockMessage() {
        return mIssueEditFragment.getLockMessage();
    }

    @Override
    public MarkerOptions getMarkerOptions(EditableIssue item) {
        // No point means no marker; the icon follows the status id, or the default icon when there
        // is no status.
        return item.getPoint() != null ?
                new MarkerOptions().position(item.getPoint().getLatLng())
                        .icon(item.getStatus() != null ? JStatus.getIcon(item.getStatus().id, false) : JStatus.getDefaultIcon())
                : null;
    }

    @Override
    public Long getItemId(EditableIssue item) {
        return item.getIssueId();
    }

    @Override
    public boolean needInitializeLocationLayerInTheBeginning() {
        return true;
    }

    @Override
    public void setMarkersData(List data) {
        oneMarkerMapFragment.setMarkersData(data);
    }

    public void showWaitMessage () {
        Toast.makeText(IssueEditActivity.this, getString(R.string.wait_until_loading_finished), Toast.LENGTH_SHORT).show();
    }

    /**
     * The issue counts as editable only once it exists and has been completely downloaded.
     */
    public boolean canEditIssue () {
        return mIssueEditFragment.issueFieldsManagerEdit.getIssue() != null && mIssueEditFragment.issueFieldsManagerEdit.getIssue().isCompletelyDownloaded;
    }

    public class PushForCurrentIssueReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only tells the user that the issue has changed; the shown data is not reloaded here.
            Snackbar.make(findViewById(R.id.sv_container), getString(R.string.changes_exist_snackbar), Snackbar.LENGTH_SHORT).show();
        }
    }
}
