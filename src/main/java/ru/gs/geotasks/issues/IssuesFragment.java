/*
 * Shows the tasks of the current circle both as a list and as map markers on top of
 * MapListFragment, which calls backgroundDownload for the rows and then hands them to
 * getSeparatedItems, getMarkersForMap and the adapter hooks. The arguments pick one of three
 * modes, and every mode check reads mUserId and mShowOnlyForSend: the own filtered list (user 0,
 * not sending), one user's assigned tasks, or the sending list. Online, rows come from Rest with a
 * query built by PreferencesForFilterManager and are stored; offline, the stored copies are
 * filtered and sorted here. A sender broadcast, a delete, a filter or sort change, or an OK result
 * from the editor or browse screen each call loadData again.
 */
package ru.gs.geotasks.issues;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.RowMission;
import ru.gs.geotasks.issue.browse.IssueBrowseActivity;
import ru.gs.geotasks.issue.edit.IssueEditActivity;
import ru.gs.geotasks.issue.fieldblocks.ICatalogItem;
import ru.gs.geotasks.issues.issues_sender.IssuesSenderService;
import ru.gs.geotasks.map.map_fragments.MapListFragment;
import ru.gs.geotasks.rest.retrofit.Rest;
import ru.gs.geotasks.tables.JIssue;
import ru.gs.geotasks.tables.JPriority;
import ru.gs.geotasks.tables.JStatus;
import ru.gs.geotasks.tables.JType;
import ru.gs.geotasks.tables.JUser;
import ru.gs.geotasks.utils.Constants;
import ru.gs.geotasks.utils.dialogs.DateChanger;
import ru.gs.geotasks.utils.exceptions.Exc;

/**
 * Задания: the tasks of the current circle as a list and as map markers. The drawer's list follows
 * the filter and the sort order kept in the preferences; a user's list shows the tasks assigned to
 * that user; the sending list shows the drafts and the changes waiting to be sent. Local drafts are
 * listed above the server's tasks, and a task with unsent changes is marked. A long press deletes.
 */
public class IssuesFragment extends MapListFragment<WrappedIssue> {

    /**
     * Argument keys that onCreate reads back; a missing USER_ID reads as 0, which selects the own
     * lists.
     */
    private static final String USER_ID = "user_id";
    private static final String FILTER_BTN_ENABLE = "filter_floating_btn_enable";
    private static final String SHOW_ONLY_FOR_SEND_DATA = "show_only_for_send_data";
    /**
     * Request code of the browse screen; onActivityResult reloads on RESULT_OK for it and for the
     * editor's code.
     */
    private static final int ISSUE_BROWSE_REQUEST_CODE = 320;

