/*
 * One history entry as filled in by Gson from the server's JSON, exposed to the event list through
 * IEventItem. Its change list holds HistoryElement subclasses chosen by HistoryListDeserializer.
 * The joined text, the attached files and the point coordinates are all recomputed from that list
 * on each call.
 */
package ru.gs.geotasks.history;

import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import java.util.LinkedList;
import java.util.List;

import ru.gs.geotasks.issue.events.IEventItem;
import ru.gs.geotasks.tables.JFileInfo;

public class HistoryItem implements IEventItem {

    /**
     * Type tag that every history entry reports through getType.
     */
    public static int HISTORY_EVENT_TYPE = 1;

    long id;
    long date;
    long userId;
    long issueId;
    boolean visible;
    String action;
    List<HistoryElement> changes;
    /**
     * Reused buffer for getFiles; each call clears and refills it, so every caller gets the same
     * list instance, whose contents change.
     */
    List<JFileInfo> infoList = new LinkedList<>();

    public boolean isVisible() {
        return visible;
    }

    @Override
    public long getId() {
        return id;
    }

    public List<HistoryElement> getChanges() {
        return changes;
    }

    @Override
    public SpannedString getText() {
        SpannedString holeText = new SpannedString("");

       // Entries without changes give empty text.
       if(changes == null){
           return holeText;
       }
       // Texts are joined with newlines and no leading separator; for example, changes A and B
       // give A, a newline, then B.
       for(HistoryElement element : changes){
           SpannableString text = element.getTextForOutput();
           if(holeText.length() == 0){
               holeText = (SpannedString) TextUtils.concat(holeText, "", text);
               continue;
           }
           holeText = (SpannedString) TextUtils.concat(holeText, "\n", text);
       }
        return holeText;
    }

    @Override
    public long getDate() {
        return date;
    }

    @Override
    public Long getUserId() {
        return userId;
    }

    @Override
    public Integer getType() {
        return HISTORY_EVENT_TYPE;
    }

    @Override
    public List<JFileInfo> getFiles() {
        infoList.clear();
        if(changes == null){
            return infoList;
        }
        // Only media changes contribute, and only their new files.
        for(HistoryElement element : changes){
            if(element instanceof  CommonMediaItem){
                infoList.addAll(((CommonMediaItem) element).getNewFiles());
            }
        }
        return infoList;
    }

    public boolean isAddressChangesExist(){
        if(changes == null){
            return false;
        }
        for(HistoryElement element : changes){
            if(element instanceof PointItem){
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the first point change found; isNewPoint picks its new or old value, and null is
     * returned when there is no point change.
     */
    public LatLng getCoordinates(boolean isNewPoint){
        for(HistoryElement element : changes){
            if(element instanceof PointItem){
                return isNewPoint ? ((PointItem) element).getPointNewValueCoordinates() : ((PointItem) element).getPointOldValueCoordinates();
            }
        }
        return null;
    }

    public long getIssueId() {
        return issueId;
    }

    public String getAction() {
        return action;
    }

}
