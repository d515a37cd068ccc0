/*
 * Drives a RecyclerView navigation menu in which position 0 shows the account name and monitoring
 * status, position 1 holds a horizontal list of circles under the current circle's name, and every
 * later position is a plain row with an optional icon and label. The row type comes from the
 * position alone, not from the MenuRow objects. Row clicks go to an OnMenuItemClickListener, and
 * circle clicks reach it through the CirclesManager callbacks that CirclesListAdapter calls. Label
 * text is read from default preferences. A local broadcast receiver, which the owner registers and
 * unregisters, redraws the row whose label key matches an update.
 */
package ru.gs.geotasks.nav.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.util.LinkedList;
import java.util.List;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.tables.JCircle;
import ru.gs.draralor.tracker.TrackerManager;
import ru.gs.draralor.tracker.core.ColorsManager;

public class MenuItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CirclesListAdapter.CirclesManager {

    private static final int PROFILE_TYPE = 0;
    private static final int CIRCLES_TYPE = 1;
    private static final int CLASSIC_ITEM_TYPE = 2;

    /**
     * Positions 0 and 1 are fixed service rows, and getItemViewType maps them to the profile and
     * circles types.
     */
    public static final int PROFILE_POSITION = 0;
    private static final int CIRCLES_POSITION = 1;


    LinkedList<MenuRow> mMenuRowList = new LinkedList<>();
    /**
     * Index of the highlighted row, where -1 means none; only positions of 2 or more are ever
     * highlighted.
     */
    private int mSelectedMenuItem;

    private String mLabelKey = null;
    private String mLabelText = null;

    private LabelUpdateReceiver mLabelUpdateReceiver = new LabelUpdateReceiver();
    private OnMenuItemClickListener mOnMenuItemClickListener;

    private LinearLayoutManager mCirclesListLayoutManager;
    private CirclesListAdapter mCirclesListAdapter;
    private List<JCircle> mCircleList;

    /**
     * The circle name view from the last bind of the circles row, kept so onCircleClick can
     * refresh its text later.
     */
    public TextView mCircleNameTextView;


