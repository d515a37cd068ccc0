/*
 * Application subclass that keeps process-wide state in static fields and offers shared helpers
 * used across screens. onCreate sets the static context and singleton, then starts crash
 * reporting, the link SDK and the tracker. Most static helpers go through getInstance(), so they
 * depend on onCreate having run. The signed-in user is cached in a static field that is loaded
 * lazily from the database, and the selected circle id is kept in default preferences; the circle
 * and menu-position helpers read both. Catalog loaders fetch server dictionaries and refill local
 * tables, while logout sends tracker points, unregisters push when enabled, and then wipes tables,
 * preferences, cache folders and the Firebase session.
 */
package ru.gs.geotasks;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.FacebookSdk;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.orm.SugarApp;

import io.branch.referral.Branch;
import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;

import ru.gs.geotasks.GCM.GcmIntentService;
import ru.gs.geotasks.GCM.GcmManager;
import ru.gs.geotasks.GCM.GcmRegistrationManager;
import ru.gs.geotasks.invite.InviteDataHandlingActivity;
import ru.gs.geotasks.issues.issues_sender.IssuesSenderService;
import ru.gs.geotasks.nav.controllers.Placesitem;
import ru.gs.geotasks.nav.list.MenuRow;
import ru.gs.geotasks.nav.list.MenuRowFactory;
import ru.gs.geotasks.reportAboutProblem.TimeLogManager;
import ru.gs.geotasks.rest.receive.JCustomFieldsData;
import ru.gs.geotasks.rest.receive.ServerConfiguration;
import ru.gs.geotasks.rest.receive.invites.InviteData;
import ru.gs.geotasks.rest.retrofit.Rest;
import ru.gs.geotasks.rest.retrofit2.Rest2;
import ru.gs.geotasks.tables.CatalogCircleData;
import ru.gs.geotasks.tables.ChatMessage;
import ru.gs.geotasks.tables.ChatMessageFile;
import ru.gs.geotasks.tables.ChatMessageFileType;
import ru.gs.geotasks.tables.ChatMessagePoint;
import ru.gs.geotasks.tables.ChatMessageReference;
import ru.gs.geotasks.tables.JAccess;
import ru.gs.geotasks.tables.JCapability;
import ru.gs.geotasks.tables.JChatPushRule;
import ru.gs.geotasks.tables.JCircle;
import ru.gs.geotasks.tables.JComment;
import ru.gs.geotasks.tables.JCurrentUser;
import ru.gs.geotasks.tables.JCustomField;
import ru.gs.geotasks.tables.JCustomer;
import ru.gs.geotasks.tables.JFileInfo;
import ru.gs.geotasks.tables.JGeom;
import ru.gs.geotasks.tables.JInvitesPushRule;
import ru.gs.geotasks.tables.JIssue;
import ru.gs.geotasks.tables.JIssuePoint;
import ru.gs.geotasks.tables.JIssuesPushRule;
import ru.gs.geotasks.tables.JMapExtent;
import ru.gs.geotasks.tables.JOrganization;
import ru.gs.geotasks.tables.JPlace;
import ru.gs.geotasks.tables.JPlacesPushRule;
import ru.gs.geotasks.tables.JPriority;
import ru.gs.geotasks.tables.JPushRule;
import ru.gs.geotasks.tables.JState;
import ru.gs.geotasks.tables.JStatus;
import ru.gs.geotasks.tables.JStatusAction;
import ru.gs.geotasks.tables.JType;
import ru.gs.geotasks.tables.JUser;
import ru.gs.geotasks.tables.JUserRole;
import ru.gs.geotasks.tables.MessageBody;
import ru.gs.geotasks.tables.UserCircleData;
import ru.gs.geotasks.tables.circleSettings.CircleSettings;
import ru.gs.geotasks.utils.Constants;
import ru.gs.geotasks.utils.FabricManager;
import ru.gs.geotasks.utils.dialogs.ProgressDialogFragment;
import ru.gs.geotasks.utils.exceptions.CrashHandler;
import ru.gs.geotasks.utils.exceptions.Exc;
import ru.gs.geotasks.welcome.TourActivity;
import ru.gs.draralor.tracker.TrackerManager;

/**
 * The tracker calls back into this application object through both interfaces: the mock-location
 * check refuses tracking, and the other two callbacks do nothing.
 */
public class MyApp extends SugarApp implements TrackerManager.TrackerManagerMockLocationCallback, TrackerManager.TrackerManagerPermissionsCallback {
    /**
     * Application context, assigned first in onCreate; getLastKnownLocation, getVersionName,
     * getVersionCode and the update_menu broadcasts all read it, so calling them before onCreate
     * hits a null reference.
     */
    public static Context context;
    /**
     * Cached current user. Null means the next getAccount call reloads it from the database;
     * clearData sets it to null and setAccount replaces it.
     */
    private static JCurrentUser account;
    /**
     * Invite carried between screens; inviteConflictExists compares it with the account.
     */
    private static InviteData inviteDataSingleton;
    private static TrackingManager trackingManager;
    /**
     * Assigned in onCreate only after initializeNetsData returns, so getInstance() is null until
     * then.
     */
    private static MyApp singleton;
    private static TimeLogManager timeLogManager;
    /**
     * Created in onCreate, so addExc or getExcList before that point meets a null list.
     */
    private static List<Throwable> excList;
    public boolean necessaryToInitBranch = false;
    /**
     * Set by startBranchInit so the link session is started at most once per process.
     */
    public boolean branchWasInitialized = false;

    public static void addExc(Throwable exc) {
        excList.add(exc);
    }

    public static List<Throwable> getExcList() {
        return excList;
    }

