/*
 * Edits the issue's assigned user as a clickable name that opens a user-picker dialog fragment.
 * updateState refills the label through fillViews, records the issue's map point and rebuilds the
 * picker through updateIntent, so the picker exists only after one of the handled update clauses
 * or a picker result; until then a click only shows a wait message. The user picked in the dialog
 * comes back by id through onActivityResult and is written into the issue before the views are
 * refilled. putChanges adds a before/after entry to the change report when a user is set.
 */
package ru.gs.geotasks.issue.fieldblocks.fields.new_edit;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.edit.IssueFieldsManagerEdit;
import ru.gs.geotasks.issue.fieldblocks.ModifiedField;
import ru.gs.geotasks.issue.fieldblocks.ObservableFieldEdit;
import ru.gs.geotasks.issue.fieldblocks.SpinnersValues;
import ru.gs.geotasks.issue.fieldblocks.UpdateClause;
import ru.gs.geotasks.tables.JUser;
import ru.gs.geotasks.users.AssignedUsersListFragment;
import ru.gs.geotasks.users.WrappedUser;

public class AssignedUserFieldEdit extends ObservableFieldEdit implements View.OnClickListener {

    View rootView;
    TextView userFio;
    WrappedUser wrappedUser;
    AssignedUsersListFragment assignedUsersListFragment;
    Context context;
    boolean haveHeader;
    LatLng issuePoint;
    /**
     * Request code matched in onActivityResult to recognise the picker's result.
     */
    public static int ASSIGNED_USER_FIELD_REQUEST_CODE = 110;


    public AssignedUserFieldEdit(IssueFieldsManagerEdit parentManager, boolean isEdit) {
        super(parentManager);
        this.haveHeader = isEdit;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 0 is Activity.RESULT_CANCELED, so a dismissed picker leaves the issue
        // unchanged.
        if (resultCode == 0) {
            return;
        }
        if (requestCode == ASSIGNED_USER_FIELD_REQUEST_CODE) {
            // The id extra defaults to 0 when absent, and whatever user the lookup returns,
            // including null, replaces the assigned user.
            getIssue().setAssignedUser(JUser.getUserById(data.getLongExtra(AssignedUsersListFragment.USER_ID, 0)));
            if (getIssue().getAssignedUser() != null) {
                deletedItemInformationText.setVisibility(View.GONE);
                wrappedUser = new WrappedUser(getIssue().getAssignedUser());
            } else wrappedUser = null;
            // The picker is rebuilt so it opens preselected on the new user; fillViews then
            // refills the label and falls back to the account's user when the lookup gave null.
            updateIntent();
            fillViews();
        }

    }

    /**
     * Only the first_container child of the block layout hosts this field, so the parent setup is
     * handed that subview.
     */
    @Override
    public View initView(Context context, ViewGroup llFieldView) {
        ViewGroup part = (ViewGroup) llFieldView.findViewById(R.id.first_container);
        return super.initView(context, part);
    }

    @Override
    public View getBlockPartView(Context context, ViewGroup parent) {
        // The context is kept for string lookups and for onClick, which casts it to
        // AppCompatActivity to reach the fragment manager.
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(R.layout.assigned_user_layout, parent, false);
        userFio = (TextView) rootView.findViewById(R.id.fio);
        userFio.setOnClickListener(this);
        return rootView;
    }

    /**
     * With no assigned user, the signed-in account's user becomes the default. A deleted user
     * leaves the prompt text in the label and shows that user's name with a deleted-from-system
     * suffix, and wrappedUser is not updated; otherwise the user's name is shown.
     */
    public void fillViews() {
        if (getIssue().getAssignedUser() == null
                ) {
            getIssue().setAssignedUser(JUser.getUserById(MyApp.getAccount().id));
        }
        if (getIssue().getAssignedUser().isDeleted()) {
            userFio.setText(context.getString(R.string.choose_user));
            deletedItemInformationText.setVisibility(View.VISIBLE);
            deletedItemInformationText.setText(getIssue().getAssignedUser().getName() + context.getString(R.string.deleted_from_system));
        } else {
            deletedItemInformationText.setVisibility(View.GONE);
            wrappedUser = new WrappedUser(getIssue().getAssignedUser());
            userFio.setText(wrappedUser.getUser().getName());

        }
    }

