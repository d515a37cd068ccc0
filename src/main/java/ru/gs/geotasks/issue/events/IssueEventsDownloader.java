/*
 * Fetches an issue's change history and its comments through the Rest client, then merges them
 * into one list sorted by date with the newest first. loadInBackground runs on the loader's worker
 * thread. It parses the history JSON with Gson and keeps only the visible history items. It fills
 * each reply comment with the author and text of the comment it refers to, and builds mEventItems
 * with mergeHistoryAndComments. It reports success (null) or an error text to the
 * DataLoadedCallback before returning, and the cached list is redelivered on later starts.
 */
package ru.gs.geotasks.issue.events;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

import retrofit.client.Response;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.history.HistoryElement;
import ru.gs.geotasks.history.HistoryElementFieldsTranslator;
import ru.gs.geotasks.history.HistoryItem;
import ru.gs.geotasks.history.HistoryListDeserializer;
import ru.gs.geotasks.rest.retrofit.Rest;
import ru.gs.geotasks.tables.JComment;
import ru.gs.geotasks.utils.exceptions.Exc;

/**
 * Downloads events (mixed history items and comments list) for an issue
 */
public class IssueEventsDownloader extends AsyncTaskLoader<List<IEventItem>> {

    /**
     * Cached merged result, replaced only when a load succeeds, so a failed load leaves it null or
     * at the previous list.
     */
    private List<IEventItem> mEventItems;
    private long mIssueId;
    /**
     * True once loadInBackground has ended by success or failure, and reset at the start of each
     * run.
     */
    private boolean mLoadFinished = false;
    private DataLoadedCallback mDataLoadedCallback;

    public IssueEventsDownloader(Context context, long issueId, DataLoadedCallback dataLoadedCallback) {
        super(context);
        mIssueId = issueId;
        mDataLoadedCallback = dataLoadedCallback;
    }

    @Override
    protected void onStartLoading() {
        // A cached list is delivered at once; otherwise, including after a failed first load, a
        // fresh background load is forced.
        if (mEventItems != null) {
            deliverResult(mEventItems);
        } else {
            forceLoad();
        }
    }

    @Override
    public List<IEventItem> loadInBackground() {
        mLoadFinished = false;
        try {
            Response response = Rest.issues.getOneIssueHistory(MyApp.getCurrentCircleId(),
                                                               mIssueId);
            // The custom deserializer is registered for HistoryElement, so the change entries
            // nested in each HistoryItem are parsed by it.
            Gson gson = new GsonBuilder().registerTypeAdapter(HistoryElement.class, new HistoryListDeserializer()).create();
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody()
                                                                                     .in()));
            // Lines are joined without separators; JSON allows no raw line breaks inside strings,
            // so the parsed result is unchanged.
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            // Parsing into a JSONArray first makes a body that is not a JSON array throw here,
            // which lands in the catch below.
            JSONArray jsonArray = new JSONArray(sb.toString());
            List<HistoryItem> historyItems = gson.fromJson(jsonArray.toString(),
                                                           new TypeToken<List<HistoryItem>>() {
                                                           }.getType());
            // Field values are prepared for output on every item that has changes, including items
            // the visibility filter drops next.
            for (HistoryItem historyItem : historyItems) {
                if (historyItem.getChanges() != null) {
                    HistoryElementFieldsTranslator.optimizeFieldValuesForOutput(getContext(),
                                                                                historyItem.getChanges());
                }
            }
            List<HistoryItem> visibleHistoryItems = new LinkedList<>();
            for (HistoryItem historyItem : historyItems) {
                if (historyItem.isVisible()) {
                    visibleHistoryItems.add(historyItem);
                }
            }
            List<JComment> commentItems = Rest.issues.getCommentsForIssue(MyApp.getCurrentCircleId(),
                                                                          mIssueId);
            // Now we loop through already downloaded comments to get references to referenced comments
            List<JComment> wrappedCommentItems = new LinkedList<>();
            // The copy holds the same JComment objects, so setting reply data here also changes
            // commentItems. The nested scan grows with the square of the comment count, and if
            // several comments share the referenced id, the last one wins.
            wrappedCommentItems.addAll(commentItems);
            for (JComment wrappedComment : wrappedCommentItems) {
                if (wrappedComment.getReferenceId() != null) {
                    for (JComment comment : commentItems) {
                        if (wrappedComment.getReferenceId().equals(comment.getId())) {
                            wrappedComment.setUserNameToWhichCommentAdded(comment.getUserName());
                            wrappedComment.setCommentToWhichCommentAdded(comment.getComment());
                        }
                    }
                }
            }
            // Success is reported with a null error text, so any earlier error is cleared before
            // the result reaches the loader's listener.
            mergeHistoryAndComments(wrappedCommentItems, visibleHistoryItems);
            mDataLoadedCallback.onEventsLoaded(null);
            mLoadFinished = true;
            return mEventItems;
        } catch (Exception e) {
            // Any failure, whether from the network, parsing or the callback, becomes an error
            // text, and the load returns null.
            mDataLoadedCallback.onEventsLoaded(Exc.format(e).getParsedError());
            mLoadFinished = true;
            return null;
        }
    }

    /**
     * Merges two lists in order to sort it by date
     */
    public void mergeHistoryAndComments(List<JComment> commentItems,
            List<HistoryItem> historyItems) {
        // History items go in before comments, and Collections.sort is stable, so on equal dates
        // history stays ahead; dates 100 and 200 sort as 200, then 100.
        mEventItems = new ArrayList<>();
        mEventItems.addAll(historyItems);
        mEventItems.addAll(commentItems);
        Collections.sort(mEventItems,
                         (IEventItem f1, IEventItem f2) -> Long.valueOf(f2.getDate())
                                                               .compareTo(f1.getDate()));
    }

    public interface DataLoadedCallback {

        void onEventsLoaded(String errorText);
    }

    public boolean isLoadFinished() {
        return mLoadFinished;
    }
}