    /**
     * Deletes the local tables this method lists, then resets default preferences. The push
     * registration id and the app version stored with it are read first and written back, so the
     * push registration survives logout while every other default preference is dropped. Cache
     * folders and tracker data go next. The current user row and the cached field are cleared
     * last, and then the Firebase session is signed out.
     */
    public static void clearData() {
        JCircle.deleteAll(JCircle.class);
        JAccess.deleteAll(JAccess.class);
        JCapability.deleteAll(JCapability.class);
        JComment.deleteAll(JComment.class);
        JFileInfo.deleteAll(JFileInfo.class);
        JGeom.deleteAll(JGeom.class);
        JIssue.deleteAll(JIssue.class);
        ru.gs.geotasks.tables.JMapExtent.Extent.deleteAll(ru.gs.geotasks.tables.JMapExtent.Extent.class);
        JIssuePoint.deleteAll(JIssuePoint.class);
        JMapExtent.deleteAll(JMapExtent.class);
        JOrganization.deleteAll(JOrganization.class);
        JPriority.deleteAll(JPriority.class);
        JState.deleteAll(JState.class);
        JStatus.deleteAll(JStatus.class);
        JStatusAction.deleteAll(JStatusAction.class);
        JType.deleteAll(JType.class);
        JUser.deleteAll(JUser.class);
        JUser.Position.deleteAll(JUser.Position.class);
        JUserRole.deleteAll(JUserRole.class);
        JCustomer.deleteAll(JCustomer.class);
        JPlace.deleteAll(JPlace.class);
        JPushRule.deleteAll(JPushRule.class);
        ChatMessage.deleteAll(ChatMessage.class);
        ChatMessageFile.deleteAll(ChatMessageFile.class);
        ChatMessageFileType.deleteAll(ChatMessageFileType.class);
        ChatMessagePoint.deleteAll(ChatMessagePoint.class);
        ChatMessageReference.deleteAll(ChatMessageReference.class);
        CatalogCircleData.deleteAll(CatalogCircleData.class);
        UserCircleData.deleteAll(UserCircleData.class);
        MessageBody.deleteAll(MessageBody.class);

        // These two values are read before clear() runs, because clear() would drop them. The
        // defaults are an empty string and 0 when nothing is stored.
        SharedPreferences sharedPreferences = getInstance().getDefaultPreferences();
        String regId = sharedPreferences.getString(GcmManager.PROPERTY_REG_ID, "");
        int appVersion = sharedPreferences.getInt(GcmManager.PROPERTY_APP_VERSION, 0);

        sharedPreferences
                .edit()
                .clear()
                .putString(GcmManager.PROPERTY_REG_ID, regId)
                .putInt(GcmManager.PROPERTY_APP_VERSION, appVersion)
                .apply();

        deleteCache();

        TrackerManager.clearLocalData();
        TrackerManager.clearAllPrefs();

        // With the field set to null, the next getAccount call reloads from the now-emptied table.
        JCurrentUser.deleteAll(JCurrentUser.class);
        account = null;
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Reloads every catalog and the current user with blocking network calls, so it must run off
     * the main thread. The places-row index and the admin flag are captured before the reload
     * because the reload can change admin status in the current circle. updateCurrentMenuPosition
     * then compares the two states.
     */
    public static void updateAllDictionaries() throws Exception {
        int oldPlaceItemPosition = getCurrentPlaceItemPosition();
        boolean wereIAdmin = getCurrentCircle().isAdmin();

        loadAllCatalogs();

        // The fresh user gets the token, refresh token, ttl and the three dates from the cached
        // account, so the saved row keeps the local session data and not whatever the response
        // holds in those fields.
        JCurrentUser jCurrentUser = Rest.issues.getCurrentUser(getAccount().getToken());
        jCurrentUser.createDate = getAccount().createDate;
        jCurrentUser.loginDate = getAccount().loginDate;
        jCurrentUser.tokenUpdateDate = getAccount().tokenUpdateDate;
        jCurrentUser.token = getAccount().token;
        jCurrentUser.ttl = getAccount().ttl;
        jCurrentUser.refreshToken = getAccount().refreshToken;

        setAccount(jCurrentUser);

        updateCurrentMenuPosition(oldPlaceItemPosition, wereIAdmin);

        // Receivers of update_menu rebuild the menu after the catalogs and the account have
        // changed.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("update_menu"));
    }

    /**
     * Switches circles without any network call. The KEY_CIRCLE_CHANGED extra lets update_menu
     * receivers tell a circle switch apart from a catalog refresh.
     */
    public static void updateMenuWithoutCatalogsDownloadingAfterCircleChanging(long circleId) {
        int oldPlaceItemPosition = getCurrentPlaceItemPosition();
        boolean wereIAdmin = getCurrentCircle().isAdmin();

        setCurrentCircleId(circleId);
        updateCurrentMenuPosition(oldPlaceItemPosition, wereIAdmin);

        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("update_menu").putExtra("KEY_CIRCLE_CHANGED", true));
    }

    /**
     * Keeps the stored selected menu index on the same row when admin status changes. Rows at or
     * after the places row are shifted by one: the index goes down when admin is lost and up when
     * it is gained. Example: was admin, places row at 4, selected 6 becomes 5 once admin is lost;
     * a selection of 3 stays 3.
     */
    public static void updateCurrentMenuPosition(int oldPlaceItemPosition, boolean wereIAdmin) {
        if (wereIAdmin != getCurrentCircle().isAdmin()) {
            // A default of 2 applies when no selection has been stored yet. commit() below writes
            // synchronously.
            int currentSelectedPosition = getInstance().getDefaultPreferences().getInt("selected_position", 2);
            if (wereIAdmin) {
                // When no places row was found, oldPlaceItemPosition is -1, so every stored index
                // passes this check and is decremented.
                if (currentSelectedPosition >= oldPlaceItemPosition) {
                    getInstance().getDefaultPreferences().edit().putInt("selected_position", currentSelectedPosition - 1).commit();
                }
            } else {
                // The menu is rebuilt under the new admin state, so this index is where the places
                // row is now, not where it was.
                int currentPlaceItemPosition = MyApp.getCurrentPlaceItemPosition();
                if (currentSelectedPosition >= currentPlaceItemPosition) {
                    getInstance().getDefaultPreferences().edit().putInt("selected_position", currentSelectedPosition + 1).commit();
                }
            }
        }
    }

