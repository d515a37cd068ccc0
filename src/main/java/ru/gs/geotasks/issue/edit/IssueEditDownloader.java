/*
 * Background loader that prepares an EditableIssue for the edit screen in one of two modes. In
 * edit mode and online, it refreshes the temporary dictionaries before running the base load, and
 * collects every exception into the returned list instead of throwing it. The new issue comes from
 * initializeIssue, and actionsAfterIssueInitializing then marks a new draft's access state,
 * presets its assigned user and sets up capabilities.
 */
package ru.gs.geotasks.issue.edit;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.issue.EditableIssue;
import ru.gs.geotasks.issue.browse.IssueBaseDownloader;
import ru.gs.geotasks.issue.capabilities.CapabilitiesManager;
import ru.gs.geotasks.issue.capabilities.CapabilityMode;
import ru.gs.geotasks.issues.issues_sender.IssuesSenderService;
import ru.gs.geotasks.tables.JUser;

public class IssueEditDownloader extends IssueBaseDownloader< IssueFieldsManagerEdit > {
    public static int LOADER_MODE_EDIT = 1;
    public static int LOADER_MODE_NEW = 2;

    private CapabilitiesManager mCapabilitiesManager;
    /**
     * Either LOADER_MODE_EDIT or LOADER_MODE_NEW; it decides whether the dictionaries are
     * refreshed and whether the issue is created as new.
     */
    private int mLoaderMode;
    /**
     * Zero, the default when the shorter constructor is used, means no user is preset.
     */
    private long mAssignedUserId;

    public IssueEditDownloader(Context context, long issueId, int loaderMode, CapabilitiesManager capabilitiesManager,
                               IssueFieldsManagerEdit issueFieldsManagerEdit) {
        super(context, null, issueId, issueFieldsManagerEdit, false);
        mCapabilitiesManager = capabilitiesManager;
        mLoaderMode = loaderMode;
    }

    public IssueEditDownloader(Context context, long issueId, long assignedUserId, int loaderMode,
                               CapabilitiesManager capabilitiesManager, IssueFieldsManagerEdit issueFieldsManagerEdit) {
        this(context, issueId, loaderMode, capabilitiesManager, issueFieldsManagerEdit);
        mAssignedUserId = assignedUserId;
    }

    @Override
    public List< Exception > loadInBackground() {
        List< Exception > exceptionList = new ArrayList< Exception >();
        try {

            // A failed dictionary refresh is only logged and does not stop the issue from loading.
            if (MyApp.getInstance().isNetworkStateOnline() && mLoaderMode == LOADER_MODE_EDIT) {
                try {
                    MyApp.updateTempDictionaries();
                } catch (Exception e) {
                    Crashlytics.getInstance().core.logException(e);
                }
            }
            // Base loader exceptions are added to the list, so callers check the returned list
            // rather than catching errors.
            exceptionList.addAll(super.loadInBackground());
        } catch (Exception e) {
            exceptionList.add(e);
        }
        return exceptionList;
    }

    @Override
    protected EditableIssue initializeIssue() {
        // The issue is flagged as new only in LOADER_MODE_NEW.
        EditableIssue returnData = new EditableIssue(mLoaderMode == LOADER_MODE_NEW, issueId);
        return returnData;
    }

    @Override
    public void actionsAfterIssueInitializing() {
        if (mLoaderMode == LOADER_MODE_NEW) {
            // A new draft's access state is set to true here, while the activity sets it back to
            // false when it saves or leaves.
            IssuesSenderService.changeIssueAccessState(issue.getIssueId(), true);
            if (mAssignedUserId != 0) {
                issue.setAssignedUser(JUser.getUserById(mAssignedUserId));
            }
        }
        // Capabilities run in NORMAL mode for an issue with an original version, and in
        // ALL_ALLOWED mode for one without.
        mCapabilitiesManager.initialize(issue, issue.getOriginal() != null ? CapabilityMode.NORMAL : CapabilityMode.ALL_ALLOWED);
    }
}
