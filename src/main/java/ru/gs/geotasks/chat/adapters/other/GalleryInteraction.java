/*
 * Per-position callbacks a gallery adapter uses for cell clicks and image URLs.
 */
package ru.gs.geotasks.chat.adapters.other;

import android.view.View;

public interface GalleryInteraction {
    void onClick(View v, int position, boolean isLastVisiblePosition);
    String getUrl(int position, int sideLength);
}
