/*
 * Holds the shared state for a block of issue fields and fans update notifications out to its list
 * of fields. That state is the issue being shown, the capabilities manager, the parent activity,
 * the issue id and the view container. Subclasses fill iFields in initFields. Callers then set the
 * view container and send INIT_VIEW so each field builds its view, and later send other clauses so
 * each field refreshes itself. The issue is set separately through setIssue and is read by the
 * fields through their manager.
 */
package ru.gs.geotasks.issue.fieldblocks.fields;

import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import java.util.LinkedList;
import java.util.List;

import ru.gs.geotasks.issue.EditableIssue;
import ru.gs.geotasks.issue.browse.IFieldBase;
import ru.gs.geotasks.issue.capabilities.CapabilitiesManager;
import ru.gs.geotasks.issue.fieldblocks.UpdateClause;
import ru.gs.geotasks.utils.exceptions.Exc;

public abstract class IssueFieldsManagerBase<T extends IFieldBase> {
    /**
     * Null until setIssue is called, and canUseIssue checks for that.
     */
    protected EditableIssue mIssue;
    protected CapabilitiesManager capabilitiesManager;
    protected ViewGroup viewContainer;
    private FragmentActivity mParentActivity;
    private Long mIssueId;

    /**
     * Filled by subclasses in initFields; notifyHasUpdate walks it in insertion order, so fields
     * initialise and update in the order they were added.
     */
    protected List<T> iFields = new LinkedList<>();


    public abstract void initFields(Boolean... isShownArr);

    public IssueFieldsManagerBase(FragmentActivity mParentActivity,
                                  CapabilitiesManager capabilityManager,
                                  long mIssueId) {
        this.mParentActivity = mParentActivity;
        this.capabilitiesManager = capabilityManager;
        this.mIssueId = mIssueId;
    }

    /**
     * Notifies all of the fields when some of the data or state is changed.
     * On INIT_VIEW every field initializes its view, otherwise every field updates its state.
     * @param updateClause is type of update
     */
    public void notifyHasUpdate(UpdateClause updateClause) {
        // Any exception from a field ends the loop at once, so fields after the failing one are
        // neither initialised nor updated for this clause. The error is shown as a dialog over the
        // parent activity instead of being passed on.
        try {
            if (updateClause == UpdateClause.INIT_VIEW) {
                for (T iFieldEdit : iFields)
                    initField(iFieldEdit);
            } else {
                for (T iFieldEdit : iFields)
                    iFieldEdit.updateState(updateClause);
            }
        } catch (Exception e) {
            Exc.showErrorDialog(mParentActivity, e);
        }
    }

    protected void initField(T iFieldEdit) {
        // Passes the current viewContainer, so setViewContainer must be called before INIT_VIEW is
        // sent; otherwise the fields receive null.
        iFieldEdit.initView(getParentActivity(), viewContainer);
    }

    public ViewGroup getViewContainer() {
        return viewContainer;
    }

    public void setViewContainer(ViewGroup viewContainer) {
        this.viewContainer = viewContainer;
    }

    public FragmentActivity getParentActivity() {
        return mParentActivity;
    }

    public void setParentActivity(FragmentActivity mParentActivity) {
        this.mParentActivity = mParentActivity;
    }

    public EditableIssue getIssue() {
        return mIssue;
    }

    /**
     * Save object, of type <code>EditableIssue</code>
     * @param issue is object of type <code>EditableIssue</code>
     */
    public void setIssue(EditableIssue issue) {
        mIssue = issue;
    }

    public boolean canUseIssue(){
        // Both conditions must hold: a null issue, or one whose issueReasonablyForWork flag is
        // false, makes this return false.
        return mIssue != null && mIssue.issueReasonablyForWork;
    }

    public CapabilitiesManager getCapabilityManager() {
        return capabilitiesManager;
    }

    public Long getIssueId() {
        return mIssueId;
    }

}
