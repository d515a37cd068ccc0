/*
 * Shows a dialog titled with the local-changes string, listing the given modified fields. The list
 * sits in the ListView of an inflated layout and is filled by TaskLeaveDialogListAdapter. The
 * caller builds it with an activity and the fields, then calls show.
 */
package ru.gs.geotasks.issue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.List;

import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.fieldblocks.ModifiedField;

public class DataChangedDialog {

    private Activity activity;
    private List<ModifiedField> modifiedFields;

    public DataChangedDialog(Activity activity, List<ModifiedField> modifiedFields) {
        this.activity = activity;
        this.modifiedFields = modifiedFields;
    }

    public void show() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this.activity, R.style.AlertDialogStyle);

        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated without a parent because AlertDialog.Builder.setView attaches the view itself.
        LinearLayout dialogView = (LinearLayout) inflater.inflate(R.layout.task_leave_dialog_layout, null);

        ListView recyclerView = (ListView) dialogView.findViewById(R.id.menu_recycler_view);
        TaskLeaveDialogListAdapter adapter = new TaskLeaveDialogListAdapter(activity, this.modifiedFields);
        recyclerView.setAdapter(adapter);

        dialog.setTitle(activity.getString(R.string.local_changes))
                .setView(dialogView);

        final AlertDialog alertToShow = dialog.create();
        final Window window = alertToShow.getWindow();
        // Asks for the soft keyboard to be shown whenever the dialog window gets focus.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        alertToShow.show();
    }
}
