/*
 * Launch screen that loads the signed-in user's data on a background thread. When that finishes it
 * forwards to NavigationActivity, and when there is neither a stored account nor a token in the
 * intent it forwards to TourActivity. The static factories build intents with task flags and
 * extras. onCreate picks where the token comes from, and retrieveUserData wraps
 * retrieveUserDataInternal in a deferred Observable whose result or error reaches the subscriber
 * on the main thread. That subscriber routes onward. mSubscription is kept so onDestroy can cancel
 * delivery.
 */
package ru.gs.geotasks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;

import ru.gs.geotasks.GCM.GcmManager;
import ru.gs.geotasks.GCM.GcmRegistrationManager;
import ru.gs.geotasks.nav.NavigationActivity;
import ru.gs.geotasks.rest.receive.JAuthTokenData;
import ru.gs.geotasks.rest.receive.ServerConfiguration;
import ru.gs.geotasks.rest.receive.invites.InviteData;
import ru.gs.geotasks.rest.receive.invites.InviteStatus;
import ru.gs.geotasks.rest.retrofit2.Rest2;
import ru.gs.geotasks.rest.send.InviteRequestStatusChange;
import ru.gs.geotasks.tables.ErrorMessage;
import ru.gs.geotasks.tables.JCircle;
import ru.gs.geotasks.tables.JCurrentUser;
import ru.gs.geotasks.tables.JStatus;
import ru.gs.geotasks.tables.UserCircleData;
import ru.gs.geotasks.utils.Constants;
import ru.gs.geotasks.utils.FabricManager;
import ru.gs.geotasks.utils.exceptions.Exc;
import ru.gs.geotasks.welcome.TourActivity;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class StartActivity extends FragmentActivity {

    /**
     * Extra holding a serializable JAuthTokenData; onCreate uses it only when MyApp has no stored
     * account.
     */
    public static final String KEY_TOKEN_DATA = "KEY_TOKEN_DATA";
    /**
     * Extra read in retrieveUserDataInternal; when true it forces MyApp.loadAllCatalogs instead of
     * refreshing only circles and server configuration.
     */
    public static final String KEY_NECESSARY_TO_UPDATE_CATALOGS = "KEY_NECESSARY_TO_UPDATE_CATALOGS";

    private TextView mProgressTextView;
    private Handler mHandler;
    /**
     * The cached Observable from retrieveUserData; set back to null by clearAll once a result or
     * error arrives.
     */
    private Observable mObservable;
    private Subscription mSubscription;

    /**
     * Built on getIntentForCatalogsUpdate, so the intent carries the task flags, the catalog
     * update flag and the token.
     */
    public static Intent getIntentForAuthorizedRightNow(Context context, JAuthTokenData tokenData) {
        Intent intent = getIntentForCatalogsUpdate(context);
        intent.putExtra(KEY_TOKEN_DATA, tokenData);
        return intent;
    }

    public static Intent getIntentForCatalogsUpdate(Context context) {
        Intent intent = getIntent(context);
        intent.putExtra(KEY_NECESSARY_TO_UPDATE_CATALOGS, true);
        return intent;
    }

    public static Intent getIntent(Context context) {
        Intent intent = new Intent(context, StartActivity.class);
        // NEW_TASK with CLEAR_TASK makes this activity the root of a fresh task, so Back cannot
        // return to screens opened before it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the window being created.
        setTheme(R.style.DesignThemeFullScreen);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // Null when the intent came from getIntent or getIntentForCatalogsUpdate, which add no
        // token.
        JAuthTokenData tokenData = (JAuthTokenData) getIntent().getSerializableExtra(KEY_TOKEN_DATA);

        // A stored account takes precedence over the intent token; its token, refresh token and
        // ttl are copied into a new JAuthTokenData.
        if (MyApp.getAccount() != null) {
            initView();
            retrieveUserData(new JAuthTokenData(MyApp.getAccount().getToken(), MyApp.getAccount().getRefreshToken(), MyApp.getAccount().getTtl()));
        } else if (tokenData != null) {
            initView();
            retrieveUserData(tokenData);
        } else {
            // With no account and no token, initView is skipped, so mProgressTextView and mHandler
            // stay null on this path.
            startActivity(TourActivity.class);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only replaces the intent, so later getIntent reads, such as the catalog flag, see the
        // newest extras; no reload is started here.
        setIntent(intent);
    }

    private void initView() {
        mProgressTextView = (TextView) findViewById(R.id.progress_text_view);
        // Created on the main thread, so retrieveUserDataInternal can pass it to checkPlayServices
        // from the background thread.
        mHandler = new Handler();
    }

    private void startActivity(Class aClass) {
        Intent intent = new Intent(this, aClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    /**
     * Requires initView to have run first, since it writes to mProgressTextView.
     */
    public void retrieveUserData(JAuthTokenData tokenData) {
        mProgressTextView.setText(R.string.data_updating);

        mObservable = Observable
                .defer(() -> {
                    Observable observable;
                    try {
                        observable = Observable.just(retrieveUserDataInternal(tokenData));
                    } catch (Exception e) {
                        observable = Observable.error(e);
                    }
                    return observable;
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .cache();

        mSubscription = mObservable.subscribe(getSubscriptionForInformationRetrieving());
    }

    /**
     * Blocking network and database work that must stay off the main thread. Any failed request
     * throws, skipping every later step, and the returned user has already been saved as MyApp's
     * account.
     */
    private JCurrentUser retrieveUserDataInternal(JAuthTokenData tokenData) throws Exception {
        boolean necessaryToUpdateCatalogs = getIntent().getBooleanExtra(KEY_NECESSARY_TO_UPDATE_CATALOGS, false);
        JCurrentUser currentUser;
        // No stored account means a first sign-in: the user is fetched through the token-less
        // client, with the intent token passed explicitly.
        if (MyApp.getAccount() == null) {
            Response<JCurrentUser> userResponse = Rest2.apiServiceWithoutToken.getCurrentUser(tokenData.getToken()).execute();
            if (!userResponse.isSuccessful()) {
                // HttpException keeps the response so Exc can parse its error body; without a body
                // a generic exception with a fixed message is thrown instead.
                if (userResponse.errorBody() != null) {
                    throw new HttpException(userResponse);
                } else {
                    throw new Exception("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0434\u0430\u043d\u043d\u044b\u0435 \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f");
                }
            }
            currentUser = userResponse.body();
            // A pending invite is accepted automatically for this user before anything else is
            // saved.
            if (necessaryToAcceptInvite(currentUser)) {
                    Response<InviteData> inviteAcceptResponse = Rest2.apiService.changeInviteStatusWithToken(MyApp.getInviteData().getId(), tokenData.getToken(), new InviteRequestStatusChange(InviteStatus.ACCEPTED)).execute();
                    if (inviteAcceptResponse.isSuccessful()) {
                        MyApp.clearInviteData();
                        // An accepted invite changes the user's circles, so a full catalog load is
                        // forced below.
                        necessaryToUpdateCatalogs = true;
                    } else {
                        // A failed accept does not abort: the error body text, or a fallback when
                        // it is missing or unreadable, is only sent as a metric, and the user is
                        // still reloaded.
                        String errorText = null;
                        ResponseBody responseBody = inviteAcceptResponse.errorBody();
                            if (responseBody != null) {
                                try {
                                    errorText = responseBody.string();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        if (errorText == null) {
                            errorText = "Can not get error text";
                        }
                        FabricManager.sendMetric("InviteAutoAcceptError", "error", errorText);
                    }
                    // Reload the user so that the accepted invite is reflected
                    userResponse = Rest2.apiServiceWithoutToken.getCurrentUser(tokenData.getToken()).execute();
                    if (!userResponse.isSuccessful()) {
                        if (userResponse.errorBody() != null) {
                            throw new HttpException(userResponse);
                        } else {
                            throw new Exception("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0434\u0430\u043d\u043d\u044b\u0435 \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f");
                        }
                    }
                    currentUser = userResponse.body();
                }
        } else {
            // With a stored account the same request goes through apiService.
            Response<JCurrentUser> userResponse = Rest2.apiService.getCurrentUser(tokenData.getToken()).execute();
            if (!userResponse.isSuccessful()) {
                if (userResponse.errorBody() != null) {
                    throw new HttpException(userResponse);
                } else {
                    throw new Exception("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0434\u0430\u043d\u043d\u044b\u0435 \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f");
                }
            }
            currentUser = userResponse.body();
        }

        boolean firstEnteringToApp = false;
        // On first sign-in the timestamps are set to now and the intent token is attached.
        // Otherwise the stored account's dates and token are copied onto the fresh user so they
        // survive the replacement.
        if (MyApp.getAccount() == null) {
            // Writes the default filters for the new user id before the account is set.
            saveDefaultPreferences(currentUser.getId());
            currentUser.createDate = System.currentTimeMillis();
            currentUser.loginDate = System.currentTimeMillis();
            currentUser.tokenUpdateDate = System.currentTimeMillis();
            currentUser.setToken(tokenData.getToken(), tokenData.getTtl(), tokenData.getRefreshToken());
            firstEnteringToApp = true;
        } else {
            currentUser.createDate = MyApp.getAccount().createDate;
            currentUser.loginDate = MyApp.getAccount().loginDate;
            currentUser.tokenUpdateDate = MyApp.getAccount().tokenUpdateDate;
            currentUser.setToken(
                    MyApp.getAccount().getToken(),
                    MyApp.getAccount().getTtl(),
                    MyApp.getAccount().getRefreshToken());
        }
        MyApp.setAccount(currentUser);

        // Push registration is attempted only on the first sign-in.
        if (firstEnteringToApp) {
            GcmManager gcmManager = new GcmManager(this);
            if (gcmManager.checkPlayServices(mHandler)) {
                gcmManager.makeRequestForGcmRegistrationId();
            }
            GcmRegistrationManager.runAction(1);
        }

        int circlesListSize = JCircle.listAll(JCircle.class).size();
        // A full load happens when forced, when no circles are stored locally, or when the
        // CATALOGS_UPDATED_FOR_STATES_FIX preference is unset. The flag is written after loading,
        // so that last reason triggers the full load once.
        if (necessaryToUpdateCatalogs ||
                circlesListSize == 0 ||
                !MyApp.getInstance().getDefaultPreferences().getBoolean("CATALOGS_UPDATED_FOR_STATES_FIX", false)) {
            if (circlesListSize == 0) {
                // With no local circles, MyApp is also told to initialise the branch.
                MyApp.getInstance().setNecessaryToInitBranch(true);
            }
            MyApp.loadAllCatalogs();
            MyApp.getInstance().getDefaultPreferences().edit().putBoolean("CATALOGS_UPDATED_FOR_STATES_FIX", true).commit();
        } else {
            // Otherwise only circles and server configuration are refreshed. Local circles are
            // deleted only after a successful response, so a failure leaves the old list in place.
            Response<List<JCircle>> circleListResponse = Rest2.apiService.getCircles().execute();
            if (!circleListResponse.isSuccessful()) {
                throw new HttpException(circleListResponse);
            } else {
                JCircle.deleteAll(JCircle.class);
                JCircle.saveList(circleListResponse.body());
            }
            Response<ServerConfiguration> serverConfigurationResponse = Rest2.apiService.getServerConfiguration().execute();
            if (!serverConfigurationResponse.isSuccessful()) {
                throw new HttpException(serverConfigurationResponse);
            } else {
                serverConfigurationResponse.body().save();
            }
        }
        // Monitoring is set up on first sign-in, or whenever the tracking manager reports its
        // current mode as -1.
        if (firstEnteringToApp || MyApp.getTrackingManager().getCurrentMode() == -1L) {
            MyApp.getTrackingManager().setUpMonitoringForDefaultMode();
        }

        FabricManager.updateUserData();

        return currentUser;
    }

    /**
     * Returns true when an invite is stored and is either public or addressed to the user's
     * non-empty phone. If the user is the inviter, the result is false only when the user already
     * belongs to the invite's circle. For example, an inviter already in circle 5 with an invite
     * for circle 5 gets false.
     */
    private boolean necessaryToAcceptInvite(JCurrentUser currentUser) {
        // && binds tighter than ||, so the phone test means a non-empty phone that also equals the
        // invite phone.
        if (MyApp.getInviteData() != null && (MyApp.getInviteData().isPublic() || !TextUtils.isEmpty(currentUser.getPhone()) && currentUser.getPhone().equals(MyApp.getInviteData().getPhone()))) {
            if (currentUser.getId() == MyApp.getInviteData().getInviter().getId()) {
                for (UserCircleData circleData: currentUser.getCircles()) {
                    if (circleData.circleId == MyApp.getInviteData().getCircle().getId()) {
                        return false;
                    }
                }
                return true;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Routes on the main thread once retrieveUserDataInternal finishes; onCompleted needs no
     * action because onNext or onError already routed.
     */
    private Subscriber getSubscriptionForInformationRetrieving() {
        return new Subscriber<JCurrentUser>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                clearAll();
                Log.d("retrofit", "error in user information retrieving: " + e.toString());
                Integer errorCode = Exc.getErrorCode(e);
                ErrorMessage errorMessage = Exc.getCorrectlyParsedErrorMessage(Exc.format(e).getParsedError(), e);

                // Parsed as (code is 423) or (no account). Either case shows an error dialog that
                // opens TourActivity in a cleared task when dismissed.
                if (errorCode != null && errorCode.equals(423) || MyApp.getAccount() == null) {
                    Exc.showErrorDialog(StartActivity.this, errorMessage, (dialog, which) -> {
                        Intent intent = new Intent(StartActivity.this, TourActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }, false);
                } else if (JCircle.listAll(JCircle.class).size() != 0) {
                    FabricManager.sendMetric("Update catalogs error",
                            "circles list size == 0", String.valueOf(true));
                    startActivity(NavigationActivity.class);
                } else {
                    FabricManager.sendMetric("Update catalogs error",
                            "circles list size == 0", String.valueOf(false));
                    Exc.showErrorDialog(StartActivity.this,
                            getString(R.string.can_not_download_circles_list),
                            errorMessage,
                            (dialog12, which12) -> finish(),
                            false);
                }
            }

            @Override
            public void onNext(JCurrentUser jCurrentUser) {
                FabricManager.sendMetric("Update catalogs success");
                clearAll();
                startActivity(NavigationActivity.class);
            }
        };
    }

    /**
     * Dropping both references means onDestroy has nothing left to unsubscribe after a result has
     * been delivered.
     */
    public void clearAll() {
        mObservable = null;
        mSubscription = null;
    }

    /**
     * Defaults for a first sign-in: assigned users holds only this user's id, statuses holds the
     * ids from getNotClosedStatuses, image compression is on and the filter type is 2. apply
     * writes them asynchronously.
     */
    public void saveDefaultPreferences(long currentUserId) {
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        Set<String> selectedAssignedUsers = new HashSet<>();
        selectedAssignedUsers.add(String.valueOf(currentUserId));
        prefEditor.putStringSet(Constants.SELECTED_ASSIGNED_USERS, selectedAssignedUsers);

        Set<String> selectedSet = new HashSet<>();
        List<JStatus> jStatuses = JStatus.getNotClosedStatuses();
        for (JStatus jStatus : jStatuses) {
            selectedSet.add(String.valueOf(jStatus.id));
        }
        prefEditor.putStringSet(Constants.SELECTED_STATUSES, selectedSet).
                putBoolean(Constants.PREFERENCES_KEY_COMPRESS_IMAGES, true).
                putInt(Constants.SELECTED_FILTER_TYPE, 2).
                apply();
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing stops a pending result from reaching a destroyed activity; the field is
        // null once clearAll has run.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        super.onDestroy();
    }
}
