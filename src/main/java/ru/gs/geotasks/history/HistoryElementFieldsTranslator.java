package ru.gs.geotasks.history;

import android.content.Context;

import java.util.Iterator;
import java.util.List;

import ru.gs.geotasks.R;
import ru.gs.geotasks.tables.JCustomField;
import ru.gs.geotasks.tables.JCustomer;
import ru.gs.geotasks.tables.JPriority;
import ru.gs.geotasks.tables.JStatus;
import ru.gs.geotasks.tables.JType;
import ru.gs.geotasks.tables.JUser;
import ru.gs.geotasks.utils.DateFormatter;

/**
 * Turns the server's field names and values of history changes into readable text: field names
 * into the app's labels, catalog ids into names from the local tables, dates into local dates.
 * Changes that cannot be shown are dropped.
 */
public class HistoryElementFieldsTranslator {
    public static final String pointGeom = "pointGeom";
    public static final String customFields = "customFields";
    public static final String photos = "photos";
    public static final String videos = "videos";
    public static final String sounds = "sounds";
    public static final String files = "files";
    public static final String text = "text";

    private static final String typeId = "typeId";
    private static final String statusId = "statusId";
    private static final String priorityId = "priorityId";
    private static final String assignedUserId = "assignedUserId";
    private static final String customerId = "customerId";
    private static final String customerPhone = "customerPhone";
    private static final String assignedDateFrom = "assignedDateFrom";
    private static final String assignedDateTo = "assignedDateTo";
    private static final String mainPhotoId = "mainPhotoId";

    private Context mContext;

    public HistoryElementFieldsTranslator(Context context) {
        mContext = context;
    }

    /**
     * Prepares the changes for output in place; runs off the UI thread, as it reads the local
     * tables.
     */
    public static void optimizeFieldValuesForOutput(Context context, List<HistoryElement> elements) {
        HistoryElementFieldsTranslator translator = new HistoryElementFieldsTranslator(context);
        Iterator<HistoryElement> iterator = elements.iterator();
        while (iterator.hasNext()) {
            HistoryElement element = iterator.next();
            if (element instanceof EmptyHistoryElement) {
                iterator.remove();
            } else {
                translator.translate(element);
            }
        }
    }

    private void translate(HistoryElement element) {
        String fieldName = element.getFieldName();
        element.fieldNameForOutput = getFieldNameForOutput(element);

        if (element instanceof DescriptionItem) {
            element.oldValueForOutput = "";
        } else if (element instanceof CommonItem) {
            element.oldValueForOutput = getValueForOutput(fieldName, element.getOldValue());
            element.newValueForOutput = getValueForOutput(fieldName, element.getNewValue());
        }
    }

    private String getFieldNameForOutput(HistoryElement element) {
        String fieldName = element.getFieldName();
        if (element instanceof CustomFieldsItem) {
            JCustomField customField = JCustomField.getFieldByTranslit(((CustomFieldsItem) element).getCustomFieldTranslit());
            return customField != null ? customField.getName() : ((CustomFieldsItem) element).getCustomFieldTranslit();
        }
        switch (fieldName) {
            case pointGeom:
                return mContext.getString(R.string.issue_point);
            case photos:
                return mContext.getString(R.string.attached_photo_list);
            case videos:
                return mContext.getString(R.string.attached_video_list);
            case sounds:
                return mContext.getString(R.string.history_field_sounds);
            case files:
                return mContext.getString(R.string.attached_files_list);
            case text:
                return mContext.getString(R.string.issue_text);
            case typeId:
                return mContext.getString(R.string.issue_type);
            case statusId:
                return mContext.getString(R.string.issue_status);
            case priorityId:
                return mContext.getString(R.string.history_field_priority);
            case assignedUserId:
                return mContext.getString(R.string.news_assigned_user);
            case customerId:
                return mContext.getString(R.string.customer);
            case customerPhone:
                return mContext.getString(R.string.customer_phone);
            case assignedDateFrom:
                return mContext.getString(R.string.history_field_assigned_date_from);
            case assignedDateTo:
                return mContext.getString(R.string.history_field_assigned_date_to);
            case mainPhotoId:
                return mContext.getString(R.string.issue_main_photo);
            default:
                return fieldName;
        }
    }

    /**
     * Ids become the names kept in the local catalogs; an id missing there stays as "#id".
     */
    private String getValueForOutput(String fieldName, String value) {
        if (value == null || value.isEmpty()) return value;
        try {
            switch (fieldName) {
                case typeId: {
                    JType type = JType.getTypeById(Long.valueOf(value));
                    return type != null ? type.getName() : "#" + value;
                }
                case statusId: {
                    JStatus status = JStatus.getStatusById(Long.valueOf(value));
                    return status != null ? status.getName() : "#" + value;
                }
                case priorityId: {
                    JPriority priority = JPriority.getPriorityById(Long.valueOf(value));
                    return priority != null ? priority.getName() : "#" + value;
                }
                case assignedUserId: {
                    JUser user = JUser.getUserById(Long.valueOf(value));
                    return user != null ? user.getName() : mContext.getString(R.string.user_unknown);
                }
                case customerId: {
                    JCustomer customer = JCustomer.getCustomerById(Long.valueOf(value));
                    return customer != null ? customer.getName() : "#" + value;
                }
                case assignedDateFrom:
                case assignedDateTo:
                    return DateFormatter.getFormattedDateTime(Long.valueOf(value));
                default:
                    return value;
            }
        } catch (NumberFormatException e) {
            // not an id or a time in milliseconds: shown as it came
            return value;
        }
    }
}
