package ru.gs.geotasks.issue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.fieldblocks.ModifiedField;

/**
 * Rows of the "local changes" dialog: each modified field with its value before and after.
 */
public class TaskLeaveDialogListAdapter extends ArrayAdapter<ModifiedField> {

    private Activity mActivity;

    public TaskLeaveDialogListAdapter(Activity activity, List<ModifiedField> modifiedFields) {
        super(activity, R.layout.task_leave_dialog_list_item, modifiedFields);
        mActivity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mActivity.getLayoutInflater().inflate(R.layout.task_leave_dialog_list_item, parent, false);
            holder = new ViewHolder();
            holder.fieldName = (TextView) convertView.findViewById(R.id.modified_field_name);
            holder.before = (TextView) convertView.findViewById(R.id.modified_field_before);
            holder.after = (TextView) convertView.findViewById(R.id.modified_field_after);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ModifiedField field = getItem(position);
        holder.fieldName.setText(field.getFieldName());
        // A field that had no value shows only its new one.
        if (field.getBefore() != null) {
            holder.before.setVisibility(View.VISIBLE);
            holder.before.setText(field.getBefore());
        } else {
            holder.before.setVisibility(View.GONE);
        }
        holder.after.setText(field.getAfter() == null ? "" : field.getAfter());
        return convertView;
    }

    private static class ViewHolder {
        TextView fieldName;
        TextView before;
        TextView after;
    }
}
