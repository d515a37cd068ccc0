/*
 * Robolectric tests of the task screens, driven against a stub REST server: the task list with its
 * sort order, map and delete, the saved filters, one task's browse screen with its status actions,
 * the edit screen for new and existing tasks, and the sending of offline drafts. Each test calls
 * signIn first; it sets server, userId, circleId and token and seeds a default type "Repair" and a
 * status "Open", both with the id circleId*10+1. Tasks are made on the server through
 * AppTestSupport.post or call, as another client would make them. The app's screens are then built
 * and their shown texts or the server's store are checked. The helpers rows, await and
 * runStartedSender wait for the app's asynchronous work; runStartedSender runs the sending service
 * by hand, because Robolectric only records a started service.
 */
package ru.gs.geotasks.issues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import com.google.gson.JsonObject;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListView;
import com.google.android.gms.maps.model.LatLng;
import ru.gs.geotasks.issue.edit.IssueEditActivity;
import ru.gs.geotasks.issues.issues_sender.IssuesSenderService;
import ru.gs.geotasks.tables.JIssue;
import ru.gs.geotasks.tables.JIssuePoint;
import ru.gs.geotasks.users.AssignedUsersListFragment;
import com.google.gson.JsonParser;
import android.support.design.widget.TabLayout;
import com.getbase.floatingactionbutton.FloatingActionButton;
import ru.gs.geotasks.issue.browse.IssueBrowseActivity;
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
import java.util.ArrayList;
import java.util.List;

import ru.gs.geotasks.AppTestSupport;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.StartActivity;
import ru.gs.geotasks.nav.NavigationActivity;
import ru.gs.geotasks.rest.receive.JAuthTokenData;
import ru.gs.stubs.rest.RestServer;
import ru.gs.stubs.rest.Store;

