/*
 * Base for a browse-mode card with a title, a body text and a right image. initView inflates the
 * card, looks up its views, lets the subclass configure them and adds the card to the given group.
 */
package ru.gs.geotasks.issue.fieldblocks.templates;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.EditableIssue;
import ru.gs.geotasks.issue.browse.IFieldBase;
import ru.gs.geotasks.issue.browse.IssueFieldsManagerBrowse;

public abstract class TitleBodyTextField implements IFieldBase {

    protected CardView container;
    protected TextView titleTextView;
    protected TextView bodyTextView;
    protected ImageView rightImageView;
    protected Context context;
    protected IssueFieldsManagerBrowse parentManager;

    public TitleBodyTextField(IssueFieldsManagerBrowse parentManager) {
        this.parentManager = parentManager;
    }

    @Override
    public View initView(Context context, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(context);
        this.context = context;
        // The layout root must be a CardView for this cast. The title id comes from gs.geo4.me.R
        // rather than from this package's R.
        container = (CardView) inflater.inflate(R.layout.title_body_text_view, viewGroup, false);

        titleTextView = (TextView) container.findViewById(gs.geo4.me.R.id.title);
        bodyTextView = (TextView) container.findViewById(R.id.body);
        rightImageView = (ImageView) container.findViewById(R.id.right_image_view);
        // tuneViews sees every view field set and runs before the card is attached to the parent.
        tuneViews();
        viewGroup.addView(container);

        return container;
    }

    protected EditableIssue getIssue() {
        return parentManager.getIssue();
    }

    protected abstract void tuneViews();
}