    /**
     * Builds the menu rows afresh on each call and returns the index of the first Placesitem, or
     * -1 when there is none.
     */
    public static int getCurrentPlaceItemPosition() {
        List<MenuRow> currentRows = MenuRowFactory.getMenuRows(getInstance());
        for (int i = 0; i < currentRows.size(); i++) {
            if (currentRows.get(i) instanceof Placesitem) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Created lazily. onCreate calls this, so the manager exists from start-up.
     */
    public static TrackingManager getTrackingManager() {
        if (trackingManager == null) {
            trackingManager = new TrackingManager();
        }
        return trackingManager;
    }

    /**
     * Reloads from the database only when the cache is null. runDownloader and
     * inviteConflictExists handle a null result.
     */
    public static JCurrentUser getAccount() {
        if (account == null) {
            account = JCurrentUser.getCurrentUser();
            Log.d("account", "account variable was override");
        }
        return account;
    }

    /**
     * Caches the TimeLogManager INSTANCE on first use.
     */
    public static TimeLogManager getTimeLogManger() {
        if (timeLogManager == null) {
            timeLogManager = TimeLogManager.INSTANCE;
            Log.d("timeLogManager", "timeLogManager");
        }
        return timeLogManager;
    }


    /**
     * Always re-reads the stored user, unlike getAccount, which reloads only when the cache is
     * empty.
     */
    public static void refreshAccount() {
        account = JCurrentUser.getCurrentUser();
        Log.d("account", "account variable was override");
    }

    /**
     * Returns the membership data for the stored circle id when it is set and the account belongs
     * to that circle. Otherwise it lets setUpCurrentCircle choose a default and looks again. That
     * second lookup can still give null, for example when a stale id remains and no circle is
     * marked preferred.
     */
    public static UserCircleData getCurrentCircle() {
        long currentCircleId = MyApp.getCurrentCircleId();
        UserCircleData currentCircleData;
        if (currentCircleId != -1) {
            currentCircleData = getCircleDataById(currentCircleId);
            if (currentCircleData != null) {
                return currentCircleData;
            }
        }

        // This path broadcasts update_menu when the stored id was set but had become invalid.
        setUpCurrentCircle();
        currentCircleData = getCircleDataById(getCurrentCircleId());
        return currentCircleData;
    }

    /**
     * Does a linear scan of the account's circles. getAccount() is used without a null check, so a
     * stored or cached account is required.
     */
    private static UserCircleData getCircleDataById(long id) {
        UserCircleData currentCircleData;
        for (UserCircleData circle : MyApp.getAccount().getCircles()) {
            if (circle.getCircleId() == id) {
                currentCircleData = circle;
                return currentCircleData;
            }
        }
        return null;
    }

    /**
     * Replaces a missing or stale circle id. The broadcast fires only when an id that had been set
     * became invalid, not on first-time setup.
     */
    public static void setUpCurrentCircle() {
        if (getCurrentCircleId() == -1) {
            setDefaultCircle();
        } else {
            if (JCircle.getCircleById(getCurrentCircleId()) == null || getCircleDataById(getCurrentCircleId()) == null) {
                setDefaultCircle();
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("update_menu"));
            }
        }
    }

    /**
     * Same choice as setUpCurrentCircle but with no update_menu broadcast, for callers that must
     * not wake menu receivers.
     */
    public static void setUpCurrentCircleWithoutBroadcast() {
        if (MyApp.getCurrentCircleId() == -1) {
            setDefaultCircle();
        } else {
            if (JCircle.getCircleById(getCurrentCircleId()) == null || MyApp.getCircleDataById(getCurrentCircleId()) == null) {
                setDefaultCircle();
            }
        }
    }

    /**
     * The first circle flagged preferred wins. Only when the stored id is still -1 does it fall
     * back to the first circle owned by the account. A stale id other than -1 is left unchanged
     * when no circle is preferred.
     */
    private static void setDefaultCircle() {
        List<JCircle> circleList = JCircle.listAll(JCircle.class);
        for (JCircle circle : circleList) {
            if (circle.isPreferred()) {
                setCurrentCircleId(circle.getId());
                return;
            }
        }

        //this is for accounts who had not default or any circles before
        if (MyApp.getCurrentCircleId() == -1) {
            for (JCircle circle : circleList) {
                if (circle.getOwnerId() == MyApp.getAccount().getId()) {
                    setCurrentCircleId(circle.getId());
                    break;
                }
            }
        }
    }

    /**
     * Server configuration is kept in its own named private preference file, apart from the
     * default preferences that clearData wipes.
     */
    public static SharedPreferences getServerConfigPrefs() {
        return getInstance().getSharedPreferences("server_config_prefs", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getDiagnosticPrefs() {
        return getInstance().getSharedPreferences("diagnostic_sms_prefs", Context.MODE_PRIVATE);
    }

    /**
     * -1 means no circle has been chosen; getCurrentCircle and setUpCurrentCircle test for it.
     */
    public static long getCurrentCircleId() {
        return getInstance().getDefaultPreferences().getLong("KEY_SELECTED_CIRCLE_ID", -1);
    }

    /**
     * commit() blocks until the value is written to disk.
     */
    public static void setCurrentCircleId(long circleId) {
        getInstance().getDefaultPreferences().edit().putLong("KEY_SELECTED_CIRCLE_ID", circleId).commit();
    }

    /**
     * Only a non-null account is saved; passing null clears the cache but leaves the stored row.
     */
    public static void setAccount(JCurrentUser account) {
        MyApp.account = account;
        if (account != null) {
            account.save();
        }
    }

    public void setNecessaryToInitBranch(boolean necessaryToInitBranch) {
        this.necessaryToInitBranch = necessaryToInitBranch;
    }

    public boolean isNecessaryToInitBranch() {
        return necessaryToInitBranch;
    }

    /**
     * Null until onCreate assigns it.
     */
    public static MyApp getInstance() {
        return singleton;
    }

    /**
     * Blocking network calls, so it must run off the main thread. Every catalog is fetched into
     * memory first, so a failing request throws before any table is touched. Most tables are then
     * emptied and refilled. Push rules and places are saved without a prior delete,
     * CatalogCircleData is emptied but not refilled here, and all issues are removed.
     */
    public static void loadMandatoryCatalogs() throws Exception {
        List<JCircle> circleList = Rest.issues.getCircles();
        List<JState> stateList = Rest.issues.getStates();
        List<JCapability> capabilityList = Rest.issues.getCapabilities();
        List<JAccess> accessList = Rest.issues.getAccesses();
        List<JType> typeList = Rest.issues.getTypes();
        List<JStatusAction> statusActionList = Rest.issues.getStatusActions();
        List<JStatus> statusList = Rest.issues.getStatuses();
        JPushRule.AllPushRules pushRuleList = Rest.issues.getAllPushRules();
        JCustomFieldsData customFieldsData = Rest.issues.getCustomFieldsData();
        List<JPlace> placesList = Rest.issues.getPlaces();

        JAccess.deleteAll(JAccess.class);
        JAccess.saveList(accessList);
        JCustomField.deleteAll(JCustomField.class);
        customFieldsData.saveAll();
        JCapability.deleteAll(JCapability.class);
        JCapability.saveList(capabilityList);
        CatalogCircleData.deleteAll(CatalogCircleData.class);
        JType.deleteAll(JType.class);
        JType.saveList(typeList);
        JStatus.deleteAll(JStatus.class);
        JStatus.saveList(statusList);
        //push rules
        JIssuesPushRule.saveList(pushRuleList.getIssuesPushRules());
        JPlacesPushRule.saveList(pushRuleList.getPlacesPushRules());
        JChatPushRule.saveList(pushRuleList.getChatPushRules());
        JInvitesPushRule.saveList(pushRuleList.getInvitesPushRules());

        JState.deleteAll(JState.class);
        JState.saveList(stateList);
        JStatusAction.deleteAll(JStatusAction.class);
        JStatusAction.saveInTx(statusActionList);

        JCircle.deleteAll(JCircle.class);
        JCircle.saveList(circleList);
        JPlace.saveList(placesList);

        JIssue.deleteAll(JIssue.class);

        // Server configuration and circle settings are fetched after the tables above were
        // replaced, so a failure here throws with the new catalogs already stored. A
        // non-successful response is rethrown as an HttpException that carries the response.
        Response<ServerConfiguration> serverConfigurationResponse = Rest2.apiService.getServerConfiguration().execute();
        if (serverConfigurationResponse.isSuccessful()) {
            serverConfigurationResponse.body().save();
        } else {
            throw new HttpException(serverConfigurationResponse);
        }

        Response<List<CircleSettings>> circleSettingsResponse = Rest2.apiService.downloadCirclesSettings().execute();
        if (circleSettingsResponse.isSuccessful()) {
            CircleSettings.saveList(circleSettingsResponse.body());
        } else {
            throw new HttpException(circleSettingsResponse);
        }
    }

    /**
     * Adds users and customers to the mandatory set. Customers are replaced, while users are saved
     * without clearing the old rows.
     */
    public static void loadAllCatalogs() throws Exception {
        loadMandatoryCatalogs();

        List<JUser> userList = Rest.issues.getUsers();
        List<JCustomer> customerList = Rest.issues.getCustomers();

        JCustomer.deleteAll(JCustomer.class);
        JCustomer.saveList(customerList);
        JUser.saveList(userList);
    }

    /**
     * Starts the link session once per process. branchWasInitialized is set right after
     * initSession is called, not when the callback arrives. When the opened link carries invite_id
     * metadata that parses as a long, the invite handling screen opens unless the activity is
     * finishing. Parse errors and missing ids are only logged.
     */
    public static void startBranchInit(Activity activity) {
        if (!getInstance().branchWasInitialized) {
            Branch branch = Branch.getInstance();
            branch.initSession((branchUniversalObject, linkProperties, error) -> {
                if (error != null) {
                    Log.e("branch init error", error.getMessage() != null ? error.getMessage() : "error message is null");
                } else {
                    if (branchUniversalObject != null &&
                            branchUniversalObject.getMetadata().get("invite_id") != null) {
                        try {
                            long inviteId = Long.parseLong(branchUniversalObject.getMetadata().get("invite_id"));

                            if (!activity.isFinishing()) {
                                activity.startActivity(InviteDataHandlingActivity.Companion.getIntent(activity, inviteId));
                            }

                        } catch (Exception e) {
                            Log.e("branch init error", e.getMessage() != null ? e.getMessage() : "error message is null");
                        }
                    } else {
                        Log.e("branch init error", "invite_id = null");
                    }
                }
            }, activity);

            getInstance().branchWasInitialized = true;
        }
    }

    /**
     * Removes three media folders entirely, folder included, through deleteDir, and only empties
     * three others through clearDir. It also resets the sender's caught-error list and deletes the
     * issue, file-info and comment tables. getExternalFilesDir can return null without external
     * storage, which both helpers accept.
     */
    public static void deleteCache() {
        IssuesSenderService.catchedErrors.clear();

        File dir = getInstance().getExternalFilesDir("/my_files/");
        deleteDir(dir);

        dir = getInstance().getExternalFilesDir("/news_media/");
        deleteDir(dir);

        dir = getInstance().getExternalFilesDir("/users/photos/");
        deleteDir(dir);

        dir = new File(getInstance().getCacheDir(), "/glide_photos/");
        clearDir(dir);

        dir = getInstance().getExternalFilesDir("/video_thumbnails/");
        clearDir(dir);

        dir = getInstance().getExternalFilesDir("/temp_news_media/");
        clearDir(dir);

        JIssue.deleteAll(JIssue.class);
        JFileInfo.deleteAll(JFileInfo.class);
        JComment.deleteAll(JComment.class);
    }

    /**
     * Depth-first delete. It stops at the first child that fails and returns false, leaving the
     * remaining entries in place. A plain file skips the loop and is deleted directly. A null
     * argument returns false.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
        }

        return dir != null && dir.delete();
    }

    /**
     * Deletes every child but keeps the folder itself. A child that fails to delete does not stop
     * the loop.
     */
    public static void clearDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                deleteDir(new File(dir, child));
            }
        }
    }