    /**
     * 0 means the own lists: drafts are included, and without the sending mode the saved filter
     * applies.
     */
    private long mUserId;
    /**
     * Kept true when there are no arguments; the sending-mode factory always stores false, which
     * hides the floating button.
     */
    private boolean mFilterBtnEnabled = true;
    private boolean mShowOnlyForSend;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it reloads for the whole life of
     * the fragment, not only while it is shown.
     */
    private BroadcastReceiver mSenderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // sent drafts become server tasks, failed ones get their error mark
            loadData();
        }
    };

    /**
     * USER_ID is left out, so mUserId stays 0 and the sending list also includes the local drafts.
     */
    public static IssuesFragment newInstance(boolean showOnlyForSendData) {
        IssuesFragment fragment = new IssuesFragment();
        Bundle args = new Bundle();
        args.putBoolean(SHOW_ONLY_FOR_SEND_DATA, showOnlyForSendData);
        args.putBoolean(FILTER_BTN_ENABLE, false);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sending mode is not stored, so it reads as false and this is a user's list, or the own
     * filtered list when userId is 0.
     */
    public static IssuesFragment newInstance(long userId, boolean filterBtnEnabled) {
        IssuesFragment fragment = new IssuesFragment();
        Bundle args = new Bundle();
        args.putLong(USER_ID, userId);
        args.putBoolean(FILTER_BTN_ENABLE, filterBtnEnabled);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the drawer creates it with an empty bundle: the filtered list of the current user
        Bundle args = getArguments();
        // With no arguments the field defaults hold: user 0, floating button shown, not the
        // sending list.
        if (args != null) {
            mUserId = args.getLong(USER_ID, 0);
            mFilterBtnEnabled = args.getBoolean(FILTER_BTN_ENABLE, true);
            mShowOnlyForSend = args.getBoolean(SHOW_ONLY_FOR_SEND_DATA, false);
        }
        // All four sender outcomes, single and multiple sends and errors, lead to the same full
        // reload.
        IntentFilter filter = new IntentFilter(IssuesSenderService.SENDER_SERVICE_ALL_ISSUES_WERE_SENT);
        filter.addAction(IssuesSenderService.SENDER_SERVICE_ONE_ISSUE_WAS_SENT);
        filter.addAction(IssuesSenderService.SENDER_SERVICE_SINGLE_ERROR_CATCHED);
        filter.addAction(IssuesSenderService.SENDER_SERVICE_MULTIPLE_ERRORS_CATCHED);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mSenderReceiver, filter);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSenderReceiver);
        super.onDestroy();
    }

    @Override
    public String getTitle() {
        // Separator rows are skipped, so the title counts tasks only; 3 tasks under 2 day headers
        // give ": 3".
        int count = 0;
        for (WrappedIssue item : mItems) {
            if (!item.isSeparator()) count++;
        }
        return getString(R.string.title_tasks) + ": " + count;
    }

    @Override
    public String getSubTitle() {
        // A null subtitle hides it online; offline it tells that the rows are the stored copies.
        return MyApp.getInstance().isNetworkStateOnline() ? null : getString(R.string.source_offline);
    }

    /**
     * Filter and sort belong to the drawer's list only.
     */
    private boolean isFilteredList() {
        return mUserId == 0 && !mShowOnlyForSend;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The filter, sort and refresh items come from one menu, so they appear only on the own
        // filtered list and only while the drawer is closed.
        if (!hostNavigation.isDrawerOpen() && isFilteredList()) {
            inflater.inflate(R.menu.issues_fragment_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                loadData();
                return true;
            case R.id.issues_filter:
                showFilterDialog();
                return true;
            case R.id.issues_sort:
                showSortDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected Drawable getDrawableForEmptyView() {
        return ContextCompat.getDrawable(getActivity(), R.drawable.ic_assignment_black_24px);
    }

    @Override
    protected boolean isFloatingButtonVisible() {
        return mFilterBtnEnabled;
    }

    /**
     * A new task, assigned to the list's user when the list is a user's.
     */
    @Override
    protected void startCreatingNewItem() {
        // Passes 0 as the task id and the list's user, which is 0 on the own lists.
        startActivityForResult(IssueEditActivity.getIntent(getActivity(), 0, mUserId), IssueEditActivity.ISSUE_ACTIVITY_REQUEST_CODE);
    }

    @Override
    protected List<WrappedIssue> backgroundDownload() throws Exception {
        // Order of the result: drafts first, then either the changed tasks (sending mode) or the
        // server or stored tasks, so drafts stay above whatever sort is chosen.
        List<WrappedIssue> result = new ArrayList<>();
        // the local drafts belong to the own lists, not to another user's
        if (mUserId == 0) {
            for (JIssue draft : JIssue.getIssuesDraftsOrderByAssignedDateFrom()) {
                // The false flag leaves a draft unmarked; only server tasks with unsent changes
                // carry the mark.
                result.add(new WrappedIssue(false, draft));
            }
        }
        // Ids of tasks with unsent local changes; a server row whose id is in this set gets the
        // true flag.
        Set<Long> updatedIds = JIssue.getUpdatesIds();
        // The sending list is built from local rows only, so it needs no network and ignores
        // filter and sort.
        if (mShowOnlyForSend) {
            for (JIssue issue : JIssue.getUpdatedIssues()) {
                result.add(new WrappedIssue(true, issue));
            }
            return result;
        }

        List<JIssue> issues;
        if (MyApp.getInstance().isNetworkStateOnline()) {
            // the priorities are the one catalog the filter needs that the catalog load leaves out
            JPriority.saveList(Rest.issues.getPriorities());
            // A user's list ignores the saved filter and asks only for that assignee, with the
            // same saved sort as the own list.
            Map<String, String> queryMap;
            if (mUserId != 0) {
                queryMap = new HashMap<>();
                queryMap.put("assignedUsers", String.valueOf(mUserId));
                queryMap.put("orderBy", MyApp.getInstance().getIssuesOrderTypeParameter());
                // "asc" is "true" only for the ASC direction; any other saved value sends "false".
                queryMap.put("asc", String.valueOf(Constants.PREFERENCES_ISSUES_ORDER_DIRECTION_ASC
                        .equals(MyApp.getInstance().getIssuesOrderDirectionParameter())));
            } else {
                // Null when "only active" leaves no open status among the chosen ones.
                queryMap = PreferencesForFilterManager.getQueryMap(getActivity());
            }
            // A null query makes no request and yields an empty list, which is still saved and
            // shown.
            issues = queryMap == null ? new LinkedList<>() : Rest.issues.getIssues(queryMap, MyApp.getCurrentCircleId());
            for (JIssue issue : issues) {
                // Marks each fetched row as a stored server copy, which getSeparatedItems,
                // showDetail, getItemId and deleteIssue tell apart from CREATE drafts.
                issue.rowMissionOrdinal = RowMission.STORE.ordinal();
            }
            // kept for the offline list
            JIssue.saveList(issues);
        } else {
            // Offline the stored rows stand in for the request, so the filter is not applied here,
            // only the user and the sort.
            issues = getStoredIssues();
        }
        for (JIssue issue : issues) {
            // Each server row is marked when its id has unsent changes.
            result.add(new WrappedIssue(updatedIds.contains(issue.id), issue));
        }
        return result;
    }

    /**
     * The stored server copies, of the list's user when it is a user's, in the chosen order.
     */
    private List<JIssue> getStoredIssues() {
        List<JIssue> issues = new LinkedList<>();
        for (JIssue issue : JIssue.getOriginalIssues()) {
            // On a user's list a task with no assignee is left out.
            if (mUserId == 0 || (issue.assignedUser != null && issue.assignedUser.getId() == mUserId)) {
                issues.add(issue);
            }
        }
        final String orderType = MyApp.getInstance().getIssuesOrderTypeParameter();
        // -1 reverses the comparison for DESC; any other direction value sorts ascending.
        final int direction = Constants.PREFERENCES_ISSUES_ORDER_DIRECTION_DESC
                .equals(MyApp.getInstance().getIssuesOrderDirectionParameter()) ? -1 : 1;
        // Nulls are settled before the direction is applied, so undated tasks stay last in both
        // directions; with DESC, dates 100 and 200 compare as -1 * (100 compareTo 200) = 1,
        // putting 200 first.
        Collections.sort(issues, (first, second) -> {
            Long a = getOrderDate(first, orderType);
            Long b = getOrderDate(second, orderType);
            // tasks without the date go last
            if (a == null || b == null) return a == null ? (b == null ? 0 : 1) : -1;
            return direction * a.compareTo(b);
        });
        return issues;
    }

    private static Long getOrderDate(JIssue issue, String orderType) {
        // The default branch covers the create-date order and any unmatched value.
        switch (orderType) {
            case Constants.PREFERENCES_ISSUES_ORDER_UPDATE_DATE:
                return issue.updateDate;
            case Constants.PREFERENCES_ISSUES_ORDER_ASSIGNED_DATE_FROM:
                return issue.assignedDateFrom;
            case Constants.PREFERENCES_ISSUES_ORDER_ASSIGNED_DATE_TO:
                return issue.assignedDateTo;
            default:
                return issue.createDate;
        }
    }

    /**
     * Ordered by a date of the task's period, the list gets a separator at each new day of it.
     */
    @Override
    protected List<WrappedIssue> getSeparatedItems(List<WrappedIssue> itemList) {
        String orderType = MyApp.getInstance().getIssuesOrderTypeParameter();
        // Headers appear only outside the sending mode and only for the assigned-from or
        // assigned-to orders; other orders return the list unchanged.
        if (mShowOnlyForSend || !(orderType.equals(Constants.PREFERENCES_ISSUES_ORDER_ASSIGNED_DATE_FROM)
                || orderType.equals(Constants.PREFERENCES_ISSUES_ORDER_ASSIGNED_DATE_TO))) {
            return itemList;
        }
        List<WrappedIssue> result = new ArrayList<>();
        boolean first = true;
        Long previousDay = null;
        for (WrappedIssue item : itemList) {
            // Drafts get no header and keep their place, ahead of the first header since
            // backgroundDownload puts them first.
            if (item.getjIssue().rowMissionOrdinal == RowMission.CREATE.ordinal()) {
                result.add(item);
                continue;
            }
            Long date = getOrderDate(item.getjIssue(), orderType);
            // A task with no order date gets a null day, which still gets a header of its own.
            Long day = date == null ? null : getDayStart(date);
            // A header goes before the first non-draft row and whenever the day changes, including
            // between a date and null; days D1, D1, D2, null, null give headers D1, D2 and null.
            if (first || (day == null ? previousDay != null : !day.equals(previousDay))) {
                result.add(new WrappedIssue(day));
                first = false;
                previousDay = day;
            }
            result.add(item);
        }
        return result;
    }

    private static long getDayStart(long time) {
        // The default Calendar uses the device's time zone, so days split at local midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    @Override
    protected List<WrappedIssue> getMarkersForMap(List<WrappedIssue> itemList) {
        List<WrappedIssue> result = new LinkedList<>();
        for (WrappedIssue item : itemList) {
            // Only tasks with a position become markers; separators and tasks without one appear
            // in the list only.
            if (!item.isSeparator() && item.getPosition() != null) result.add(item);
        }
        return result;
    }

    @Override
    protected void createAdapter() {
        mAdapter = new IssuesAdapter(getActivity(), this);
    }

    @Override
    protected void onSuccessfullyLoaded() {
    }

    @Override
    protected void clearAdapter() {
        ((IssuesAdapter) mAdapter).clear();
    }

    @Override
    protected void setItemsToAdapter(List<WrappedIssue> itemList) {
        ((IssuesAdapter) mAdapter).addAll(itemList);
    }

    /**
     * A draft opens in the editor, a server task in its screen.
     */
    @Override
    public void showDetail(WrappedIssue item) {
        JIssue issue = item.getjIssue();
        if (issue.rowMissionOrdinal == RowMission.CREATE.ordinal()) {
            // A draft has no server id yet, so the editor gets its local database id and user 0.
            startActivityForResult(IssueEditActivity.getIntent(getActivity(), issue.getDbId(), 0), IssueEditActivity.ISSUE_ACTIVITY_REQUEST_CODE);
        } else {
            // Server tasks open by their server id; an OK result reloads the list.
            startActivityForResult(IssueBrowseActivity.getIntent(getActivity(), issue.id), ISSUE_BROWSE_REQUEST_CODE);
        }
    }

    @Override
    public MarkerOptions getMarkerOptions(WrappedIssue item) {
        JIssue issue = item.getjIssue();
        return new MarkerOptions().position(item.getPosition()).title(item.toString())
                .icon(issue.statusId == null ? JStatus.getDefaultIcon() : JStatus.getIcon(issue.statusId, item.isExpired()));
    }

    @Override
    public Long getItemId(WrappedIssue item) {
        JIssue issue = item.getjIssue();
        // Drafts are identified by their local database id, server tasks by their server id.
        return issue.rowMissionOrdinal == RowMission.CREATE.ordinal() ? issue.getDbId() : issue.id;
    }

    @Override
    public boolean needInitializeLocationLayerInTheBeginning() {
        return MyApp.isTabletInLandScapeMode() || mMapShowed;
    }

    @Override
    public void onItemClick(Object item, View view) {
        // Taps on day headers do nothing.
        if (!((WrappedIssue) item).isSeparator()) {
            showDetail((WrappedIssue) item);
        }
    }

    @Override
    public boolean onItemLongClick(Object item) {
        WrappedIssue wrappedIssue = (WrappedIssue) item;
        // A long press on a header is consumed without offering a delete.
        if (wrappedIssue.isSeparator()) return true;
        new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle)
                .setTitle(getString(R.string.confirm_action))
                .setMessage(getString(R.string.delete_question))
                .setPositiveButton(getString(R.string.delete_action), (dialog, which) -> deleteIssue(wrappedIssue.getjIssue()))
                .setNegativeButton(getString(R.string.no), null)
                .create().show();
        return true;
    }

    /**
     * A draft is only local; a server task is deleted on the server, then its stored rows.
     */
    private void deleteIssue(JIssue issue) {
        // A draft exists only locally, so it is deleted without a request and the list is
        // reloaded.
        if (issue.rowMissionOrdinal == RowMission.CREATE.ordinal()) {
            issue.delete();
            loadData();
            return;
        }
        // A server task cannot be deleted offline; only a toast is shown and nothing changes.
        if (!MyApp.getInstance().isNetworkStateOnline()) {
            Toast.makeText(getActivity(), getString(R.string.exception_no_connection), Toast.LENGTH_SHORT).show();
            return;
        }
        Rest.issues.deleteIssue(MyApp.getCurrentCircleId(), issue.id, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                // Removes every stored row whose ID column equals the task's server id.
                JIssue.deleteAll(JIssue.class, "ID = ?", String.valueOf(issue.id));
                // The reply may arrive after the fragment was detached, so the reload runs only
                // while it is attached.
                if (isAdded()) loadData();
            }

            @Override
            public void failure(RetrofitError error) {
                // The error dialog needs the activity, so it is shown only while attached.
                if (isAdded()) Exc.showErrorDialog(getActivity(), error);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code or a cancelled result leaves the list as it is.
        if ((requestCode == IssueEditActivity.ISSUE_ACTIVITY_REQUEST_CODE || requestCode == ISSUE_BROWSE_REQUEST_CODE)
                && resultCode == Activity.RESULT_OK) {
            loadData();
        }
    }

    // ------------------------------ sort and filter ---------------------------------------------

    private void showSortDialog() {
        // orderTypes and names are parallel arrays: the name at index i labels the order type at
        // index i.
        final String[] orderTypes = {Constants.PREFERENCES_ISSUES_ORDER_CREATE_DATE, Constants.PREFERENCES_ISSUES_ORDER_UPDATE_DATE,
                Constants.PREFERENCES_ISSUES_ORDER_ASSIGNED_DATE_FROM, Constants.PREFERENCES_ISSUES_ORDER_ASSIGNED_DATE_TO};
        String[] names = {getString(R.string.created_date), getString(R.string.changed_date),
                getString(R.string.history_field_assigned_date_from), getString(R.string.history_field_assigned_date_to)};
        // Stays 0, the create date, when the saved order type matches none of the four.
        int checked = 0;
        for (int i = 0; i < orderTypes.length; i++) {
            if (orderTypes[i].equals(MyApp.getInstance().getIssuesOrderTypeParameter())) checked = i;
        }
        // A one-element array so the choice lambda can update the pick read by the buttons.
        final int[] selected = {checked};
        new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle)
                .setTitle(getString(R.string.sort_type))
                .setSingleChoiceItems(names, checked, (dialog, which) -> selected[0] = which)
                .setPositiveButton(getString(R.string.issues_order_ascending), (dialog, which) -> {
                    MyApp.getInstance().setIssuesOrderTypeParameter(orderTypes[selected[0]]);
                    MyApp.getInstance().setIssuesOrderDirectionParameter(Constants.PREFERENCES_ISSUES_ORDER_DIRECTION_ASC);
                    loadData();
                })
                .setNegativeButton(getString(R.string.issues_order_descending), (dialog, which) -> {
                    MyApp.getInstance().setIssuesOrderTypeParameter(orderTypes[selected[0]]);
                    MyApp.getInstance().setIssuesOrderDirectionParameter(Constants.PREFERENCES_ISSUES_ORDER_DIRECTION_DESC);
                    loadData();
                })
                .create().show();
    }

    /**
     * The filter: whether it applies at all, open tasks only, the chosen statuses, types,
     * priorities, authors and assignees, and the date bounds. Each choice is saved as it is made;
     * closing the dialog reloads the list.
     */
    private void showFilterDialog() {
        final Context context = getActivity();
        View view = LayoutInflater.from(context).inflate(R.layout.issues_fragment_filter_dialog, null);

        CheckBox filterEnabled = (CheckBox) view.findViewById(R.id.issues_filter_enabled);
        // Checked only for FILTER_TYPE_BY_PARAMETERS, which is also the value when nothing is
        // saved.
        filterEnabled.setChecked(PreferencesForFilterManager.getFilterType(context) == PreferencesForFilterManager.FILTER_TYPE_BY_PARAMETERS);
        // Saved at once on each toggle, not when the dialog is closed.
        filterEnabled.setOnCheckedChangeListener((buttonView, isChecked) -> PreferencesForFilterManager.saveFilterType(context,
                isChecked ? PreferencesForFilterManager.FILTER_TYPE_BY_PARAMETERS : PreferencesForFilterManager.FILTER_TYPE_ALL));
        CheckBox onlyActive = (CheckBox) view.findViewById(R.id.issues_filter_only_active);
        onlyActive.setChecked(PreferencesForFilterManager.isShowActive(context));
        onlyActive.setOnCheckedChangeListener((buttonView, isChecked) -> PreferencesForFilterManager.saveShowActive(context, isChecked));

        // Authors and assignees are both chosen from the users that are not deleted.
        setMultiChoiceButton(view, R.id.issues_filter_statuses, Constants.SELECTED_STATUSES, JStatus.listAll(JStatus.class));
        setMultiChoiceButton(view, R.id.issues_filter_types, Constants.SELECTED_TYPES, JType.getNotDeletedTypes());
        setMultiChoiceButton(view, R.id.issues_filter_priorities, Constants.SELECTED_PRIORITIES, JPriority.listAll(JPriority.class));
        setMultiChoiceButton(view, R.id.issues_filter_authors, Constants.SELECTED_AUTHORS, JUser.getNotDeletedUsers());
        setMultiChoiceButton(view, R.id.issues_filter_assigned_users, Constants.SELECTED_ASSIGNED_USERS, JUser.getNotDeletedUsers());

        // Matched to DATE_KEYS by index, so the i-th button edits the i-th bound; reordering one
        // array without the other wires buttons to the wrong bounds.
        int[] dateButtons = {R.id.issues_filter_create_date_gt, R.id.issues_filter_create_date_lt,
                R.id.issues_filter_update_date_gt, R.id.issues_filter_update_date_lt,
                R.id.issues_filter_assigned_date_from_gt, R.id.issues_filter_assigned_date_from_lt,
                R.id.issues_filter_assigned_date_to_gt, R.id.issues_filter_assigned_date_to_lt};
        for (int i = 0; i < dateButtons.length; i++) {
            String key = PreferencesForFilterManager.DATE_KEYS[i];
            Button button = (Button) view.findViewById(dateButtons[i]);
            Long date = PreferencesForFilterManager.getSelectedLong(context, key);
            if (date != null) {
                button.setText(DateChanger.dateFormat.format(date));
            } else {
                // Keys containing "Gt" are lower bounds and show the start placeholder; the others
                // show the end one.
                button.setText(key.contains("Gt") ? R.string.date_start : R.string.date_end);
            }
            button.setOnClickListener(new DateChanger(context, button, key));
        }

        new AlertDialog.Builder(context, R.style.AlertDialogStyle)
                .setView(view)
                .setPositiveButton(getString(R.string.done), null)
                .setOnDismissListener(dialog -> loadData())
                .create().show();
    }

    /**
     * A button that opens the multiple choice of the catalog's items and saves the chosen ids.
     */
    private void setMultiChoiceButton(View view, int buttonId, final String key, final List<? extends ICatalogItem> items) {
        view.findViewById(buttonId).setOnClickListener(v -> {
            // Read afresh on each click, so the dialog starts from what is saved now.
            final Set<String> selected = PreferencesForFilterManager.getSelectedSet(getActivity(), key);
            String[] names = new String[items.size()];
            boolean[] checked = new boolean[items.size()];
            for (int i = 0; i < items.size(); i++) {
                names[i] = items.get(i).getName();
                // Ids are compared as strings, as they are stored in a string set.
                checked[i] = selected.contains(String.valueOf(items.get(i).getId()));
            }
            new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle)
                    .setTitle(((Button) v).getText())
                    .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> {
                        // Ticks change only this local set; it is saved on Done as a new set, and
                        // closing the dialog any other way discards them.
                        if (isChecked) selected.add(String.valueOf(items.get(which).getId()));
                        else selected.remove(String.valueOf(items.get(which).getId()));
                    })
                    .setPositiveButton(getString(R.string.done), (dialog, which) ->
                            PreferencesForFilterManager.saveSelectedSet(getActivity(), key, new HashSet<>(selected)))
                    .create().show();
        });
    }
}
