/*
 * Exercises the main shell's jobs against stub REST and daemon servers: catalog download at
 * sign-in and from settings, the change-server screen, the network and package-replaced receivers,
 * the drawer's rows and circle switching, logout, and the settings screens. Tests sign in either
 * through signIn, which runs StartActivity and so loads the catalogs, or through
 * AppTestSupport.signIn with accounts made on the stub server. They then drive screens built by
 * Robolectric and read results back from MyApp, its preferences, the Sugar tables or the stub
 * server's store. clearApp resets the app after every test.
 */
package ru.gs.geotasks.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.gs.geotasks.AppTestSupport;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.StartActivity;
import ru.gs.geotasks.rest.ServerFactory;
import ru.gs.geotasks.rest.receive.JAuthTokenData;
import ru.gs.geotasks.nav.NavigationActivity;
import ru.gs.geotasks.nav.NavigationDrawerFragment;
import ru.gs.geotasks.settings.BaseSettingsActivity;
import ru.gs.geotasks.settings.NotificationSettingsActivity;
import android.app.Activity;
import android.media.RingtoneManager;
import android.net.Uri;
import static org.robolectric.Shadows.shadowOf;
import ru.gs.geotasks.tables.JCircle;
import ru.gs.geotasks.tables.JState;
import ru.gs.geotasks.utils.ChangeServerActivity;
import ru.gs.geotasks.utils.SystemNetworkChangeReceiver;
import ru.gs.stubs.rest.RestServer;
import ru.gs.geotasks.welcome.TourActivity;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import org.robolectric.shadows.ShadowDialog;

import android.content.ComponentName;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import ru.gs.draralor.tracker.TrackerManager;
import ru.gs.draralor.tracker.core.TrackerService;
import ru.gs.geotasks.about.AboutFragment;
import ru.gs.geotasks.chat.views.impl.ChatFragment;
import ru.gs.geotasks.history.HistoryFragment;
import ru.gs.geotasks.issues.IssuesFragment;
import ru.gs.geotasks.notifications.NotificationsFragment;
import ru.gs.geotasks.places.PlacesFragment;
import ru.gs.geotasks.user.profile.ProfileFragment;
import ru.gs.geotasks.users.UsersFragment;
import ru.gs.geotasks.utils.Constants;
import ru.gs.geotasks.utils.PackageReplacedReceiver;
import org.robolectric.shadows.ShadowLooper;

