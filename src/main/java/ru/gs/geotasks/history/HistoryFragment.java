/*
 * Shows a paged history feed, either for the whole current circle or, when an issue id is passed
 * in, for that one issue, and keeps its state across activity recreation by retaining the
 * instance. A DataLoadingAsync task fetches one page over REST and parses it with Gson into
 * HistoryItem objects. Back on the main thread, the page is appended to the HistoryListAdapter and
 * mOffset advances. The adapter calls loadHistoryItems when its trailing progress row is bound,
 * which requests the next page from mOffset. Pull-to-refresh, the menu action and the retry link
 * all restart from offset 0. dataLoaderStatus records the outcome of the last task, so a result
 * that arrives while no view exists is applied by configureViewByDataLoaderStatus once the view is
 * rebuilt.
 */
package ru.gs.geotasks.history;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import retrofit.client.Response;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.nav.container.UpdatableContentFragment;
import ru.gs.geotasks.rest.retrofit.Rest;
import ru.gs.geotasks.utils.ExtensionsKt;
import ru.gs.geotasks.utils.exceptions.Exc;

public class HistoryFragment extends UpdatableContentFragment
                             implements SwipeRefreshLayout.OnRefreshListener,
                                        HistoryListAdapter.HistoryPageLoader {
    /**
     * Page size, sent as the limit query value; a page of exactly this many items is taken to mean
     * more may follow.
     */
    public static final int limit = 5;
    // 1 - loading, 2 - loaded, 3 - error, 4 - loaded while the fragment was not added
    private int dataLoaderStatus;

    /**
     * Zero means the whole circle's history; any other value limits the feed to that issue and
     * turns off paging.
     */
    private long mIssueId = 0;
    /**
     * Offset for the next page request, equal to the number of items appended since the last load
     * from offset 0; for example, after two pages of 5 it is 10.
     */
    private int mOffset = 0;
    /**
     * Holds only the most recently loaded page, not the whole feed, which the adapter accumulates.
     * Whether it is empty decides between the full-screen progress view and the swipe spinner.
     */
    private List<HistoryItem> mItems = new LinkedList<>();

    private ListView mListView;
    private HistoryListAdapter mHistoryListAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private DataLoadingAsync dataLoadingAsync;
    /**
     * Last value passed to showProgress, so a recreated view can restore the swipe spinner while a
     * task is still running.
     */
    private boolean progressShowed = true;
    private View mainDataView;
    private View startProgressView;
    ViewSwitcher emptyViewSwitcher;
    protected String errorText;
    protected Throwable error;
    private TextView refreshTextView;

    public static HistoryFragment newInstance(long issueId) {
        HistoryFragment ifragment = new HistoryFragment();
        Bundle args = new Bundle();
        args.putLong("issue_id", issueId);
        ifragment.setArguments(args);
        return ifragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mItems, mOffset, the adapter and a running task alive
        // through configuration changes; onCreateView then rebinds the adapter to the new
        // activity.
        setRetainInstance(true);
        if (getArguments() != null) {
            mIssueId = getArguments().getLong("issue_id", 0);
        }
        // Rows can open their issue only in the circle-wide feed, where mIssueId is 0.
        mHistoryListAdapter = new HistoryListAdapter(getActivity(), new LinkedList<HistoryItem>(), this , mIssueId == 0 ? true : false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The refresh action is added only while the host navigation reports its drawer closed.
        if (!hostNavigation.isDrawerOpen()) {
            inflater.inflate(R.menu.history_menu, menu);
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_history);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.refresh:
                reLoadData();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Always reloads from offset 0, so a successful result empties the adapter before adding the
     * first page. When offline, no task starts and any progress on screen is hidden.
     */
    protected void reLoadData() {
        if (MyApp.getInstance().isNetworkStateOnline()) {
            loadData(0);
        } else {
            if (getView() != null) {
                Snackbar.make(getView(), R.string.exception_no_connection, Snackbar.LENGTH_SHORT).show();
            }
            showProgress(false);
        }
    }

    /**
     * Each call starts a new task and replaces the reference, so dataIsLoading reflects only the
     * latest one.
     */
    private void loadData(final int paginationOffset) {
        dataLoadingAsync = new DataLoadingAsync(paginationOffset);
        dataLoadingAsync.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_history, container, false);
        emptyViewSwitcher = (ViewSwitcher) v.findViewById(gs.geo4.me.R.id.empty_list_view_switcher);
        initRefreshTextView();
        initializeProgressViews(v);
        mListView = (ListView) v.findViewById(R.id.list_view);
        // The retained adapter may still hold the previous activity, so it is rebound here before
        // being set on the new list.
        mHistoryListAdapter.setActivity(getActivity());
        mListView.setAdapter(mHistoryListAdapter);
        mListView.setEmptyView(emptyViewSwitcher);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Top of the first visible child, which is negative while that row is partly
                // scrolled off; pull-to-refresh therefore stays disabled until the list is fully
                // at the top.
                int topPosition = (mListView == null || mListView.getChildCount() == 0) ? 0 : mListView.getChildAt(0).getTop();
                mSwipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topPosition >= 0);
            }
        });
        TextView t = (TextView) emptyViewSwitcher.findViewById(R.id.empty_view);
        t.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_history), null, null);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A fresh view first replays any result that finished while it was gone. It then starts a
        // load only when no page is held and no task is pending or running, so a rotation during a
        // load does not send a second request.
        configureViewByDataLoaderStatus();
        if (mItems.isEmpty() && !dataIsLoading()) {
            loadData(mOffset);
        }
    }

    @Override
    protected void onCircleUpdated(long newCircleId) {
    }

    protected boolean dataIsLoading() {
        // True while the latest task is PENDING or RUNNING; false before any load has started.
        return dataLoadingAsync != null && dataLoadingAsync.getStatus() != AsyncTask.Status.FINISHED;
    }

    private void showStartProgress() {
        mainDataView.setVisibility(View.GONE);
        startProgressView.setVisibility(View.VISIBLE);
    }

    private void hideStartProgress() {
        mainDataView.setVisibility(View.VISIBLE);
        startProgressView.setVisibility(View.GONE);
    }

    private void initRefreshTextView() {
        refreshTextView = (TextView) emptyViewSwitcher.findViewById(R.id.update_after_exc);
        SpannableString content = new SpannableString(getString(R.string.refresh));
        // The underline covers the whole string, from 0 to its length.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        refreshTextView.setText(content);
        // Retrying from the error view restarts at offset 0.
        refreshTextView.setOnClickListener(v -> reLoadData());
    }

    public void configureViewByDataLoaderStatus() {
        // Statuses 3 and 4 come from a task that finished while the fragment was not added; the
        // empty view is attached again before the switch updates it.
        if ((dataLoaderStatus == 3 || dataLoaderStatus == 4) && mListView.getEmptyView() == null)
            mListView.setEmptyView(emptyViewSwitcher);
        switch (dataLoaderStatus) {
            // On replay only the generic loading-error text is shown, not the parsed message
            // onPostExecute would have set.
            case 3:
                errorText = getString(R.string.errors_during_loading);
                refreshListEmptyView();
                break;
            // A page that arrived while detached is added now. The status then moves to 2, so a
            // later view recreation does not add it a second time.
            case 4:
                actionsAfterDataLoadedSuccessfully();
                dataLoaderStatus = 2;
                break;
        }
    }

    protected void initializeProgressViews(View v) {
        mainDataView = v.findViewById(R.id.fragment_history_main_data);
        startProgressView = v.findViewById(gs.geo4.me.R.id.common_progress_view_container);
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.app_default_color));
        // While a task runs and a page is already held, the list stays visible and the swipe
        // spinner is restored from progressShowed. With no page held, the layout is left as
        // inflated. In every other status the start progress is hidden.
        if (dataLoaderStatus == 1) {
            if (!mItems.isEmpty()) {
                hideStartProgress();
                mSwipeRefreshLayout.setRefreshing(progressShowed);
            }
        } else hideStartProgress();
    }

    protected void showProgress(boolean b) {
        progressShowed = b;
        // With no page held, progress is shown as the full-screen view; otherwise the list stays
        // visible and the swipe spinner signals loading.
        if (mItems.isEmpty()) {
            if (b) showStartProgress();
            else hideStartProgress();
        } else {
            if (!b) hideStartProgress();
            mSwipeRefreshLayout.setRefreshing(b);
        }
    }

    private void refreshListEmptyView() {
        // Child 1 of the switcher holds the error text and child 0 the normal empty view; showNext
        // is called only when the other child is currently displayed.
        if (error != null || errorText != null) {
            if (mItems.isEmpty()) {
                TextView tTextView = (TextView) emptyViewSwitcher.findViewById(R.id.empty_view_error);
                tTextView.setText(errorText);
                if (emptyViewSwitcher.getDisplayedChild() != 1) emptyViewSwitcher.showNext();
            } else {
                // When a page is already on screen, the error goes to a snackbar instead of
                // replacing the list.
                if (getView() != null) ExtensionsKt.snack(this, error);
            }
        } else if (emptyViewSwitcher.getDisplayedChild() != 0) emptyViewSwitcher.showNext();
    }

    private void actionsAfterDataLoadedSuccessfully() {
        errorText = null;

        // A single issue's history comes in one unpaged response, so the end is always reached.
        // For the circle feed, a full page of 5 keeps the adapter's progress row so the next page
        // is fetched, while 0 to 4 items ends the feed.
        if (mIssueId != 0) mHistoryListAdapter.setEndOfHistoryTapeReached(true);
        else mHistoryListAdapter.setEndOfHistoryTapeReached((mItems.size() == limit) ? false : true);

        // Appends the page and advances the offset by its size; for example, mOffset 5 plus a
        // 5-item page gives 10 for the next request.
        mHistoryListAdapter.addItems(mItems);
        if (mItems != null) {
            mOffset += mItems.size();
        }
    }

    @Override
    public void onRefresh() {
        reLoadData();
    }

    public void loadHistoryItems() {
        loadData(mOffset);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // mSwipeRefreshLayout is null if onCreateView never ran; otherwise any running refresh
        // animation is stopped before the view is released.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.destroyDrawingCache();
            mSwipeRefreshLayout.clearAnimation();
        }
    }

    /**
     * Runs one page request. onPreExecute and onPostExecute run on the main thread and
     * doInBackground on a worker thread; the worker fills tempItems and leaves the fragment's list
     * and offset fields to onPostExecute.
     */
    public class DataLoadingAsync extends AsyncTask<Void, Void, Exception> {
        /**
         * Parsed page, set by doInBackground and used by onPostExecute only when no exception was
         * returned.
         */
        List<HistoryItem> tempItems;
        int paginationOffset;

        public DataLoadingAsync(int paginationOffset) {
            this.paginationOffset = paginationOffset;
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
            dataLoaderStatus = 1;
        }

        @Override
        protected Exception doInBackground(Void... v) {
            // Any failure, whether from the network, reading, JSON or Gson, is returned instead of
            // thrown so onPostExecute can report it.
            Exception exception;
            try {
                Response response;
                Map<String, String> map = new HashMap<>();
                map.put("offset", String.valueOf(paginationOffset));
                map.put("limit", String.valueOf(limit));

                // Only the circle feed sends the offset and limit map; the single-issue call gets
                // the issue id alone.
                if (mIssueId == 0) response = Rest.issues.getIssuesHistory(MyApp.getCurrentCircleId(), map);
                else response = Rest.issues.getOneIssueHistory(MyApp.getCurrentCircleId(), mIssueId);

                // The custom deserializer picks the concrete HistoryElement subclass for each
                // entry of every change list.
                Gson gson = new GsonBuilder().registerTypeAdapter(HistoryElement.class, new HistoryListDeserializer()).create();

                BufferedReader r = new BufferedReader(new InputStreamReader(response.getBody().in()));
                StringBuilder total = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) {
                    total.append(line);
                }
                // Parsing through JSONArray makes a body that is not a JSON array fail here, and
                // that exception becomes the task's error.
                JSONArray json = new JSONArray(total.toString());
                String result = json.toString();

                tempItems = gson.fromJson(result, new TypeToken<List<HistoryItem>>() {
                }.getType());
                // Field values are translated here, on the worker thread, before the rows bind;
                // items without changes are skipped.
                for (HistoryItem item : tempItems) {
                    if (item.changes != null) {
                        HistoryElementFieldsTranslator.optimizeFieldValuesForOutput(getActivity(), item.changes);
                    }
                }
                exception = null;
            } catch (Exception e) {
                exception = e;
            }
            return exception;
        }

        @Override
        protected void onPostExecute(Exception result) {
            error = result;

            // On failure mItems and mOffset keep their previous values, so the rows already shown
            // are untouched.
            if (result != null) dataLoaderStatus = 3;
            else {
                // Offset 0 means a reload. The adapter is emptied only once the new page has
                // arrived, so a failed reload keeps the old rows.
                if (paginationOffset == 0) {
                    mHistoryListAdapter.clearItemList();
                }
                // mOffset is reset to this request's start, and actionsAfterDataLoadedSuccessfully
                // then adds the page size; for example, 5 plus 5 gives 10.
                mOffset = paginationOffset;
                mItems = tempItems;
                dataLoaderStatus = 2;
            }

            // When the fragment is not added, no view is touched. Status 4 marks a success for
            // configureViewByDataLoaderStatus to apply later, while 3 is kept for an error.
            if (!HistoryFragment.this.isAdded()) {
                if (dataLoaderStatus != 3)
                    dataLoaderStatus = 4;
            } else {
                showProgress(false);
                if (result != null) {
                    // The parsed message from the exception replaces the generic text that is used
                    // when an error is replayed after recreation.
                    errorText = Exc.format(result).getParsedError();
                    refreshListEmptyView();
                } else {
                    actionsAfterDataLoadedSuccessfully();
                }
            }
        }
    }
}