    /**
     * Adds up the six folders deleteCache handles, subtracts the length() of the six folders
     * themselves, and returns kibibytes, never less than 0. Example: my_files holds two 5120-byte
     * files and its own length is 4096. getDirCacheSize gives 14336, minus 4096 leaves 10240, and
     * 10240 / 1024 returns 10.
     */
    public static long getCommonCacheSize() {
        long cacheSize = 0;
        int dirsLengthSize = 0;
        File dir = getInstance().getExternalFilesDir("/my_files/");
        cacheSize += MyApp.getDirCacheSize(dir, 0);
        if (dir != null) {
            dirsLengthSize += dir.length();
        }

        dir = getInstance().getExternalFilesDir("/news_media/");
        cacheSize += MyApp.getDirCacheSize(dir, 0);
        if (dir != null) {
            dirsLengthSize += dir.length();
        }

        dir = getInstance().getExternalFilesDir("/users/photos/");
        cacheSize += MyApp.getDirCacheSize(dir, 0);
        if (dir != null) {
            dirsLengthSize += dir.length();
        }

        dir = new File(getInstance().getCacheDir(), "/glide_photos/");
        cacheSize += MyApp.getDirCacheSize(dir, 0);
        if (dir != null) {
            dirsLengthSize += dir.length();
        }

        dir = getInstance().getExternalFilesDir("/temp_news_media/");
        cacheSize += MyApp.getDirCacheSize(dir, 0);
        if (dir != null) {
            dirsLengthSize += dir.length();
        }

        dir = getInstance().getExternalFilesDir("/video_thumbnails/");
        cacheSize += MyApp.getDirCacheSize(dir, 0);
        if (dir != null) {
            dirsLengthSize += dir.length();
        }

        // The cast applies to the difference before dividing, so this is integer division
        // truncating toward zero. A negative result is returned as 0.
        int commonCacheSize = (int) (cacheSize - dirsLengthSize) / 1024;
        return commonCacheSize >= 0 ? commonCacheSize : 0;
    }

