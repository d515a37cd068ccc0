/*
 * Shows an issue's merged history and comments in a RecyclerView, loading them through
 * IssueEventsDownloader under LOADER_ID and telling the hosting activity when loading ends. The
 * instance is retained across configuration changes, so the loaded list, the load flags and
 * EventsListManagement survive while the views are rebuilt. onDestroyView saves the first visible
 * position and the back-button state, and configureListStateAfterRotation restores them after the
 * next load result. setComeBackPosition, also reached through animateToComment, records where a
 * jump to a comment starts and where it goes. The scroll listener then highlights the item on
 * arrival and offers a floating button to scroll back, while local media-progress broadcasts
 * redraw the list during the resumed state.
 */
package ru.gs.geotasks.issue.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;
import java.util.List;

import ru.gs.geotasks.R;

/**
 * Fragment for viewing comments and changes history for an issue
 */
public class IssueEventsFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<List<IEventItem>>,
        IssueEventsDownloader.DataLoadedCallback,
        IssueEventsListAdapter.BackToCommentButtonManagement {

    /**
     * Kept apart from the adapter, so a media-loaded signal that arrives before the events is
     * still applied when they arrive.
     */
    private boolean mMediaDataLoaded = false;
    /**
     * Set by the downloader callback before the result is delivered; a non-null value makes
     * onLoadFinished discard the result.
     */
    private String mErrorText;

    public interface IssueEventsFragmentCallbacks {

        void onEventsLoadingFinished();
    }

    private IssueEventsFragmentCallbacks mIssueEventsFragmentCallbacks;
    private IssueEventsListAdapter mIssueEventsListAdapter;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private List<IEventItem> mEventItems = new LinkedList<>();
    private IssueEventsDownloader mIssueEventsDownloader;
    public static final int LOADER_ID = 13082015;
    private long mIssueId;
    /**
     * Set on every load result, including failed ones; view state is saved on destroy only once it
     * is set.
     */
    private boolean mEventsLoaded;
    private FloatingActionButton mBackToCommentButton;
    private EventsListManagement mEventsListManagement;
    /**
     * Scroll state for jumping to a comment and back; it lives in the retained fragment, so it
     * survives view rebuilds.
     */
    private class EventsListManagement {

        /**
         * True while a smooth scroll started by this fragment is running, so the scroll listener
         * watches for its arrival.
         */
        private boolean mIsScrolledByLayoutManager;
        /**
         * Null until the view is destroyed after a load, which tells
         * configureListStateAfterRotation there is nothing to restore.
         */
        private Integer mCurrentFirstVisibleItemPosition;
        private boolean mIsBackToCommentButtonVisible;
        /**
         * Position the user jumped away from, which the back button scrolls to.
         */
        private int mPositionFromScroll;
        /**
         * Position of the comment being jumped to.
         */
        private int mPositionToScroll;

        public boolean isScrolledByLayoutManager() {
            return mIsScrolledByLayoutManager;
        }

        public int getPositionFromScroll() {
            return mPositionFromScroll;
        }

        public void setPositionFromScroll(int positionFromScroll) {
            mPositionFromScroll = positionFromScroll;
        }

        public int getPositionToScroll() {
            return mPositionToScroll;
        }

        public void setPositionToScroll(int positionToScroll) {
            mPositionToScroll = positionToScroll;
        }

        public boolean isBackToCommentButtonVisible() {
            return mIsBackToCommentButtonVisible;
        }

        public void setIsScrolledByLayoutManager(boolean isScrolledByLayoutManager) {
            mIsScrolledByLayoutManager = isScrolledByLayoutManager;
        }

        public Integer getCurrentFirstVisibleItemPosition() {
            return mCurrentFirstVisibleItemPosition;
        }

        public void setCurrentFirstVisibleItemPosition(int currentFirstVisibleItemPosition) {
            mCurrentFirstVisibleItemPosition = currentFirstVisibleItemPosition;
        }

        public void setIsBackToCommentButtonVisible(
                boolean isBackToCommentButtonVisible) {
            mIsBackToCommentButtonVisible = isBackToCommentButtonVisible;
        }
    }

    private MediaDownloadProgressInfoReceiver mMediaDownloadProgressInfoReceiver;
    private Handler mLocalHandler;

    /**
     * @param issueId Pass the issueId to be managed
     * @return A new instance of fragment IssueEventsFragment.
     */
    public static IssueEventsFragment newInstance(long issueId) {
        IssueEventsFragment fragment = new IssueEventsFragment();
        Bundle args = new Bundle();
        args.putLong("issue_id", issueId);
        fragment.setArguments(args);
        return fragment;
    }

    public IssueEventsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the loaded list and scroll state across rotation; only the
        // views are recreated.
        setRetainInstance(true);
        mLocalHandler = new Handler();
        // Throws if the fragment was built without arguments, so newInstance is the way to create
        // it.
        mIssueId = getArguments().getLong("issue_id");
        mIssueEventsListAdapter = new IssueEventsListAdapter(getActivity(),
                                                             mIssueId,
                                                             this);
        mMediaDownloadProgressInfoReceiver = new MediaDownloadProgressInfoReceiver();
        mEventsListManagement = new EventsListManagement();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // A new adapter is built for each view and gets the already loaded items right away if a
        // load has finished before.
        mIssueEventsListAdapter = new IssueEventsListAdapter(getActivity(),
                                                             mIssueId,
                                                             this);
        if (mEventsLoaded) {
            mIssueEventsListAdapter.setItems(mEventItems);
        }
        View view = inflater.inflate(R.layout.issue_events_fragment_layout,
                                     container,
                                     false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setAdapter(mIssueEventsListAdapter);
        mBackToCommentButton = (FloatingActionButton) view.findViewById(R.id.back_to_comment);
        // The listener reads mLinearLayoutManager at click time, after it is assigned below.
        // Setting the flag first lets the scroll listener highlight the origin item when it comes
        // back into view.
        mBackToCommentButton.setOnClickListener(v -> {
            mBackToCommentButton.setVisibility(View.GONE);
            mEventsListManagement.setIsScrolledByLayoutManager(true);
            mLinearLayoutManager.smoothScrollToPosition(mRecyclerView, null,
                    mEventsListManagement.getPositionFromScroll());
        });
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        setScrollListenerToEventsList();
        return view;
    }

    // Replaces any previous scroll listeners with one that highlights the target item
    // and manages the back-to-comment button
    private void setScrollListenerToEventsList() {
        // Clearing first means repeated calls leave a single listener on this RecyclerView.
        mRecyclerView.clearOnScrollListeners();
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (mEventsListManagement.isScrolledByLayoutManager()) {
                    boolean itemToWhichScrollingBecomeVisible = false;
                    // Negative dy means scrolling toward lower positions, which is the jump to a
                    // comment; otherwise it is the return trip. For example, when jumping from 20
                    // to 5, arrival comes once the first fully visible position is 5 or less; when
                    // returning, it comes once the last fully visible position reaches 20.
                    if (dy < 0) {
                        if (mLinearLayoutManager.findFirstCompletelyVisibleItemPosition() <=
                            mEventsListManagement.getPositionToScroll()) {
                            itemToWhichScrollingBecomeVisible = true;
                        }
                    } else {
                        if (mLinearLayoutManager.findLastCompletelyVisibleItemPosition() >=
                            mEventsListManagement.getPositionFromScroll()) {
                            itemToWhichScrollingBecomeVisible = true;
                        }
                    }
                    if (itemToWhichScrollingBecomeVisible) {
                        // The arrived item is highlighted only if its view is laid out, and the
                        // flag is then cleared so the check stops.
                        View view = mLinearLayoutManager.findViewByPosition(
                                (dy < 0) ?
                                mEventsListManagement.getPositionToScroll() :
                                mEventsListManagement.getPositionFromScroll());
                        if (view != null) {
                            animateItemBackground(view.findViewById(R.id.whole_view));
                        }
                        mEventsListManagement.setIsScrolledByLayoutManager(false);
                        // After a jump, the button appears only when the origin item is off
                        // screen.
                        if (mLinearLayoutManager.findViewByPosition(
                                mEventsListManagement.getPositionFromScroll()) == null) {
                            mBackToCommentButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // This also runs for user scrolls: once the origin position is fully visible
                // again, the button is hidden.
                if (mBackToCommentButton.isShown() &&
                    mLinearLayoutManager.findLastCompletelyVisibleItemPosition() >=
                    mEventsListManagement.getPositionFromScroll()) {
                    mBackToCommentButton.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the callbacks fails at attach time rather than later.
            mIssueEventsFragmentCallbacks = (IssueEventsFragmentCallbacks) getActivity();
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Activity must implement IssueEventsFragmentCallbacks");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This only reconnects to a loader that already exists under this id, so a rebuilt
        // activity can receive its result; no loader is created here.
        if (getActivity().getSupportLoaderManager()
                         .getLoader(LOADER_ID) != null) {
            getActivity().getSupportLoaderManager()
                         .initLoader(LOADER_ID, null, this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks posted from onLoadFinished skip a detached activity.
        mIssueEventsFragmentCallbacks = null;
    }

    public String getErrorText() {
        return mErrorText;
    }

    public void setErrorText(String mErrorText) {
        this.mErrorText = mErrorText;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Saved only after a load, since a position in an empty list carries nothing to restore.
        if (mEventsLoaded) {
            mEventsListManagement.setCurrentFirstVisibleItemPosition(
                    mLinearLayoutManager.findFirstVisibleItemPosition());
            mEventsListManagement.setIsBackToCommentButtonVisible(mBackToCommentButton.isShown());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, paired with the unregister in onPause.
        LocalBroadcastManager.getInstance(getActivity())
                             .registerReceiver(mMediaDownloadProgressInfoReceiver,
                                               new IntentFilter("media_info"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity())
                             .unregisterReceiver(mMediaDownloadProgressInfoReceiver);
    }

    @Override
    public Loader onCreateLoader(int i, Bundle bundle) {
        mIssueEventsDownloader = new IssueEventsDownloader(getActivity(),
                                                           mIssueId,
                                                           this);
        return mIssueEventsDownloader;
    }

    @Override
    public void onLoadFinished(Loader<List<IEventItem>> loader,
            List<IEventItem> issueEventItems) {
        // Marked loaded even on error, so isEventsLoaded reports that loading ended, not that it
        // succeeded.
        mEventsLoaded = true;
        // Posted to the handler so the activity is notified after this callback returns. The null
        // check happens when the runnable runs, since the fragment may detach in between.
        mLocalHandler.post(()-> {
            if (mIssueEventsFragmentCallbacks != null) {  // if not attached to the activity, don't
                // call methods
                mIssueEventsFragmentCallbacks.onEventsLoadingFinished();
            }
        });
        // mErrorText was set by the downloader before this result arrived, so a failed load takes
        // the else branch.
        if (mErrorText == null && mIssueEventsListAdapter != null) {
            mEventItems = issueEventItems;
            mIssueEventsListAdapter.setItems(mEventItems);
            mIssueEventsListAdapter.setFilesDownloaded(mMediaDataLoaded);
            // Scrolling and redrawing need a live view, so they are skipped while the fragment is
            // not added.
            if (isAdded()) {
                if (mIssueEventsListAdapter.getItemCount() > 0) {
                    // Jumps to the last adapter position; an empty list has no valid position,
                    // hence the count check.
                    mLinearLayoutManager.scrollToPosition(mIssueEventsListAdapter.getItemCount() - 1);
                }
                mIssueEventsListAdapter.notifyDataSetChanged();
                // Runs after the default scroll, so a saved position, when present, overrides it.
                configureListStateAfterRotation();
            }
        } else {
            mEventItems.clear();
        }
    }

    public void configureListStateAfterRotation() {
        // Restores the first visible item at zero offset, plus the back-button visibility saved in
        // onDestroyView.
        if (mEventsListManagement.getCurrentFirstVisibleItemPosition() != null) {
            mLinearLayoutManager.scrollToPositionWithOffset(
                    mEventsListManagement.getCurrentFirstVisibleItemPosition(), 0);
            if (mEventsListManagement.isBackToCommentButtonVisible()) {
                mBackToCommentButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Can arrive before or after the events: the flag is kept for onLoadFinished, and the redraw
     * happens here only once items are loaded.
     */
    public void notifyMediaDataLoaded() {
        mMediaDataLoaded = true;
        if (mIssueEventsListAdapter != null) {
            mIssueEventsListAdapter.setFilesDownloaded(mMediaDataLoaded);
            if (isEventsLoaded()) {
                mIssueEventsListAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onEventsLoaded(String errorText) {
        setErrorText(errorText);
    }

    public boolean isEventsLoaded() {
        return mEventsLoaded;
    }

    public void clearEventsLoadedValue() {
        mEventsLoaded = false;
    }

    public void clearMediaDataLoadedValue() {
        mMediaDataLoaded = false;
    }

    public boolean isMediaDataLoaded() {
        return mMediaDataLoaded;
    }

    public void clearErrorTextValue() {
        mErrorText = null;
    }

    public void clearFilesLoadedValue() {
        // Needs the adapter created in onCreate, so it must not be called before that.
        mIssueEventsListAdapter.setFilesDownloaded(false);
    }

    @Override
    public void setComeBackPosition(int positionFromScroll, int positionToScroll) {
        mEventsListManagement.setPositionFromScroll(positionFromScroll);
        mEventsListManagement.setPositionToScroll(positionToScroll);
        // A first fully visible position greater than the target means the target is above the
        // screen, so a smooth scroll up starts and the listener handles arrival. For example, with
        // position 12 first fully visible, target 5 scrolls but target 15 does not.
        if (mLinearLayoutManager.findFirstCompletelyVisibleItemPosition() > positionToScroll) {
            //You need to scroll back
            mEventsListManagement.setIsScrolledByLayoutManager(true);
            mLinearLayoutManager.smoothScrollToPosition(mRecyclerView, null, positionToScroll);
        } else {
            //The scrolling is not necessary
            mEventsListManagement.setIsScrolledByLayoutManager(false);
            // Without a scroll there is no return trip, so the button is hidden and the target is
            // highlighted now if its view exists.
            mBackToCommentButton.setVisibility(View.GONE);
            View view = mLinearLayoutManager.findViewByPosition(positionToScroll);
            if (view != null) {
                View v = view.findViewById(R.id.whole_view);
                if (v != null) {
                    animateItemBackground(v);
                }
            }
        }
    }

    public void animateItemBackground(View view) {
        // Fades the item from blue to white over 1000 ms, replacing the view's existing
        // background.
        Drawable[] color = {
                new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.blue)),
                new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.white))
        };
        TransitionDrawable trans = new TransitionDrawable(color);
        view.setBackground(trans);
        trans.startTransition(1000);
    }

    public void animateToComment(long commentId) {
        int positionToScroll = mIssueEventsListAdapter.getPositionToScroll(commentId);
        // Only positions above 0 lead to a jump, so 0 or a negative result does nothing. The
        // origin is the last position: with 30 items and a comment at 4, the origin is 29 and the
        // target is 4.
        if (positionToScroll > 0) {
            setComeBackPosition(mIssueEventsListAdapter.getItemCount() - 1, positionToScroll);
        }
    }

    /**
     * Receives data of media download progress and redraws events list if progress changes
     */
    private class MediaDownloadProgressInfoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 marks a missing extra, so only intents carrying a progress value redraw the list.
            int result = intent.getIntExtra("media_progress_info", -1);
            if (result != -1) {
                mIssueEventsListAdapter.notifyDataSetChanged();
            }
        }
    }
}
