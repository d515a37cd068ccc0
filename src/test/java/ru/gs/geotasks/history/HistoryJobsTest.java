/*
 * Robolectric test of the history screens, driven through IssueEventsJobsTest's sign-in and REST
 * helpers. It creates, edits and deletes tasks on the server, opens the drawer's History row and
 * checks the circle's feed, then opens one task's browse screen and checks its history tab, and
 * last recreates that screen. AppTestSupport.waitFor polls until the lists hold the expected rows,
 * and clearApp resets the app after the test.
 */
package ru.gs.geotasks.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import ru.gs.geotasks.AppTestSupport;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.browse.IssueBrowseActivity;
import ru.gs.geotasks.issues.IssueEventsJobsTest;
import ru.gs.geotasks.nav.NavigationDrawerFragment;
import ru.gs.geotasks.nav.list.MenuRowFactory;

/** The history of changes: the circle's feed with paging, and one task's history. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class HistoryJobsTest {

    /**
     * Provides the signed-in main activity, the circle id, the done status id and the request
     * helpers.
     */
    private final IssueEventsJobsTest app = new IssueEventsJobsTest();

    @After
    public void clearApp() {
        AppTestSupport.clearApp();
    }

    /**
     * Null while no HistoryFragment is visible yet; the waitFor in allPages then retries.
     */
    private static HistoryFragment history(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof HistoryFragment && f.isVisible()) return (HistoryFragment) f;
        return null;
    }

    /** The shown list's texts once its last page is in (scrolled down page by page). */
    private static List<String> allPages(FragmentActivity activity, int rows) {
        ListView[] list = new ListView[1];
        // Each poll scrolls to the last row so the next page gets asked for, and succeeds only
        // once the adapter holds exactly rows entries.
        AppTestSupport.waitFor(() -> {
            HistoryFragment f = history(activity);
            // The fragment or its view may not exist yet on early polls.
            list[0] = f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(R.id.list_view);
            if (list[0] == null || list[0].getAdapter() == null) return false;
            list[0].setSelection(list[0].getAdapter().getCount() - 1);
            return list[0].getAdapter().getCount() == rows;
        });
        List<String> texts = new ArrayList<>();
        AppTestSupport.collectTexts(list[0], texts, false);
        return texts;
    }

    @Test
    public void theCircleFeedPagesAndOneTaskShowsItsChangesByName() throws Exception {
        app.signIn("history@example.com");
        String circle = "/v2/circles/" + app.circleId + "/issues/";
        // Seven events in all: three tasks created, three updates (two of the gate, one of the
        // fence) and one deletion.
        long gate = app.postIssue("Fix the gate");
        app.call("PATCH", circle + gate, "{\"text\": \"Fix the gate today\"}");
        app.call("PATCH", circle + gate, "{\"statusId\": " + app.doneId + "}");
        long fence = app.postIssue("Paint the fence");
        app.call("PATCH", circle + fence, "{\"text\": \"Paint the fence white\"}");
        long roof = app.postIssue("Roof");
        app.call("DELETE", circle + roof, null);

        // the drawer's History row: 7 entries come in pages of 5
        int row = 0;
        while (!(MenuRowFactory.getMenuRows(app.main).get(row) instanceof ru.gs.geotasks.nav.controllers.HistoryItem)) row++;
        ((NavigationDrawerFragment) app.main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer)).onMenuItemClick(row);
        // Reaching 7 needs the second page, so this also checks paging.
        List<String> feed = allPages(app.main, 7);
        assertTrue(feed.toString(), feed.contains("Status: Open \u2192 Done"));
        assertTrue(feed.toString(), feed.contains("Description: Paint the fence white"));
        assertTrue(feed.toString(), feed.contains("Task deleted"));
        // Exactly one creation entry for each of the three posted tasks.
        assertEquals(feed.toString(), 3, feed.stream().filter("Task created"::equals).count());

        // one task's history on its screen: its updates only
        org.robolectric.android.controller.ActivityController<IssueBrowseActivity> screen = Robolectric.buildActivity(IssueBrowseActivity.class,
                IssueBrowseActivity.getIntent(app.main, gate)).setup();
        IssueBrowseActivity browse = screen.get();
        ((TabLayout) browse.findViewById(R.id.issue_browse_tabs)).getTabAt(2).select();
        // The gate has two updates, so its history shows 2 rows.
        List<String> one = allPages(browse, 2);
        assertTrue(one.toString(), one.contains("Status: Open \u2192 Done"));
        assertTrue(one.toString(), one.contains("Description: Fix the gate today"));
        // No entry of another task appears in this task's history.
        assertFalse(one.toString(), one.contains("Task #" + fence));

        // once the screen is made again (a rotation), the kept list's rows belong to the new screen, not the destroyed one
        IssueBrowseActivity turned = screen.recreate().get();
        // The HistoryFragment is looked up among the new screen's fragments.
        HistoryFragment kept = (HistoryFragment) turned.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof HistoryFragment).findFirst().get();
        ListView list = kept.getView().findViewById(R.id.list_view);
        // The row built now must use the recreated activity as its context.
        assertSame(turned, list.getAdapter().getView(0, null, list).getContext());
    }
}