/** Jobs of the tasks: the list, one task, a new task, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class IssuesJobsTest {

    /**
     * These fields are filled by signIn and read by every helper that posts, seeds or searches the
     * store.
     */
    private RestServer server;
    private Store.Token token;
    private long circleId;
    private long userId;

    @After
    public void clearApp() {
        AppTestSupport.clearApp();
    }

    /** A signed-in owner of a circle with a task type and status of its own. */
    private void signIn(String email) throws IOException {
        server = AppTestSupport.pointAppAtServers();
        userId = server.createAccount(email, "secret", "Task Owner");
        circleId = server.circleOf(userId);
        // The type and the status share one id: for a circle 4 both are 41. The type's name
        // "Repair" is what the list rows show.
        server.seed("types", "{\"id\": " + (circleId * 10 + 1) + ", \"name\": \"Repair\", \"isDefault\": true, \"circleId\": " + circleId + "}");
        server.seed("statuses", "{\"id\": " + (circleId * 10 + 1) + ", \"name\": \"Open\", \"isDefault\": true, \"circleId\": " + circleId + "}");
        token = server.issueToken(userId);
        Intent intent = StartActivity.getIntentForAuthorizedRightNow(MyApp.getInstance(),
                new JAuthTokenData(token.token, token.refreshToken, token.ttl));
        StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        // Only the setup of the navigation screen is needed; the test keeps no reference to it.
        Robolectric.buildActivity(NavigationActivity.class, AppTestSupport.nextStartedActivity(start)).setup();
        // Unlike the events tests, this waits only for the circle switch; tests that need more
        // catalogs reload them themselves.
        AppTestSupport.waitFor(() -> MyApp.getCurrentCircleId() == circleId);
    }

    /** A task made on the server by another client; answers its id. */
    private long postIssue(String json) throws IOException {
        // Posts as the given user through the support helper rather than with the token, and reads
        // the new task's id from the answer.
        return AppTestSupport.post(server, userId, "/v2/circles/" + circleId + "/issues", json).get("id").getAsLong();
    }

    /** The rows the list shows ("Repair #id"), in their order, once the title counts n tasks. */
    private static List<String> rows(IssuesActivity activity, int n) {
        // Waits until the title counts n tasks and exactly n rows start with "Repair #"; the other
        // texts are then dropped and the order of the screen is kept. With n 0 it waits for
        // "Tasks: 0" and no rows, and gives an empty list.
        List<String> shown = AppTestSupport.waitForTexts(activity.getWindow().getDecorView(), true,
                texts -> texts.contains("Tasks: " + n) && texts.stream().filter(t -> t.startsWith("Repair #")).count() == n);
        shown.removeIf(t -> !t.startsWith("Repair #"));
        return shown;
    }

    @Test
    public void taskListShowsMyTasksInTheSavedOrderOnTheMapAndDeletes() throws Exception {
        signIn("list@example.com");
        long first = postIssue("{\"text\": \"Fix the gate\", \"assignedUserId\": " + userId
                + ", \"point\": {\"geom\": {\"type\": \"Point\", \"coordinates\": [37.6, 55.7]}}}");
        // Keeps the two posts at least 5 ms apart, so that ordering by time has no tie between
        // them.
        Thread.sleep(5);
        long second = postIssue("{\"text\": \"Paint the fence\", \"assignedUserId\": " + userId + "}");
        // A task with no assignee is posted so that the "assigned to me" list has to leave it out.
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
        // A long press on the row opens the delete question; its positive button confirms it.
        clickRow(list, "Repair #" + second, true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The list shrinks to one row, and the task is also gone from the server's table.
        assertEquals(List.of("Repair #" + first), rows(activity, 1));
        assertFalse(server.store.table("issues").containsKey(second));
    }

    @Test
    public void savedFiltersChooseTheTasks() throws Exception {
        signIn("filters@example.com");
        // The closed status and its action share the id circleId*10+2, for a circle 4 the id 42.
        long closed = circleId * 10 + 2;
        server.seed("statuses", "{\"id\": " + closed + ", \"name\": \"Done\", \"isClosed\": true, \"circleId\": " + circleId + "}");
        server.seed("statusActions", "{\"id\": " + closed + ", \"statusId\": " + (circleId * 10 + 1) + ", \"statusToId\": " + closed
                + ", \"action\": \"Finish\", \"isPositive\": true, \"circleId\": " + circleId + "}");
        // Reloads the catalogs so that the app knows Done and the action Finish before the tasks
        // are listed.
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
        // With every filter dropped, all three tasks show, including the one assigned to nobody.
        assertEquals(List.of("Repair #" + open, "Repair #" + done, "Repair #" + other), rows(activity, 3));

        // by parameters with "only active": my tasks in an open status
        PreferencesForFilterManager.saveFilterType(MyApp.getInstance(), PreferencesForFilterManager.FILTER_TYPE_BY_PARAMETERS);
        PreferencesForFilterManager.saveShowActive(MyApp.getInstance(), true);
        // The refresh menu item reloads the list with the filter preferences just saved.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(List.of("Repair #" + open), rows(activity, 1));

        // the menu's filter offers the statuses: "Done" chosen, without "only active"
        PreferencesForFilterManager.saveShowActive(MyApp.getInstance(), false);
        shadowOf(activity).clickMenuItem(R.id.issues_filter);
        android.app.AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        // The statuses field opens its own dialog; in it Open comes before Done, so item 1 is
        // Done.
        filter.findViewById(R.id.issues_filter_statuses).performClick();
        ListView statuses = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(List.of("Open", "Done"), List.of(statuses.getAdapter().getItem(0).toString(), statuses.getAdapter().getItem(1).toString()));
        shadowOf(statuses).performItemClick(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The filter dialog is dismissed by hand after its status dialog has confirmed the choice.
        filter.dismiss();
        // rows itself waits, but it is wrapped so the check repeats until the list shows only the
        // done task.
        AppTestSupport.waitFor(() -> rows(activity, 1).equals(List.of("Repair #" + done)));
        // "Done" with "only active" as well: no chosen status is open, so none
        PreferencesForFilterManager.saveShowActive(MyApp.getInstance(), true);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Done is a closed status, so with "only active" no task is left; rows with 0 waits for
        // that empty list.
        rows(activity, 0);
        PreferencesForFilterManager.saveShowActive(MyApp.getInstance(), false);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Turning "only active" off again brings the done task back, which proves the empty list
        // came from that flag.
        rows(activity, 1);

        // a date bound: created after now leaves none
        PreferencesForFilterManager.saveSelectedLong(MyApp.getInstance(), Constants.CREATE_DATE_GT, System.currentTimeMillis());
        shadowOf(activity).clickMenuItem(R.id.refresh);
        rows(activity, 0);
    }

    /** A call to the server as another client of the same account would make it (any method, PATCH too). */
    private JsonObject call(String method, String path, String json) throws Exception {
        // Uses Java's HttpClient, which allows any method name, PATCH included, and always sends
        // the JSON as the body.
        java.net.http.HttpResponse<String> r = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest
                .newBuilder(java.net.URI.create(server.getUrl() + path + "?token=" + token.token))
                .header("Content-Type", "application/json")
                .method(method, java.net.http.HttpRequest.BodyPublishers.ofString(json)).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString());
        // On a status other than 200 the failure message is the server's body.
        assertEquals(r.body(), 200, r.statusCode());
        // The answer must be a JSON object; an array or an empty body throws here.
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }

    /**
     * A closed status "Done" reached from "Open" by the positive action "Finish", which needs the
     * capability update_status_by_action: the owner's role (0) has it in the state "assigned_me",
     * a role 7 has it in any state.
     */
    private void seedStatusRules() throws Exception {
        // One id, circleId*10+2, is used in six tables: status, action, capability, state, the
        // role-0 access and the customer. Only the role-7 access takes the next id.
        long id = circleId * 10 + 2;
        server.seed("statuses", "{\"id\": " + id + ", \"name\": \"Done\", \"isClosed\": true, \"circleId\": " + circleId + "}");
        server.seed("statusActions", "{\"id\": " + id + ", \"statusId\": " + (circleId * 10 + 1) + ", \"statusToId\": " + id
                + ", \"action\": \"Finish\", \"isPositive\": true, \"circleId\": " + circleId + "}");
        server.seed("capabilities", "{\"id\": " + id + ", \"name\": \"update_status_by_action\", \"circleId\": " + circleId + "}");
        // The state matches a task whose assigned_user_id equals the current user's id field.
        server.seed("states", "{\"id\": " + id + ", \"name\": \"assigned_me\", \"field\": \"assigned_user_id\", \"value\": \"0\", "
                + "\"currentUserField\": \"id\", \"circleId\": " + circleId + "}");
        server.seed("accesses", "[{\"id\": " + id + ", \"roleId\": 0, \"capabilityId\": " + id + ", \"states\": [" + id + "], \"circleId\": " + circleId + "},"
                + "{\"id\": " + (id + 1) + ", \"roleId\": 7, \"capabilityId\": " + id + ", \"states\": [], \"circleId\": " + circleId + "}]");
        // This customer is the one that customerAndPeriod names, so that helper needs this seed
        // first.
        server.seed("customers", "{\"id\": " + id + ", \"name\": \"Gate Ltd\", \"circleId\": " + circleId + "}");
        // The catalogs are reloaded so that the app sees the new statuses, actions and access
        // rules.
        MyApp.loadMandatoryCatalogs();
    }

    /** The edit screen's capabilities, which the owner's role (0) has in any state, for the circle. */
    private void seedFreeCapabilities() throws Exception {
        String[] names = {"update", "update_point", "update_assigned_period", "update_text", "update_assigned_user",
                "update_type", "update_status", "update_priority", "update_customer_info"};
        for (int i = 0; i < names.length; i++) {
            // Each capability and its access take the id circleId*100+i: a circle 4 gives 400 to
            // 408 for the nine names.
            long id = circleId * 100 + i;
            server.seed("capabilities", "{\"id\": " + id + ", \"name\": \"" + names[i] + "\", \"circleId\": " + circleId + "}");
            // An empty states list gives role 0 the capability in any state of the task.
            server.seed("accesses", "{\"id\": " + id + ", \"roleId\": 0, \"capabilityId\": " + id + ", \"states\": [], \"circleId\": " + circleId + "}");
        }
        MyApp.loadMandatoryCatalogs();
    }

    /** The customer, the point and the period of a full task (the screen's fields read them all), as body fields. */
    private String customerAndPeriod() {
        long now = System.currentTimeMillis();
        // The customer id circleId*10+2 exists only after seedStatusRules; the period runs one
        // day, 86400000 ms, from now.
        return ", \"point\": {\"address\": \"Main street 1\", \"geom\": {\"type\": \"Point\", \"coordinates\": [37.6, 55.7]}}"
                + ", \"customerId\": " + (circleId * 10 + 2) + ", \"assignedDateFrom\": \"" + now + "\", \"assignedDateTo\": \"" + (now + 86400000L) + "\"";
    }

    private static List<String> shownTexts(android.app.Activity activity) {
        List<String> shown = new ArrayList<>();
        AppTestSupport.collectTexts(activity.getWindow().getDecorView(), shown, true);
        return shown;
    }

    @Test
    public void oneTaskShowsItsFieldsEventsHistoryAndTheAllowedStatusAction() throws Exception {
        signIn("browse@example.com");
        seedStatusRules();
        long id = postIssue("{\"text\": \"Fix the gate\", \"assignedUserId\": " + userId + customerAndPeriod() + "}");
        // The PATCH and the comment give the task an edit and an event, which the history and
        // events tabs show later.
        call("PATCH", "/v2/circles/" + circleId + "/issues/" + id, "{\"text\": \"Fix the gate today\"}");
        call("POST", "/v2/circles/" + circleId + "/issues/" + id + "/comments", "{\"comment\": \"On my way\"}");

        IssueBrowseActivity activity = Robolectric.buildActivity(IssueBrowseActivity.class,
                IssueBrowseActivity.getIntent(MyApp.getInstance(), id)).setup().get();
        // On timeout the failure shows the texts on screen and the browse fragment's load errors.
        await(() -> shownTexts(activity).contains("Fix the gate today"), () -> shownTexts(activity) + " / "
                + ((ru.gs.geotasks.issue.browse.IssueBrowseFragment) activity.getSupportFragmentManager().findFragmentByTag("issue_browse")).getLoadErrorsText());
        // The title joins the task's id and its type's name.
        assertEquals(" #" + id + " Repair", String.valueOf(activity.getSupportActionBar().getTitle()));
        assertTrue(shownTexts(activity).containsAll(List.of("Task Owner", "Gate Ltd")));
        // the task is assigned to me: my role may finish it
        FloatingActionButton next = activity.findViewById(R.id.next_status_button);
        // If the title differs, the failure message is the text of the latest dialog, where the
        // app shows its errors.
        assertEquals(latestDialog(), "Finish", next.getTitle());
        assertEquals(View.VISIBLE, next.getVisibility());

        TabLayout tabs = activity.findViewById(R.id.issue_browse_tabs);
        // Tab 1 lists the events, with the comment; tab 2 lists the history, which holds the
        // edited text.
        tabs.getTabAt(1).select();
        AppTestSupport.waitFor(() -> shownTexts(activity).contains("On my way"));
        tabs.getTabAt(2).select();
        AppTestSupport.waitFor(() -> shownTexts(activity).stream().anyMatch(t -> t.contains("Fix the gate today")));
    }

    @Test
    public void statusActionsNeedTheRoleInTheRightState() throws Exception {
        signIn("rules@example.com");
        seedStatusRules();
        long otherId = server.createAccount("other-rules@example.com", "secret", "Other Worker");
        // The other account joins the circle with role 7, whose access to the action needs no
        // state.
        server.addToCircle(circleId, otherId, false, 7);
        // Reloads the catalogs so that the app knows the new member and the access rules.
        MyApp.loadMandatoryCatalogs();
        // assigned to another: my role lacks the state "assigned_me", and role 7's free access is not mine
        long id = postIssue("{\"text\": \"Not for me\", \"assignedUserId\": " + otherId + customerAndPeriod() + "}");

        IssueBrowseActivity activity = Robolectric.buildActivity(IssueBrowseActivity.class,
                IssueBrowseActivity.getIntent(MyApp.getInstance(), id)).setup().get();
        await(() -> shownTexts(activity).contains("Not for me"), () -> shownTexts(activity) + " / "
                + ((ru.gs.geotasks.issue.browse.IssueBrowseFragment) activity.getSupportFragmentManager().findFragmentByTag("issue_browse")).getLoadErrorsText());
        // Both status buttons stay hidden, because no access of the current user's role matches
        // this task's state.
        assertEquals(latestDialog(), View.GONE, activity.findViewById(R.id.next_status_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.previous_status_button).getVisibility());
    }

    /** The edit screen, once its task is loaded. */
    private static IssueEditActivity openEditor(Intent intent) {
        IssueEditActivity edit = Robolectric.buildActivity(IssueEditActivity.class, intent).setup().get();
        // The screen is usable only once canEditIssue holds, which the tests need before they
        // type.
        AppTestSupport.waitFor(edit::canEditIssue);
        return edit;
    }

    /** Puts the text in the field in one change, as a paste does. */
    private static void typeText(IssueEditActivity edit, String text) {
        // The text field is looked up inside first_container, so a field of the same id elsewhere
        // is not taken.
        EditText field = edit.findViewById(R.id.first_container).findViewById(R.id.edit_text_field);
        field.setText(text);
    }

    /** The texts of the latest dialog (the app shows its errors in one). */
    private static String latestDialog() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Gives a string instead of null, so that it can always be joined into a failure message.
        if (dialog == null) return "no dialog";
        List<String> texts = new ArrayList<>();
        AppTestSupport.collectTexts(dialog.getWindow().getDecorView(), texts, false);
        return texts.toString();
    }

    private static void pressDone(IssueEditActivity edit) {
        edit.getSupportActionBar().getCustomView().findViewById(R.id.custom_action_bar_done_btn).performClick();
        // A condition that already holds gives the waiting helper one pass after the press.
        AppTestSupport.waitFor(() -> true);
    }

    /** Runs the sender service the app has started, as the system would. */
    private static IssuesSenderService runStartedSender() {
        Intent[] started = new Intent[1];
        AppTestSupport.waitFor(() -> {
            // Drains the queue of started services and keeps the last one of the sender class;
            // other started services are skipped.
            for (Intent i; (i = shadowOf(MyApp.getInstance()).getNextStartedService()) != null; )
                if (i.getComponent() != null && IssuesSenderService.class.getName().equals(i.getComponent().getClassName())) started[0] = i;
            return started[0] != null;
        });
        // Builds the service from that intent and calls onStartCommand with flags 0 and start id
        // 1; the service is returned so that a test can check whether it stopped itself.
        return Robolectric.buildService(IssuesSenderService.class, started[0]).create().startCommand(0, 1).get();
    }

    private JsonObject serverIssue(String text) {
        // A task matches on circle and exact text; it gives null when none matches yet, which the
        // waits use.
        for (JsonObject issue : server.store.table("issues").values())
            if (issue.get("circleId").getAsLong() == circleId && issue.has("text") && issue.get("text").getAsString().equals(text)) return issue;
        return null;
    }

    @Test
    public void newTaskIsCreatedWithItsAssigneeAndAddressAndAnEditSendsOnlyItsChange() throws Exception {
        signIn("create@example.com");
        long otherId = server.createAccount("worker-create@example.com", "secret", "Other Worker");
        // The second member has role 0 as well, so it is listed as an assignee.
        server.addToCircle(circleId, otherId, false, 0);
        seedFreeCapabilities();

        // The ids 0 and 0 open the editor for a new task.
        IssueEditActivity edit = openEditor(IssueEditActivity.getIntent(MyApp.getInstance(), 0, 0));
        typeText(edit, "Fix the gate");
        // the assignee is picked in AssignedUsersListFragment
        pickAssignee(edit, "Other Worker");
        // Sets the point as the map screen would hand it back, without opening the map.
        edit.onMapPointSet(new JIssuePoint(new LatLng(55.7, 37.6), "Main street 1"));
        pressDone(edit);
        runStartedSender();
        // The send is done only when the server has the task and the editor has closed; on timeout
        // the failure lists the sender's errors, the drafts, the texts and the dialog.
        await(() -> serverIssue("Fix the gate") != null && edit.isFinishing(),
                () -> IssuesSenderService.catchedErrors + " / " + JIssue.getNewIds() + " / " + shownTexts(edit) + " / " + latestDialog());
        JsonObject created = serverIssue("Fix the gate");
        assertEquals(otherId, created.get("assignedUserId").getAsLong());
        // No type was chosen, so the circle's default type circleId*10+1 was sent.
        assertEquals(circleId * 10 + 1, created.get("typeId").getAsLong());
        assertEquals("Main street 1", created.getAsJsonObject("point").get("address").getAsString());
        long id = created.get("id").getAsLong();

        // leaving with changes asks first
        IssueEditActivity again = openEditor(IssueEditActivity.getIntent(MyApp.getInstance(), id));
        typeText(again, "Fix the gate today");
        again.onBackPressed();
        assertFalse(again.isFinishing());
        // The negative answer to the leave question is pressed, and the same screen is then used
        // for the edit.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // another client assigns it to me meanwhile; the edit sends the text alone and leaves that
        call("PATCH", "/v2/circles/" + circleId + "/issues/" + id, "{\"assignedUserId\": " + userId + "}");
        pressDone(again);
        runStartedSender();
        AppTestSupport.waitFor(() -> serverIssue("Fix the gate today") != null);
        // The assignee stays the current user, so the edit sent only the text and not the assignee
        // it had loaded.
        assertEquals(userId, serverIssue("Fix the gate today").get("assignedUserId").getAsLong());

        // without changes back leaves at once (opened once the sent edit has closed its screen),
        // also when the text was edited and then edited back to what it was
        AppTestSupport.waitFor(again::isFinishing);
        IssueEditActivity unchanged = openEditor(IssueEditActivity.getIntent(MyApp.getInstance(), id));
        // Two changes that end on the loaded text leave nothing to ask about, so back closes the
        // screen at once.
        typeText(unchanged, "Fix the gate tomorrow");
        typeText(unchanged, "Fix the gate today");
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());
    }

    @Test
    public void offlineDraftAndEditAreSentWhenOnlineAgainAndAFailedSendIsNotified() throws Exception {
        signIn("draft@example.com");
        seedFreeCapabilities();
        long taskId = postIssue("{\"text\": \"Made online\", \"assignedUserId\": " + userId + "}");
        // a task from the list: its edit screen is open when the connection drops
        rows(Robolectric.buildActivity(IssuesActivity.class, IssuesActivity.getIntentForUser(MyApp.getInstance(), 0, true)).setup().get(), 1);
        IssueEditActivity change = openEditor(IssueEditActivity.getIntent(MyApp.getInstance(), taskId));
        ConnectivityManager cm = (ConnectivityManager) MyApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the online network info, so that it can be restored later.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        typeText(change, "Changed offline");
        pressDone(change);
        // With no network the done press still closes the screen; the change waits to be sent.
        assertTrue(change.isFinishing());

        IssueEditActivity edit = openEditor(IssueEditActivity.getIntent(MyApp.getInstance(), 0, 0));
        typeText(edit, "Made offline");
        pressDone(edit);
        // kept as a draft
        assertTrue(edit.isFinishing());
        // Only the new task counts as a draft; the offline edit of the existing task is not among
        // the new ids.
        assertEquals(1, JIssue.getNewIds().size());

        // online again: the start of the app sends the drafts and the edit
        shadowOf(cm).setActiveNetworkInfo(online);
        // The sending is started as the app's start would start it; runStartedSender then runs the
        // service that was asked for.
        IssuesSenderService.startIssuesSendingProcess();
        IssuesSenderService sender = runStartedSender();
        // the run ends once it finds no more drafts: a draft made before that goes with it
        await(() -> serverIssue("Made offline") != null && serverIssue("Changed offline") != null && JIssue.getNewIds().isEmpty()
                        && shadowOf(sender).isStoppedBySelf(),
                () -> IssuesSenderService.catchedErrors + " / " + JIssue.getNewIds() + " / " + server.store.table("issues").values());

        // a send the server refuses leaves the draft and notifies
        shadowOf(cm).setActiveNetworkInfo(null);
        typeText(edit = openEditor(IssueEditActivity.getIntent(MyApp.getInstance(), 0, 0)), "Refused");
        pressDone(edit);
        shadowOf(cm).setActiveNetworkInfo(online);
        // The next POST to the issues path answers 500 with "Server down".
        server.failNext("POST", "/v2/circles/" + circleId + "/issues", 500, "Server down");
        IssuesSenderService.startIssuesSendingProcess();
        runStartedSender();
        NotificationManager notifications = (NotificationManager) MyApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for the notification with id 2, which the failed send posts.
        AppTestSupport.waitFor(() -> shadowOf(notifications).getNotification(2) != null);
        assertEquals(1, JIssue.getNewIds().size());
        // The refused draft stays in the app and is not on the server.
        assertEquals(null, serverIssue("Refused"));
        // The static list of caught errors is cleared after the expected failure.
        IssuesSenderService.catchedErrors.clear();
    }

    /** Opens the assignee picker and taps the user's row. */
    private static void pickAssignee(IssueEditActivity edit, String name) {
        // The fio view opens the picker; it is then found by its fragment tag.
        edit.findViewById(R.id.fio).performClick();
        AppTestSupport.waitFor(() -> edit.getSupportFragmentManager().findFragmentByTag(AssignedUsersListFragment.FRAGMENT_TAG) != null);
        AssignedUsersListFragment picker = (AssignedUsersListFragment) edit.getSupportFragmentManager().findFragmentByTag(AssignedUsersListFragment.FRAGMENT_TAG);
        // The list is taken from the fragment's view, or from its dialog when the fragment has no
        // view of its own.
        ListView users = picker.getView() != null ? picker.getView().findViewById(R.id.assigned_users_list)
                : picker.getDialog().findViewById(R.id.assigned_users_list);
        // Waits for at least one user row; on timeout the failure tells the texts, the row count,
        // the local user count and whether the dialog is showing.
        await(() -> users.getAdapter() != null && users.getAdapter().getCount() > 0, () -> shownTexts(edit) + " / "
                + (users.getAdapter() == null ? null : users.getAdapter().getCount()) + " / " + ru.gs.geotasks.tables.JUser.listAll(ru.gs.geotasks.tables.JUser.class).size()
                + " / " + (picker.getDialog() == null ? null : picker.getDialog().isShowing()));
        for (int i = 0; i < users.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<>();
            // Each row is made fresh from the adapter, so rows that are not laid out are searched
            // too.
            AppTestSupport.collectTexts(users.getAdapter().getView(i, null, users), texts, false);
            if (texts.contains(name)) {
                // Clicks by position with the position as id; the view passed is null.
                users.performItemClick(null, i, i);
                AppTestSupport.waitFor(() -> true);
                return;
            }
        }
        // No row shows the name, so the test fails here.
        throw new AssertionError("no user " + name);
    }

    /** Waits for the condition; a timeout tells what the app had. */
    private static void await(java.util.function.BooleanSupplier condition, java.util.function.Supplier<Object> state) {
        try {
            AppTestSupport.waitFor(condition);
        } catch (AssertionError e) {
            throw new AssertionError("timed out: " + state.get(), e);
        }
    }

    /** The items the list handed to its map. */
    private static List<?> mapItems(IssuesFragment fragment) throws Exception {
        // baseMapFragment is a private field of MapListFragment, read by reflection; a renamed
        // field throws NoSuchFieldException here.
        java.lang.reflect.Field field = MapListFragment.class.getDeclaredField("baseMapFragment");
        field.setAccessible(true);
        return ((BaseMapFragment<?>) field.get(fragment)).getInnerItems();
    }

    /** Clicks (or long-clicks) the row that shows the text. */
    private static void clickRow(RecyclerView list, String text, boolean longClick) {
        // Only the rows laid out as children are searched, so the wanted row must be on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            List<String> texts = new ArrayList<>();
            AppTestSupport.collectTexts(row, texts, true);
            if (!texts.contains(text)) continue;
            if (longClick) row.performLongClick(); else row.performClick();
            // A condition that already holds gives the waiting helper one pass after the click.
            AppTestSupport.waitFor(() -> true);
            return;
        }
        // No laid-out row shows the text, so the test fails here.
        throw new AssertionError("no row " + text);
    }
}
