/*
 * Shows one issue, chosen by the id in the fragment arguments, and keeps the host activity
 * informed of load progress. onCreate builds an IssueFieldsManagerBrowse and its fields.
 * onCreateView gives the manager the inflated container. onActivityCreated attaches an
 * IssueBaseDownloader that is kept in the activity's loader manager under LOADER_ID. That loader
 * reports in two stages: onMainDataLoaded once the main issue data is ready, then onLoadFinished
 * with any errors. Each stage drives the manager through UpdateClause notifications and the host
 * through IssueBrowseFragmentCallbacks. The instance is retained, so the manager and
 * mainDataLoaded outlive view and activity re-creation.
 */
package ru.gs.geotasks.issue.browse;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.util.List;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.edit.IssueEditActivity;
import ru.gs.geotasks.issue.fieldblocks.UpdateClause;
import ru.gs.geotasks.utils.exceptions.Exc;

public class IssueBrowseFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<Exception>>, IssueBaseDownloader.MainDataLoadedCallback {
    /**
     * Key in the activity's support loader manager, not the fragment's, so the loader outlives
     * this fragment's views and is found again by getLoader in onCreateView and initializeLoader.
     */
    public static final int LOADER_ID = 3082015;
    public static final String ISSUE_ID = "ISSUE_ID";

    private IssueFieldsManagerBrowse mIssueFieldsManagerBrowse;
    private IssueBrowseFragment.IssueBrowseFragmentCallbacks mIssueBrowseFragmentCallbacks;
    /**
     * Null after a load without errors; otherwise the joined, formatted messages built in
     * onLoadFinished.
     */
    private String mLoadErrorsText;
    private long mIssueId;
    /**
     * Becomes true once main issue data is available. It is reset only by clearMainDataLoadedValue
     * or by onCreate, which runs once per retained instance.
     */
    private boolean mainDataLoaded;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @param issueId Идентификатор задачи, которую отображает фрагмент
     * @return IssueBrowseFragment
     */
    public static IssueBrowseFragment newInstance(long issueId) {
        IssueBrowseFragment fragment = new IssueBrowseFragment();
        Bundle args = new Bundle();
        // The id travels in the arguments so that onCreate can read it back when the fragment is
        // re-created.
        args.putLong(ISSUE_ID, issueId);
        fragment.setArguments(args);
        return fragment;
    }

    public IssueBrowseFragment() {}

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try {
            // The host activity must implement the callbacks. A failed cast is rethrown as
            // IllegalArgumentException, so attaching to any other activity fails at once.
            this.mIssueBrowseFragmentCallbacks = (IssueBrowseFragment.IssueBrowseFragmentCallbacks)getActivity();
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Activity must implement IssueBrowseFragmentCallbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the instance retained, this method runs only once, so the manager and its fields
        // are built once and reused by every re-created view.
        setRetainInstance(true);

        mainDataLoaded = false;

        Bundle args = getArguments();
        mIssueId = args.getLong(ISSUE_ID);
        mIssueFieldsManagerBrowse = new IssueFieldsManagerBrowse(getActivity(), mIssueId);
        // Fields must exist before onCreateView sends INIT_VIEW to them.
        mIssueFieldsManagerBrowse.initFields();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.issue_browse_fragment_layout, container, false);

        mIssueFieldsManagerBrowse.setViewContainer(rootView);
        // The container must be set before INIT_VIEW so the fields have a place to draw into.
        mIssueFieldsManagerBrowse.notifyHasUpdate(UpdateClause.INIT_VIEW);

        IssueBaseDownloader dataLoader = (IssueBaseDownloader)getActivity().getSupportLoaderManager().getLoader(LOADER_ID);
        // On a re-created view whose data was already loaded, INIT_DATA and MEDIA_LOADED are
        // replayed so the new views are filled without a reload.
        if (dataLoader != null && isMainDataLoaded())
        {
            mainDataLoaded = true;
            mIssueFieldsManagerBrowse.notifyHasUpdate(UpdateClause.INIT_DATA);
            mIssueFieldsManagerBrowse.notifyHasUpdate(UpdateClause.MEDIA_LOADED);
            setTitleAndSubtitle();
        }

        setFabLayout(rootView);

