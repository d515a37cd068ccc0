/*
 * Binds history entries to list rows and drives paging for the feed. While the end of the history
 * has not been reached, getCount reports one extra trailing row. Binding that row calls the
 * HistoryPageLoader and shows a progress layout, and the loader appends the next page through
 * addItems. Each normal row shows the issue number, author, date and one line per change, and taps
 * lead to the issue or the author when the device is online.
 */
package ru.gs.geotasks.history;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.browse.IssueBrowseActivity;
import ru.gs.geotasks.tables.JUser;
import ru.gs.geotasks.user.UserActivity;
import ru.gs.geotasks.utils.DateFormatter;

public class HistoryListAdapter extends BaseAdapter {
    private Activity mActivity;
    private List<HistoryItem> mItems;
    private LayoutInflater inflater;
    private HistoryPageLoader historyPageLoader;
    /**
     * Starts true so an empty adapter shows no progress row; the fragment sets it after each page.
     */
    private boolean isEndOfHistoryTapeReached = true;
    private HistoryElementFieldsTranslator historyElementFieldsTranslator;
    private boolean mIssueTransitionEnabled;

    /**
     * The given list becomes the backing list and is changed in place by addItems and
     * clearItemList.
     */
    public HistoryListAdapter(Activity activity, List<HistoryItem> items, HistoryPageLoader historyPageLoader, boolean isIssueTransitionEnabled) {
        setActivity(activity);
        this.mItems = items;
        this.historyPageLoader = historyPageLoader;
        this.mIssueTransitionEnabled = isIssueTransitionEnabled;
    }

    /**
     * Also called by the retained fragment with its new activity after a recreation, so the rows
     * use it and not the destroyed one.
     */
    public void setActivity(Activity activity) {
        this.mActivity = activity;
        inflater = LayoutInflater.from(activity);
        historyElementFieldsTranslator = new HistoryElementFieldsTranslator(activity);
    }

    public void clearItemList(){
        // A cleared list has no progress row until the next page decides whether more are
        // available.
        setEndOfHistoryTapeReached(true);
        mItems.clear();
        notifyDataSetChanged();
    }

    public void setEndOfHistoryTapeReached(boolean isEndOfTape){
        this.isEndOfHistoryTapeReached = isEndOfTape;
    }

    public void setItems(List<HistoryItem> items){
        this.mItems = items;
    }

    public void addItems(List<HistoryItem> items){
        this.mItems.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // For example, 5 items with more expected give 6 rows, the sixth being the progress row.
        return isEndOfHistoryTapeReached ? mItems.size() : mItems.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The progress row has no backing item and reports id 0; for example, with 5 items and a
        // count of 6, position 5 gives 0.
        return isEndOfHistoryTapeReached || position != getCount() - 1 ? mItems.get(position).id : 0;
    }

    private class MainItemViewHolder {
        TextView date;
        TextView userName;
        TextView issueId;
        LinearLayout updates;
        View bodyTop;
    }

    public interface HistoryPageLoader {
        void loadHistoryItems();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Binding the trailing row is what requests the next page. This row is always freshly
        // inflated and never goes through the view holder.
        if( position == getCount() - 1 && !isEndOfHistoryTapeReached){
            historyPageLoader.loadHistoryItems();
            convertView = inflater.inflate(R.layout.progress_bar_for_history_list_item, parent, false);
        }
        else {
            MainItemViewHolder viewHolder;
            // A recycled view is reused only if it is a normal row. A recycled progress row,
            // recognised by its progress bar, is replaced with a new item layout.
            if (convertView == null || convertView.findViewById(R.id.progress_bar_in_history_list) != null) {
                convertView = inflater.inflate(R.layout.history_list_item, parent, false);
                viewHolder = new MainItemViewHolder();
                viewHolder.issueId = (TextView) convertView.findViewById(R.id.history_issue_id);
                viewHolder.date = (TextView) convertView.findViewById(R.id.history_update_time);
                viewHolder.userName = (TextView) convertView.findViewById(R.id.user_name);
                viewHolder.updates = (LinearLayout) convertView.findViewById(R.id.changes_container);
                viewHolder.bodyTop = convertView.findViewById(R.id.history_list_item_body_top);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (MainItemViewHolder) convertView.getTag();
            }

            viewHolder.issueId.setText(mActivity.getString(R.string.issue) + " #" + mItems.get(position).issueId);
            // A listener is set in both branches, so a recycled header never keeps the previous
            // row's action. A deleted issue's header only shows a toast.
            if (!mItems.get(position).action.equals("delete")) {
                viewHolder.bodyTop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MyApp.getInstance().isNetworkStateOnline()) {
                            if (mIssueTransitionEnabled) mActivity.startActivity(IssueBrowseActivity.getIntent(mActivity, mItems.get(position).issueId));
                        } else {
                            Toast.makeText(mActivity, mActivity.getString(R.string.exception_no_connection), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                viewHolder.bodyTop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(mActivity, mActivity.getString(R.string.issues_was_deleted_cannot_open), Toast.LENGTH_LONG).show();
                    }
                });
            }

            // Authors are looked up by id. An unknown author gets a placeholder and a null
            // listener, so a recycled row does not keep the previous author's click.
            if (JUser.getUserById(mItems.get(position).userId) != null) {
                viewHolder.userName.setText(JUser.getUserById(mItems.get(position).userId).getName());
                viewHolder.userName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MyApp.getInstance().isNetworkStateOnline()) {
                            mActivity.startActivity(UserActivity.getIntent(mActivity, JUser.getUserById(mItems.get(position).userId)));
                        } else {
                            Toast.makeText(mActivity, mActivity.getString(R.string.exception_no_connection), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                viewHolder.userName.setText(mActivity.getString(R.string.user_unknown));
                viewHolder.userName.setOnClickListener(null);
            }

            viewHolder.date.setText(DateFormatter.formatHistoryDate(mItems.get(position).date));
            // Change lines from the recycled row are removed before the current ones are added.
            viewHolder.updates.removeAllViews();
            HistoryItem historyItem = mItems.get(position);

            // Each change gets its own line, with its text built by the element.
            if (mItems.get(position).changes != null) {

                for (HistoryElement elem : mItems.get(position).changes) {

                    View view = inflater.inflate(R.layout.history_change_item, viewHolder.updates, false);
                    TextView tv = (TextView) view.findViewById(R.id.update_field_name);
                        tv.setText(elem.getTextForOutput());
                    viewHolder.updates.addView(view);

                }
            }
            else {
                // An entry without changes gets one line based on its action; actions other than
                // create, delete and comment leave that line's text as inflated.
                View view = inflater.inflate(R.layout.history_change_item, viewHolder.updates, false);
                TextView tv = (TextView) view.findViewById(R.id.update_field_name);

                switch (historyItem.action) {
                    case "create":
                        tv.setText(mActivity.getString(R.string.issue_created));
                        break;
                    case "delete":
                        tv.setText(mActivity.getString(R.string.issue_deleted));
                        break;
                    case "comment":
                        tv.setText(mActivity.getString(R.string.comment_to_issue_added));
                        break;
                }

                viewHolder.updates.addView(view);
            }

        }
        return convertView;
    }

}
