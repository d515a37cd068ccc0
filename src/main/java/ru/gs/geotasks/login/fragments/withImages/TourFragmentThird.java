/*
 * Fills the shared tour page with the ic_messages_2 main image, the ic_messages_1 additional
 * image, and the tour_title2 and tour_text2 strings, once the base class has bound its views.
 */
package ru.gs.geotasks.login.fragments.withImages;

import ru.gs.geotasks.R;

public class TourFragmentThird extends TourFragmentWithImageBase {
    @Override
    protected void fillView() {
        tourImage.setImageResource(R.drawable.ic_messages_2);
        tourAdditionalImage.setImageResource(R.drawable.ic_messages_1);

        tourGlobalTitle.setText(getContext().getString(R.string.tour_title2));
        tourText.setText(getContext().getString(R.string.tour_text2));
    }
}
