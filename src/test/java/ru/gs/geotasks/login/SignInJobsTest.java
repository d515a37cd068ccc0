package ru.gs.geotasks.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ru.gs.geotasks.AppTestSupport;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.StartActivity;
import ru.gs.geotasks.login.fragments.TourFragmentEmailCheck;
import ru.gs.geotasks.login.fragments.TourFragmentLoginThroughSelection;
import ru.gs.geotasks.login.fragments.TourFragmentPassword;
import ru.gs.geotasks.utils.ChangeServerActivity;
import ru.gs.geotasks.welcome.TourActivity;
import ru.gs.stubs.rest.RestServer;

@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    @After
    public void clearApp() {
        MyApp.clearData();
    }

    private static TourActivity startTour() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent tour = shadowOf(start).getNextStartedActivity();
        return Robolectric.buildActivity(TourActivity.class, tour).setup().get();
    }

    private static View page(TourActivity tour) {
        ViewPager pager = tour.findViewById(R.id.pager);
        AppTestSupport.waitFor(() -> true);
        return ((CustomPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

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
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.VISIBLE, tour.findViewById(R.id.page_indicator_skip_button_layout).getVisibility());

        tour.findViewById(R.id.skip_tour_btn).performClick();
        View choices = page(tour);
        assertTrue(((CustomPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()) instanceof TourFragmentLoginThroughSelection);
        assertEquals(View.GONE, tour.findViewById(R.id.page_indicator_skip_button_layout).getVisibility());

        choices.findViewById(R.id.ic_logo_iv).performLongClick();
        assertEquals(ChangeServerActivity.class.getName(), shadowOf(tour).getNextStartedActivity().getComponent().getClassName());

        choices.findViewById(R.id.email_login_btn).performClick();
        assertEquals(7, pager.getAdapter().getCount());
        assertTrue(((CustomPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()) instanceof TourFragmentEmailCheck);
    }

    private static View emailPage(TourActivity tour) {
        tour.findViewById(R.id.skip_tour_btn).performClick();
        page(tour).findViewById(R.id.email_login_btn).performClick();
        return page(tour);
    }

    private static View checkEmail(TourActivity tour, View emailPage, String email) {
        ((EditText) emailPage.findViewById(R.id.email_edit_text)).setText(email);
        emailPage.findViewById(R.id.next_step).performClick();
        ViewPager pager = tour.findViewById(R.id.pager);
        AppTestSupport.waitFor(() -> ((CustomPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()) instanceof TourFragmentPassword);
        return page(tour);
    }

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
        assertEquals(String.format(tour.getString(R.string.welcome_back), "Known User"),
                ((TextView) password.findViewById(R.id.welcome_text)).getText().toString());
        assertEquals(View.VISIBLE, password.findViewById(R.id.restore_password).getVisibility());

        Intent next = enterPassword(tour, password, "secret12");
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(tour.isFinishing());
        StartActivity start = Robolectric.buildActivity(StartActivity.class, next).setup().get();
        Intent main = AppTestSupport.nextStartedActivity(start);
        assertEquals("ru.gs.geotasks.nav.NavigationActivity", main.getComponent().getClassName());
        assertEquals("known@example.com", MyApp.getAccount().getEmail());
    }

    @Test
    public void newEmailRegistersWithALongEnoughPassword() throws Exception {
        AppTestSupport.pointAppAtServers();
        TourActivity tour = startTour();

        View password = checkEmail(tour, emailPage(tour), "new@example.com");
        assertEquals(View.GONE, password.findViewById(R.id.restore_password).getVisibility());
        // registration asks for 8 characters before it calls the server
        ((EditText) password.findViewById(R.id.password)).setText("short");
        password.findViewById(R.id.next_step).performClick();
        assertEquals(tour.getString(R.string.min_password_length),
                ((TextView) password.findViewById(R.id.error_text)).getText().toString());
        assertNull(shadowOf(tour).getNextStartedActivity());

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

        email.findViewById(R.id.next_step).performClick();
        assertEquals(tour.getString(R.string.error_field_required), error.getText().toString());
        ((EditText) email.findViewById(R.id.email_edit_text)).setText("not-an-address");
        assertEquals("", error.getText().toString());
        email.findViewById(R.id.next_step).performClick();
        assertEquals(tour.getString(R.string.error_invalid_email), error.getText().toString());
        AppTestSupport.waitFor(() -> true);
        assertEquals(7, ((ViewPager) tour.findViewById(R.id.pager)).getAdapter().getCount());
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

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
        String code = lastSms().substring(0, 6);
        View codePage = page(tour);
        EditText codeField = codePage.findViewById(R.id.code_edit_text);
        TextView error = codePage.findViewById(R.id.error_text);

        // six digits submit the code on their own
        codeField.setText(code.equals("000000") ? "111111" : "000000");
        AppTestSupport.waitFor(() -> error.getText().length() > 0);
        assertEquals(tour.getString(R.string.wrong_code_from_sms), error.getText().toString());
        assertNull(shadowOf(tour).getNextStartedActivity());

        codeField.setText(code);
        Intent next = AppTestSupport.nextStartedActivity(tour);
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        StartActivity start = Robolectric.buildActivity(StartActivity.class, next).setup().get();
        assertEquals("ru.gs.geotasks.nav.NavigationActivity", AppTestSupport.nextStartedActivity(start).getComponent().getClassName());
        assertEquals("+79161234567", MyApp.getAccount().getPhone());
    }

    private static View requestCode(TourActivity tour, String phone) {
        ViewPager pager = tour.findViewById(R.id.pager);
        int phoneOrd = ((CustomPagerAdapter) pager.getAdapter()).getFragOrdinalNumber(ru.gs.geotasks.login.fragments.PhoneEnteringFragment.class);
        pager.setCurrentItem(phoneOrd, false);
        View phonePage = page(tour);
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
        requestCode(tour, "+79031112233");
        View codePage = requestCode(tour, "+79031112233");
        String code = lastSms().substring(0, 6);

        // the code page's count-down ends (20 s), then it offers the report for a number tried twice
        View report = codePage.findViewById(R.id.report_about_problem);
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
        assertEquals("79031112233", ((EditText) reportScreen.findViewById(R.id.contact_for_feedback_edit_text)).getText().toString());
        // the name is required
        reportScreen.findViewById(R.id.send_data_btn).performClick();
        assertEquals(View.VISIBLE, reportScreen.findViewById(R.id.error_user_name_text).getVisibility());
        ((EditText) reportScreen.findViewById(R.id.user_name_edit_text)).setText("Ivan");
        ((EditText) reportScreen.findViewById(R.id.comment_edit_text)).setText("no SMS comes");
        reportScreen.findViewById(R.id.send_data_btn).performClick();
        Intent diagnostic = AppTestSupport.nextStartedActivity(reportScreen);
        assertEquals(ru.gs.geotasks.reportAboutProblem.DiagnosticSmsActivity.class.getName(), diagnostic.getComponent().getClassName());
        String sent;
        synchronized (server.store) {
            sent = server.store.diagnostics.values().toString();
        }
        assertTrue(sent, sent.contains("Ivan") && sent.contains("no SMS comes") && sent.contains("79031112233"));
        assertEquals(79031112233L, MyApp.getDiagnosticPrefs().getLong("USER_PHONE_NUMBER", -1));

        // a later sign-in is reported as verified, which ends the diagnostics
        ((EditText) codePage.findViewById(R.id.code_edit_text)).setText(code);
        AppTestSupport.nextStartedActivity(tour);
        AppTestSupport.waitFor(() -> MyApp.getDiagnosticPrefs().getLong("USER_PHONE_NUMBER", -1) == -1);
        synchronized (server.store) {
            sent = server.store.diagnostics.values().toString();
        }
        assertTrue(sent, sent.contains("verification"));
    }
}