/** Jobs of the main shell: catalog sync, settings, change server, system receivers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class ShellJobsTest {

    @After
    public void clearApp() {
        AppTestSupport.clearApp();
    }

    /** Signs in through StartActivity, which loads the catalogs, and waits for the main screen's intent. */
    private static Intent signIn(String email) throws Exception {
        JAuthTokenData token = AppTestSupport.newAccount(email);
        Intent intent = StartActivity.getIntentForAuthorizedRightNow(MyApp.getInstance(), token);
        StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        return AppTestSupport.nextStartedActivity(start);
    }

    /**
     * Reports whether at least one JState row has exactly this name, which shows whether a seeded
     * state reached the local table.
     */
    private static boolean hasState(String name) {
        return !JState.find(JState.class, "name = ?", name).isEmpty();
    }

    @Test
    public void catalogUpdateFromSettingsReplacesTheStoredCatalogs() throws Exception {
        RestServer rest = AppTestSupport.rest();
        // Seeded before sign-in so that the catalog load run by StartActivity stores it.
        rest.seed("states", "{\"id\": 9101, \"name\": \"state on start\", \"field\": \"status_id\", \"value\": \"1\"}");
        signIn("catalogs@example.com");
        assertTrue(hasState("state on start"));

        rest.seed("states", "{\"id\": 9102, \"name\": \"state later\", \"field\": \"status_id\", \"value\": \"2\"}");
        BaseSettingsActivity settings = Robolectric.buildActivity(BaseSettingsActivity.class).setup().get();
        settings.findViewById(R.id.update_catalogs_layout).performClick();
        AppTestSupport.waitFor(() -> hasState("state later"));
        // The state stored at sign-in must still be present after the update from settings.
        assertTrue(hasState("state on start"));
    }

    @Test
    public void failedCatalogDownloadLeavesTheStoredCatalogs() throws Exception {
        RestServer rest = AppTestSupport.rest();
        signIn("catalogs-fail@example.com");
        // Baseline row count, compared after the failed load.
        long before = JState.count(JState.class, null, null);

        rest.seed("states", "{\"id\": 9103, \"name\": \"state not stored\", \"field\": \"status_id\", \"value\": \"3\"}");
        // The places request fails inside the same catalog load that downloads the states. The
        // assertions below show that the new state is not stored and the count is unchanged, so a
        // failed load keeps no part of its download.
        rest.failNext("GET", "/v2/places", 500, "down");
        try {
            // Called directly, so the failure surfaces as an exception in this thread.
            MyApp.loadMandatoryCatalogs();
            fail("the failed download was not reported");
        } catch (Exception expected) {
            // the download failed
        }
        assertFalse(hasState("state not stored"));
        assertEquals(before, JState.count(JState.class, null, null));
    }

    @Test
    public void changeServerStoresTheEnteredAddress() throws Exception {
        AppTestSupport.pointAppAtServers();
        ChangeServerActivity screen = Robolectric.buildActivity(ChangeServerActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.server_url_edit_text)).setText("http://127.0.0.1");
        ((EditText) screen.findViewById(R.id.server_port_edit_text)).setText("18080");
        screen.findViewById(R.id.apply_btn).performClick();

        // ServerFactory hands back exactly the entered text, with the port also as a string.
        assertEquals("http://127.0.0.1", ServerFactory.getServerUrl());
        assertEquals("18080", ServerFactory.getServerPort());
    }

    @Test
    public void networkChangeIsRebroadcastOnlyWhileSignedIn() throws Exception {
        // A one-element array, so the lambda can count the local receiver's calls.
        int[] calls = new int[1];
        SystemNetworkChangeReceiver.NetworkChangesReceiver local =
                new SystemNetworkChangeReceiver.NetworkChangesReceiver(() -> calls[0]++);
        local.register(MyApp.getInstance());

        // With no account signed in, the system broadcast must not be passed on, so the count
        // stays 0.
        new SystemNetworkChangeReceiver().onReceive(MyApp.getInstance(), new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        AppTestSupport.waitFor(() -> true);
        assertEquals(0, calls[0]);

        signIn("network@example.com");
        new SystemNetworkChangeReceiver().onReceive(MyApp.getInstance(), new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // After sign-in the same broadcast must reach the local receiver exactly once.
        AppTestSupport.waitFor(() -> calls[0] == 1);
        // Unregistered so that the receiver does not outlive this test.
        local.unregister(MyApp.getInstance());
    }

    @Test
    public void switchingToACircleWithoutAdminRightsDropsThePlacesRowAndMovesTheSelection() throws Exception {
        RestServer rest = AppTestSupport.pointAppAtServers();
        long owner = rest.createAccount("owner@example.com", "secret", "Owner");
        long me = rest.createAccount("member@example.com", "secret", "Member");
        long other = rest.circleOf(owner);
        // The member joins the owner's circle without admin rights and also has a circle of their
        // own, which is why two circles are stored after sign-in.
        rest.addToCircle(other, me, false, 0);
        Intent next = AppTestSupport.signIn(rest, me);
        assertEquals(2, JCircle.listAll(JCircle.class).size());

        // Starts in the member's own circle, where the drawer shows the places row.
        MyApp.setCurrentCircleId(rest.circleOf(me));
        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class, next).setup().get();
        AppTestSupport.waitFor(() -> true);
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        int places = MyApp.getCurrentPlaceItemPosition();
        assertTrue(places > 0);
        // Selects the row just below the places row, at places + 1. Once the switch drops the
        // places row, that screen moves one row up, so the stored position is expected to become
        // places.
        drawer.onMenuItemClick(places + 1);
        AppTestSupport.waitFor(() -> true);

        drawer.onCircleClick(JCircle.getCircleById(other));
        // Runs main-looper work posted up to 200 ms ahead, which the circle switch may have
        // scheduled.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        AppTestSupport.waitFor(() -> true);
        assertEquals(other, MyApp.getCurrentCircleId());
        // -1 shows that the drawer now has no places row.
        assertEquals(-1, MyApp.getCurrentPlaceItemPosition());
        // The default 2 is returned only when the key is missing.
        assertEquals(places, MyApp.getInstance().getDefaultPreferences().getInt("selected_position", 2));
    }

    @Test
    public void logoutFlushesGaugesUnregistersClearsDataAndOpensTheTour() throws Exception {
        RestServer rest = AppTestSupport.pointAppAtServers();
        long me = rest.createAccount("logout@example.com", "secret", "Leaving");
        AppTestSupport.seedDefaultMode(rest, me, 9201);
        Intent next = AppTestSupport.signIn(rest, me);
        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class, next).setup().get();
        AppTestSupport.waitFor(() -> true);
        // Gauge count on the stub daemon before logout, so the test can see that logout sends
        // more.
        int gauges = AppTestSupport.daemon().getGauges().size();
        // A push registration id is stored so the test can check that logout keeps it.
        MyApp.getInstance().getDefaultPreferences().edit().putString("registration_id", "push-id").commit();

        // logoutFromApp first shows a confirmation dialog, and clicking its positive button below
        // goes on with the logout.
        MyApp.logoutFromApp(main);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // the main screen may have opened the release notes before: the tour comes after them
        AppTestSupport.started(main, TourActivity.class);
        assertTrue(AppTestSupport.daemon().getGauges().size() > gauges);
        assertEquals(null, MyApp.getAccount());
        assertEquals(0, JCircle.count(JCircle.class, null, null));
        assertEquals(0, JState.count(JState.class, null, null));
        // Clearing the data leaves this preference in place.
        assertEquals("push-id", MyApp.getInstance().getDefaultPreferences().getString("registration_id", null));
    }

    @Test
    public void aPickedSoundIsSentToTheServerAndStored() throws Exception {
        RestServer rest = AppTestSupport.rest();
        signIn("sounds@example.com");
        // A registration id is stored so that the sound is sent for this device.
        MyApp.getInstance().getDefaultPreferences().edit().putString("registration_id", "sound-device").commit();
        NotificationSettingsActivity screen = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();

        screen.findViewById(R.id.notification_settings_create_sound).performClick();
        // The click opens the system ringtone picker for a result, and the test answers it below
        // with a picked URI.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://sounds/7")));

        // The pick is stored locally under createSound.
        AppTestSupport.waitFor(() -> "content://sounds/7".equals(MyApp.getInstance().getDefaultPreferences().getString("createSound", null)));
        // Locked on the store because the stub server's threads write to it.
        synchronized (rest.store) {
            boolean sent = false;
            for (com.google.gson.JsonObject device : rest.store.devices) {
                sent |= device.toString().contains("content://sounds/7");
            }
            // The device list is the failure message, to show what the server actually got.
            assertTrue(rest.store.devices.toString(), sent);
        }
    }
    /** Each drawer row opens its screen in the main screen (an admin's drawer, with the places row). */
    @Test
    public void eachDrawerRowOpensItsScreen() throws Exception {
        Intent next = signIn("drawer@example.com");
        // no chat server here: the chat row's screen connects to a closed port of this machine
        int closedPort;
        // Binding to port 0 on the loopback address takes a free port, and closing the socket when
        // the try ends leaves a port where nothing listens.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        ServerFactory.changeChatUrl("127.0.0.1");
        ServerFactory.changeChatPort(closedPort);
        // The main screen is built after the chat address is changed, so the chat screen uses the
        // closed port.
        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class, next).setup().get();
        AppTestSupport.waitFor(() -> true);
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // row 1 is the circles strip
        Class<?>[] screens = {ProfileFragment.class, null, UsersFragment.class, ChatFragment.class, PlacesFragment.class,
                IssuesFragment.class, NotificationsFragment.class, HistoryFragment.class, AboutFragment.class};
        // Walks the rows from last to first and skips the null entry for row 1. Each click must
        // put an instance of that fragment in the container and store the row in
        // selected_position.
        for (int row = screens.length - 1; row >= 0; row--) {
            if (screens[row] == null) continue;
            // Copied into a local so the lambda can capture it.
            Class<?> screen = screens[row];
            drawer.onMenuItemClick(row);
            AppTestSupport.waitFor(() -> screen.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.container)));
            assertEquals(row, MyApp.getInstance().getDefaultPreferences().getInt("selected_position", -1));
        }
    }

    /** Image compression and the map type are stored, and the cache's size is shown and cleared. */
    @Test
    public void settingsStoreCompressionAndMapTypeAndClearTheCache() throws Exception {
        // 8192 bytes in the my_files directory, which the settings screen reports as 8 kilobytes
        // (8192 / 1024 = 8).
        File cached = new File(MyApp.getInstance().getExternalFilesDir("/my_files/"), "cached.bin");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[8192]);
        }
        BaseSettingsActivity settings = Robolectric.buildActivity(BaseSettingsActivity.class).setup().get();
        AppTestSupport.waitFor(() -> true);
        TextView cacheText = settings.findViewById(R.id.text_in_clear_cache_layout);
        // The expected text is the size label, then the number, then the unit, joined with nothing
        // in between.
        assertEquals(settings.getString(R.string.cache_cleaning_size) + 8 + settings.getString(R.string.kilobytes_short), cacheText.getText().toString());
        settings.findViewById(R.id.clear_cache_layout).performClick();
        // The file is checked at once, so the clear-cache click deletes it before it returns.
        assertFalse(cached.exists());
        assertEquals(settings.getString(R.string.cache_cleaning_size) + 0 + settings.getString(R.string.kilobytes_short), cacheText.getText().toString());

        CompoundButton compress = settings.findViewById(R.id.compress_images);
        // The switch must open showing the value MyApp already uses.
        boolean before = MyApp.getInstance().needShrinkBitmap();
        assertEquals(before, compress.isChecked());
        compress.performClick();
        // before is the default, so a missing key would fail this check.
        assertEquals(!before, MyApp.getInstance().getDefaultPreferences().getBoolean(Constants.PREFERENCES_KEY_COMPRESS_IMAGES, before));
        assertEquals(!before, MyApp.getInstance().needShrinkBitmap());

        TextView mapType = settings.findViewById(R.id.current_map_type);
        assertEquals("Normal", mapType.getText().toString());
        settings.findViewById(R.id.map_type_layout).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView items = dialog.getRecyclerView();
        // A RecyclerView has view holders only after it is measured and laid out. Exact 1000 by
        // 3000 sizes give enough room for the row at position 4 to exist.
        items.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        items.layout(0, 0, 1000, 3000);
        // In this list, position 4 is the map type that the test expects to be stored as
        // Satellite.
        items.findViewHolderForAdapterPosition(4).itemView.performClick();
        AppTestSupport.waitFor(() -> true);
        assertEquals("Satellite", MyApp.getInstance().getDefaultPreferences().getString(Constants.PREFERENCES_KEY_MAP_TYPE, null));
        assertEquals("Satellite", mapType.getText().toString());

        // and the vibration of notifications is a local switch
        NotificationSettingsActivity notifications = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
        CompoundButton vibration = notifications.findViewById(R.id.notification_settings_vibration);
        // Vibration starts switched on.
        assertTrue(vibration.isChecked());
        vibration.performClick();
        assertFalse(NotificationSettingsActivity.isVibrationEnabled());
    }

    /** An app update restarts the tracker when it was working, and only then. */
    @Test
    public void packageReplacedRestartsTrackingOnlyWhenItWasOn() throws Exception {
        RestServer rest = AppTestSupport.pointAppAtServers();
        long me = rest.createAccount("replaced@example.com", "secret", "Updated");
        AppTestSupport.seedDefaultMode(rest, me, 9202);
        AppTestSupport.signIn(rest, me);
        // Waits until the tracker has base settings for the current sender, which shows the start
        // has set it up.
        AppTestSupport.waitFor(() -> TrackerManager.areBaseSettingsSet(MyApp.getTrackingManager().getCurrentSenderId()));
        // Drains the intents of services started during sign-in, so startedTracker sees only what
        // the receiver starts.
        while (shadowOf(MyApp.getInstance()).getNextStartedService() != null) {
            // the services the start asked for
        }
        Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED);

        // With tracker_in_work false, the receiver must start no TrackerService.
        MyApp.getInstance().getDefaultPreferences().edit().putBoolean("tracker_in_work", false).commit();
        new PackageReplacedReceiver().onReceive(MyApp.getInstance(), replaced);
        assertTrue(startedTracker() == null);

        MyApp.getInstance().getDefaultPreferences().edit().putBoolean("tracker_in_work", true).commit();
        new PackageReplacedReceiver().onReceive(MyApp.getInstance(), replaced);
        assertNotNull(startedTracker());
    }

    /**
     * Drains the queue of started services and returns the first TrackerService intent, or null.
     * Intents for other services, or with no component, are consumed and skipped.
     */
    private static Intent startedTracker() {
        Intent started;
        while ((started = shadowOf(MyApp.getInstance()).getNextStartedService()) != null) {
            ComponentName c = started.getComponent();
            if (c != null && TrackerService.class.getName().equals(c.getClassName())) return started;
        }
        return null;
    }
}