    /**
     * Passes the running total down the recursion. Each call adds its children's totals and then
     * its own length(). If the total is still 0 after any child, for example an empty first file
     * in an empty walk, the walk stops and returns 0.
     */
    public static long getDirCacheSize(File dir, long cacheSize) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                cacheSize = getDirCacheSize(new File(dir, child), cacheSize);
                if (cacheSize == 0) {
                    return 0;
                }
            }
        }

        cacheSize = dir == null ? cacheSize + 0 : cacheSize + dir.length();
        return cacheSize;
    }

    /**
     * Uses the Android platform's email pattern; matches() requires the whole string to fit it.
     */
    public static boolean isEmailValid(String email) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Requires a leading plus sign, then an optional group of digits, then optional digits in
     * parentheses, then a run that starts and ends with a digit with digits, hyphens, spaces or
     * dots between. Example: "+7 (123) 456-78-90" passes, with "7 " as the first group, "(123) "
     * as the second and "456-78-90" as the last. "1234567" fails for lack of the plus sign.
     */
    public static boolean isPhoneValid(String phone) {
        String phonePattern = "\\+([0-9]+[\\- \\.]*)?(\\([0-9]+\\)[\\- \\.]*)?([0-9][0-9\\- \\.]+[0-9])";

        // The pattern is compiled again on every call.
        Pattern pattern = Pattern.compile(phonePattern);
        Matcher matcher = pattern.matcher(phone);
        return matcher.matches();
    }

    /**
     * Width in pixels of the activity's default display.
     */
    public static int getDisplayWidth(Activity activity) {
        android.view.Display display = activity.getWindowManager().getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Same width as the overload above, but read through the application's window service, so no
     * activity is needed.
     */
    public static int getDisplayWidth() {
        WindowManager wm = (WindowManager) getInstance().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Height in pixels of the activity's default display.
     */
    public static int getDisplayHeight(Activity activity) {
        android.view.Display display = activity.getWindowManager().getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);
        return size.y;
    }

    /**
     * Appends the account token as a query parameter unless there is no account or the url already
     * contains "token" anywhere. Example: /f?id=1 becomes /f?id=1&token=T, and /f becomes
     * /f?token=T. The file goes to the public Downloads folder under fileName. The toast fires on
     * enqueue, not on completion.
     */
    public static void runDownloader(Context context, String url, String fileName) {
        DownloadManager downloadmanager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri;
        if (MyApp.getAccount() == null || url.contains("token")) {
            uri = Uri.parse(url);
        } else {
            url += url.contains("?") ? "&" : "?";
            url += "token=" + MyApp.getAccount().getToken();
            uri = Uri.parse(url);
        }

        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        downloadmanager.enqueue(request);
        Toast.makeText(context, context.getString(R.string.load_started), Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the path where runDownloader stores fileName; the file's existence is not checked.
     */
    public static String getFilePathSavedByDownloadManager(String name) {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + name;
    }

    /**
     * Tablet status is read through getInstance() and orientation through the static context; both
     * are application resources.
     */
    public static boolean isTabletInLandScapeMode() {
        return MyApp.getInstance().getResources().getBoolean(R.bool.isTablet) &&
                context.getResources().getBoolean(R.bool.isLandscape);
    }

    public static boolean isTablet() {
        return MyApp.getInstance().getResources().getBoolean(R.bool.isTablet);
    }

    public static boolean isLandscape() {
        return MyApp.getInstance().getResources().getBoolean(R.bool.isLandscape);
    }

    /**
     * Latitude and longitude are narrowed to float because SharedPreferences has no double type,
     * so some precision is lost.
     */
    public static void saveMapCameraTarget(GoogleMap map) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyApp.getInstance().getApplicationContext());
        sharedPreferences.edit()
                .putFloat(Constants.MAP_CAMERA_LATITUDE, (float) map.getCameraPosition().target.latitude)
                .putFloat(Constants.MAP_CAMERA_LONGITUDE, (float) map.getCameraPosition().target.longitude)
                .putFloat(Constants.MAP_CAMERA_TILT, map.getCameraPosition().tilt)
                .putFloat(Constants.MAP_CAMERA_ZOOM, map.getCameraPosition().zoom)
                .putFloat(Constants.MAP_CAMERA_BEARING, map.getCameraPosition().bearing)
                .apply();
    }

    //если у нас на девайсе неизвестно где камера, то ее место определяется по последней известной локации
    public static boolean setUpMapCameraTarget(GoogleMap mMap) {
        // Tries three sources in order: the saved camera with its saved zoom, tilt and bearing;
        // then the last known location at zoom 10, flat and facing north; then fixed coordinates
        // at zoom 7. Only the last case returns false, so true means the camera came from saved
        // state or a real location fix.
        boolean result = true;
        LatLng cameraPositionLatLng = getMapCameraPositionFromPreferences();
        if (cameraPositionLatLng != null) {
            CameraPosition cam = new CameraPosition(cameraPositionLatLng, getMapCameraZoom(), getMapCameraTilt(), getMapCameraBearing());
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cam));
        } else {
            Location location = getLastKnownLocation();
            if (location != null) {
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                CameraPosition cam = new CameraPosition(latLng, 10, 0, 0);
                mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cam));
            } else {
                // Fixed fallback point; returning false tells the caller that no stored or device
                // position was available.
                LatLng latLng = new LatLng(55.32, 50.63);
                CameraPosition cam = new CameraPosition(latLng, 7, 0, 0);
                mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cam));
                result = false;
            }
        }

        return result;
    }

    /**
     * 0 is the default when the keys are absent, so 0 in either coordinate counts as unset. A
     * saved point exactly on the equator or the prime meridian is treated as unset too.
     */
    public static LatLng getMapCameraPositionFromPreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyApp.getInstance().getApplicationContext());
        LatLng latLng = new LatLng(sharedPreferences.getFloat(Constants.MAP_CAMERA_LATITUDE, 0), sharedPreferences.getFloat(Constants.MAP_CAMERA_LONGITUDE, 0));
        if (latLng.latitude == 0 || latLng.longitude == 0) {
            latLng = null;
        }

        return latLng;
    }

    /**
     * A default of 10 matches the zoom that setUpMapCameraTarget uses for a last-known-location
     * fix.
     */
    public static float getMapCameraZoom() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyApp.getInstance().getApplicationContext());
        return sharedPreferences.getFloat(Constants.MAP_CAMERA_ZOOM, 10);
    }

    public static float getMapCameraTilt() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyApp.getInstance().getApplicationContext());
        return sharedPreferences.getFloat(Constants.MAP_CAMERA_TILT, 0);
    }

    public static float getMapCameraBearing() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyApp.getInstance().getApplicationContext());
        return sharedPreferences.getFloat(Constants.MAP_CAMERA_BEARING, 0);
    }

    /**
     * True from API level 20 upward, since the check is greater than 19.
     */
    public static boolean isHigherAndroidKitkat() {
        return Build.VERSION.SDK_INT > 19;
    }

    /**
     * Non-cancelable confirmation. Yes starts sending tracker data before logout; Cancel only
     * dismisses.
     */
    public static void logoutFromApp(FragmentActivity activity) {
        new MaterialDialog
                .Builder(activity)
                .title(R.string.log_out_from_account)
                .content(R.string.are_you_sure_log_out_question)
                .positiveText(R.string.yes)
                .negativeText(R.string.cancel)
                .cancelable(false)
                .onPositive((dialog, which) -> sendGaugeDataBeforeExit(activity))
                .onNegative((dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Logout is refused while offline. Online, it shows a progress dialog, records the logout with
     * the tracker for the current sender, and sends cached points. A send error or leftover unsent
     * data leads to askAboutDataSaving; otherwise runLogoutTask runs. The progress dialog stays
     * open into runLogoutTask, whose onPostExecute closes it.
     */
    protected static void sendGaugeDataBeforeExit(FragmentActivity activity) {
        if (MyApp.getInstance().isNetworkStateOnline()) {
            ProgressDialogFragment.showProgressDialog(activity.getSupportFragmentManager(), activity.getString(R.string.wait_please));
            TrackerManager.saveUserLogOut(MyApp.getTrackingManager().getCurrentSenderId());
            TrackerManager.startPointsSendingWithCallback(exc -> {
                if (exc != null) {
                    if (!activity.isFinishing()) {
                        askAboutDataSaving(Exc.format(exc).getParsedError(), activity);
                    }
                } else {
                    if (TrackerManager.doesUnsentDataExist()) {
                        if (!activity.isFinishing()) {
                            askAboutDataSaving(activity.getString(R.string.problems_with_sending_cached_monitoring_data), activity);
                        }
                    } else {
                        runLogoutTask(activity);
                    }
                }
            }, MyApp.getTrackingManager().getCurrentSenderId());
        } else {
            Toast.makeText(activity, activity.getString(R.string.log_out_refused_no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    //вызывается при ошибке отправки или наличии неотправленных данных
    protected static void askAboutDataSaving(String error, FragmentActivity activity) {
        // The progress dialog is closed before the choice is offered. Yes retries the whole send.
        // Delete data reopens the progress dialog and logs out, and clearAppState then clears the
        // tracker's local data, including unsent points. Cancel leaves the user signed in.
        ProgressDialogFragment.closeProgressDialogSuccessfully(activity.getSupportFragmentManager());
        if (!activity.isFinishing()) {
            new MaterialDialog
                    .Builder(activity)
                    .title(R.string.error_catched)
                    .content(error + ", " + activity.getString(R.string.try_again_question))
                    .positiveText(R.string.yes)
                    .negativeText(R.string.delete_data)
                    .cancelable(false)
                    .onPositive((dialog, which) -> sendGaugeDataBeforeExit(activity))
                    .onNegative((dialog, which) -> {
                        ProgressDialogFragment.showProgressDialog(activity.getSupportFragmentManager(), activity.getString(R.string.wait_please));
                        runLogoutTask(activity);
                    })
                    .neutralText(R.string.cancel)
                    .onNeutral((dialog, which) -> dialog.dismiss())
                    .show();
        }
    }

    /**
     * Does nothing when no view has focus, since a window token is needed.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Does nothing when no view has focus, since showSoftInput needs a target view.
     */
    public static void showKeyboard(Activity activity) {
        if (activity.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * In the background it unregisters push when registration is on and then clears all local
     * state. On the main thread it closes the progress dialog. On success it finishes the activity
     * and opens the tour screen. On failure it shows an error dialog whose action clears state
     * again and leaves the same way.
     */
    public static void runLogoutTask(FragmentActivity activity) {
        AsyncTask<Void, Void, Exception> task = new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                Exception e = null;
                try {
                    // isRegisteredForPushNotification defaults to true, so an absent flag still
                    // triggers unregistration.
                    if (MyApp.getInstance().isRegisteredForPushNotification()) {
                        GcmRegistrationManager.runAction(2);
                    }
                    MyApp.clearAppState(activity);
                } catch (Exception e1) {
                    e = e1;
                }
                return e;
            }

            @Override
            protected void onPostExecute(Exception e) {
                ProgressDialogFragment.closeProgressDialogSuccessfully(activity.getSupportFragmentManager());
                if (e == null) {
                    activity.finish();
                    activity.startActivity(new Intent(activity, TourActivity.class));
                } else {
                    Exc.showErrorDialog(activity, e, (dialog, which) -> {
                        MyApp.clearAppState(activity);
                        activity.finish();
                        activity.startActivity(new Intent(activity, TourActivity.class));
                    }, activity.getString(R.string.yet_log_out));
                }
            }
        };
        task.execute();
    }

    public static void clearAppState(Context context) {
        // The tracker service is stopped before clearData erases its preferences and local data.
        if (TrackerManager.isServiceRunning()) {
            TrackerManager.stopTracker();
        }
        Log.d("LOG_OUT", "before clear data");
        MyApp.clearData();
        // Removes pending notifications after the data is gone, so none remain tied to a
        // signed-out account.
        NotificationManager notificationManager = (NotificationManager) getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(2);
        GcmIntentService.clearPushNotifications(notificationManager);
    }

    //обновляем типы проблем и заказчиков
    public static void updateTempDictionaries() {
        // Blocking network calls. New types and customers are saved without deleting the old rows
        // first, unlike loadAllCatalogs.
        List<JType> typeList = Rest.issues.getTypes();
        JType.saveList(typeList);

        List<JCustomer> customerList = Rest.issues.getCustomers();
        JCustomer.saveList(customerList);
    }

    /**
     * Returns null when location permission is missing. GPS and network fixes are compared by
     * timestamp and the newer one wins, with ties going to GPS. Example: GPS time 1000 and network
     * time 2000 give the network fix. The passive provider is asked only when both others have
     * nothing.
     */
    public static Location getLastKnownLocation() {
        Location bestLocation = null;
        if (ApplicationPermission.LocationPermission.isAllowed()) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location l1 = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location l2 = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            if (l1 == null && l2 == null) {
                bestLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            } else if (l1 != null) {
                if (l2 == null) {
                    bestLocation = l1;
                } else if (l2.getTime() > l1.getTime()) {
                    bestLocation = l2;
                } else {
                    bestLocation = l1;
                }
            } else {
                bestLocation = l2;
            }
        }
        return bestLocation;
    }

    /**
     * Errors are logged, not thrown. deleteAll runs only after a successful fetch, so a failed
     * request leaves the old custom fields in place.
     */
    public static void updateCustomFields() {
        try {
            JCustomFieldsData customFieldsData = null;
            customFieldsData = Rest.issues.getCustomFieldsData();
            JCustomField.deleteAll(JCustomField.class);
            customFieldsData.saveAll();

        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e("updateCustomFields", e.getMessage());
            }
        }
    }

    public static InviteData getInviteData() {
        return inviteDataSingleton;
    }

    public static void clearInviteData() {
        inviteDataSingleton = null;
    }

    public static void setInviteData(InviteData inviteData) {
        MyApp.inviteDataSingleton = inviteData;
    }

    /**
     * No conflict when signed out, with no invite, or with a public invite. There is also no
     * conflict when someone else sent the invite and the account's non-empty phone equals the
     * invite phone. Every other private invite is a conflict, for example one sent by this same
     * account, or one where the phones differ or the account has no phone.
     */
    public static boolean inviteConflictExists() {
        if (MyApp.getAccount() == null || inviteDataSingleton == null || MyApp.getInviteData().isPublic()) {
            return false;
        } else if (inviteDataSingleton.getInviter().getId() != MyApp.getAccount().getId() &&
                MyApp.getAccount().getPhone() != null &&
                !MyApp.getAccount().getPhone().isEmpty() &&
                MyApp.getAccount().getPhone().equals(MyApp.getInviteData().getPhone())) {
            return false;
        }
        return true;
    }

    //return pref set that stored in default android place
    public SharedPreferences getDefaultPreferences() {
        // Default preferences hold the selected circle, the menu position and the sort and image
        // settings read below.
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Matches both the service class name and a fixed package name. On newer Android versions
     * getRunningServices reports only the caller's own services.
     */
    public boolean isServiceRunning(Class serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()) &&
                    service.service.getPackageName().equals("gs.geo4.me")) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        // super.onCreate runs first so the SugarApp base sets up before any table access.
        super.onCreate();
        MyApp.context = getApplicationContext();

        // Runs before singleton is assigned, so nothing it calls may use getInstance(); it relies
        // on context, which was set just above.
        initializeNetsData();
        singleton = this;

        // excList is created here, so addExc is usable only from this point.
        Exc.initContext(getApplicationContext());
        excList = new LinkedList<>();

        // Crash reporting is disabled for the debug build type.
        CrashlyticsCore core = new CrashlyticsCore.Builder().
                disabled(BuildConfig.BUILD_TYPE.equals("debug")).
                build();
        Crashlytics crashlyticsKit = new Crashlytics.Builder()
                .core(core)
                .build();

        Fabric.with(this, crashlyticsKit);
        FabricManager.updateUserData();
        Branch.getAutoInstance(this);
        // The default uncaught-exception handler is set after Fabric has started.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));


        // The tracker is initialised with this application before setUpTracker runs on the
        // tracking manager.
        TrackerManager.init(this);

        getTrackingManager().setUpTracker();
    }

    protected void initializeNetsData() {
        //VK, FB stuff
        com.vk.sdk.VKSdk.initialize(context);
        FacebookSdk.sdkInitialize(context);
    }

    /**
     * A network that is still connecting also counts as online.
     */
    public boolean isNetworkStateOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in. FLAG_ACTIVITY_NEW_TASK is
     * needed because the activity is started from the application context. A toast is shown when
     * no app handles the intent.
     */
    public void makeCall(String number) {
        String uriString = "tel:" + number;
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uriString));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, context.getString(R.string.device_cannot_make_call), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The SMS composer is started from the caller's context, so no new-task flag is added here.
     */
    public void sendMessage(Context context, String number) {
        Uri uri = Uri.parse("smsto:" + number);
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
        if (smsIntent.resolveActivity(getPackageManager()) != null) {
            context.startActivity(smsIntent);
        } else {
            android.widget.Toast.makeText(context, context.getString(R.string.device_cannot_send_sms), android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Defaults to true, so images are compressed unless the user turned this off.
     */
    public boolean needShrinkBitmap() {
        SharedPreferences generalPreferences = getDefaultPreferences();
        return generalPreferences.getBoolean(Constants.PREFERENCES_KEY_COMPRESS_IMAGES, true);
    }

    /**
     * Defaults to 0 when no sort type has been stored.
     */
    public int getUsersSortType() {
        SharedPreferences generalPreferences = getDefaultPreferences();
        return generalPreferences.getInt(Constants.PREFERENCES_KEY_SORT_USERS, 0);
    }

    public boolean isRegisteredForPushNotification() {
        SharedPreferences generalPreferences = getDefaultPreferences();
        return generalPreferences.getBoolean(Constants.PREFERENCES_KEY_REGISTERED_FOR_PUSH, true);
    }

    /**
     * Defaults to sorting issues by createDate.
     */
    public String getIssuesOrderTypeParameter() {
        return getDefaultPreferences().getString("PREFERENCES_KEY_ISSUES_ORDER_TYPE", "createDate");
    }

    /**
     * commit() writes synchronously.
     */
    public void setIssuesOrderTypeParameter(String sortOrder) {
        getDefaultPreferences().edit().putString("PREFERENCES_KEY_ISSUES_ORDER_TYPE", sortOrder).commit();
    }

    /**
     * Defaults to ascending order.
     */
    public String getIssuesOrderDirectionParameter() {
        return getDefaultPreferences().getString("PREFERENCES_KEY_ISSUES_ORDER_DIRECTION", "asc");
    }

    /**
     * commit() writes synchronously.
     */
    public void setIssuesOrderDirectionParameter(String sortOrder) {
        getDefaultPreferences().edit().putString("PREFERENCES_KEY_ISSUES_ORDER_DIRECTION", sortOrder).commit();
    }

    /**
     * Returns null when the package lookup fails.
     */
    public static String getVersionName() {
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    public static int getVersionCode() {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * Copies the app's database file to the root of external storage under the same name. The
     * success toast shows whenever no exception occurred, including when the copy was skipped
     * because storage was not writable or the file did not exist.
     */
    public void copyDatabaseToExternalStorage() {
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            if (sd.canWrite()) {
                // java.io.File collapses the doubled separators, so this resolves under the data
                // directory.
                String currentDBPath = "//data//" + getPackageName() + "//databases//" + "geotasks.db";
                String backupDBPath = "geotasks.db";
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, backupDBPath);

                if (currentDB.exists()) {
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }
            }
            Toast.makeText(this, "Database backup created", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {

            Toast.makeText(this, "Database backup failure",
                    Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Checks for GPS hardware, not whether GPS is enabled.
     */
    public boolean isGpsExists() {
        return this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /**
     * Nothing is done when the tracker stops because of a mock location.
     */
    @Override
    public void onTrackerStoppedBecauseOfMockLocation() {
    }

    /**
     * Tracking is allowed only when no mock location was detected.
     */
    @Override
    public boolean isAllowedToUseTrackerService(boolean mockLocationDetected) {
        return !mockLocationDetected;
    }

    /**
     * Nothing is done when the tracker stops because of a missing permission.
     */
    @Override
    public void onTrackerStoppedBecauseOfMissingPermission(String[] permissionsMissing) {

    }
}
