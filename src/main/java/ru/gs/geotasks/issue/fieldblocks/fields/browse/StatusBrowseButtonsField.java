/*
 * Shows two floating buttons that move an issue back or forward through its configured status
 * actions. On INIT_DATA or STATUS_CHANGED, updateState checks the "update_status_by_action"
 * capability against the current issue. If it passes, each button is set from the matching
 * negative or positive JStatusAction for the current status; if not, both buttons are hidden.
 * initView must run before updateState, because it looks up the buttons that updateState
 * configures. A click starts the status-change comment screen, but only once the issue has fully
 * downloaded.
 */
package ru.gs.geotasks.issue.fieldblocks.fields.browse;

import android.content.Context;
import android.content.res.Resources;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.ViewGroup;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.util.List;

import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.browse.IFieldBase;
import ru.gs.geotasks.issue.browse.IssueFieldsManagerBrowse;
import ru.gs.geotasks.issue.capabilities.CapabilitiesManager;
import ru.gs.geotasks.issue.capabilities.CapabilityMode;
import ru.gs.geotasks.issue.commentMediaAddition.IssueCommentsMediaActivity;
import ru.gs.geotasks.issue.fieldblocks.ModifiedField;
import ru.gs.geotasks.issue.fieldblocks.UpdateClause;
import ru.gs.geotasks.tables.JStatus;
import ru.gs.geotasks.tables.JStatusAction;

public class StatusBrowseButtonsField implements IFieldBase {

    private IssueFieldsManagerBrowse mParentManager;
    private CapabilitiesManager mCapabilityManager;

    /**
     * Every JStatusAction record. It is loaded on the first initData call and then reused for all
     * later status changes.
     */
    List<JStatusAction> statusList;

    FloatingActionButton previousStatusButton;
    FloatingActionButton nextStatusButton;
    /**
     * Kept from initView so the click listener can find the add-comment menu and anchor its
     * Snackbar.
     */
    ViewGroup viewContainer;

    public StatusBrowseButtonsField(IssueFieldsManagerBrowse parentManager) {
        this.mParentManager = parentManager;
        mCapabilityManager = new CapabilitiesManager();
    }

    @Override
    public View initView(Context context, ViewGroup viewContainer) {
        // The buttons are looked up in the container passed in, not inflated here, which is why
        // the method returns null.
        previousStatusButton = (FloatingActionButton) viewContainer.findViewById(R.id.previous_status_button);
        nextStatusButton = (FloatingActionButton) viewContainer.findViewById(R.id.next_status_button);

        previousStatusButton.setIconDrawable(mParentManager.getParentActivity().getResources()
                .getDrawable(R.drawable.ic_chevron_left_white_48dp));
        nextStatusButton.setIconDrawable(mParentManager.getParentActivity().getResources()
                .getDrawable(R.drawable.ic_chevron_right_white_48dp));

        this.viewContainer = viewContainer;
        return null;
    }

    @Override
    public String getFieldName(Resources resources) {
        return resources.getString(R.string.issue_status);
    }

    public String[] getRequiredCapabilities() {
        return new String[]{"update_status_by_action"};
    }

    @Override
    public void putChanges(List<ModifiedField> modifiedFields, Resources resources) {
        //nothing to do
    }

    @Override
    public void updateState(UpdateClause updateClause) {
        if (updateClause == UpdateClause.INIT_DATA || updateClause == UpdateClause.STATUS_CHANGED) {
            // The capability manager is re-initialized on each qualifying update, so the
            // permission check is made against the issue as it is at that moment.
            mCapabilityManager.initialize(mParentManager.getIssue(), CapabilityMode.NORMAL);
            if (mCapabilityManager.checkPermissions(getRequiredCapabilities())) {
                //Действия для просмотра
                initData();
            } else{
                previousStatusButton.setVisibility(View.GONE);
                nextStatusButton.setVisibility(View.GONE);
            }
        }
    }

    public void initData() {
        if (statusList == null) {
            statusList = JStatusAction.listAll(JStatusAction.class);
        }

        initTextAndButtons(mParentManager.getIssue().getStatus());
    }

    private void initTextAndButtons(JStatus currentStatus) {
        JStatusAction status;

        // The negative action drives the previous (left) button and the positive action drives the
        // next (right) button. A button with no matching action for the current status is hidden.
        status = getNegativeActionByStatusId(currentStatus.id);
        if (status != null) {
            previousStatusButton.setTitle(status.action);
            // The listener is bound to the action's target status id, not to the current status.
            previousStatusButton.setOnClickListener(new StatusChangeButtonClickListener(status.statusToId));
            previousStatusButton.setVisibility(View.VISIBLE);
        } else {
            previousStatusButton.setVisibility(View.GONE);
        }

        status = getPositiveActionByStatusId(currentStatus.id);
        if (status != null) {
            nextStatusButton.setTitle(status.action);
            nextStatusButton.setOnClickListener(new StatusChangeButtonClickListener(status.statusToId));
            nextStatusButton.setVisibility(View.VISIBLE);
        } else {
            nextStatusButton.setVisibility(View.GONE);
        }
    }

    /**
     * Scans the whole list without stopping. If several positive actions share the status id, the
     * last one in list order is returned. Returns null when none match.
     */
    private JStatusAction getPositiveActionByStatusId(long id) {
        JStatusAction status = null;
        for (JStatusAction item : statusList) {
            if (item.statusId == id && item.isPositive) {
                status = item;
            }
        }
        return status;
    }

    /**
     * Mirror of the positive lookup for actions with isPositive false. The last match wins, and
     * the result is null when there is none.
     */
    private JStatusAction getNegativeActionByStatusId(long id) {
        JStatusAction status = null;
        for (JStatusAction item : statusList) {
            if (item.statusId == id && !item.isPositive) {
                status = item;
            }
        }
        return status;
    }

    /**
     * One instance per button, each fixed to the target status chosen when the buttons were last
     * initialized.
     */
    private class StatusChangeButtonClickListener implements View.OnClickListener {

        long statusId;

        public StatusChangeButtonClickListener(long statusId) {
            this.statusId = statusId;
        }

        @Override
        public void onClick(View v) {
            // A status change starts only when the issue exists and is completely downloaded.
            // Otherwise a long Snackbar asks the user to wait.
            if(mParentManager.getIssue() != null && mParentManager.getIssue().isCompletelyDownloaded) {
                ((FloatingActionsMenu) viewContainer.findViewById(R.id.issue_browse_status_buttons_add_comment_menu)).collapseImmediately();
                // Passes the issue id, the current status id and the target status id. The result
                // returns to the parent activity with request code 10.
                mParentManager.getParentActivity().startActivityForResult(IssueCommentsMediaActivity.getIntentForStatusChange(
                        mParentManager.getParentActivity(),
                        mParentManager.getIssue().getIssueId(),
                        mParentManager.getIssue().getStatus().id,
                        statusId),
                        10);
            }
            else{
                Snackbar.make(viewContainer, mParentManager.getParentActivity()
                        .getString(R.string.wait_until_loading_finished), Snackbar.LENGTH_LONG
                ).show();
            }
        }
    }
}
