/*
 * Robolectric tests of two error paths. In the first, a server failure during push registration
 * must open the error dialog activity with the server's message and record one exception, which
 * the developer screen then lists. In the second, an uncaught exception on any thread must reach
 * the installed CrashHandler and stop a running TrackerService. Both tests change global state:
 * the static exception list on MyApp, the tracker flag in preferences, and the shadow
 * application's queues of started activities and stopped services. So the @After step resets that
 * state before the next test.
 */
package ru.gs.geotasks.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import ru.gs.draralor.tracker.core.PrefsManager;
import ru.gs.draralor.tracker.core.TrackerService;
import ru.gs.geotasks.AppTestSupport;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.StartActivity;
import ru.gs.geotasks.GCM.GcmRegistrationManager;
import ru.gs.geotasks.nav.NavigationActivity;
import ru.gs.geotasks.rest.receive.JAuthTokenData;
import ru.gs.geotasks.temp.ExceptionInfoActivity;
import ru.gs.geotasks.utils.dialogs.ErrorDialogs;
import ru.gs.geotasks.utils.exceptions.CrashHandler;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class ErrorsJobsTest {

    @After
    public void clearApp() {
        AppTestSupport.clearApp();
        // The exception list is cleared here as well, because both tests count its entries and it
        // lives on MyApp, not on any activity.
        MyApp.getExcList().clear();
    }

    @Test
    public void aServerErrorShowsItsParsedMessageAndTheExceptionListRecordsIt() throws Exception {
        JAuthTokenData token = AppTestSupport.newAccount("errors@example.com");
        StartActivity start = Robolectric.buildActivity(StartActivity.class,
                StartActivity.getIntentForAuthorizedRightNow(MyApp.getInstance(), token)).setup().get();
        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class,
                AppTestSupport.nextStartedActivity(start)).setup().get();
        // Logging in through StartActivity may already have queued activity starts and recorded
        // exceptions. Dropping both means the wait below sees only starts caused by the
        // registration, and the size check further down starts from zero.
        shadowOf(MyApp.getInstance()).clearNextStartedActivities();
        MyApp.getExcList().clear();

        // the push registration, asked again, meets a server error
        AppTestSupport.rest().failNext("POST", "/v2/mobile/register", 500, "Push registration is closed");
        GcmRegistrationManager.doActionOnServerAsync(main.getSupportFragmentManager(), GcmRegistrationManager.REGISTER_ACTION);
        Intent[] dialog = new Intent[1];
        // The wait polls until the dialog intent appears. getNextStartedActivity removes each
        // intent it returns, so any other activity started in the meantime is skipped for good.
        AppTestSupport.waitFor(() -> {
            Intent next = shadowOf(MyApp.getInstance()).getNextStartedActivity();
            if (next != null && ErrorDialogs.ErrorDialogWithSettings.class.getName().equals(next.getComponent().getClassName())) {
                // The one-element array carries the match out of the lambda, which can only
                // capture effectively final locals.
                dialog[0] = next;
            }
            return dialog[0] != null;
        });
        ErrorDialogs.ErrorDialogWithSettings shown = Robolectric.buildActivity(ErrorDialogs.ErrorDialogWithSettings.class, dialog[0]).setup().get();
        assertEquals("Push registration is closed", ((TextView) shown.findViewById(R.id.dialog_text)).getText().toString());
        assertEquals(main.getString(R.string.error_catched), ((TextView) shown.findViewById(R.id.dialog_title)).getText().toString());
        shown.findViewById(R.id.dialog_ok_btn).performClick();
        // Pressing OK must finish the dialog activity, not just hide a view.
        assertTrue(shown.isFinishing());

        // the developer screen lists the recorded exception
        assertEquals(1, MyApp.getExcList().size());
        ExceptionInfoActivity list = Robolectric.buildActivity(ExceptionInfoActivity.class).setup().get();
        ExpandableListView view = list.getExpandableListView();
        assertEquals(1, view.getExpandableListAdapter().getGroupCount());
        // Passing null as the convertView makes the adapter build a fresh group row, so the title
        // read here is the one the screen would show.
        TextView group = view.getExpandableListAdapter().getGroupView(0, false, null, view).findViewById(R.id.group_title_text_view);
        // The first argument is the failure message, so a failing run prints the real title.
        assertTrue(group.getText().toString(), group.getText().toString().contains("RetrofitError"));
    }

    @Test
    public void anUncaughtExceptionStopsTheRunningTracker() throws Exception {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The handler must already be installed as the default one before this test does anything.
        // The message prints what is installed in its place.
        assertTrue(String.valueOf(handler), handler instanceof CrashHandler);
        // the tracker runs
        PrefsManager.setTrackerInWork(true);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(MyApp.getInstance(), TrackerService.class);
        ActivityManager am = (ActivityManager) MyApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow ActivityManager now reports TrackerService among the running services, and
        // the preference flag says the tracker works. The test then checks that both are undone.
        shadowOf(am).setServices(Collections.singletonList(running));

        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        // The exception escapes run() on the new thread, so the JVM hands it to the default
        // handler on that thread before the thread ends.
        crashing.start();
        // join returns only after the handler has finished, so the asserts below see its effects
        // without polling.
        crashing.join();

        assertFalse(PrefsManager.isTrackerInWork());
        // The shadow records each stopService call. Null here would mean the handler never asked
        // to stop the service.
        Intent stopped = shadowOf(MyApp.getInstance()).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(TrackerService.class.getName(), stopped.getComponent().getClassName());
    }
}
