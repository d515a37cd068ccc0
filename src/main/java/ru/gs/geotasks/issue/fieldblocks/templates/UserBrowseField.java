/*
 * Browse row for a user that goes into a fixed container. It sends card clicks to onClick, which
 * subclasses implement, shows a right arrow and takes a weighted share of its row.
 */
package ru.gs.geotasks.issue.fieldblocks.templates;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.browse.IssueFieldsManagerBrowse;

public abstract class UserBrowseField extends SimpleImageTextField implements View.OnClickListener {

    public UserBrowseField(IssueFieldsManagerBrowse browseField) {
        super(browseField);
    }

    @Override
    public View initView(Context context, ViewGroup viewGroup) {
        // Looks up the container with id author_and_assigned_user_browse_container inside
        // viewGroup. If that id is missing, a null container reaches super.initView.
        ViewGroup container = (ViewGroup) viewGroup.findViewById(R.id.author_and_assigned_user_browse_container);
        return super.initView(context, container);
    }

    @Override
    protected void tuneViews() {
        container.setOnClickListener(this);
        rightImageView.setImageResource(R.drawable.ic_arrow_right);
        // As in the other rows, the cast needs that container to be a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container.getLayoutParams();
        params.weight = 1;
        container.setLayoutParams(params);
    }
}
