/*
 * Checks the notification inbox against the test RestServer. It covers the unread count kept in
 * the preferences as a badge, the alert shown after sign-in, the grouping of unread and read
 * notifications under dividers, and a notification turning read once its page has loaded in
 * ShowNotificationActivity. openInbox selects the notifications entry and waits for its first
 * load, and badge reads the count straight from the default preferences.
 */
package ru.gs.geotasks.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import ru.gs.geotasks.AppTestSupport;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.nav.NavigationActivity;
import ru.gs.geotasks.nav.controllers.MyNotificationsItem;
import ru.gs.geotasks.nav.list.FragmentInfo;
import ru.gs.geotasks.notifications.adapter.items.dividers.NotificationsItemDividerData;
import ru.gs.geotasks.rest.receive.MyNotification;
import ru.gs.stubs.rest.RestServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class NotificationsJobsTest {

    @After
    public void clearApp() {
        AppTestSupport.clearApp();
    }

    private static NotificationsFragment openInbox(NavigationActivity main) {
        // Item 0 is selected with a FragmentInfo tagged "notifications", which places a
        // NotificationsFragment under that tag so it can be found below.
        main.onNavigationDrawerItemSelected(0, new FragmentInfo("notifications", NotificationsFragment.class), false);
        AppTestSupport.waitFor(() -> {
            NotificationsFragment f = (NotificationsFragment) main.getSupportFragmentManager().findFragmentByTag("notifications");
            // A null subscription together with a non-empty list counts as the first load being
            // finished. The list must not be empty, so notifications are seeded before this is
            // called.
            return f != null && f.getSubscription() == null && f.getNotificationsList().size() > 0;
        });
        return (NotificationsFragment) main.getSupportFragmentManager().findFragmentByTag("notifications");
    }

    private static String badge() {
        // The count is stored as a string under MyNotificationsItem's key, so tests compare it
        // with "2" and "1". It is null while nothing has been stored.
        return MyApp.getInstance().getDefaultPreferences().getString(MyNotificationsItem.Companion.getLABEL_KEY(), null);
    }

    @Test
    public void inboxGroupsUnreadAndReadAndOpeningOneMarksItRead() throws Exception {
        RestServer server = AppTestSupport.pointAppAtServers();
        long me = server.createAccount("inbox@example.com", "secret", "Test User");
        // Both notifications start unread, so the badge reads 2. The third argument, true, makes
        // the second one the priority notification.
        server.addNotification(me, "First", false, "<p>one</p>");
        server.addNotification(me, "Second", true, "<p>two</p>");
        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class, AppTestSupport.signIn(server, me)).setup().get();
        AppTestSupport.waitFor(() -> true);
        // at the start the badge counts the unread, and the priority one brings the alert, whose "View all" opens the inbox
        assertEquals("2", badge());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.attention_many_notifications), shadowOf(alert).getMessage().toString());
        // The positive button must start NotificationsActivity, which is checked through
        // AppTestSupport.started on the main screen.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.started(main, NotificationsActivity.class);

        NotificationsFragment inbox = openInbox(main);
        // the unread divider heads both, the read divider heads none; the badge shows the unread count
        List<Object> rows = new ArrayList<>(inbox.getNotificationsAdapter().allItems());
        // The rows run divider, unread, unread, divider. Index 0 is the unread divider counting 2
        // and index 3 the read divider counting 0, so any change in the adapter's row order moves
        // these indexes.
        assertEquals(2, ((NotificationsItemDividerData) rows.get(0)).getCount());
        assertEquals(false, ((NotificationsItemDividerData) rows.get(0)).isRead());
        assertEquals(0, ((NotificationsItemDividerData) rows.get(3)).getCount());
        assertEquals("2", badge());

        // a click opens the notification's page
        MyNotification first = inbox.getNotificationsList().get(0);
        // notificationClick is called directly with the list's first notification, the same entry
        // a tap on its row would pass.
        inbox.notificationClick(first);
        Intent show = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowNotificationActivity.class.getName(), show.getComponent().getClassName());
        ShowNotificationActivity page = Robolectric.buildActivity(ShowNotificationActivity.class, show).setup().get();
        WebView web = page.findViewById(R.id.notification_web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page loads the server's base URL joined with the notification's htmlUrl.
        assertEquals(server.getUrl() + first.getHtmlUrl(), url);
        // the page has loaded, as the WebView reports it: the notification is read, the badge counts one
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // Marking the notification read happens asynchronously after onPageFinished, so it is
        // polled, and the badge then drops from 2 to 1.
        AppTestSupport.waitFor(() -> page.getNotification().isRead());
        assertEquals("1", badge());

        // a refresh shows one unread and one read
        inbox.onRefresh();
        // onRefresh reloads the list, and a null subscription again marks the reload as done.
        AppTestSupport.waitFor(() -> inbox.getSubscription() == null);
        rows = new ArrayList<>(inbox.getNotificationsAdapter().allItems());
        // The rows now run divider, unread, divider, read. The unread divider at 0 counts 1, and
        // the read divider moves up to index 2 and counts 1.
        assertEquals(1, ((NotificationsItemDividerData) rows.get(0)).getCount());
        assertEquals(1, ((NotificationsItemDividerData) rows.get(2)).getCount());
        assertEquals(true, ((NotificationsItemDividerData) rows.get(2)).isRead());
    }
}
