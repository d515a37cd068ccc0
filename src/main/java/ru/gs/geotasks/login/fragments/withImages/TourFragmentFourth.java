/*
 * Fills the shared tour page with the ic_places_2 main image, the ic_places_1 additional image,
 * and the tour_title5 and tour_text5 strings, once the base class has bound its views.
 */
package ru.gs.geotasks.login.fragments.withImages;

import ru.gs.geotasks.R;

public class TourFragmentFourth extends TourFragmentWithImageBase {
    @Override
    protected void fillView() {
        tourImage.setImageResource(R.drawable.ic_places_2);
        tourAdditionalImage.setImageResource(R.drawable.ic_places_1);

        tourGlobalTitle.setText(getContext().getString(R.string.tour_title5));
        tourText.setText(getContext().getString(R.string.tour_text5));
    }
}
