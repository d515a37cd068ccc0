/*
 * Robolectric tests drive the sign-in flows end to end against a stub REST server: the tour pages,
 * email sign-in and registration, phone sign-in by SMS code, the problem report with its
 * diagnostics, and VK and Facebook sign-in fed with crafted SDK results. Each test calls
 * AppTestSupport.pointAppAtServers for the server handle, then starts StartActivity and rebuilds
 * the TourActivity it launches. The private helpers then walk the ViewPager pages by clicking the
 * real buttons. Results are read from state shared across the app: MyApp's account and prefs, the
 * server's store, the latest shadow dialog and the shadow SMS manager. clearApp resets that state
 * after every test.
 */
package ru.gs.geotasks.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKServiceActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import ru.gs.geotasks.AppTestSupport;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.StartActivity;
import ru.gs.geotasks.login.fragments.TourFragmentEmailCheck;
import ru.gs.geotasks.login.fragments.TourFragmentLoginThroughSelection;
import ru.gs.geotasks.login.fragments.TourFragmentPassword;
import ru.gs.geotasks.utils.ChangeServerActivity;
import ru.gs.geotasks.welcome.RestorePasswordActivity;
import ru.gs.geotasks.welcome.RestorePasswordFragment;
import ru.gs.geotasks.welcome.TourActivity;
import ru.gs.stubs.rest.RestServer;
import ru.gs.stubs.rest.Store;

