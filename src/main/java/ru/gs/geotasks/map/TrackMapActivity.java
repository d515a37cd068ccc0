/*
 * Hosts the track map fragment for one user. The intent carries a user id and either the god-mode
 * flag 1 or a track date, user name and point list. onCreate adds the matching
 * MapListFragmentForTrack once.
 */
package ru.gs.geotasks.map;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.nav.DeepNavigationActivity;
import ru.gs.geotasks.user.track.MapListFragmentForTrack;
import ru.gs.geotasks.user.track.PointsForTrack;

public class TrackMapActivity extends DeepNavigationActivity {

    /**
     * Builds the god-mode intent for the id of MyApp's current account.
     */
    public static Intent getGodModeIntent() {
        Intent intent = new Intent(MyApp.getInstance(), TrackMapActivity.class);
        intent.putExtra("TRACK_MODE", 1);
        intent.putExtra("user_id", MyApp.getAccount().getId());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep_navigation_simple_layout);
        setUpDrawer(false);
        long id = getIntent().getLongExtra("user_id", 0L);
        // A missing user_id reads as 0 and aborts creation with an IllegalArgumentException.
        if (id == 0) {
            throw new IllegalArgumentException("Произошла ошибка, попробуйте обновить страницу");
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Adds a fragment only when the container is empty, so a recreated activity does not get a
        // second copy.
        if (fragmentManager.findFragmentById(R.id.container) == null) {
            // mode 1 shows the god-mode track view
            if (getIntent().getIntExtra("TRACK_MODE", -1) == 1) {
                fragmentManager.beginTransaction().add(R.id.container, MapListFragmentForTrack.newGodModeInstance()).commit();
            } else {
                ArrayList<PointsForTrack.MyPoint> data = getIntent().getParcelableArrayListExtra("user_track");
                fragmentManager.beginTransaction().add(R.id.container, MapListFragmentForTrack.newInstance(id, getIntent().getLongExtra("track_date", 0L), getIntent().getStringExtra("user_name"), data)).commit();
            }
            // Forces the committed add to execute immediately rather than staying queued.
            fragmentManager.executePendingTransactions();
        }
    }


}
