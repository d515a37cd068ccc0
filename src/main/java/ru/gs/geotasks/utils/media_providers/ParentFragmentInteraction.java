package ru.gs.geotasks.utils.media_providers;

//interface which every fragment holder should implement
public interface ParentFragmentInteraction {
    /**
     * Called to refresh the holder's UI from the given attachment holder.
     */
    void updateMediaKeeperUI(MediaDataKeeper mediaDataKeeper);
    void sendMessage();
}
