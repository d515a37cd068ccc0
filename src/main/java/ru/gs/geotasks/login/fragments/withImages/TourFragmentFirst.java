/*
 * Fills the shared tour page with the ic_coordination_2 main image, the ic_coordination_1
 * additional image, and the tour_title4 and tour_text4 strings, once the base class has bound its
 * views.
 */
package ru.gs.geotasks.login.fragments.withImages;

import ru.gs.geotasks.R;

public class TourFragmentFirst extends TourFragmentWithImageBase {
    @Override
    protected void fillView() {
        tourImage.setImageResource(R.drawable.ic_coordination_2);
        tourAdditionalImage.setImageResource(R.drawable.ic_coordination_1);
        tourGlobalTitle.setText(getContext().getString(R.string.tour_title4));
        tourText.setText(getContext().getString(R.string.tour_text4));
    }
}
