/*
 * Robolectric tests that drive the customer screens against the stub REST server, then check both
 * the local customer table and the server's "customers" catalog. Each test first calls signIn,
 * which builds StartActivity with an intent for an account that already holds a token, then builds
 * the NavigationActivity that StartActivity launched, and waits until the app has a current circle
 * id. Screens are built one after another from intents, and the test waits on finishing or loaded
 * text before each assertion. clearApp runs after every test and resets the app state that signIn
 * and the seeds leave behind.
 */
package ru.gs.geotasks.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import ru.gs.geotasks.AppTestSupport;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.StartActivity;
import ru.gs.geotasks.rest.receive.JAuthTokenData;
import ru.gs.geotasks.tables.JCustomer;
import ru.gs.stubs.rest.RestServer;
import ru.gs.stubs.rest.Store;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class CustomersJobTest {

    @After
    public void clearApp() {
        AppTestSupport.clearApp();
    }

    /** Signs in from the app's start; returns the circle's id on the server. */
    static long signIn(String email) throws Exception {
        // newAccount yields the token that lets StartActivity skip the sign-in screen.
        JAuthTokenData token = AppTestSupport.newAccount(email);
        StartActivity start = Robolectric.buildActivity(StartActivity.class,
                StartActivity.getIntentForAuthorizedRightNow(MyApp.getInstance(), token)).setup().get();
        // The activity StartActivity started is built from its own intent, because Robolectric
        // does not launch it by itself.
        Robolectric.buildActivity(ru.gs.geotasks.nav.NavigationActivity.class, AppTestSupport.nextStartedActivity(start)).setup();
        // The circle id is set asynchronously during navigation setup and stays 0 until then, so
        // the id is read only after it becomes positive.
        AppTestSupport.waitFor(() -> MyApp.getCurrentCircleId() > 0);
        return MyApp.getCurrentCircleId();
    }

    /**
     * Reads the local table rather than the screen and skips deleted rows, so a name appears here
     * only after a load has stored it.
     */
    private static List<String> names() {
        List<String> names = new ArrayList<>();
        for (JCustomer c : JCustomer.getNotDeletedCustomers()) names.add(c.getName());
        return names;
    }

    /**
     * These are the server's raw rows, so ids the server assigns can be read here.
     */
    private static List<com.google.gson.JsonObject> serverCustomers(RestServer server) {
        return server.store.catalogs.get("customers");
    }

    @Test
    public void customersAreListedCreatedEditedAndDeleted() throws Exception {
        long circleId = signIn("customers@example.com");
        RestServer server = AppTestSupport.rest();
        // The seeded row carries the signed-in circle's id so that the circle's list loads it;
        // 9001 is just a fixed server id.
        server.seed("customers", "{\"id\": 9001, \"circleId\": " + circleId + ", \"name\": \"Acme\", \"phone\": \"+100\"}");

        // the list of the circle's customers
        CustomersActivity list = Robolectric.buildActivity(CustomersActivity.class).setup().get();
        // the load stores it before the list shows it
        AppTestSupport.waitForTexts(list.getWindow().getDecorView(), false, t -> names().contains("Acme") && t.contains("Acme"));

        // a new one
        Intent newIntent = CustomerActivity.getIntent(list, 0, null, false, true);
        // The intent built with id 0 and no name is used here to create a new customer.
        CustomerActivity create = Robolectric.buildActivity(CustomerActivity.class, newIntent).setup().get();
        ((EditText) create.findViewById(R.id.edit_customer_name)).setText("Beta");
        ((EditText) create.findViewById(R.id.edit_customer_phone)).setText("+200");
        // Done saves the form, and the screen finishes with RESULT_OK only after that save.
        clickDone(create);
        AppTestSupport.waitFor(create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // The new customer's id is assigned by the server and found by name; it stays -1 if no row
        // is named "Beta", which fails the next assertion.
        long betaId = -1;
        for (com.google.gson.JsonObject c : serverCustomers(server))
            if ("Beta".equals(c.get("name").getAsString())) betaId = c.get("id").getAsLong();
        assertTrue(betaId > 0);

        // the list reloads, then the new one is edited
        CustomersFragment fragment = (CustomersFragment) list.getSupportFragmentManager().findFragmentById(R.id.container);
        // A manual refresh reloads the list, so the local table holds Beta before its edit screen
        // opens.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        AppTestSupport.waitFor(() -> names().contains("Beta"));
        CustomerActivity edit = Robolectric.buildActivity(CustomerActivity.class,
                CustomerActivity.getIntent(list, betaId, "Beta", true, false)).setup().get();
        // The edit screen fills the name asynchronously, and text set before that load would be
        // overwritten.
        AppTestSupport.waitFor(() -> "Beta".equals(((EditText) edit.findViewById(R.id.edit_customer_name)).getText().toString()));
        ((EditText) edit.findViewById(R.id.edit_customer_name)).setText("Beta Ltd");
        clickDone(edit);
        AppTestSupport.waitFor(edit::isFinishing);
        // The server row itself must show the renamed value, not only the screen.
        assertEquals("Beta Ltd", server.store.catalogItem("customers", betaId).get("name").getAsString());

        // deleted from its browse screen
        CustomerActivity browse = Robolectric.buildActivity(CustomerActivity.class,
                CustomerActivity.getIntent(list, betaId, "Beta Ltd", false, false)).setup().get();
        // The browse screen sets its title after it loads, and deleting before that point would
        // act on a screen that is not ready.
        AppTestSupport.waitFor(() -> browse.getTitle() != null && "Beta Ltd".contentEquals(browse.getTitle()));
        browse.onOptionsItemSelected(new RoboMenuItem(R.id.delete_customer));
        AppTestSupport.waitFor(browse::isFinishing);
        // After the delete, catalogItem no longer finds the id and returns null.
        assertEquals(null, server.store.catalogItem("customers", betaId));
    }


    @Test
    public void aCustomerAddedFromATasksCustomerFieldIsListedAndTheFieldIsToldToReload() throws Exception {
        signIn("customerpick@example.com");
        // the task's customer field opens the management screen for a result
        CustomersActivity list = Robolectric.buildActivity(CustomersActivity.class).setup().get();
        // The condition holds at once, so this only gives the waiting helper one pass before the
        // result code is read.
        AppTestSupport.waitFor(() -> true);
        // Until a customer is added, the list reports RESULT_CANCELED to whatever opened it.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());

        list.findViewById(R.id.button_floating_action).performClick();
        // The floating button opens the customer form for a result; its intent is kept so it can
        // be matched in receiveResult below.
        Intent newIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        CustomerActivity create = Robolectric.buildActivity(CustomerActivity.class, newIntent).setup().get();
        ((EditText) create.findViewById(R.id.edit_customer_name)).setText("Gamma");
        clickDone(create);
        AppTestSupport.waitFor(create::isFinishing);
        // Robolectric does not route results between separately built activities, so the form's
        // result is handed to the list by hand.
        shadowOf(list).receiveResult(newIntent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());

        AppTestSupport.waitFor(() -> names().contains("Gamma"));
        // Receiving a successful result makes the list reload and change its own result to
        // RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
    }

    /**
     * The done button lives in the action bar's custom view, not in the content layout, so the
     * activity must be an AppCompatActivity with that bar.
     */
    private static void clickDone(Activity activity) {
        Button done = (Button) ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar()
                .getCustomView().findViewById(R.id.custom_action_bar_done_btn);
        done.performClick();
    }
}