@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    /**
     * Runs after every test, so that the account, prefs and server pointing left by one test
     * cannot leak into the next.
     */
    @After
    public void clearApp() {
        AppTestSupport.clearApp();
    }

    private static TourActivity startTour() {
        // The tour is not started directly: the intent that StartActivity launches is replayed, so
        // TourActivity gets exactly the extras the app gives it.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent tour = shadowOf(start).getNextStartedActivity();
        return Robolectric.buildActivity(TourActivity.class, tour).setup().get();
    }

    /**
     * Returns the view of the fragment the pager currently shows, so clicks and reads hit the
     * visible page; this relies on the adapter's getItem handing back the attached fragment
     * instance.
     */
    private static View page(TourActivity tour) {
        ViewPager pager = tour.findViewById(R.id.pager);
        // The condition already holds, so any effect comes from the waiting step itself; it runs
        // before the current item is read.
        AppTestSupport.waitFor(() -> true);
        return ((CustomPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    /**
     * Joins every text in the latest dialog's window into a list whose toString reads like
     * "[title, message]", so contains checks work and a failed assert prints all of it; it assumes
     * a dialog has been shown, otherwise dialog is null.
     */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        AppTestSupport.collectTexts(dialog.getWindow().getDecorView(), texts, false);
        return texts.toString();
    }


    @Test
    public void tourPagesLeadToTheSignInChoicesAndTheLogoOpensServerSettings() {
        TourActivity tour = startTour();
        ViewPager pager = tour.findViewById(R.id.pager);
        // The tour starts with six pages on the first one, and the skip and indicator bar is
        // visible.
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.VISIBLE, tour.findViewById(R.id.page_indicator_skip_button_layout).getVisibility());

        // Skipping jumps straight to the sign-in choices page, which hides the skip and indicator
        // bar.
        tour.findViewById(R.id.skip_tour_btn).performClick();
        View choices = page(tour);
        assertTrue(((CustomPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()) instanceof TourFragmentLoginThroughSelection);
        assertEquals(View.GONE, tour.findViewById(R.id.page_indicator_skip_button_layout).getVisibility());

        // A long press, not a click, on the logo opens server settings.
        choices.findViewById(R.id.ic_logo_iv).performLongClick();
        assertEquals(ChangeServerActivity.class.getName(), shadowOf(tour).getNextStartedActivity().getComponent().getClassName());

        // Choosing email appends one page, so the count goes from 6 to 7 and the new email-check
        // page becomes current.
        choices.findViewById(R.id.email_login_btn).performClick();
        assertEquals(7, pager.getAdapter().getCount());
        assertTrue(((CustomPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()) instanceof TourFragmentEmailCheck);
    }

    /**
     * Goes from the first tour page to the email page: skip to the choices, then tap the email
     * button.
     */
    private static View emailPage(TourActivity tour) {
        tour.findViewById(R.id.skip_tour_btn).performClick();
        page(tour).findViewById(R.id.email_login_btn).performClick();
        return page(tour);
    }

    /**
     * Submitting the email is answered asynchronously by the server, so the helper waits until the
     * password fragment becomes the pager's current item before returning its view.
     */
    private static View checkEmail(TourActivity tour, View emailPage, String email) {
        ((EditText) emailPage.findViewById(R.id.email_edit_text)).setText(email);
        emailPage.findViewById(R.id.next_step).performClick();
        ViewPager pager = tour.findViewById(R.id.pager);
        AppTestSupport.waitFor(() -> ((CustomPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()) instanceof TourFragmentPassword);
        return page(tour);
    }

    /**
     * Returns the next activity the tour starts after submitting, taken through
     * AppTestSupport.nextStartedActivity.
     */
    private static Intent enterPassword(TourActivity tour, View passwordPage, String password) {
        ((EditText) passwordPage.findViewById(R.id.password)).setText(password);
        passwordPage.findViewById(R.id.next_step).performClick();
        return AppTestSupport.nextStartedActivity(tour);
    }

    @Test
    public void existingEmailAsksForThePasswordAndSignsInThroughStart() throws Exception {
        RestServer server = AppTestSupport.pointAppAtServers();
        server.createAccount("known@example.com", "secret12", "Known User");
        TourActivity tour = startTour();

        View password = checkEmail(tour, emailPage(tour), "known@example.com");
        // For a known account the greeting is formatted with the name stored on the server, "Known
        // User".
        assertEquals(String.format(tour.getString(R.string.welcome_back), "Known User"),
                ((TextView) password.findViewById(R.id.welcome_text)).getText().toString());
        assertEquals(View.VISIBLE, password.findViewById(R.id.restore_password).getVisibility());
        // "forgot password" opens the server's restore page
        password.findViewById(R.id.restore_password).performClick();
        // The restore screen is built from the intent the tour just started, and its fragment
        // container must hold a RestorePasswordFragment.
        RestorePasswordActivity restore = Robolectric.buildActivity(RestorePasswordActivity.class, AppTestSupport.nextStartedActivity(tour)).setup().get();
        Fragment page = restore.getSupportFragmentManager().findFragmentById(R.id.restore_password_fragment_container);
        assertTrue(page instanceof RestorePasswordFragment);
        // The web view loads the stub server's base URL with "/restore-password" appended.
        assertEquals(server.getUrl() + "/restore-password", shadowOf((WebView) page.getView()).getLastLoadedUrl());

        Intent next = enterPassword(tour, password, "secret12");
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        // A successful sign-in hands over to StartActivity and finishes the tour, so back does not
        // return to it.
        assertTrue(tour.isFinishing());
        StartActivity start = Robolectric.buildActivity(StartActivity.class, next).setup().get();
        Intent main = AppTestSupport.nextStartedActivity(start);
        // The class name is compared as a string; StartActivity routes an account that is signed
        // in to this screen.
        assertEquals("ru.gs.geotasks.nav.NavigationActivity", main.getComponent().getClassName());
        assertEquals("known@example.com", MyApp.getAccount().getEmail());
    }

    @Test
    public void newEmailRegistersWithALongEnoughPassword() throws Exception {
        AppTestSupport.pointAppAtServers();
        TourActivity tour = startTour();

        View password = checkEmail(tour, emailPage(tour), "new@example.com");
        // An email the server does not know means registration, so there is no restore-password
        // link.
        assertEquals(View.GONE, password.findViewById(R.id.restore_password).getVisibility());
        // registration asks for 8 characters before it calls the server
        ((EditText) password.findViewById(R.id.password)).setText("short");
        password.findViewById(R.id.next_step).performClick();
        assertEquals(tour.getString(R.string.min_password_length),
                ((TextView) password.findViewById(R.id.error_text)).getText().toString());
        // Nothing is started because the length rule fails on the client and no request is sent.
        assertNull(shadowOf(tour).getNextStartedActivity());

        // "longpassword" has 12 characters, over the 8 required, so registration goes through and
        // continues into StartActivity.
        Intent next = enterPassword(tour, password, "longpassword");
        StartActivity start = Robolectric.buildActivity(StartActivity.class, next).setup().get();
        AppTestSupport.nextStartedActivity(start);
        assertEquals("new@example.com", MyApp.getAccount().getEmail());
    }

    @Test
    public void wrongPasswordShowsTheServersError() throws Exception {
        RestServer server = AppTestSupport.pointAppAtServers();
        server.createAccount("known2@example.com", "secret12", "Known User");
        TourActivity tour = startTour();

        View password = checkEmail(tour, emailPage(tour), "known2@example.com");
        ((EditText) password.findViewById(R.id.password)).setText("wrongpass");
        password.findViewById(R.id.next_step).performClick();
        // The server's refusal arrives asynchronously, so the test waits for the dialog before
        // reading its texts.
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(dialogText(), dialogText().contains("Wrong email or password"));
        assertNull(shadowOf(tour).getNextStartedActivity());
    }

    @Test
    public void emptyOrMalformedEmailIsRefusedWithoutACall() throws Exception {
        AppTestSupport.pointAppAtServers();
        TourActivity tour = startTour();
        View email = emailPage(tour);
        TextView error = email.findViewById(R.id.error_text);

        // An empty field gives the required-field error.
        email.findViewById(R.id.next_step).performClick();
        assertEquals(tour.getString(R.string.error_field_required), error.getText().toString());
        ((EditText) email.findViewById(R.id.email_edit_text)).setText("not-an-address");
        // Editing the field clears the error text right away.
        assertEquals("", error.getText().toString());
        email.findViewById(R.id.next_step).performClick();
        assertEquals(tour.getString(R.string.error_invalid_email), error.getText().toString());
        AppTestSupport.waitFor(() -> true);
        // The count is still 7, meaning no password page was added because the email was never
        // sent; no dialog is showing either.
        assertEquals(7, ((ViewPager) tour.findViewById(R.id.pager)).getAdapter().getCount());
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Returns the text of the last SMS the shadow SMS manager recorded, or null when none has been
     * sent.
     */
    private static String lastSms() {
        org.robolectric.shadows.ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        return sms == null ? null : sms.getText();
    }

    @Test
    public void phoneSignInWithTheSmsCodeReachesTheMainScreenAndAWrongCodeIsShown() throws Exception {
        AppTestSupport.pointAppAtServers();
        TourActivity tour = startTour();
        tour.findViewById(R.id.skip_tour_btn).performClick();
        page(tour).findViewById(R.id.phone_number_button_layout).performClick();
        View phonePage = page(tour);
        ((EditText) phonePage.findViewById(R.id.phone_edit_text)).setText("+79161234567");
        phonePage.findViewById(R.id.next_step).performClick();
        ViewPager pager = tour.findViewById(R.id.pager);
        AppTestSupport.waitFor(() -> ((CustomPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem())
                instanceof ru.gs.geotasks.login.fragments.PhoneConfirmCodeEnteringFragment);
        // The first six characters of the sent SMS are taken as the confirmation code.
        String code = lastSms().substring(0, 6);
        View codePage = page(tour);
        EditText codeField = codePage.findViewById(R.id.code_edit_text);
        TextView error = codePage.findViewById(R.id.error_text);

        // six digits submit the code on their own
        codeField.setText(code.equals("000000") ? "111111" : "000000");
        // The wrong code is checked asynchronously, so the test waits for any error text first.
        AppTestSupport.waitFor(() -> error.getText().length() > 0);
        assertEquals(tour.getString(R.string.wrong_code_from_sms), error.getText().toString());
        assertNull(shadowOf(tour).getNextStartedActivity());

        // Entering the right six digits submits on its own, with no button press.
        codeField.setText(code);
        Intent next = AppTestSupport.nextStartedActivity(tour);
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        StartActivity start = Robolectric.buildActivity(StartActivity.class, next).setup().get();
        assertEquals("ru.gs.geotasks.nav.NavigationActivity", AppTestSupport.nextStartedActivity(start).getComponent().getClassName());
        assertEquals("+79161234567", MyApp.getAccount().getPhone());
    }

    /**
     * Jumps back to the phone page by its ordinal, without animation, and requests a code for the
     * given number.
     */
    private static View requestCode(TourActivity tour, String phone) {
        ViewPager pager = tour.findViewById(R.id.pager);
        int phoneOrd = ((CustomPagerAdapter) pager.getAdapter()).getFragOrdinalNumber(ru.gs.geotasks.login.fragments.PhoneEnteringFragment.class);
        pager.setCurrentItem(phoneOrd, false);
        View phonePage = page(tour);
        // The last SMS is saved first so the wait ends only when a new SMS text arrives; two
        // requests must produce different SMS text for the second wait to end.
        String before = lastSms();
        ((EditText) phonePage.findViewById(R.id.phone_edit_text)).setText(phone);
        phonePage.findViewById(R.id.next_step).performClick();
        AppTestSupport.waitFor(() -> lastSms() != null && !lastSms().equals(before)
                && ((CustomPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem())
                instanceof ru.gs.geotasks.login.fragments.PhoneConfirmCodeEnteringFragment);
        return page(tour);
    }

    @Test
    public void reportAfterRepeatedCodeRequestsSendsItsDataAndALaterSignInIsVerified() throws Exception {
        RestServer server = AppTestSupport.pointAppAtServers();
        TourActivity tour = startTour();
        tour.findViewById(R.id.skip_tour_btn).performClick();
        page(tour).findViewById(R.id.phone_number_button_layout).performClick();
        // The same number is requested twice, which is what makes the code page offer the problem
        // report.
        requestCode(tour, "+79031112233");
        View codePage = requestCode(tour, "+79031112233");
        // The code is taken from the second SMS, the one still valid for the later sign-in.
        String code = lastSms().substring(0, 6);

        // the code page's count-down ends (20 s), then it offers the report for a number tried twice
        View report = codePage.findViewById(R.id.report_about_problem);
        // The count-down runs in real time, so the test polls every 200 ms for up to 40 s, letting
        // pending work run on each pass.
        long end = System.currentTimeMillis() + 40000;
        while (!report.isShown() && System.currentTimeMillis() < end) {
            AppTestSupport.waitFor(() -> true);
            Thread.sleep(200);
        }
        assertTrue(report.isShown());
        report.performClick();
        Intent reportIntent = shadowOf(tour).getNextStartedActivity();
        ru.gs.geotasks.reportAboutProblem.ReportAboutProblemActivity reportScreen = Robolectric.buildActivity(
                ru.gs.geotasks.reportAboutProblem.ReportAboutProblemActivity.class, reportIntent).setup().get();
        // The report screen fills the contact field with the number without its plus:
        // "+79031112233" becomes "79031112233".
        assertEquals("79031112233", ((EditText) reportScreen.findViewById(R.id.contact_for_feedback_edit_text)).getText().toString());
        // the name is required
        reportScreen.findViewById(R.id.send_data_btn).performClick();
        assertEquals(View.VISIBLE, reportScreen.findViewById(R.id.error_user_name_text).getVisibility());
        ((EditText) reportScreen.findViewById(R.id.user_name_edit_text)).setText("Ivan");
        ((EditText) reportScreen.findViewById(R.id.comment_edit_text)).setText("no SMS comes");
        reportScreen.findViewById(R.id.send_data_btn).performClick();
        // Sending with a name filled in moves on to DiagnosticSmsActivity.
        Intent diagnostic = AppTestSupport.nextStartedActivity(reportScreen);
        assertEquals(ru.gs.geotasks.reportAboutProblem.DiagnosticSmsActivity.class.getName(), diagnostic.getComponent().getClassName());
        String sent;
        // The store is read under its own lock because the stub server writes to it from its own
        // threads.
        synchronized (server.store) {
            sent = server.store.diagnostics.values().toString();
        }
        assertTrue(sent, sent.contains("Ivan") && sent.contains("no SMS comes") && sent.contains("79031112233"));
        // The number is kept in the diagnostic prefs as the long 79031112233; -1 is only the
        // default for a missing key.
        assertEquals(79031112233L, MyApp.getDiagnosticPrefs().getLong("USER_PHONE_NUMBER", -1));

        // a later sign-in is reported as verified, which ends the diagnostics
        ((EditText) codePage.findViewById(R.id.code_edit_text)).setText(code);
        AppTestSupport.nextStartedActivity(tour);
        // The wait ends when the key reads -1 again, that is when the verified sign-in has cleared
        // the stored number.
        AppTestSupport.waitFor(() -> MyApp.getDiagnosticPrefs().getLong("USER_PHONE_NUMBER", -1) == -1);
        synchronized (server.store) {
            sent = server.store.diagnostics.values().toString();
        }
        // After the sign-in the store holds a diagnostic entry containing "verification".
        assertTrue(sent, sent.contains("verification"));
    }

    /** Taps a network's button on the sign-in choices: the SDK starts its own screen for a result. */
    private static ShadowActivity.IntentForResult socialLogin(TourActivity tour, int button, Class<?> sdkScreen) {
        tour.findViewById(R.id.skip_tour_btn).performClick();
        page(tour).findViewById(button).performClick();
        // The SDK screen is started for a result, and that record is what the test later answers
        // with receiveResult.
        ShadowActivity.IntentForResult started = shadowOf(tour).getNextStartedActivityForResult();
        assertEquals(sdkScreen.getName(), started.intent.getComponent().getClassName());
        // Robolectric also records the start in the plain started list; reading it here both
        // checks it and clears it, so later null checks on that list start from empty.
        assertEquals(sdkScreen.getName(), shadowOf(tour).getNextStartedActivity().getComponent().getClassName());
        return started;
    }

    /** The result Facebook's login screen sets: its LoginClient.Result for the request it was started with. */
    private static Intent facebookResult(Intent started, String method, Object... args) throws Exception {
        // The login request the SDK put in the start intent is read back so the result matches the
        // request it answers.
        Parcelable request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        Class<?> requestClass = Class.forName("com.facebook.login.LoginClient$Request");
        // Parameter types are built from the arguments: the Request first, then AccessToken for a
        // token and String for anything else, including null. For example createErrorResult with
        // "Login was refused" and null gives Request, String, String.
        Class<?>[] types = new Class<?>[args.length + 1];
        Object[] values = new Object[args.length + 1];
        types[0] = requestClass;
        values[0] = request;
        for (int i = 0; i < args.length; i++) {
            types[i + 1] = args[i] instanceof AccessToken ? AccessToken.class : String.class;
            values[i + 1] = args[i];
        }
        // The factory is looked up by name and those types and made accessible for reflection,
        // since it is not reached through the public API.
        Method create = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod(method, types);
        create.setAccessible(true);
        Bundle bundle = new Bundle();
        // It is a static factory, so it is invoked with a null receiver, and its Result is put
        // under the key the login screen reads.
        bundle.putParcelable("com.facebook.LoginFragment:Result", (Parcelable) create.invoke(null, values));
        return new Intent().putExtras(bundle);
    }

    /**
     * Returns the id of the server account linked to that network user, or -1 when there is none;
     * the read holds the store's lock.
     */
    private static long socialAccount(RestServer server, String network, String userId) {
        synchronized (server.store) {
            Store.Account account = server.store.findAccount(network, userId);
            return account == null ? -1 : account.id;
        }
    }

    @Test
    public void vkSignInHandsTheSdksTokenToTheServerAndReachesTheMainScreen() throws Exception {
        RestServer server = AppTestSupport.pointAppAtServers();
        TourActivity tour = startTour();
        ShadowActivity.IntentForResult vk = socialLogin(tour, R.id.vk_login_btn, VKServiceActivity.class);

        // VK's screen stores the token VK's page redirected with, and returns OK
        VKAccessToken.tokenFromUrlString("access_token=vk-token-1&expires_in=0&user_id=4242&email=vk@example.com").save();
        // The result carries no data: on RESULT_OK the app has to pick up the token saved just
        // before.
        shadowOf(tour).receiveResult(vk.intent, Activity.RESULT_OK, null);

        Intent next = AppTestSupport.nextStartedActivity(tour);
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        StartActivity start = Robolectric.buildActivity(StartActivity.class, next).setup().get();
        assertEquals("ru.gs.geotasks.nav.NavigationActivity", AppTestSupport.nextStartedActivity(start).getComponent().getClassName());
        assertEquals("vk@example.com", MyApp.getAccount().getEmail());
        // The account the app signed into must be the one the server linked to VK user 4242.
        assertEquals(MyApp.getAccount().getId(), socialAccount(server, "vk", "4242"));
    }

    @Test
    public void facebookSignInHandsTheSdksTokenToTheServerAndReachesTheMainScreen() throws Exception {
        RestServer server = AppTestSupport.pointAppAtServers();
        TourActivity tour = startTour();
        ShadowActivity.IntentForResult fb = socialLogin(tour, R.id.fb_login_btn, FacebookActivity.class);

        // A token for user "5151" with the email permission, nothing declined, and an expiry one
        // hour ahead (3600000 ms), so it is still valid when the app passes it to the server.
        AccessToken token = new AccessToken("fb-token-1", FacebookSdk.getApplicationId(), "5151",
                Arrays.asList("email"), Collections.emptyList(), AccessTokenSource.WEB_VIEW,
                new Date(System.currentTimeMillis() + 3600000L), new Date(), null);
        // The crafted token result comes back with RESULT_OK, as the real login screen would
        // return it.
        shadowOf(tour).receiveResult(fb.intent, Activity.RESULT_OK, facebookResult(fb.intent, "createTokenResult", token));

        Intent next = AppTestSupport.nextStartedActivity(tour);
        StartActivity start = Robolectric.buildActivity(StartActivity.class, next).setup().get();
        assertEquals("ru.gs.geotasks.nav.NavigationActivity", AppTestSupport.nextStartedActivity(start).getComponent().getClassName());
        // The signed-in account must match the server account linked to Facebook user 5151.
        assertEquals(MyApp.getAccount().getId(), socialAccount(server, "fb", "5151"));
    }

    @Test
    public void aSocialLoginErrorShowsTheErrorDialogAndACancelShowsNothing() throws Exception {
        AppTestSupport.pointAppAtServers();
        TourActivity tour = startTour();
        ShadowActivity.IntentForResult fb = socialLogin(tour, R.id.fb_login_btn, FacebookActivity.class);

        // the login screen's error comes back with RESULT_OK: the progress closes, the error dialog shows, the error is recorded
        shadowOf(tour).receiveResult(fb.intent, Activity.RESULT_OK,
                facebookResult(fb.intent, "createErrorResult", "Login was refused", null));
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(dialogText(), dialogText().contains(tour.getString(R.string.unknown_exception)));
        // The SDK's error message also lands in the app's recorded exceptions.
        assertTrue(MyApp.getExcList().toString().contains("Login was refused"));
        // The dialog is dismissed so the cancel check below can tell whether a new one shows.
        ShadowDialog.getLatestDialog().dismiss();

        // a cancelled login screen only leaves the choices
        page(tour).findViewById(R.id.fb_login_btn).performClick();
        Intent again = shadowOf(tour).getNextStartedActivityForResult().intent;
        // Clears the matching entry in the plain started list so the final null check sees only
        // later starts.
        shadowOf(tour).getNextStartedActivity();
        // A cancel returns RESULT_CANCELED with the SDK's cancel result built for the new request.
        shadowOf(tour).receiveResult(again, Activity.RESULT_CANCELED, facebookResult(again, "createCancelResult", "cancelled"));
        AppTestSupport.waitFor(() -> true);
        // The latest dialog must still be the dismissed one, so nothing new is showing after the
        // cancel.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(tour).getNextStartedActivity());
    }
}
