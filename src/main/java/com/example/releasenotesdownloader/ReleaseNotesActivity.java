/*
 * Shows an app's release notes in a screen that fetches them over REST and renders them as HTML in
 * a text view. Static entry points store the project name, read the installed version name, trim
 * it to its numeric part and pass it in the launching intent. onCreate picks minor or beta notes
 * from that version's dot count and starts the download. The result is rendered, cached in private
 * preferences and used as a fallback when a later download fails. The same preferences hold the
 * last version whose notes were shown, which gates the what's-new screen.
 */
package com.example.releasenotesdownloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.example.releasenotesdownloader.redmine.ApplicationVersionReleaseNote;
import com.example.releasenotesdownloader.redmine.Rest;
import com.example.releasenotesdownloader.redmine.WikiReleaseNotesData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public class ReleaseNotesActivity extends AppCompatActivity {

    private static final String TAG = "RND";
    private static final String PRIVATE_PREFS_NAME = "RndPrefs";
    private static final String PROJECT_NAME_KEY = "PROJECT_NAME_KEY";
    private static final String LAST_SEEN_VERSION_KEY = "LAST_SEEN_VERSION_KEY";
    private static final String CLEANED_VERSION_NAME_KEY = "CLEANED_VERSION_NAME_KEY";
    private static final String RELEASE_NOTES_KEY = "RELEASE_NOTES_KEY";
    private static final String ACTIVITY_TITLE_KEY = "ACTIVITY_TITLE_KEY";

    private ViewSwitcher mViewSwitcher;
    private TextView mChangesTextView;
    /**
     * Pattern gives day, abbreviated month and four-digit year; it formats the Long
     * epoch-millisecond dates of each note.
     */
    private SimpleDateFormat mVersionDateFormatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
    /**
     * Starts as an empty subscription so onDestroy can unsubscribe even if no download was
     * started.
     */
    private Subscription mAboutDataLoaderSubscription = Subscriptions.empty();

    /**
     * Chosen in onCreate: three dot-separated parts such as 1.2.3 select BETA_NOTES_MODE, anything
     * else such as 1.2 selects MINOR_NOTES_MODE.
     */
    private static final int MINOR_NOTES_MODE = 0;
    private static final int BETA_NOTES_MODE = 1;

    private int mNotesMode;

    private Observable<WikiReleaseNotesData> mApplicationReleaseNotesObservable;

    /**
     * Must run before the screen opens, because downloadReleaseNotes throws when this key is
     * empty.
     */
    public static void init(Context context, String projectNameOnForge) {
        getPrivateSharedPreferences(context).edit()
                .putString(PROJECT_NAME_KEY, projectNameOnForge)
                .commit();
    }

    /**
     * Opens the screen only when the cleaned version is non-empty and either nothing was seen yet
     * or it is higher, e.g. last seen 1.2 and current 1.3 compare 3 > 2 and open it.
     */
    public static void showWhatsNew(Activity activity) {
        String lastSeenVersion = getPrivateSharedPreferences(activity).getString(LAST_SEEN_VERSION_KEY, "");
        String cleanedVersionName = cleanVersionNameFromBetaDebugSuffix(getVersionName(activity));
        if (!cleanedVersionName.isEmpty() && (lastSeenVersion.isEmpty() || firstVersionIsHigherThanSecond(cleanedVersionName, lastSeenVersion))) {
            activity.startActivity(getIntent(activity, cleanedVersionName, activity.getString(R.string.whats_new)));
        }
    }

    /**
     * Opens the screen with no title extra, so onCreate falls back to the changes-history title.
     */
    public static void showChangesHistory(Activity activity) {
        activity.startActivity(getIntent(activity,
                cleanVersionNameFromBetaDebugSuffix(getVersionName(activity))));
    }

    /**
     * Returns the first whitespace-separated token when it matches, so "1.2.3 beta" becomes
     * "1.2.3", and returns an empty string otherwise, which callers treat as unparseable.
     */
    private static String cleanVersionNameFromBetaDebugSuffix(String versionName) {
        String[] versionNameArray = versionName.split("\\s+"); // /separate by whitespace
        String cleanedVersionName = "";
        // matches() needs the whole token to start with a digit and contain at least a second
        // digit, so "1" fails while "12" and "1.2" pass.
        if (Pattern.compile("\\d.*\\d.*\\d?").matcher(versionNameArray[0]).matches()) { // /is major.minor or major.minor.build
            cleanedVersionName = versionNameArray[0];
        } else {
            Log.d(TAG, "App version name " + versionNameArray[0] + " does not match the \"major.minor/major.minor.build suffix\" pattern");
        }
        return cleanedVersionName;
    }

    private static Intent getIntent(Context context, String cleanedVersionName) {
        Intent resultIntent = new Intent(context, ReleaseNotesActivity.class);
        resultIntent.putExtra(CLEANED_VERSION_NAME_KEY, cleanedVersionName);
        return resultIntent;
    }

    private static Intent getIntent(Context context, String versionName, String activityTitle) {
        Intent resultIntent = getIntent(context, versionName);
        resultIntent.putExtra(ACTIVITY_TITLE_KEY, activityTitle);
        return resultIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A zero id means the host app defines no RndTheme style; the theme is set before
        // super.onCreate and setContentView so the views are inflated with it.
        int resId = getResources().getIdentifier("RndTheme", "style", getPackageName());
        if (resId != 0) { // Apply RndTheme if it exists
            setTheme(resId);
        }
        super.onCreate(savedInstanceState);

        /* setup actionbar */
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            String activityTitle = getIntent().getStringExtra(ACTIVITY_TITLE_KEY);
            if (activityTitle != null) {
                setTitle(activityTitle);
            } else {
                setTitle(getString(R.string.changes_history));
            }
        }

        /* setup custom view */
        setContentView(R.layout.activity_release_notes);
        mViewSwitcher = (ViewSwitcher) findViewById(R.id.release_notes_view_switcher);
        mChangesTextView = (TextView) findViewById(R.id.release_notes_changes_text);

        /* handle intent data */
        String versionName = getIntent().getStringExtra(CLEANED_VERSION_NAME_KEY);

        // An empty name comes from a failed cleanup; the text is shown directly and no download is
        // started.
        if (versionName.isEmpty()) {
            showProgress(false);
            mChangesTextView.setText("Unfortunately, I am not able to parse app's version name. It should match the \"major.minor/major.minor.build suffix\" pattern");
        } else {
            mNotesMode = versionName.split("\\.").length == 3 ? BETA_NOTES_MODE : MINOR_NOTES_MODE;
            downloadReleaseNotes();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                result = true;
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    /**
     * The observable is cached and both callbacks clear the field afterwards. Success and failure
     * both record the current version as last seen, so the what's-new screen is not shown again
     * for it either way.
     */
    private void downloadReleaseNotes() {
        String projectNameOnForge = getPrivateSharedPreferences().getString(PROJECT_NAME_KEY, "");
        // Thrown when init() has never stored a project name.
        if (projectNameOnForge.isEmpty())
            throw new IllegalArgumentException("At first you must call init() method to initialize project name on Forge");

        switch (mNotesMode) {
            case ReleaseNotesActivity.MINOR_NOTES_MODE: {
                mApplicationReleaseNotesObservable = Rest.redmineApiService.getReleaseNotes(projectNameOnForge).cache();
                break;
            }
            case ReleaseNotesActivity.BETA_NOTES_MODE: {
                mApplicationReleaseNotesObservable = Rest.redmineApiService.getBetaNotes(projectNameOnForge).cache();
                break;
            }
        }
        showProgress(true);
        mAboutDataLoaderSubscription = mApplicationReleaseNotesObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(wikiReleaseNotesData -> {
                            showProgress(false);
                            setTextWithReleaseNotes(wikiReleaseNotesData);
                            mApplicationReleaseNotesObservable = null;
                            getPrivateSharedPreferences().edit().putString(LAST_SEEN_VERSION_KEY, getIntent().getStringExtra(CLEANED_VERSION_NAME_KEY)).commit();
                        },
                        throwable -> {
                            // On failure the HTML cached by the last successful render is shown
                            // instead; with no cache the text is empty.
                            getPrivateSharedPreferences().edit().putString(LAST_SEEN_VERSION_KEY, getIntent().getStringExtra(CLEANED_VERSION_NAME_KEY)).commit();
                            mChangesTextView.setText(Html.fromHtml(getPrivateSharedPreferences().getString(RELEASE_NOTES_KEY, "")));
                            showProgress(false);
                            Snackbar snackbar = Snackbar.make(findViewById(R.id.release_notes_view_switcher), getString(R.string.data_is_not_relevant), Snackbar.LENGTH_LONG);
                            setShackBarTextColor(snackbar);
                            snackbar.show();
                            Log.d(TAG, "error during notes downloading: " + throwable.toString());
                            mApplicationReleaseNotesObservable = null;
                        }
                );
    }

    /**
     * Child 0 is the progress view and child 1 the content; showNext is only called when the wrong
     * child is displayed, so repeated calls with the same argument leave the switcher unchanged.
     */
    private void showProgress(boolean show) {
        if (show) {
            if (mViewSwitcher.getDisplayedChild() != 0) {
                mViewSwitcher.showNext();
            }
        } else {
            if (mViewSwitcher.getDisplayedChild() != 1) {
                mViewSwitcher.showNext();
            }
        }
    }

    /**
     * Walks the list from its last element to its first and inserts each block at the front, so
     * the shown order matches the list order. The built HTML also becomes the offline fallback.
     */
    private void setTextWithReleaseNotes(WikiReleaseNotesData wikiReleaseNotesData) {
        StringBuilder finalString = new StringBuilder();
        boolean needShowUpdateSnack = false;
        ArrayList<ApplicationVersionReleaseNote> releaseNotesList = wikiReleaseNotesData.getData();
        for (int i = releaseNotesList.size() - 1; i >= 0; i--) {
            ApplicationVersionReleaseNote releaseNote = releaseNotesList.get(i);
            // Notes without a date are skipped because they cannot be formatted or checked for
            // publication.
            if (releaseNote.getVersionDate() == null || releaseNote.getVersionDate() == 0) {
                Log.d(TAG, "version date is 0");
                continue;
            }
            // A note newer than the installed version is still listed if its date has passed, and
            // triggers the update snackbar; an unpublished newer note ends the loop, dropping it
            // and every element at a lower index.
            if (firstVersionIsHigherThanSecond(releaseNote.getVersionName(), getIntent().getStringExtra(CLEANED_VERSION_NAME_KEY))) {
                if (versionIsPublished(releaseNote.getVersionDate())) {
                    needShowUpdateSnack = true;
                } else {
                    break;
                }
            }
            StringBuilder currentVersionReleaseNotes = new StringBuilder();
            currentVersionReleaseNotes.append("<b>").append(releaseNote.getVersionName())
                    .append(" " + getString(R.string.from).toLowerCase() + " ")
                    .append(mVersionDateFormatter.format(releaseNote.getVersionDate()))
                    .append("</b>").append("<br/>");
            for (ApplicationVersionReleaseNote.VersionTaskData versionTaskData : releaseNote.getCompletedTasksData()) {
                currentVersionReleaseNotes.append("\u2022 ").append(versionTaskData.getTaskTitle(Locale.getDefault())).append("<br/>");
            }
            // Each block gets an extra line break to separate it from the next version.
            finalString.insert(0, currentVersionReleaseNotes + "<br/>");
        }

        String releaseNotesText = finalString.toString();
        mChangesTextView.setText(Html.fromHtml(releaseNotesText));
        getPrivateSharedPreferences().edit().putString(RELEASE_NOTES_KEY, releaseNotesText).commit();

        if (needShowUpdateSnack) {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.release_notes_view_switcher), getString(R.string.app_update_available), Snackbar.LENGTH_INDEFINITE);
            setShackBarTextColor(snackbar);
            snackbar.setActionTextColor(Color.WHITE)
                    .setAction(getString(R.string.update), v -> {
                        // Opens the app's store page for this package name through a chooser.
                        startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())),
                                getString(R.string.open_with)));
                    });
            snackbar.show();
        }
    }

    /**
     * True once the current time is past the note's epoch-millisecond date.
     */
    private boolean versionIsPublished(Long versionDate) {
        return (System.currentTimeMillis() > versionDate);
    }

    private void setShackBarTextColor(Snackbar snackbar) {
        View view = snackbar.getView();
        // Reaches the support library's snackbar text view by id to make the message white.
        TextView textView = (TextView) view.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
    }

    /**
     * Compares dot-separated parts numerically as doubles, so 1.10 beats 1.9. Only the shared
     * prefix is compared: 1.2.1 against 1.2 gives false, as do equal versions and a null second
     * name. Each part must parse as a number.
     */
    private static boolean firstVersionIsHigherThanSecond(String firstVersionName, String secondVersionName) {
        boolean result = false;
        if (secondVersionName != null) {
            String[] ca = secondVersionName.split("\\.");
            String[] va = firstVersionName.split("\\.");
            int i = 0;
            while (i < ca.length && i < va.length) {
                int result1 = Double.compare(Double.valueOf(va[i]), Double.valueOf(ca[i]));
                if (result1 == 0) {
                    i++;
                    continue;
                } else {
                    result = result1 > 0;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The package always looks itself up; the checked exception is rethrown unchecked.
     */
    private static String getVersionName(Context context) {
        try {
            PackageInfo pInfo;
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException("Version name not found!");
        }
    }

    private static SharedPreferences getPrivateSharedPreferences(Context context) {
        return context.getSharedPreferences(PRIVATE_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Uses the application context so the same preference file is read whatever context triggers
     * it.
     */
    private SharedPreferences getPrivateSharedPreferences() {
        return getPrivateSharedPreferences(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops the callbacks from touching views after the activity is destroyed.
        if (mAboutDataLoaderSubscription != null) {
            mAboutDataLoaderSubscription.unsubscribe();
        }
    }

}
