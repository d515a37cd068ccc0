/*
 * Runs a tour-then-login screen: a ViewPager shows five image pages and then a login-method page,
 * and form pages (email check, password, phone entry, confirmation code) are appended after it as
 * the user proceeds. Fragments report back through the TourActivityInterActor callbacks. Each
 * callback trims or extends the adapter's page list, notifies the adapter, and then moves the
 * pager. Positions 0 to 4 are the tour and 5 is the login choice, so all page logic keys off the
 * two count constants. Every login path ends in a JAuthTokenData that is handed to StartActivity
 * before this activity finishes.
 */
package ru.gs.geotasks.welcome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.viewpagerindicator.CirclePageIndicator;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.StartActivity;
import ru.gs.geotasks.login.CustomPagerAdapter;
import ru.gs.geotasks.login.TourActivityInterActor;
import ru.gs.geotasks.login.fragments.PhoneConfirmCodeEnteringFragment;
import ru.gs.geotasks.login.fragments.PhoneEnteringFragment;
import ru.gs.geotasks.login.fragments.TourFragmentEmailCheck;
import ru.gs.geotasks.login.fragments.TourFragmentLoginThroughSelection;
import ru.gs.geotasks.login.fragments.TourFragmentPassword;
import ru.gs.geotasks.login.fragments.withImages.TourFragmentFifth;
import ru.gs.geotasks.login.fragments.withImages.TourFragmentFirst;
import ru.gs.geotasks.login.fragments.withImages.TourFragmentFourth;
import ru.gs.geotasks.login.fragments.withImages.TourFragmentSecond;
import ru.gs.geotasks.login.fragments.withImages.TourFragmentThird;
import ru.gs.geotasks.reportAboutProblem.DiagnosticSmsActivity;
import ru.gs.geotasks.rest.receive.CheckEmailDTO;
import ru.gs.geotasks.rest.receive.JAuthTokenData;
import ru.gs.geotasks.rest.retrofit2.Rest2;
import ru.gs.geotasks.rest.send.FirebaseAuthData;
import ru.gs.geotasks.utils.FabricManager;
import ru.gs.geotasks.utils.dialogs.ProgressDialogFragment;
import ru.gs.geotasks.utils.exceptions.Exc;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class TourActivity extends FragmentActivity implements TourActivityInterActor, SocialNetsAuthTask.OnTaskFinishedCallback {

    /**
     * Boolean extra keys. Each is set to true by its own factory method and read in initView or
     * onCreate.
     */
    private static final String INVITE_MODE = "INVITE_MODE";
    private static final String UNAUTHORIZED_MODE = "UNAUTHORIZED_MODE";
    /**
     * Number of image pages, at positions 0 to 4. It is also the index of the login-method page,
     * which the skip button, onPageSelected and onKeyDown rely on.
     */
    private static final int TOUR_FRAGMENTS_WITH_IMAGES_COUNT = 5;
    /**
     * Page count kept when form pages are replaced: positions 0 to 5 remain, so a newly added form
     * page lands at index 6.
     */
    private static final int TOUR_FRAGMENTS_WITH_PHONE_ENTERING = 6;
    private CustomPagerAdapter pagerAdapter;
    private ViewPager pager;
    private Button skipTourBtn;
    private RelativeLayout bottomLayout;
    /**
     * Latest backend login call, kept so onDestroy can unsubscribe and its callbacks do not run
     * after the activity is destroyed.
     */
    private Subscription subscription;

    public static Intent getIntentForInvite(Context context) {
        Intent intent = new Intent(context, TourActivity.class);
        // NEW_TASK with CLEAR_TASK drops the existing task so this screen becomes its only
        // activity; the unauthorized intent uses the same flags.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(INVITE_MODE, true);
        return intent;
    }

    /**
     * Когда пользователь совершил авторизованное действие в приложении, запущенном неавторизованным,
     * нужно вернуть его на страницу авторизации
     */
    public static Intent getIntentForUnauthorized(Context context) {
        Intent intent = new Intent(context, TourActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(UNAUTHORIZED_MODE, true);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is in force when the layout is inflated.
        setTheme(R.style.DesignThemeFullScreen);
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait, while tablets keep any orientation.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_tour);
        initView();
        // The error dialog opens only after initView has built the pager, over whichever page is
        // current.
        if (getIntent().getBooleanExtra(UNAUTHORIZED_MODE, false)) {
            showDialogAfterUnauthorizedAction();
        }

        MyApp.startBranchInit(this);

    }

    private void initView() {
        bottomLayout = (RelativeLayout) findViewById(R.id.page_indicator_skip_button_layout);
        skipTourBtn = (Button) findViewById(R.id.skip_tour_btn);
        // Jumps with animation to index 5, the login-method page. The pager is assigned below, but
        // the lambda only reads it when the button is clicked.
        skipTourBtn.setOnClickListener(v -> pager.setCurrentItem(TOUR_FRAGMENTS_WITH_IMAGES_COUNT, true));

        pager = (ViewPager) findViewById(R.id.pager);
        // Page order matters, because indices are used as positions throughout this class.
        pagerAdapter = new CustomPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFrag(new TourFragmentFirst());
        pagerAdapter.addFrag(new TourFragmentSecond());

        pagerAdapter.addFrag(new TourFragmentThird());
        pagerAdapter.addFrag(new TourFragmentFourth());
        pagerAdapter.addFrag(new TourFragmentFifth());
        pagerAdapter.addFrag(new TourFragmentLoginThroughSelection());
        pager.setAdapter(pagerAdapter);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // On the login page and beyond, the indicator and skip button are hidden. Past the
                // login page, form pages ask for the keyboard; on the login page itself the
                // keyboard is hidden.
                if (position >= TOUR_FRAGMENTS_WITH_IMAGES_COUNT) {
                    bottomLayout.setVisibility(View.GONE);
                    if (position > TOUR_FRAGMENTS_WITH_IMAGES_COUNT) {
                        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
                    } else if (getCurrentFocus() != null) {
                        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                } else {
                    bottomLayout.setVisibility(View.VISIBLE);
                    if (getCurrentFocus() != null) {
                        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });

        CirclePageIndicator titleIndicator = (CirclePageIndicator) findViewById(R.id.titles);
        titleIndicator.setViewPager(pager);
        if (getIntent().getBooleanExtra(INVITE_MODE, false)) {
            if (MyApp.getInviteData() == null || MyApp.getInviteData().isPublic()) {   //если параметры invite не получены или указано, что приглашение для всех, то переходим к окну со способами аутентификации
                int fragmentOrd = pagerAdapter.getFragOrdinalNumber(TourFragmentLoginThroughSelection.class);
                pager.setCurrentItem(fragmentOrd);
            } else {   //иначе сразу переходим к вводу телефона
                // Removes pages from the end until six remain. With the initial six pages the loop
                // does nothing, so the phone page becomes index 6.
                int fragmentsCount = pagerAdapter.getCount();
                for (int i = TOUR_FRAGMENTS_WITH_PHONE_ENTERING; i < fragmentsCount; i++) {
                    pagerAdapter.removeFrag(pagerAdapter.getCount() - 1);
                }
                // The invite's phone is passed in so the phone page is prefilled.
                pagerAdapter.addFrag(PhoneEnteringFragment.Companion.getInstance(MyApp.getInviteData().getPhone()));
                pagerAdapter.notifyDataSetChanged();
                // Jumps without animation so the tour pages are not scrolled through.
                pager.setCurrentItem(pagerAdapter.getCount() - 1, false);
            }
        }
    }

    private void showDialogAfterUnauthorizedAction() {
        new MaterialDialog.Builder(this)
                .title(R.string.error_catched)
                .content(R.string.your_auth_data_is_not_valid)
                .positiveText(R.string.alert_ok)
                .onPositive((dialog, which) -> dialog.dismiss())
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        switch (item.getItemId()) {
            // The home button closes the screen.
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    /**
     * Hands the token to StartActivity and finishes. The fade set right after finish applies to
     * this switch.
     */
    private void startActivity(JAuthTokenData tokenData) {
        startActivity(StartActivity.getIntentForAuthorizedRightNow(this, tokenData));
        this.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back on a form page (index above 5) steps one page left, for example from the
                // password page at 7 to the email page at 6. On the tour or login page the task
                // goes to the background instead of the activity closing. The key is consumed
                // either way.
                if (pager.getCurrentItem() > TOUR_FRAGMENTS_WITH_IMAGES_COUNT) {
                    pager.setCurrentItem(pager.getCurrentItem() - 1, true);
                } else {
                    moveTaskToBack(true);
                }
                ret = true;
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }

        return ret;
    }

    @Override
    public void onEmailBtnClick() {
        // A result of -1 means no email page exists yet. In that case later form pages are dropped
        // down to six pages and the email page is appended at index 6; for example, 8 pages (with
        // phone and code pages) lose two before the add. Otherwise the existing email page is
        // shown again.
        int fragmentOrd = pagerAdapter.getFragOrdinalNumber(TourFragmentEmailCheck.class);
        if (fragmentOrd == -1) {
            int fragmentsCount = pagerAdapter.getCount();
            for (int i = TOUR_FRAGMENTS_WITH_PHONE_ENTERING; i < fragmentsCount; i++) {
                pagerAdapter.removeFrag(pagerAdapter.getCount() - 1);
            }
            pagerAdapter.addFrag(new TourFragmentEmailCheck());
            pagerAdapter.notifyDataSetChanged();
            pager.setCurrentItem(pagerAdapter.getCount() - 1, true);
        } else {
            pager.setCurrentItem(fragmentOrd);
        }
    }

    @Override
    public void onPhoneBtnClick() {
        // Same scheme as onEmailBtnClick, with the phone page in place of the email page.
        int fragmentOrd = pagerAdapter.getFragOrdinalNumber(PhoneEnteringFragment.class);
        if (fragmentOrd == -1) {
            int fragmentsCount = pagerAdapter.getCount();
            for (int i = TOUR_FRAGMENTS_WITH_PHONE_ENTERING; i < fragmentsCount; i++) {
                pagerAdapter.removeFrag(pagerAdapter.getCount() - 1);
            }
            pagerAdapter.addFrag(new PhoneEnteringFragment());
            pagerAdapter.notifyDataSetChanged();
            pager.setCurrentItem(pagerAdapter.getCount() - 1, true);
        } else {
            pager.setCurrentItem(fragmentOrd);
        }
    }

    @Override
    public void onEmailChecked(CheckEmailDTO checkEmailDTO, String email) {
        // The password page is appended after the email page without trimming. When the email is
        // already registered, it also receives the user name from checkEmailDTO. An existing
        // password page is updated in place and reused.
        int fragmentOrd = pagerAdapter.getFragOrdinalNumber(TourFragmentPassword.class);
        if (fragmentOrd == -1) {
            pagerAdapter.addFrag(checkEmailDTO.isExists()?TourFragmentPassword.newInstance(email, checkEmailDTO.getUserName()):TourFragmentPassword.newInstance(email));
            pagerAdapter.notifyDataSetChanged();
            pager.setCurrentItem(pagerAdapter.getCount() - 1, true);
        } else {
            if (checkEmailDTO.isExists()) {
                ((TourFragmentPassword) pagerAdapter.getItem(fragmentOrd)).updateData(email, checkEmailDTO.getUserName());
            } else {
                ((TourFragmentPassword) pagerAdapter.getItem(fragmentOrd)).updateData(email);
            }
            pager.setCurrentItem(fragmentOrd);
        }
    }

    @Override
    public void onAuthorized(JAuthTokenData tokenData) {
        startActivity(tokenData);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful close of the diagnostic SMS screen resets the form pages. Every other
        // RESULT_OK is treated as a social-network login result and handed to SocialNetsAuthTask,
        // which answers through onAuthSuccess or onAuthError. Results other than RESULT_OK are not
        // acted on.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == DiagnosticSmsActivity.Companion.getDIAGNOSTIC_SMS_ACTIVITY_CLOSE())) {
            setTourFragmentsWithImagesCount();
        } else if (resultCode == Activity.RESULT_OK) {
            // The progress dialog shown here is closed by whichever callback the task reports.
            ProgressDialogFragment.showProgressDialog(getSupportFragmentManager(), getString(R.string.user_auth));
            SocialNetsAuthTask.runTask(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onAuthSuccess(String token, String refreshToken, int ttl) {
        ProgressDialogFragment.closeProgressDialogSuccessfully(getSupportFragmentManager());
        FabricManager.sendMetric("Login through social nets", "success", String.valueOf(true));
        // Token, refresh token and ttl are wrapped into a JAuthTokenData and follow the same path
        // as every other login.
        onAuthorized(new JAuthTokenData(token, refreshToken, ttl));
    }

    @Override
    public void onAuthError(Exception exc) {
        // The progress dialog is closed on every error. An error dialog appears only when an
        // exception is supplied. A login screen's error arrives within onActivityResult, before
        // the dialog's pending add has run, so that add is run first or the dialog would stay.
        getSupportFragmentManager().executePendingTransactions();
        ProgressDialogFragment.closeProgressDialogSuccessfully(getSupportFragmentManager());
        // The failure is recorded under the same metric name as success, with the value false.
        FabricManager.sendMetric("Login through social nets", "success", String.valueOf(false));
        if (exc != null) {
            Exc.showErrorDialog(this, exc);
        }
    }

    @Override
    public void onCredentialWasReceived(PhoneAuthCredential credential, String phone) {
        // The code-entry page is created once and then updated in place. This variant passes the
        // credential received along with the phone.
        int fragmentOrd = pagerAdapter.getFragOrdinalNumber(PhoneConfirmCodeEnteringFragment.class);
        if (fragmentOrd == -1) {
            pagerAdapter.addFrag(PhoneConfirmCodeEnteringFragment.Companion.getInstance(credential, phone));
            pagerAdapter.notifyDataSetChanged();
            pager.setCurrentItem(pagerAdapter.getCount() - 1, true);
        } else {
            ((PhoneConfirmCodeEnteringFragment) pagerAdapter.getItem(fragmentOrd)).updateData(credential, phone);
            pager.setCurrentItem(fragmentOrd);
        }
    }

    @Override
    public void onJustVerificationIdWasReceived(String verificationId, String phone) {
        // Same as onCredentialWasReceived, but only a verification id is available, so the page
        // gets that instead.
        int fragmentOrd = pagerAdapter.getFragOrdinalNumber(PhoneConfirmCodeEnteringFragment.class);
        if (fragmentOrd == -1) {
            pagerAdapter.addFrag(PhoneConfirmCodeEnteringFragment.Companion.getInstance(verificationId, phone));
            pagerAdapter.notifyDataSetChanged();
            pager.setCurrentItem(pagerAdapter.getCount() - 1, true);
        } else {
            ((PhoneConfirmCodeEnteringFragment) pagerAdapter.getItem(fragmentOrd)).updateData(verificationId, phone);
            pager.setCurrentItem(fragmentOrd);
        }
    }

    @Override
    public void onFirebaseUserWasReceived(FirebaseUser firebaseUser, String idToken) {
        ProgressDialogFragment.showProgressDialog(getSupportFragmentManager(), getString(R.string.user_auth));
        // The Firebase phone number, uid and id token are exchanged for a JAuthTokenData. The
        // request runs on a new thread, and both outcomes are handled on the main thread, each
        // closing the progress dialog before going on.
        subscription = Rest2.apiService.login(new FirebaseAuthData(firebaseUser.getPhoneNumber(), firebaseUser.getUid(), idToken))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jAuthTokenData -> {
                    FabricManager.sendMetric("Login after digits", "success", String.valueOf(true));
                    ProgressDialogFragment.closeProgressDialogSuccessfully(getSupportFragmentManager());
                    onAuthorized(jAuthTokenData);
                }, exc -> {
                    FabricManager.sendMetric("Login after digits", "success", String.valueOf(false));
                    ProgressDialogFragment.closeProgressDialogSuccessfully(getSupportFragmentManager());
                    Exc.showErrorDialog(TourActivity.this, exc);
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when no phone login was started.
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    public void setTourFragmentsWithImagesCount() {
        // With at least six pages, moves to index 6 and removes every page above it, so pages 0 to
        // 6 remain; for example, 8 pages lose index 7. Removal runs from the end so lower indices
        // stay valid. With exactly six pages the loop removes nothing.
        if (pagerAdapter.getCount()>=TOUR_FRAGMENTS_WITH_PHONE_ENTERING){
            pager.setCurrentItem(TOUR_FRAGMENTS_WITH_PHONE_ENTERING, true);
            for (int i = pagerAdapter.getCount() - 1; i > TOUR_FRAGMENTS_WITH_PHONE_ENTERING; i--) {
                pagerAdapter.removeFrag(i);
            }
            pagerAdapter.notifyDataSetChanged();
        }
    }
}
