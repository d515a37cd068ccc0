/*
 * Checks the own-profile flows against the test RestServer. It covers answering an incoming circle
 * invite and a contact request from ProfileFragment's list, editing the name, email and photo in
 * ProfileEditActivity, and changing or unbinding the phone through PhoneEditActivity and the SMS
 * code of PhoneConfirmActivity. The server's store is prepared and inspected directly, under its
 * lock where the tests touch its tables, while the app's side is read through MyApp.getAccount.
 * row finds list rows by their text after forcing a layout, and requestOf looks up a request by
 * its requester.
 */
package ru.gs.geotasks.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ru.gs.geotasks.AppTestSupport;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.login.CustomPagerAdapter;
import ru.gs.geotasks.login.fragments.PhoneConfirmCodeEnteringFragment;
import ru.gs.geotasks.nav.NavigationActivity;
import ru.gs.geotasks.tables.JCircle;
import ru.gs.geotasks.user.PhoneConfirmActivity;
import ru.gs.geotasks.user.PhoneEditActivity;
import ru.gs.geotasks.user.ProfileEditActivity;
import ru.gs.geotasks.user.profile.ProfileFragment;
import ru.gs.stubs.rest.RestServer;
import ru.gs.stubs.rest.Store;

/** The own profile's incoming invites and requests, editing the profile and changing the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class ProfileJobsTest {

    /**
     * Runs after every test, so the account signed in by one test does not carry into the next.
     */
    @After
    public void clearApp() {
        AppTestSupport.clearApp();
    }

    /** The list's row that shows the text, laid out as the screen shows it; null when none does. */
    private static View row(RecyclerView list, String text) {
        // The RecyclerView has no size until it is measured. An exact 1000 by 5000 pixel measure
        // and layout turns the few items here into child views, and a row beyond those 5000 pixels
        // would not be searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            AppTestSupport.collectTexts(list.getChildAt(i), texts, false);
            // Matches against all of a row's texts joined together, so a text contained in another
            // row's text also matches. The first matching child wins.
            if (texts.toString().contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    private static JsonObject requestOf(RestServer rest, long requesterId) {
        // The requests table is read under the store's lock, the same monitor the tests hold when
        // they change the store.
        synchronized (rest.store) {
            for (JsonObject r : rest.store.table("requests").values()) {
                if (r.get("requesterId").getAsLong() == requesterId) return r;
            }
        }
        return null;
    }

    @Test
    public void incomingInvitesAndRequestsAreAnsweredFromTheProfile() throws Exception {
        RestServer rest = AppTestSupport.pointAppAtServers();
        long inviter = rest.createAccount("inviter12@example.com", "secret", "Inviter Ivan");
        long requester = rest.createAccount("requester12@example.com", "secret", "Requester Roman");
        long me = rest.createAccount("invited12@example.com", "secret", "Invited");
        long invitedTo = rest.circleOf(inviter);
        // The invite and the request are posted through the server's API as the inviter and the
        // requester, so the app finds them as it would any others.
        AppTestSupport.post(rest, inviter, "/v2/users/invites", "{\"circleId\": " + invitedTo + ", \"email\": \"invited12@example.com\", \"invitedName\": \"Invited\"}");
        AppTestSupport.post(rest, requester, "/v2/users/requests", "{\"requestedId\": " + me + "}");
        Intent next = AppTestSupport.signIn(rest, me);
        // Storing position 0 makes the navigation open on its first entry, which the wait below
        // expects to be ProfileFragment.
        MyApp.getInstance().getDefaultPreferences().edit().putInt("selected_position", 0).commit();
        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class, next).setup().get();
        AppTestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ProfileFragment);
        RecyclerView list = main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.recycler);
        AppTestSupport.waitFor(() -> row(list, "Inviter Ivan") != null && row(list, "Requester Roman") != null);

        // Accepting the invite adds its circle to the account, and the list is rebuilt with the
        // catalogs loaded again.
        row(list, "Inviter Ivan").findViewById(R.id.accept).performClick();
        // the invite's circle is the user's now, and the catalogs are loaded again with it
        // (the header, the two sections' dividers and the request)
        AppTestSupport.waitFor(() -> JCircle.getCircleById(invitedTo) != null && list.getAdapter().getItemCount() == 4
                && row(list, "Inviter Ivan") == null && row(list, "Requester Roman") != null);
        // Membership is also confirmed in the server's store, not only in the app's JCircle.
        assertTrue(rest.store.isMember(me, invitedTo));

        row(list, "Requester Roman").findViewById(R.id.reject).performClick();
        // Rejecting sets the request's status to "refused" and drops the list from 4 items to 3:
        // the header and the two dividers.
        AppTestSupport.waitFor(() -> "refused".equals(requestOf(rest, requester).get("status").getAsString())
                && list.getAdapter().getItemCount() == 3);
        assertNull(row(list, "Requester Roman"));
    }

    @Test
    public void profileEditChangesNameAndEmailDeletesThePhotoAndAnEmptiedEmailIsUnbound() throws Exception {
        RestServer rest = AppTestSupport.pointAppAtServers();
        long me = rest.createAccount("edit12@example.com", "secret", "Old Name");
        // The upload and the account's photoUuid are set together under the store's lock, so the
        // account already has a photo when it signs in, as getPhotoData shows.
        synchronized (rest.store) {
            Store.Upload photo = new Store.Upload();
            photo.uuid = "photo-of-edit12";
            photo.name = "me.png";
            photo.contentType = "image/png";
            photo.bytes = new byte[]{1, 2, 3};
            rest.store.uploads.put(photo.uuid, photo);
            rest.store.accounts.get(me).photoUuid = photo.uuid;
        }
        AppTestSupport.signIn(rest, me);
        assertNotNull(MyApp.getAccount().getPhotoData());

        ProfileEditActivity screen = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
        screen.findViewById(R.id.profile_edit_delete_photo).performClick();
        // Deleting the photo clears it on both sides: the app's photo data and the store's
        // photoUuid.
        AppTestSupport.waitFor(() -> MyApp.getAccount().getPhotoData() == null);
        assertNull(rest.store.accounts.get(me).photoUuid);

        ((EditText) screen.findViewById(R.id.profile_edit_name)).setText("New Name");
        ((EditText) screen.findViewById(R.id.profile_edit_email)).setText("edited12@example.com");
        // Saving sends the new name and email. The screen finishes with RESULT_OK only after the
        // app's account holds both.
        screen.findViewById(R.id.profile_edit_save).performClick();
        AppTestSupport.waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("New Name", rest.store.accounts.get(me).internalName);
        assertEquals("edited12@example.com", rest.store.accounts.get(me).email);
        assertEquals("New Name", MyApp.getAccount().getName());
        assertEquals("edited12@example.com", MyApp.getAccount().getEmail());

        // The token is kept so the test can check it is replaced after the email is emptied.
        String token = MyApp.getAccount().getToken();
        ProfileEditActivity again = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
        ((EditText) again.findViewById(R.id.profile_edit_email)).setText("");
        again.findViewById(R.id.profile_edit_save).performClick();
        AppTestSupport.waitFor(again::isFinishing);
        // An emptied email is stored as null on both sides, not as an empty string, and the
        // account's token changes.
        assertNull(rest.store.accounts.get(me).email);
        assertNull(MyApp.getAccount().getEmail());
        assertNotEquals(token, MyApp.getAccount().getToken());
    }

    private static String lastSms() {
        // The last text the shadowed SmsManager sent, or null when none has been sent.
        org.robolectric.shadows.ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        return sms == null ? null : sms.getText();
    }

    @Test
    public void aNewPhoneIsConfirmedBySmsAndThePhoneCanBeUnbound() throws Exception {
        RestServer rest = AppTestSupport.pointAppAtServers();
        // The account is seeded with a phone, so the edit screen opens showing that phone.
        rest.seedAll("{\"accounts\": [{\"email\": \"phone12@example.com\", \"password\": \"secret\", \"phone\": \"+79160000012\", \"name\": \"Phone Owner\"}]}");
        long me = rest.store.findAccount("email", "phone12@example.com").id;
        AppTestSupport.signIn(rest, me);

        PhoneEditActivity edit = Robolectric.buildActivity(PhoneEditActivity.class).setup().get();
        assertEquals("+79160000012", ((TextView) edit.findViewById(R.id.user_phone_text_view)).getText().toString());
        edit.findViewById(R.id.edit_phone_btn).performClick();
        // edit_phone_btn starts PhoneConfirmActivity for a result. The test builds that activity
        // itself from the requested intent.
        ShadowActivity.IntentForResult asked = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(PhoneConfirmActivity.class.getName(), asked.intent.getComponent().getClassName());

        PhoneConfirmActivity confirm = Robolectric.buildActivity(PhoneConfirmActivity.class, asked.intent).setup().get();
        ViewPager pager = confirm.findViewById(R.id.pager);
        AppTestSupport.waitFor(() -> true);
        // The current page comes from CustomPagerAdapter, and the first page holds the phone
        // field.
        View phonePage = ((CustomPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        ((EditText) phonePage.findViewById(R.id.phone_edit_text)).setText("+79160000013");
        phonePage.findViewById(R.id.next_step).performClick();
        // next_step moves the pager to the code page, which is polled for because the switch is
        // asynchronous.
        AppTestSupport.waitFor(() -> ((CustomPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()) instanceof PhoneConfirmCodeEnteringFragment);
        View codePage = ((CustomPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        ((EditText) codePage.findViewById(R.id.code_edit_text)).setText(lastSms().substring(0, 6));
        AppTestSupport.waitFor(confirm::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());

        // The two activities are built separately, so confirm's result is handed back to edit by
        // hand.
        shadowOf(edit).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(confirm).getResultIntent());
        AppTestSupport.waitFor(edit::isFinishing);
        assertEquals("+79160000013", rest.store.accounts.get(me).phone);
        assertEquals("+79160000013", MyApp.getAccount().getPhone());

        PhoneEditActivity unbind = Robolectric.buildActivity(PhoneEditActivity.class).setup().get();
        unbind.findViewById(R.id.delete_phone_btn).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AppTestSupport.waitFor(unbind::isFinishing);
        assertNull(rest.store.accounts.get(me).phone);
        assertNull(MyApp.getAccount().getPhone());
    }
}
