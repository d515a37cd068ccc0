/*
 * Free-text field for the issue text, placed inside first_container. Edits are written to the
 * issue through addStringToIssueField, INIT_DATA fills the editor from the issue's text, and
 * putChanges reports the changed text against the original.
 */
package ru.gs.geotasks.issue.fieldblocks.fields.new_edit;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.edit.IssueFieldsManagerEdit;
import ru.gs.geotasks.issue.fieldblocks.ModifiedField;
import ru.gs.geotasks.issue.fieldblocks.UpdateClause;
import ru.gs.geotasks.issue.fieldblocks.templates.EditTextFieldEdit;

public class TextFieldEdit extends EditTextFieldEdit {
    public TextFieldEdit(IssueFieldsManagerEdit parentManager, boolean editMode) {
        super(parentManager, editMode);
    }

    @Override
    public View initView(Context context, ViewGroup rootView) {
        ViewGroup containerView = (ViewGroup) rootView.findViewById(R.id.first_container);

        return super.initView(context, containerView);
     }

    @Override
    protected void addStringToIssueField(String s) {
        // Text equal to the original text is not stored, and text edited back to it drops the
        // earlier edit, so the unchanged text does not show up as a change on an existing issue.
        if (getIssue().getOriginal() == null || !TextUtils.equals(getIssue().getOriginal().getText(), s))
            getIssue().setText(s);
        else getIssue().getChanged().setText(null);
    }

    @Override
    protected void tuneEditText(Context context) {
        // The hint is the only place the issue_text_edit string is used.
        editText.setHint(context.getString(R.string.issue_text_edit));
    }

    @Override
    public String getRequiredCapabilities() {
        return "update_text";
    }

    @Override
    public String getFieldName(Resources resources) {
        return resources.getString(R.string.issue_text);
    }

    @Override
    public void putChanges(List<ModifiedField> list, Resources resources) {
        String originText = getIssue().getOriginal() == null ? null : getIssue().getOriginal().getText();
        String newText = getIssue().getChanged().getText();

        // The changed text is non-null only after an edit that differs from the original. Typing
        // "abc" over "ab" reports before "ab" and after "abc"; typing back to "ab" clears it, so
        // nothing is reported. For a new issue, before is null.
        if (newText != null) { //(как фильтр убираем пустые поля)
            ModifiedField text = new ModifiedField(getFieldName(resources), originText, newText);
            list.add(text);
        }
    }

    @Override
    public void updateState(UpdateClause updateClause) {
        // When the issue has no text, the editor is left as it is.
        if (updateClause == UpdateClause.INIT_DATA && getIssue().getText() != null)
            editText.setText(getIssue().getText());
    }
}
