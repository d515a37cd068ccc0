/*
 * Issue status catalog stored locally, with lookups for one status by id, for the default status,
 * for the closed status and for all open statuses. It maps a status to map pins, colors and icon
 * resources. For closed statuses, the color and icon come from the JStatusAction that leads into
 * that status, chosen by its positive flag. A status without a stored hex color falls back to a
 * default and triggers a refresh from the server, whose reply goes through saveList.
 */
package ru.gs.geotasks.tables;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.orm.SugarRecord;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.fieldblocks.ICatalogItem;
import ru.gs.geotasks.rest.retrofit.Rest;
import ru.gs.geotasks.utils.CircledItemsFilterManager;

public class JStatus extends SugarRecord<JStatus> implements ICatalogItem {
    public long id;
    public String name;
    public boolean visible;
    public boolean isClosed;
    public String namePlural;
    /**
     * Hex color without a leading '#'; the '#' is added before parsing.
     */
    public String color;
    public boolean isDefault;

    public static JStatus getStatusById(Long id){
        List<JStatus> statuses = find(JStatus.class, "id = " + id, null, null, null, "1");
        JStatus status = null;
        for (JStatus s : statuses){
            status = s;
        }
        return status;
    }

    public static JStatus getDefaultStatus(){
        // Boolean columns are compared with '1'; the limit of 1 yields at most one default status,
        // or null.
        List<JStatus> statuses = find(JStatus.class, "IS_DEFAULT = '1'", null, null, null, "1");
        JStatus status = null;
        for (JStatus s : statuses){
            status = s;
        }
        return status;
    }

    public static JStatus getClosedStatus(){
        List<JStatus> statuses = find(JStatus.class, "IS_CLOSED = '1'", null, null, null, "1");
        JStatus status = null;
        for (JStatus s : statuses){
            status = s;
        }
        return status;
    }

    public static List<JStatus> getNotClosedStatuses(){
        // Returns every status whose closed flag is '0', in stored order, with no limit.
        List<JStatus> statuses = find(JStatus.class, "IS_CLOSED = '0'", null, null, null, null);
        return statuses;
    }

    public static List<JStatus> getStatuses(){
        return find(JStatus.class, CircledItemsFilterManager.addWhereClauseWithCircleId());
    }

    public static String getNotClosedStatusesIdForUrlParams(){
        // Builds a comma-separated id list; for example, ids 2, 3 and 7 give "2,3,7", and no open
        // statuses give an empty string.
        String result = "";
        List<JStatus> statuses = getNotClosedStatuses();
        if (statuses != null && !statuses.isEmpty()){
            for (int i = 0; i < statuses.size(); i++){
                result += String.valueOf(statuses.get(i).id);
                // The comma is left off after the last id, so there is no trailing separator.
                if (i != statuses.size() - 1)
                    result += ",";
            }
        }
        return result;
    }

    @Override
    public void save(){
        if (getDbId() == null) {
            List<JStatus> statuses = (List<JStatus>) find(JStatus.class, "id = " + id, null, null, "DB_ID", "1");
            for (JStatus status : statuses) {
                setDbId(status.getDbId());
            }
        }
        super.save();
    }

    public static void saveList(List<JStatus> statuses){
        for (JStatus status : statuses){
            status.save();
        }
    }

    public static BitmapDescriptor getIcon(long statusId, boolean isExpired){
        BitmapDescriptor bmp;
        // An expired issue always gets the red pin, whatever its status.
        if (isExpired){
            bmp = BitmapDescriptorFactory.fromResource(R.drawable.pin_task_red);
        } else {
            // The id is cast to int; ids 1 to 5 each pick a fixed pin drawable, and any other id
            // gets the default pin.
            switch ((int)statusId){
                case 1:
                    bmp = BitmapDescriptorFactory.fromResource(R.drawable.pin_task_blue_normal);
                    break;
                case 2:
                    bmp = BitmapDescriptorFactory.fromResource(R.drawable.pin_task_green_normal);
                    break;
                case 3:
                    bmp = BitmapDescriptorFactory.fromResource(R.drawable.pin_task_violet_normal);
                    break;
                case 4:
                    bmp = BitmapDescriptorFactory.fromResource(R.drawable.pin_task_green_pressed);
                    break;
                case 5:
                    bmp = BitmapDescriptorFactory.fromResource(R.drawable.pin_task_pink_pressed);
                    break;
                default:
                    bmp = getDefaultIcon();
                    break;
            }
        }
        return bmp;
    }

