/*
 * Shows who created the issue and when. The title reads the created label followed by the relative
 * creation time in bold, and the body holds the author's name with a status icon for that user.
 * Built on UserBrowseField, it fills the views on INIT_DATA and opens the author's user screen on
 * click once the issue is fully downloaded. It gives no field name and no changes.
 */
package ru.gs.geotasks.issue.fieldblocks.fields.browse;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;

import java.util.List;

import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.browse.IssueFieldsManagerBrowse;
import ru.gs.geotasks.issue.fieldblocks.ModifiedField;
import ru.gs.geotasks.issue.fieldblocks.UpdateClause;
import ru.gs.geotasks.issue.fieldblocks.templates.UserBrowseField;
import ru.gs.geotasks.user.UserActivity;
import ru.gs.geotasks.utils.DateFormatter;
import ru.gs.geotasks.utils.StatusOptions;

public class IssueAuthorField extends UserBrowseField {
    public IssueAuthorField(IssueFieldsManagerBrowse parentManager) {
        super(parentManager);
    }

    @Override
    public void updateState(UpdateClause updateClause) {
        if (updateClause == UpdateClause.INIT_DATA) {
            // relative creation time is shown in bold
            String sDate = DateFormatter.getRelativeTime(getIssue().getCreateDate());

            String date = parentManager.getParentActivity().getString(R.string.created) + " " + sDate;
            SpannableString spannableDate = new SpannableString(date);
            // The span covers the last sDate.length() characters. For example, if the full text is
            // 20 characters and sDate is 7, bold runs from index 13 to 20, leaving the label and
            // the space plain.
            spannableDate.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    date.length() - sDate.length(), date.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            titleTextView.setText(spannableDate);

            // Without an author the body falls back to the unknown-user string, while the icon
            // call still receives the null user.
            if (getIssue().getUser() != null)
                bodyTextView.setText(getIssue().getUser().getName());
            else
                bodyTextView.setText(context.getString(R.string.user_name_unknown));
            StatusOptions.setIconForUser(leftImageView, getIssue().getUser(), false);
        }
    }

    @Override
    public void onClick(View view) {
        // A null issue or an incomplete download both make the click do nothing.
        if (getIssue() != null && getIssue().isCompletelyDownloaded) {
            context.startActivity(UserActivity.getIntent(context, getIssue().getUser()));
        }
    }

    @Override
    public String getFieldName(Resources res) {
        return null;
    }

    @Override
    public void putChanges(List<ModifiedField> modifiedFields, Resources res) {
    }
}
