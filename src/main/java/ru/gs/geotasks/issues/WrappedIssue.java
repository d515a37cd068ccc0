package ru.gs.geotasks.issues;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.RowMission;
import ru.gs.geotasks.map.OwnClusterItem;
import ru.gs.geotasks.tables.JIssue;
import ru.gs.geotasks.tables.JIssuePoint;
import ru.gs.geotasks.tables.JStatus;

/**
 * One row of the issues list or map: either a date separator or a wrapped issue. Separators have
 * no issue, so the issue-based methods expect an item row.
 */
class WrappedIssue implements OwnClusterItem {
    public static final int TYPE_ITEM = 0;
    public static final int TYPE_SEPARATOR = 1;
    /**
     * Milliseconds in one day, used to turn the overdue time into whole days.
     */
    private static final int TO_DAY = 86400000;
    private boolean isSeparator = false;
    private Long assignedDateForSeparator;
    private boolean isUpdated;

    private JIssue jIssue;

    /**
     * create separator object
     * @param assignedDate date of assigning
     */
    WrappedIssue(Long assignedDate){
        assignedDateForSeparator = assignedDate;
        isSeparator = true;
    }
    /**
     * create an item for the list
     * @param isUpdated item is updated or not
     * @param jIssue item to show
     */
    WrappedIssue(boolean isUpdated, JIssue jIssue){
        this.isUpdated = isUpdated;
        this.jIssue = jIssue;
        assignedDateForSeparator = null;
        isSeparator = false;
    }

    public Long getAssignedDateForSeparator() {
        return assignedDateForSeparator;
    }

    public void setAssignedDateForSeparator(Long assignedDateForSeparator) {
        this.assignedDateForSeparator = assignedDateForSeparator;
    }
    public boolean isSeparator() {
        return isSeparator;
    }

    public boolean isUpdated() {
        return isUpdated;
    }
    public void setUpdated(boolean updated) {isUpdated = updated;}

    public JIssue getjIssue() {
        return jIssue;
    }
    public void setjIssue(JIssue jIssue) {
        this.jIssue = jIssue;
    }

    /**
     * count difference between now and the assigned "to" date of the issue
     * @param needReturnExpiredDays true: return 1 if the issue is expired, otherwise -1; false: return the number of expired days
     * @return -1 if the issue has no assigned dates, has an unknown status or is closed
     */
    private int getDifferent(boolean needReturnExpiredDays) {
        // Both bounds must be set, even though only the "to" date is used below.
        if ((jIssue.assignedDateTo == null) || (jIssue.assignedDateFrom == null)) return -1;
        // An unknown status or a closed status counts as never expired.
        if ((JStatus.getStatusById(jIssue.statusId) == null) || ((jIssue.statusId != null) && (JStatus.getStatusById(jIssue.statusId).isClosed))) return -1;

        long expired = System.currentTimeMillis() - jIssue.assignedDateTo;
        if (needReturnExpiredDays) return (expired > 0) ? 1 : -1;
        // Integer division rounds toward zero, so 1.5 days overdue gives 1 and anything under one
        // day gives 0. A due date in the future gives zero or a negative count.
        return (int) (expired / TO_DAY);
    }

    public boolean isExpired() {
        return getDifferent(true) > 0;
    }

    public String getExpiredPeriodText(Context c) {
        return String.format("%s %s", c.getString(R.string.expired), getDifferent(false));
    }

    @Override
    public LatLng getPosition() {
        return (jIssue.point==null) ? null : jIssue.point.getLatLng();
    }

    @Override
    public String toString() {
        // Saved issues show id, type and status, plus the overdue days when expired. Drafts show
        // the local database id. Any other mission shows "-".
        return (jIssue.rowMissionOrdinal == RowMission.STORE.ordinal()) ?
                ((isExpired()?String.format("#%s %s (%s, %s)", jIssue.id, jIssue.type.getName(), JStatus.getStatusById(jIssue.statusId).getName(), getExpiredPeriodText(MyApp.getInstance())):String.format("#%s %s (%s)", jIssue.id, jIssue.type.getName(), (JStatus.getStatusById(jIssue.statusId) == null) ? "-" : JStatus.getStatusById(jIssue.statusId).getName())))
                : (jIssue.rowMissionOrdinal == RowMission.CREATE.ordinal()) ? (MyApp.getInstance().getString(R.string.issue_draft_1)+" #"+jIssue.getDbId()) : "-";
    }

    @Override
    public void setPosition(LatLng latLng) {
        // Replaces the whole point object, so any other data it held is dropped.
        jIssue.point = new JIssuePoint(latLng, null);
    }
}
