/*
 * Fills the shared tour page with the ic_tasks_2 main image, the ic_tasks_1 additional image, and
 * the tour_title3 and tour_text3 strings, once the base class has bound its views.
 */
package ru.gs.geotasks.login.fragments.withImages;

import ru.gs.geotasks.R;

public class TourFragmentSecond extends TourFragmentWithImageBase {
    @Override
    protected void fillView() {
        tourImage.setImageResource(R.drawable.ic_tasks_2);
        tourAdditionalImage.setImageResource(R.drawable.ic_tasks_1);
        tourGlobalTitle.setText(getContext().getString(R.string.tour_title3));
        tourText.setText(getContext().getString(R.string.tour_text3));

    }
}