    /**
     * Despite the name, no Intent is built: this creates the picker fragment from the current user
     * id (0 when none) and the issue coordinates (0, 0 when no point is known). The last argument
     * evaluates to the negation of haveHeader, e.g. false when the field has a header.
     */
    private void updateIntent() {
        if (issuePoint != null) {
            if (getIssue().getAssignedUser() != null) {

                assignedUsersListFragment = AssignedUsersListFragment.newInstance(
                        getIssue().getAssignedUser().id, issuePoint.latitude, issuePoint.longitude, haveHeader() ? !haveHeader() : true);

            } else {
                assignedUsersListFragment = AssignedUsersListFragment.newInstance(0, issuePoint.latitude, issuePoint.longitude, haveHeader() ? !haveHeader() : true);
            }
        } else {
            if (getIssue().getAssignedUser() != null) {
                assignedUsersListFragment = AssignedUsersListFragment.newInstance(getIssue().getAssignedUser().id, 0, 0, haveHeader() ? !haveHeader() : true);

            } else {
                assignedUsersListFragment = AssignedUsersListFragment.newInstance(0, 0, 0, haveHeader() ? !haveHeader() : true);
            }
        }
    }

    @Override
    public boolean haveHeader() {
        return haveHeader;
    }

    @Override
    public String getRequiredCapabilities() {
        return "update_assigned_user";
    }

    /**
     * The old name is recorded only when an original exists and its user id is not the UNSELECTED
     * index. The entry is added only when the changed user is set and not UNSELECTED, so clearing
     * the user adds nothing to the report.
     */
    @Override
    public void putChanges(List<ModifiedField> report, Resources resources) {
        JUser userBefore = null;
        if (getIssue().getOriginal() != null) userBefore = getIssue().getOriginal().getAssignedUser();
        JUser userAfter = getIssue().getChanged().getAssignedUser();
        ModifiedField field = new ModifiedField(getFieldName(resources));
        if (userBefore != null && userBefore.getId() != SpinnersValues.UNSELECTED.getIndex())
            field.setBefore(userBefore.getName());
        if (userAfter != null && userAfter.getId() != SpinnersValues.UNSELECTED.getIndex()) {
            field.setAfter(userAfter.getName());
            report.add(field);
        }
    }

    @Override
    public String getFieldName(Resources resources) {
        return resources.getString(R.string.news_assigned_user);
    }


    @Override
    public void updateState(UpdateClause updateClause) {
        // The INIT_DATA, ASSIGN_DEP and MAP_POINT clauses each refresh the label and rebuild the
        // picker; every other clause is ignored.
        if (updateClause == UpdateClause.INIT_DATA || updateClause == UpdateClause.ASSIGN_DEP || updateClause == UpdateClause.MAP_POINT) {
            fillViews();
            // The point is captured before updateIntent so the picker is built with the new
            // coordinates; a missing point keeps the previously captured one.
            if (getIssue().getPoint() != null) {
                issuePoint = getIssue().getPoint().getLatLng();
            }

            updateIntent();

        }

    }

    @Override
    public void onClick(View v) {
        if (assignedUsersListFragment != null) {
            FragmentManager manager = ((AppCompatActivity) context).getSupportFragmentManager();
            // The tag check keeps a second tap from stacking another copy of the dialog while one
            // is showing.
            if (manager.findFragmentByTag("assigned_user_field") == null)
                assignedUsersListFragment.show(manager, "assigned_user_field");
        } else {
            Toast.makeText(context, context.getString(R.string.wait_until_loading_finished), Toast.LENGTH_SHORT).show();
        }
    }
}