    public static BitmapDescriptor getDefaultIcon(){
        return BitmapDescriptorFactory.fromResource(R.drawable.pin_task_blue_pressed);
    }

    /**
     * Expired gives -1, which as an ARGB int is opaque white. An open status uses the default
     * color if it is marked default, otherwise the middle color. A closed status looks up the
     * transition into it and picks the closed or the denied color by that transition's positive
     * flag.
     */
    public static int getStatusColor(Context ctx, JStatus status, boolean isExpired){
        int color;
        if (isExpired){
            color = -1;
        } else if (!status.isClosed){
            color = status.isDefault ? ctx.getResources().getColor(R.color.app_default_color) : ctx.getResources().getColor(R.color.item_middle_color);
        } else {
            JStatusAction statusAction = JStatusAction.getStatusActionByStatusToId(status.id);
            color = statusAction.isPositive ? ctx.getResources().getColor(R.color.item_closed_color) : ctx.getResources().getColor(R.color.item_denied_color);
        }
        return color;
    }

    public static int getStatusColorWithoutConditions(Context ctx, long statusId){
        JStatus status = JStatus.getStatusById(statusId);
        int color;
        if (status.color != null) {
            // For example, "FF0000" becomes "#FF0000" and parses to opaque red; Color.parseColor
            // throws IllegalArgumentException on a malformed string.
            String strColor = "#" + status.color;
            color = Color.parseColor(strColor);
        } else {
            // Without a stored color, the default color is returned now and a background refresh
            // starts, so later calls may get the server's color.
            color = ContextCompat.getColor(ctx, R.color.app_default_color);
            JStatus.updateStatuses();
        }
        return color;
    }

    public static int getStatusTextColorForIssueInList(Context ctx, long statusId, boolean isExpired){
        // Gives -1 (white) for an expired issue, otherwise the status's own color.
        return isExpired ? -1 : getStatusColorWithoutConditions(ctx, statusId);
    }

    public static int getStatusColorForDrawer(Context ctx, long statusId, boolean isExpired){
        // An expired issue gets the expired background start color instead of the status color.
        return isExpired ? ContextCompat.getColor(ctx, R.color.color_expired_task_bg_start) : getStatusColorWithoutConditions(ctx, statusId);
    }

    public static int getStatusColorForIssue(Context ctx, JStatus status, boolean isExpired){
        // A closed status always uses its own color; an open one turns error red when expired.
        return status.isClosed ? getStatusColorWithoutConditions(ctx, status.getId()) : (isExpired ? ContextCompat.getColor(ctx, R.color.red_error) : getStatusColorWithoutConditions(ctx, status.getId())) ;
    }

    /**
     * Возвращает нужный ресурс картинки для статуса
     */
    public static int getStatusResource(JStatus status, boolean isExpired){
        int resource;
        if (!status.isClosed){
            // Open status: the empty icon if default, otherwise the half icon, each with a white
            // variant when expired. Closed status: the full icon (white when expired) for a
            // positive transition, otherwise the denied icon regardless of expiry.
            resource = status.isDefault ? (!isExpired ? R.drawable.ic_task_empty : R.drawable.ic_task_empty_white) : (!isExpired ? R.drawable.ic_task_half : R.drawable.ic_task_half_white);
        } else {
            JStatusAction statusAction = JStatusAction.getStatusActionByStatusToId(status.id);
            resource = statusAction.isPositive ? (!isExpired ? R.drawable.ic_task_full : R.drawable.ic_task_full_white) : R.drawable.ic_task_denied;
        }
        return resource;
    }

    public static void updateStatuses(){
        // Runs only when online; a failure is ignored and not retried.
        if (MyApp.getInstance().isNetworkStateOnline())
            Rest.issues.getStatuses(new Callback<List<JStatus>>() {
                @Override
                public void success(List<JStatus> statuses, Response response) {
                    // Each status is saved through its id match, so existing rows are updated in
                    // place.
                    saveList(statuses);
                }
                @Override
                public void failure(RetrofitError error) {}
            });
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public boolean isDeleted() {
        return false;
    }

}