        return rootView;
    }

    private void setFabLayout(final View rootView) {
        final FloatingActionButton editButton = (FloatingActionButton) rootView.findViewById(R.id.edit_issue_button);
        editButton.setIconDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_edit_white_48dp));
        // Editing needs both a network connection and the host's media data; otherwise a short
        // snackbar gives the reason and nothing opens.
        editButton.setOnClickListener(v -> {
            if (MyApp.getInstance().isNetworkStateOnline()) {
                if (mIssueBrowseFragmentCallbacks.isMediaDataLoaded()) {
                    FloatingActionsMenu fabMenuView = (FloatingActionsMenu) rootView.findViewById(R.id.issue_browse_status_buttons_add_comment_menu);
                    fabMenuView.collapseImmediately();
                    getActivity().startActivityForResult(IssueEditActivity.getIntent(getActivity(), mIssueId), 310);
                } else {
                    Snackbar.make(getActivity().findViewById(R.id.issue_browse_fragment_layout), getString(R.string.wait_until_file_processing_will_finished), Snackbar.LENGTH_SHORT).show();
                }
            } else {
                Snackbar.make(getActivity().findViewById(R.id.issue_browse_fragment_layout), getString(R.string.exception_no_connection), Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Called on every activity creation, so a retained manager always points at the current
        // activity.
        mIssueFieldsManagerBrowse.setParentActivity(getActivity());

        this.initializeLoader();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the view is gone here; the manager lives on with the retained fragment and gets a
        // new container in the next onCreateView.
        mIssueFieldsManagerBrowse.notifyHasUpdate(UpdateClause.VIEW_DESTROYED);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mIssueBrowseFragmentCallbacks = null;
    }

    /**
     * When a loader already exists, it is re-bound to this manager and this callback, and the
     * issue it already holds is reused. initLoader with an existing id keeps that loader and
     * redelivers a finished result. Without a loader, the host is asked to restart it.
     */
    protected void initializeLoader() {
        IssueBaseDownloader dataLoader = (IssueBaseDownloader)this.getActivity().getSupportLoaderManager().getLoader(LOADER_ID);
        if (dataLoader != null) {
            if (dataLoader.issue != null) {
                mIssueFieldsManagerBrowse.setIssue(dataLoader.issue);
                dataLoader.setIssueFieldsManager(mIssueFieldsManagerBrowse);     // Присоединяем существующий Loader к текущему менеджеру полей
                dataLoader.setMainDataLoadedCallback(this);

                // A loader that has main data but no media yet will not call onMainDataLoaded
                // again, so INIT_DATA and showIssue are replayed here.
                if (dataLoader.isBetweenInitDataAndMediaLoaded()) {
                    mIssueFieldsManagerBrowse.notifyHasUpdate(UpdateClause.INIT_DATA);
                    mainDataLoaded = true;
                    mIssueBrowseFragmentCallbacks.showIssue();
                }
            }

            this.getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
        } else {
            this.mIssueBrowseFragmentCallbacks.restartBrowseLoader();
        }

    }

    @Override
    public Loader<List<Exception>> onCreateLoader(int id, Bundle args) {
        // The online state is read once, when the loader is created.
        return new IssueBaseDownloader<>(getActivity(), this, mIssueId, mIssueFieldsManagerBrowse, MyApp.getInstance().isNetworkStateOnline());
    }

    @Override
    public void onLoadFinished(Loader<List<Exception>> loader, List<Exception> errors) {
        // With errors, the message text is built, e.g. two errors give "m1;\nm2;\n", and the host
        // is told loading ended, but INIT_DATA and MEDIA_LOADED are not sent.
        if (!errors.isEmpty()) {
            mLoadErrorsText = "";
            for (Exception e : errors) {
                mLoadErrorsText += Exc.format(e).getParsedError() + ";\n";
            }
            mIssueBrowseFragmentCallbacks.onBrowseAllDataLoadingFinished();
        } else {
            // If onMainDataLoaded has not already run, the title and INIT_DATA are done here,
            // before MEDIA_LOADED.
            if (!isMainDataLoaded()) {
                mainDataLoaded = true;
                setTitleAndSubtitle();
                mIssueFieldsManagerBrowse.notifyHasUpdate(UpdateClause.INIT_DATA);
            }
            mLoadErrorsText = null;
            mIssueBrowseFragmentCallbacks.onBrowseAllDataLoadingFinished();
            mIssueFieldsManagerBrowse.notifyHasUpdate(UpdateClause.MEDIA_LOADED);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Changed data held by the issue is dropped when the loader is reset; the guard covers a
        // reset before any issue was set.
        if (mIssueFieldsManagerBrowse.getIssue() != null) {
            mIssueFieldsManagerBrowse.getIssue().deleteChangedData();
        }
    }

    private void setTitleAndSubtitle() {
        AppCompatActivity parentActivity = (AppCompatActivity) getActivity();
        ActionBar actionBar = parentActivity.getSupportActionBar();
        if (actionBar != null) {
            // The title reads " #<issue id> <type name>"; it needs the manager to hold an issue.
            // The subtitle shows the offline-source text only while the network is offline.
            actionBar.setTitle(" #" + mIssueFieldsManagerBrowse.getIssue().getIssueId() + " " + mIssueFieldsManagerBrowse.getIssue().getType().getName());
            if (MyApp.getInstance().isNetworkStateOnline()) {
                actionBar.setSubtitle(null);
            } else {
                actionBar.setSubtitle(getString(R.string.source_offline));
            }
        }
    }

    @Override
    public void onMainDataLoaded() {
        // The flag is set even when the fragment is not added, so a later onCreateView or
        // onLoadFinished sees that main data exists.
        mainDataLoaded = true;
        if (isAdded()) {
            setTitleAndSubtitle();
        }
        if (mIssueBrowseFragmentCallbacks != null) { // IssueBrowseFragment может находиться в состоянии detached на момент окончания загрузки
            mIssueBrowseFragmentCallbacks.onBrowseMainDataLoadingFinished();
        }
    }

    public interface IssueBrowseFragmentCallbacks {
        void restartBrowseLoader();
        void onBrowseMainDataLoadingFinished();
        void onBrowseAllDataLoadingFinished();
        boolean isMediaDataLoaded();
        void showIssue();
    }

    public boolean isMainDataLoaded() {
        return mainDataLoaded;
    }

    public void clearMainDataLoadedValue() {
        // After this, the next successful onLoadFinished sets the title and sends INIT_DATA again.
        mainDataLoaded = false;
    }

    public void clearErrorTextValue() {
        mLoadErrorsText = null;
    }

    public String getLoadErrorsText() {
        return mLoadErrorsText;
    }

}
