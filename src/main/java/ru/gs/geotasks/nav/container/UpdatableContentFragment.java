/*
 * Lets subclasses react to circle updates while their view exists. A local broadcast receiver
 * listening for MenuNotifier.FRAGMENT_NOTIFIER is registered when the view is created and
 * unregistered when it is destroyed. Each broadcast whose UPDATE_KEY is "JCircle" and carries a
 * circle id is passed to onCircleUpdated.
 */
package ru.gs.geotasks.nav.container;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.gs.geotasks.nav.list.MenuNotifier;

public abstract class UpdatableContentFragment extends ContentFragment {

    private UpdateReceiver circlesUpdateReceiver;

    protected abstract void onCircleUpdated(long circleId);


    private class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String key = intent.getStringExtra("UPDATE_KEY");
            // Keys other than "JCircle" match no case and are ignored.
            switch (key) {
                case "JCircle": {
                    // -1 stands for a missing UPDATE_VALUE extra, so an intent without a circle id
                    // never reaches onCircleUpdated.
                    long circleId = intent.getLongExtra("UPDATE_VALUE", -1);
                    if (circleId != -1) {
                        UpdatableContentFragment.this.onCircleUpdated(circleId);
                    }
                    break;
                }

            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new receiver is made and registered on each view creation; onDestroyView unregisters it.
        circlesUpdateReceiver = new UpdateReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(circlesUpdateReceiver,
                new IntentFilter(MenuNotifier.FRAGMENT_NOTIFIER));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This runs after super.onDestroyView(), while the fragment is still attached, so
        // getActivity() can still give the manager the receiver to remove.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(circlesUpdateReceiver);
    }
}
