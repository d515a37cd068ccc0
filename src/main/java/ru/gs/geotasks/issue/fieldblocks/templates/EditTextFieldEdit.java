/*
 * Base for fields edited as free text. getBlockPartView inflates an EditText, attaches a watcher
 * and lets the subclass configure the field. The watcher hands each real change to the subclass
 * through addStringToIssueField.
 */
package ru.gs.geotasks.issue.fieldblocks.templates;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.edit.IssueFieldsManagerEdit;
import ru.gs.geotasks.issue.fieldblocks.ObservableFieldEdit;

public abstract class EditTextFieldEdit extends ObservableFieldEdit {

    boolean haveHeader;
    protected EditText editText;

    public EditTextFieldEdit(IssueFieldsManagerEdit issueFieldsManager, boolean haveHeader) {
        super(issueFieldsManager);
        this.haveHeader = haveHeader;
    }

    @Override
    public View getBlockPartView(Context context, ViewGroup viewGroup) {
        View edit_text_layout = LayoutInflater.from(context).inflate(R.layout.edit_text_layout, viewGroup, false);
        editText = (EditText) edit_text_layout.findViewById(R.id.edit_text_field);
        // The watcher is attached before tuneEditText, so any text the subclass sets there also
        // passes through the watcher and its checks.
        editText.addTextChangedListener(getTextChangedListener());
        tuneEditText(context);

        return edit_text_layout;
    }

    protected abstract void tuneEditText(Context context);

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }


    @Override
    public boolean haveHeader() {
        return haveHeader;
    }

    protected TextWatcher getTextChangedListener() {

        return new TextWatcher() {
            // Snapshot of the text taken before each edit and compared in afterTextChanged.
            String textBefore;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                textBefore = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Changes are only forwarded when the issue exists and issueReasonablyForWork is
                // set.
                if ((parentManager.getIssue() != null)&&(parentManager.getIssue().issueReasonablyForWork)) {
                    // Skips edits that leave the text equal, for example selecting "abc" and
                    // pasting "abc" over it, so unchanged text is never written to the issue.
                    if (!s.toString().equals(textBefore)) {
                        addStringToIssueField(s.toString());
                    }
                }
            }
        };
    }

    protected abstract void addStringToIssueField(String editable);

}
