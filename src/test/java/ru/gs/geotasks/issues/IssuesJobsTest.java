package ru.gs.geotasks.issues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import com.google.gson.JsonParser;
import org.robolectric.shadows.ShadowAlertDialog;
import ru.gs.geotasks.R;
import ru.gs.geotasks.map.map_fragments.BaseMapFragment;
import ru.gs.geotasks.map.map_fragments.MapListFragment;
import ru.gs.geotasks.utils.Constants;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import ru.gs.geotasks.AppTestSupport;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.StartActivity;
import ru.gs.geotasks.nav.NavigationActivity;
import ru.gs.geotasks.rest.receive.JAuthTokenData;
import ru.gs.stubs.rest.RestServer;
import ru.gs.stubs.rest.Store;

/** Jobs of the tasks: the list, one task, a new task (issue 16), through the app's screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class IssuesJobsTest {

    private RestServer server;
    private Store.Token token;
    private long circleId;
    private long userId;

    @After
    public void clearApp() {
        MyApp.clearData();
    }

    /** A signed-in owner of a circle with a task type and status of its own. */
    private void signIn(String email) throws IOException {
        server = AppTestSupport.pointAppAtServers();
        userId = server.createAccount(email, "secret", "Task Owner");
        circleId = server.circleOf(userId);
        server.seed("types", "{\"id\": " + (circleId * 10 + 1) + ", \"name\": \"Repair\", \"isDefault\": true, \"circleId\": " + circleId + "}");
        server.seed("statuses", "{\"id\": " + (circleId * 10 + 1) + ", \"name\": \"Open\", \"isDefault\": true, \"circleId\": " + circleId + "}");
        token = server.issueToken(userId);
        Intent intent = StartActivity.getIntentForAuthorizedRightNow(MyApp.getInstance(),
                new JAuthTokenData(token.token, token.refreshToken, token.ttl));
        StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        Robolectric.buildActivity(NavigationActivity.class, AppTestSupport.nextStartedActivity(start)).setup();
        AppTestSupport.waitFor(() -> MyApp.getCurrentCircleId() == circleId);
    }

    /** A task made on the server by another client; answers its id. */
    private long postIssue(String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + "/v2/circles/" + circleId
                + "/issues?token=" + token.token).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().get("id").getAsLong();
        }
    }

    /** The rows the list shows ("Repair #id"), in their order, once the title counts n tasks. */
    private static List<String> rows(IssuesActivity activity, int n) {
        List<String> shown = new ArrayList<>();
        AppTestSupport.waitFor(() -> {
            shown.clear();
            AppTestSupport.collectTexts(activity.getWindow().getDecorView(), shown, true);
            return shown.contains("Tasks: " + n) && shown.stream().filter(t -> t.startsWith("Repair #")).count() == n;
        });
        shown.removeIf(t -> !t.startsWith("Repair #"));
        return shown;
    }

    @Test
    public void taskListShowsMyTasksInTheSavedOrderOnTheMapAndDeletes() throws Exception {
        signIn("list@example.com");
        long first = postIssue("{\"text\": \"Fix the gate\", \"assignedUserId\": " + userId
                + ", \"point\": {\"geom\": {\"type\": \"Point\", \"coordinates\": [37.6, 55.7]}}}");
        Thread.sleep(5);
        long second = postIssue("{\"text\": \"Paint the fence\", \"assignedUserId\": " + userId + "}");
        postIssue("{\"text\": \"Someone else's\"}");
        // the order saved by the sort dialog: newest first
        MyApp.getInstance().setIssuesOrderDirectionParameter(Constants.PREFERENCES_ISSUES_ORDER_DIRECTION_DESC);

        IssuesActivity activity = Robolectric.buildActivity(IssuesActivity.class,
                IssuesActivity.getIntentForUser(MyApp.getInstance(), 0, true)).setup().get();
        // the drawer's list is "assigned to me" by the filter saved at the first sign-in
        assertEquals(List.of("Repair #" + second, "Repair #" + first), rows(activity, 2));
        // the map gets the task that has a point
        List<?> onMap = mapItems(activity.issuesFragment);
        assertEquals(1, onMap.size());
        assertEquals(first, ((WrappedIssue) onMap.get(0)).getjIssue().id);

        // a long press deletes it on the server
        RecyclerView list = activity.issuesFragment.getView().findViewById(R.id.map_list_recycler_view);
        clickRow(list, "Repair #" + second, true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(List.of("Repair #" + first), rows(activity, 1));
        assertFalse(server.store.table("issues").containsKey(second));
    }

    @Test
    public void savedFiltersChooseTheTasks() throws Exception {
        signIn("filters@example.com");
        long closed = circleId * 10 + 2;
        server.seed("statuses", "{\"id\": " + closed + ", \"name\": \"Done\", \"isClosed\": true, \"circleId\": " + circleId + "}");
        server.seed("statusActions", "{\"id\": " + closed + ", \"statusId\": " + (circleId * 10 + 1) + ", \"statusToId\": " + closed
                + ", \"action\": \"Finish\", \"isPositive\": true, \"circleId\": " + circleId + "}");
        MyApp.loadMandatoryCatalogs();
        long open = postIssue("{\"text\": \"Open one\", \"assignedUserId\": " + userId + "}");
        Thread.sleep(5);
        long done = postIssue("{\"text\": \"Done one\", \"assignedUserId\": " + userId + ", \"statusId\": " + closed + "}");
        Thread.sleep(5);
        long other = postIssue("{\"text\": \"Not mine\"}");

        // "all tasks" drops every filter
        PreferencesForFilterManager.saveFilterType(MyApp.getInstance(), PreferencesForFilterManager.FILTER_TYPE_ALL);
        IssuesActivity activity = Robolectric.buildActivity(IssuesActivity.class,
                IssuesActivity.getIntentForUser(MyApp.getInstance(), 0, true)).setup().get();
        assertEquals(List.of("Repair #" + open, "Repair #" + done, "Repair #" + other), rows(activity, 3));

        // by parameters with "only active": my tasks in an open status
        PreferencesForFilterManager.saveFilterType(MyApp.getInstance(), PreferencesForFilterManager.FILTER_TYPE_BY_PARAMETERS);
        PreferencesForFilterManager.saveShowActive(MyApp.getInstance(), true);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(List.of("Repair #" + open), rows(activity, 1));

        // a date bound: created after now leaves none
        PreferencesForFilterManager.saveShowActive(MyApp.getInstance(), false);
        PreferencesForFilterManager.saveSelectedLong(MyApp.getInstance(), Constants.CREATE_DATE_GT, System.currentTimeMillis());
        shadowOf(activity).clickMenuItem(R.id.refresh);
        rows(activity, 0);
    }

    /** The items the list handed to its map. */
    private static List<?> mapItems(IssuesFragment fragment) throws Exception {
        java.lang.reflect.Field field = MapListFragment.class.getDeclaredField("baseMapFragment");
        field.setAccessible(true);
        return ((BaseMapFragment<?>) field.get(fragment)).getInnerItems();
    }

    /** Clicks (or long-clicks) the row that shows the text. */
    private static void clickRow(RecyclerView list, String text, boolean longClick) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            List<String> texts = new ArrayList<>();
            AppTestSupport.collectTexts(row, texts, true);
            if (!texts.contains(text)) continue;
            if (longClick) row.performLongClick(); else row.performClick();
            AppTestSupport.waitFor(() -> true);
            return;
        }
        throw new AssertionError("no row " + text);
    }
}