    public MenuItemsAdapter(OnMenuItemClickListener listener, int selectedMenuItem) {
        mOnMenuItemClickListener = listener;
        mSelectedMenuItem = selectedMenuItem;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        switch (viewType) {
            case PROFILE_TYPE:
                holder = new ProfileMenuItemVH(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.menu_row_profile, parent, false));
                break;
            case CIRCLES_TYPE:
                holder = new CirclesMenuItemVH(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.menu_row_circles, parent, false));
                break;
            case CLASSIC_ITEM_TYPE:
            default:
                holder = new ClassicMenuItemVH(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.menu_row_classic, parent, false));
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        switch (getItemViewType(position)) {
            case PROFILE_TYPE:
                fillProfileItem((ProfileMenuItemVH) viewHolder, position);
                break;
            case CLASSIC_ITEM_TYPE:
                fillClassicItem((ClassicMenuItemVH) viewHolder, position);
                break;
            case CIRCLES_TYPE:
                // Circles are loaded lazily, and an empty result is loaded again on every bind of
                // this row because the check treats empty like null.
                if(mCircleList == null || mCircleList.isEmpty()) {
                    mCircleList = configureCircles();
                }
                fillCirclesItem((CirclesMenuItemVH) viewHolder);
        }

        // The lambda captures the position from bind time and passes it as is to the listener.
        viewHolder.itemView.setOnClickListener(v -> mOnMenuItemClickListener.onMenuItemClick(position));

        // The profile and circles rows never get the gray background. Setting 0 (transparent)
        // otherwise is needed because recycled holders would keep a previous highlight.
        if (mSelectedMenuItem == position && mSelectedMenuItem >= 2) {
            viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(viewHolder.itemView.getContext(), R.color.gray_alpha));
        } else {
            viewHolder.itemView.setBackgroundColor(0);
        }
    }

    /**
     * Reads every stored JCircle and returns the list even when it is empty. On empty it records
     * the account's circle count, or "null" when there is no account or circle data, and logs a
     * non-fatal exception before the current circle is set up without a broadcast.
     */
    private List<JCircle> configureCircles() {
        List<JCircle> circleList = JCircle.listAll(JCircle.class);

        if(circleList.isEmpty()) {
            String circlesSize = MyApp.getAccount() != null && MyApp.getAccount().getCircles() != null
                    ? String.valueOf(MyApp.getAccount().getCircles().size())
                    : "null";
            Crashlytics.getInstance().core.setString("User's circles data size", circlesSize);
            Crashlytics.getInstance().core.logException(new Exception("JCircle.listAll size = 0"));
        }

        MyApp.setUpCurrentCircleWithoutBroadcast();
        return circleList;
    }

    /**
     * The old row is cleared and redrawn first, and a new selection is made only for positions of
     * 2 or more. For example, with 3 selected, setItemChecked(1) redraws row 3 plain and leaves
     * the selection at -1.
     */
    public void setItemChecked(int position) {
        int itemToDeselect = mSelectedMenuItem;

        mSelectedMenuItem = -1;
        notifyItemChanged(itemToDeselect);

        if (position >= 2) {
            mSelectedMenuItem = position;
            notifyItemChanged(position);
        }
    }

    @Override
    public int getItemCount() {
        return mMenuRowList.size();
    }


    @Override
    public int getItemViewType(int position) {
        switch (position) {
            case PROFILE_POSITION:
                return PROFILE_TYPE;
            case CIRCLES_POSITION:
                return CIRCLES_TYPE;
            default:
                return CLASSIC_ITEM_TYPE;
        }
    }

    /**
     * On first fill, every row is taken, the selection is reset and the whole list is redrawn.
     * Later calls keep the two existing service rows and replace only positions 2 and up, so
     * menuItems is expected to carry its own two leading rows, which are skipped. Example: with 8
     * old rows and 9 new ones, 6 removals and 7 inserts are notified at position 2, and the
     * selection index is kept.
     */
    public void addAll(List<MenuRow> menuItems) {
        if (mMenuRowList.size() != 0) {
            int oldSize = mMenuRowList.size();

            //Remove the old non-service (classic) items from the list
            for (int i = 2; i < oldSize; i++) {
                // Removing index 2 repeatedly shifts each later row down, so oldSize-2 removals
                // leave only the first two rows.
                mMenuRowList.remove(2);
            }
            //Copy the new items to the list
            for (int i = 2; i < menuItems.size(); i++) {
                mMenuRowList.add(menuItems.get(i));
            }
            //Update view
            notifyItemRangeRemoved(2, oldSize - 2);
            notifyItemRangeInserted(2, menuItems.size() - 2);
        } else {
            mMenuRowList.addAll(menuItems);

            mSelectedMenuItem = -1;
            notifyDataSetChanged();
        }

    }

    /**
     * A position out of range falls back to the last row; for example, with 8 rows, position 10 or
     * -1 returns index 7. On an empty list the fallback get(-1) throws IndexOutOfBoundsException.
     */
    public MenuRow getMenuItem(int position) {
        return position >= 0
                && position <= mMenuRowList.size() - 1 ? mMenuRowList.get(position) : mMenuRowList.get(mMenuRowList.size() - 1);
    }

    /**
     * Listens for the LABEL_NOTIFIER broadcasts that MenuNotifier.updateLabelData sends; call
     * unRegisterReceiver with the same manager to stop.
     */
    public void registerReceiver() {
        LocalBroadcastManager.getInstance(MyApp.getInstance()).registerReceiver(mLabelUpdateReceiver,
                new IntentFilter(MenuNotifier.LABEL_NOTIFIER));
    }

    public void unRegisterReceiver() {
        LocalBroadcastManager.getInstance(MyApp.getInstance()).unregisterReceiver(mLabelUpdateReceiver);
    }

    /**
     * Reloads circles into the adapter created when the circles row was bound, so that row must
     * have been bound before this call.
     */
    public void updateCirclesList() {
        mCircleList = configureCircles();
        mCirclesListAdapter.setCirclesList(mCircleList);
    }

    private void fillCirclesItem(CirclesMenuItemVH viewHolder) {
        mCircleNameTextView = viewHolder.circleNameTextView;

        setUpCircleText(viewHolder.circleNameTextView);
        setUpCirclesRecycler(viewHolder.circlesRecyclerView);
    }

    private void setUserNameText(TextView userNameTextView) {
        if (MyApp.getAccount() != null) {
            userNameTextView.setText(MyApp.getAccount().getName());
        }
    }

    /**
     * A click passes the currently shown name to the listener. The text is set only when a loaded
     * circle matches the current circle id; otherwise the previous text stays.
     */
    private void setUpCircleText(TextView circleNameTextView) {
        circleNameTextView.setOnClickListener(v -> mOnMenuItemClickListener.onCircleNameClick(circleNameTextView.getText().toString()));
        long selectedCircleId = MyApp.getCurrentCircleId();
        for (JCircle circle : mCircleList) {
            if (selectedCircleId == circle.getId()) {
                circleNameTextView.setText(circle.getDisplayedName());
                break;
            }
        }
    }

    /**
     * Builds "<monitoring> - <on|off>" from string resources according to whether the tracker
     * service is running, and colors it with the status color from ColorsManager.
     */
    private void setMonitoringText(TextView monitoringStatusTextView) {
        String text = monitoringStatusTextView.getContext().getResources().getString(R.string.monitoring) + " - ";
        boolean trackerInWork = TrackerManager.isServiceRunning();
        text += trackerInWork
                ? monitoringStatusTextView.getContext().getResources().getString(R.string.on)
                : monitoringStatusTextView.getContext().getResources().getString(R.string.off);
        monitoringStatusTextView.setText(text);
        monitoringStatusTextView.setTextColor(ContextCompat.getColor(monitoringStatusTextView.getContext(),
                ColorsManager.getMonitoringStatusColor()));
    }

    private void setUpCirclesRecycler(RecyclerView recyclerView) {
        // Each bind of the circles row creates a fresh adapter and layout manager, and
        // getLayoutManager returns the latest one.
        mCirclesListAdapter = new CirclesListAdapter(mCircleList,this);
        mCirclesListLayoutManager = new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(mCirclesListLayoutManager);
        recyclerView.setAdapter(mCirclesListAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                mCirclesListAdapter.onRecyclerViewScrolled();
            }
        });

        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // On down and move, the parent is asked not to intercept, so the enclosing list
                // does not take horizontal swipes on the circles strip. Returning false leaves the
                // events to the strip's own handling.
                int action = e.getAction();
                switch (action) {
                    case MotionEvent.ACTION_MOVE:
                        rv.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_DOWN:
                        rv.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {}
        });
    }

    private void fillProfileItem(ProfileMenuItemVH viewHolder, int position) {
        setUserNameText(viewHolder.userNameTextView);
        setMonitoringText(viewHolder.monitoringStatusTextView);
    }

    private void fillClassicItem(ClassicMenuItemVH viewHolder, int position) {

        MenuRow menuRow = mMenuRowList.get(position);
        viewHolder.title.setText(menuRow.getTitle());

        if (menuRow.getIconRes() > 0) {
            viewHolder.imageView.setVisibility(View.VISIBLE);
            viewHolder.imageView.setImageResource(menuRow.getIconRes());
        } else {
            viewHolder.imageView.setVisibility(View.GONE);
        }
        // The label text is read from default preferences under the row's label key, with "" when
        // nothing is stored; the two fields are then cleared and act only as temporary holders.
        if (menuRow.hasLabel()) {
            viewHolder.label.setVisibility(View.VISIBLE);
            mLabelText = MyApp.getInstance().getDefaultPreferences().getString(menuRow.getLabelKey(), "");
            viewHolder.label.setText(mLabelText);
            mLabelKey = null;
            mLabelText = null;
        } else {
            viewHolder.label.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCircleClick(JCircle circle) {
        mOnMenuItemClickListener.onCircleClick(circle);
        setUpCircleText(mCircleNameTextView);
    }

    @Override
    public void onAddCircleClick() {
        mOnMenuItemClickListener.onAddCircleClick();
    }

    @Override
    public RecyclerView.LayoutManager getLayoutManager() {
        return mCirclesListLayoutManager;
    }

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position);

        void onCircleNameClick(String currentCircle);

        void onCircleClick(JCircle circle);

        void onAddCircleClick();
    }

    //-------------- VIEW HOLDERS --------------
    public static class ClassicMenuItemVH extends RecyclerView.ViewHolder {
        TextView title;
        ImageView imageView;
        TextView label;

        public ClassicMenuItemVH(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.menurow_title);
            imageView = itemView.findViewById(R.id.menurow_icon);
            label = itemView.findViewById(R.id.menurow_label);
        }
    }

    public static class CirclesMenuItemVH extends RecyclerView.ViewHolder {
        RecyclerView circlesRecyclerView;
        TextView circleNameTextView;

        public CirclesMenuItemVH(View itemView) {
            super(itemView);
            circlesRecyclerView = itemView.findViewById(R.id.circles_nav_recycler);
            circleNameTextView = itemView.findViewById(R.id.circle_name);
        }
    }

    public static class ProfileMenuItemVH extends RecyclerView.ViewHolder {
        TextView userNameTextView;
        TextView monitoringStatusTextView;

        public ProfileMenuItemVH(View itemView) {
            super(itemView);
            userNameTextView = itemView.findViewById(R.id.user_name);
            monitoringStatusTextView = itemView.findViewById(R.id.monitoring_status);
        }
    }

    /**
     * Finds the row whose label key equals the broadcast key; the loop does not break, so the last
     * match wins, and nothing is redrawn when no row matches. The redraw picks up the text that
     * MenuNotifier saved to preferences before broadcasting.
     */
    private class LabelUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            mLabelKey = intent.getStringExtra(MenuNotifier.LABEL_KEY);

            int position = -1;
            for (int i = 0; i < mMenuRowList.size(); i++) {
                MenuRow menuRow = mMenuRowList.get(i);
                if (menuRow.hasLabel() && menuRow.getLabelKey().equals(mLabelKey)) {
                    position = i;
                }
            }

            if (position != -1) {
                notifyItemChanged(position);
            }
        }
    }

}
