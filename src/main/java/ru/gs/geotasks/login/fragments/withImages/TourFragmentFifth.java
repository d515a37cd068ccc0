/*
 * Fills the shared tour page with the ic_notifications_2 main image, the ic_notifications_1
 * additional image, and the tour_title1 and tour_text1 strings, once the base class has bound its
 * views.
 */
package ru.gs.geotasks.login.fragments.withImages;

import ru.gs.geotasks.R;

public class TourFragmentFifth extends TourFragmentWithImageBase {
    @Override
    protected void fillView() {
        tourImage.setImageResource(R.drawable.ic_notifications_2);
        tourAdditionalImage.setImageResource(R.drawable.ic_notifications_1);

        tourGlobalTitle.setText(getContext().getString(R.string.tour_title1));
        tourText.setText(getContext().getString(R.string.tour_text1));
    }
}
