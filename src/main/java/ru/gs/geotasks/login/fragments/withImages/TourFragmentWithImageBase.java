/*
 * Base for the tour pages. onCreateView inflates one shared page layout and binds two image views
 * and two text views into protected fields. It then calls the subclass's fillView to set their
 * content.
 */
package ru.gs.geotasks.login.fragments.withImages;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.gs.geotasks.R;

public abstract class TourFragmentWithImageBase extends Fragment {
    protected ImageView tourImage;
    protected ImageView tourAdditionalImage;
    protected TextView tourGlobalTitle;
    protected TextView tourText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View itemView = inflater.inflate(R.layout.fragment_tour_page, container, false);
        tourImage = (ImageView) itemView.findViewById(R.id.tour_image);
        tourAdditionalImage = (ImageView) itemView.findViewById(R.id.tour_additional_image);
        // The title field is bound to the view with id tour_local_title.
        tourGlobalTitle = (TextView) itemView.findViewById(R.id.tour_local_title);
        tourText = (TextView) itemView.findViewById(R.id.tour_text);
        // Called only after all four lookups, so subclasses can use the fields here; before
        // onCreateView runs they are still null.
        fillView();
        return itemView;
    }

    protected abstract void fillView();
}
