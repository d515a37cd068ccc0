/*
 * Shows the issue's assigned user, with the user icon and name in the body and the issue status
 * name as the title. The title is coloured by status and by whether the assignment end time has
 * passed. It reads the issue through the browse manager inherited from UserBrowseField, fills the
 * views on INIT_DATA and opens the user's screen on click once the issue is fully downloaded.
 * putChanges reports the assigned user as a modified field by comparing the original issue with
 * the changed one.
 */
package ru.gs.geotasks.issue.fieldblocks.fields.browse;

import android.content.res.Resources;
import android.view.View;

import java.util.List;

import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.browse.IssueFieldsManagerBrowse;
import ru.gs.geotasks.issue.fieldblocks.ModifiedField;
import ru.gs.geotasks.issue.fieldblocks.SpinnersValues;
import ru.gs.geotasks.issue.fieldblocks.UpdateClause;
import ru.gs.geotasks.issue.fieldblocks.templates.UserBrowseField;
import ru.gs.geotasks.tables.JStatus;
import ru.gs.geotasks.tables.JUser;
import ru.gs.geotasks.user.UserActivity;
import ru.gs.geotasks.utils.StatusOptions;

/**
 * this class's task is to show user, who is assigned for this task
 */
public class AssignedUserBrowseField extends UserBrowseField {
    public AssignedUserBrowseField(IssueFieldsManagerBrowse parentManager) {
        super(parentManager);
    }

    @Override
    protected void tuneViews() {
        super.tuneViews();
        // Runs after the base setup, so the extra image container ends up visible whatever the
        // base template set.
        additionalImageViewContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void putChanges(List<ModifiedField> modifiedFields, Resources res) {
        // A new issue has no original, and in that case the before value stays unset.
        JUser originalAssignedUser = getIssue().getOriginal() == null ? null : getIssue().getOriginal().getAssignedUser();
        JUser changedAssignedUser = getIssue().getChanged().getAssignedUser();
        ModifiedField modifiedField = new ModifiedField(getFieldName(res));
        // A user whose id equals the UNSELECTED spinner index counts as no user, so no before name
        // is recorded for it.
        if (originalAssignedUser != null && originalAssignedUser.getId() != SpinnersValues.UNSELECTED.getIndex())
            modifiedField.setBefore(originalAssignedUser.getName());
        // The field is reported only when the changed issue has a real assigned user. Clearing the
        // user or leaving it unselected adds nothing, even if the original had one.
        if (changedAssignedUser != null && changedAssignedUser.getId() != SpinnersValues.UNSELECTED.getIndex()) {
            modifiedField.setAfter(changedAssignedUser.getName());
            modifiedFields.add(modifiedField);
        }
    }

    @Override
    public String getFieldName(Resources res) {
        return res.getString(R.string.news_assigned_user);
    }

    @Override
    public void updateState(UpdateClause updateClause) {
        if (updateClause == UpdateClause.INIT_DATA) {
            if (getIssue().getAssignedUser() != null)
                bodyTextView.setText(getIssue().getAssignedUser().getName());
            else
                bodyTextView.setText(context.getString(R.string.user_name_unknown));
            StatusOptions.setIconForUser(leftImageView, getIssue().getAssignedUser(), false);
            JStatus status = getIssue().getStatus();
            titleTextView.setText(status.getName());
            // The last argument is an overdue flag: with assignedDateTo at 1000 ms and the clock
            // at 1500 ms it is true, and the colour helper receives it alongside the status.
            titleTextView.setTextColor(JStatus.getStatusColorForIssue(parentManager.getParentActivity(),
                    status,
                    System.currentTimeMillis() > getIssue().getAssignedDateTo()
            ));
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks before the full issue is downloaded are ignored.
        if (getIssue() != null && getIssue().isCompletelyDownloaded) {
            context.startActivity(UserActivity.getIntent(context, getIssue().getAssignedUser()));
        }
    }
}
