/*
 * Robolectric tests of the release-notes screen against a local notes server. A server shared by
 * the whole class lists two past versions. Each test points Rest at a server and gets an intent
 * for ReleaseNotesActivity, either the one the main screen starts after sign-in or the one
 * showChangesHistory starts. It opens the screen, waits until the notes text view is filled, and
 * checks that text and the other texts in the window. After each test the server URL, the app's
 * state and the "RndPrefs" preferences are reset, so nothing one test stores reaches the next.
 */
package ru.gs.geotasks.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.releasenotesdownloader.ReleaseNotesActivity;
import com.example.releasenotesdownloader.redmine.Rest;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import ru.gs.geotasks.AppTestSupport;
import ru.gs.geotasks.utils.Constants;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.StartActivity;
import ru.gs.geotasks.nav.NavigationActivity;
import ru.gs.geotasks.rest.receive.JAuthTokenData;
import ru.gs.stubs.rest.ReleaseNotesServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class ReleaseNotesJobsTest {

    /**
     * Milliseconds in a day: 24 * 3600 * 1000 = 86,400,000. The L makes the product long, so
     * offsets such as 60 * DAY (5,184,000,000) are computed in long and do not overflow int.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Started once in startNotes and shared by every test that points Rest at its URL.
     */
    private static ReleaseNotesServer notes;

    @BeforeClass
    public static void startNotes() throws Exception {
        // the installed version is 5.3 (the manifest's versionName): 5.3 and 5.2 are out; the newest comes first
        long now = System.currentTimeMillis();
        // Dates are relative to the current time, so both versions always lie in the past whenever
        // the suite runs: 5.3 is five days ago and 5.2 is sixty days ago.
        notes = new ReleaseNotesServer().start()
                .addVersion(Constants.PROJECT_NAME_ON_FORGE, false, version("5.3", now - 5 * DAY, "Tasks can be sorted"))
                .addVersion(Constants.PROJECT_NAME_ON_FORGE, false, version("5.2", now - 60 * DAY, "Maps load faster"));
    }

    /**
     * Builds one version entry in lenient JSON, with single quotes and unquoted keys. For example,
     * version("5.3", 1000, "X") gives {versionName:'5.3', versionDate:1000,
     * completedTasksData:[{titles:{en:'X'}}]}. Name and task are spliced in unescaped, so they
     * must not contain a single quote.
     */
    private static String version(String name, long date, String task) {
        return "{versionName:'" + name + "', versionDate:" + date + ", completedTasksData:[{titles:{en:'" + task + "'}}]}";
    }

    @After
    public void clearApp() {
        // Puts back the REST base URL the test changed, so each test has to set its own before it
        // talks to a server.
        Rest.changeServerUrl("");
        AppTestSupport.clearApp();
        // commit writes synchronously, so the preferences are already empty when the next test
        // starts.
        MyApp.getInstance().getSharedPreferences("RndPrefs", Context.MODE_PRIVATE).edit().clear().commit();
    }

    private static List<String> shownTexts(ReleaseNotesActivity screen) {
        List<String> texts = new ArrayList<>();
        // Walks the whole window from the decor view down, so it collects banner and toolbar texts
        // as well as the notes.
        AppTestSupport.collectTexts(screen.getWindow().getDecorView(), texts, true);
        return texts;
    }


    /** The About screen's link: the full history of the installed version. */
    private static Intent historyIntent() {
        // A plain Activity is enough to start from. Robolectric records the intent that
        // showChangesHistory starts instead of launching it, and getNextStartedActivity hands that
        // intent back.
        Activity about = Robolectric.buildActivity(Activity.class).setup().get();
        ReleaseNotesActivity.showChangesHistory(about);
        return shadowOf(about).getNextStartedActivity();
    }

    private static String notesText(ReleaseNotesActivity screen) {
        // The id comes from the notes library's R, not from the app's R.
        return ((TextView) screen.findViewById(com.example.releasenotesdownloader.R.id.release_notes_changes_text)).getText().toString();
    }

    private static ReleaseNotesActivity open(Intent intent) {
        // setup runs the activity through create, start and resume, but the notes arrive
        // asynchronously, so waitFor polls until the text view has text. Idling the main looper
        // afterwards runs UI updates that are still queued before the assertions look at the
        // window.
        ReleaseNotesActivity screen = Robolectric.buildActivity(ReleaseNotesActivity.class, intent).setup().get();
        AppTestSupport.waitFor(() -> !notesText(screen).isEmpty());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void afterAnUpdateTheMainScreenShowsWhatsNewOnceAndAboutShowsTheHistory() throws Exception {
        Rest.changeServerUrl(notes.getUrl());
        JAuthTokenData token = AppTestSupport.newAccount("notes@example.com");
        // Signs in the way the app does: StartActivity with an authorized-now intent, then the
        // main screen built from the intent that StartActivity starts.
        StartActivity start = Robolectric.buildActivity(StartActivity.class,
                StartActivity.getIntentForAuthorizedRightNow(MyApp.getInstance(), token)).setup().get();
        Intent mainIntent = AppTestSupport.nextStartedActivity(start);
        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class, mainIntent).setup().get();

        // The first activity the main screen starts after an update must be the notes screen.
        Intent whatsNew = shadowOf(main).getNextStartedActivity();
        assertEquals(ReleaseNotesActivity.class.getName(), whatsNew.getComponent().getClassName());
        ReleaseNotesActivity screen = open(whatsNew);
        assertEquals(main.getString(R.string.whats_new), screen.getTitle().toString());
        String text = notesText(screen);
        assertTrue(text, text.contains("5.3") && text.contains("Tasks can be sorted") && text.contains("Maps load faster"));
        // The newest version is listed first, so the index of 5.3 in the text is smaller than the
        // index of 5.2.
        assertTrue(text, text.indexOf("5.3") < text.indexOf("5.2"));
        // The installed version is already the newest published one, so the update offer must not
        // appear.
        assertFalse(shownTexts(screen).contains(main.getString(R.string.app_update_available)));

        // seen: the next start of the main screen shows no notes
        NavigationActivity again = Robolectric.buildActivity(NavigationActivity.class, mainIntent).setup().get();
        // Passes when the second start of the main screen starts no activity, or starts one that
        // is not the notes screen.
        assertTrue(shadowOf(again).getNextStartedActivity() == null
                || !ReleaseNotesActivity.class.getName().equals(shadowOf(again).getNextStartedActivity().getComponent().getClassName()));

        // the history from About
        ReleaseNotesActivity.showChangesHistory(main);
        // The same entry point as the About link, here started from the main activity.
        Intent history = shadowOf(main).getNextStartedActivity();
        screen = open(history);
        // The same screen now carries the history title instead of whats_new.
        assertEquals(main.getString(R.string.changes_history), screen.getTitle().toString());
    }

    @Test
    public void aPublishedNewerVersionOffersTheUpdateAndAnUnpublishedOneIsHidden() throws Exception {
        // A server of its own with three versions: 5.5 dated ten days ahead, 5.4 dated a day ago,
        // and the installed 5.3. Only 5.4 is both newer than the installed version and already
        // dated, so it is shown and offered as an update, while 5.5 is hidden.
        ReleaseNotesServer newer = new ReleaseNotesServer().start()
                .addVersion(Constants.PROJECT_NAME_ON_FORGE, false, version("5.5", System.currentTimeMillis() + 10 * DAY, "Not yet"))
                .addVersion(Constants.PROJECT_NAME_ON_FORGE, false, version("5.4", System.currentTimeMillis() - DAY, "Chat shows photos"))
                .addVersion(Constants.PROJECT_NAME_ON_FORGE, false, version("5.3", System.currentTimeMillis() - 5 * DAY, "Tasks can be sorted"));
        try {
            Rest.changeServerUrl(newer.getUrl());
            // Initializes the notes library for the app and the project before the history screen
            // is opened.
            ReleaseNotesActivity.init(MyApp.getInstance(), Constants.PROJECT_NAME_ON_FORGE);
            ReleaseNotesActivity screen = open(historyIntent());
            String text = notesText(screen);
            assertTrue(text, text.contains("5.4") && text.contains("Chat shows photos"));
            assertFalse(text, text.contains("5.5"));
            assertTrue(shownTexts(screen).toString(), shownTexts(screen).contains(screen.getString(R.string.app_update_available)));
        } finally {
            // Stopped in finally, so this server goes away even when an assertion fails.
            newer.stop();
        }
    }

    @Test
    public void withTheServerAwayTheStoredNotesAreShown() throws Exception {
        Rest.changeServerUrl(notes.getUrl());
        // The first opening runs against the working server, so the notes are fetched once before
        // the server is cut off.
        ReleaseNotesActivity.init(MyApp.getInstance(), Constants.PROJECT_NAME_ON_FORGE);
        open(historyIntent());

        int closedPort;
        // Binding port 0 lets the system pick a free port, and closing the socket at once leaves
        // that port with nothing listening, so requests to it fail to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Rest.changeServerUrl("http://127.0.0.1:" + closedPort + "/");
        ReleaseNotesActivity screen = open(historyIntent());
        assertTrue(notesText(screen), notesText(screen).contains("Tasks can be sorted"));
        // The notes still shown after the failed request are the stored ones, and
        // data_is_not_relevant marks them as possibly out of date.
        assertTrue(shownTexts(screen).toString(), shownTexts(screen).contains(screen.getString(R.string.data_is_not_relevant)));
    }
}
