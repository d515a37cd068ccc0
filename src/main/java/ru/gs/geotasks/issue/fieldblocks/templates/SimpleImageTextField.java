/*
 * Base for a browse-mode row with a round left image, a title, a body text, a right image and an
 * extra image slot. initView inflates the row, looks up each view, lets the subclass configure
 * them and then adds the row to the given group.
 */
package ru.gs.geotasks.issue.fieldblocks.templates;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.EditableIssue;
import ru.gs.geotasks.issue.browse.IFieldBase;
import ru.gs.geotasks.issue.browse.IssueFieldsManagerBrowse;

public abstract class SimpleImageTextField implements IFieldBase {

    protected View container;
    protected CircleImageView leftImageView;
    protected TextView titleTextView;
    protected TextView bodyTextView;
    protected View divider;
    protected FrameLayout additionalImageViewContainer;
    protected ImageView rightImageView;
    protected Context context;
    protected IssueFieldsManagerBrowse parentManager;

    public SimpleImageTextField(IssueFieldsManagerBrowse parentManager) {
        this.parentManager = parentManager;
    }

    @Override
    public View initView(Context context, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(context);
        this.context = context;
        container = inflater.inflate(R.layout.simple_image_text_view, viewGroup, false);

        // The body id comes from gs.geo4.me.R, while the other ids come from this package's R. Any
        // id not found in the layout leaves its field null.
        bodyTextView = (TextView) container.findViewById(gs.geo4.me.R.id.text);
        titleTextView = (TextView) container.findViewById(R.id.field_title);
        leftImageView = (CircleImageView) container.findViewById(R.id.first_image_view);
        rightImageView = (ImageView) container.findViewById(R.id.right_image_view);
        additionalImageViewContainer = (FrameLayout) container.findViewById(R.id.additionImageContainer);
        divider = container.findViewById(R.id.divider);
        // Every view field is set before tuneViews, so subclasses can use any of them there, and
        // the row is attached only afterwards.
        tuneViews();
        viewGroup.addView(container);

        return container;
    }

    /**
     * Reads the manager's current issue on each call rather than keeping its own copy.
     */
    protected EditableIssue getIssue() {
        return parentManager.getIssue();
    }

    protected abstract void tuneViews();
}
