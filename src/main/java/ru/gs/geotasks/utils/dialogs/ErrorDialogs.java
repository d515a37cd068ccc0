/*
 * Static helpers that build an Intent and start one of two dialog-styled Activities from the
 * application context, so a caller needs no Activity of its own. Error-text variants go through
 * createIntentForErrorDialog to ErrorDialogWithSettings. That Activity shows either HTML in a
 * WebView, or plain text with an optional button that starts an Intent built from an action string
 * and URI. showDialogWithAction starts DialogWithActionUpdate instead. Its action button runs a
 * dictionary update on an AsyncTask under a progress dialog, then finishes on success or shows the
 * error. The string constants are the extra keys that both the senders and the Activities use.
 */
package ru.gs.geotasks.utils.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.utils.exceptions.Exc;

public class ErrorDialogs {
    /**
     * Extra keys. showDialogWithAction writes the literals "title" and "text", which equal TITLE
     * and TEXT, so DialogWithActionUpdate can read them through these constants.
     */
    public static final String SHOW_HTML = "show_html";
    public static final String ACTION_STRING = "action_string";
    public static final String URI = "uri";
    public static final String TEXT = "text";
    public static final String TITLE = "title";
    public static final String KEY_UPDATE = "update_dictionaries";
    /**
     * Values for the KEY_UPDATE extra. Any other value makes the action button do nothing.
     */
    public static final int KEY_UPDATE_ALL_DICTIONARIES = 0;
    public static final int KEY_UPDATE_TEMP_DICTIONARIES = 1;


    /**
     * When uri is non-null, the button opens an Intent with actionString as its action and uri as
     * its data.
     */
    public static void showDialogWithSettings(String title, String text, String actionString, Uri uri) {
        Intent intent = createIntentForErrorDialog(title, text, false, actionString, uri);
        Context context = MyApp.getInstance().getApplicationContext();
        context.startActivity(intent);
    }

    /**
     * Without a URI the action Intent gets null data.
     */
    public static void showDialogWithSettings(String title, String text, String actionString) {
        Intent intent = createIntentForErrorDialog(title, text, false, actionString, null);
        Context context = MyApp.getInstance().getApplicationContext();
        context.startActivity(intent);
    }


    /**
     * A null title falls back to the error_catched string. The URI is stored only together with a
     * non-null actionString. text is stored even when it is null.
     */
    private static Intent createIntentForErrorDialog(String title, String text, boolean showAsHtml, String actionString, Uri uri) {
        Context context = MyApp.getInstance().getApplicationContext();
        Intent intent = new Intent(context, ErrorDialogWithSettings.class);
        // NEW_TASK is needed because the Activity is started from the application context, not
        // from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (showAsHtml) {
            intent.putExtra(SHOW_HTML, true);
        }
        if (title != null) {
            intent.putExtra(TITLE, title);
        } else {
            intent.putExtra(TITLE, context.getString(R.string.error_catched));
        }
        if (actionString != null) {
            intent.putExtra(ACTION_STRING, actionString);
            if (uri != null) {
                intent.putExtra(URI, uri);
            }
        }

        intent.putExtra(TEXT, text);
        return intent;
    }

    //region ============== Common ==============

    public static void showDialog(String title, Exception e) {
        // The exception is turned into display text by Exc.format(e).getParsedError() and shown as
        // plain text.
        showDialog(title, Exc.format(e).getParsedError(), false);
    }

    public static void showDialog(String title, String text, boolean showAsHtml) {
        Intent intent = createIntentForErrorDialog(title, text, showAsHtml, null, null);
        Context context = MyApp.getInstance().getApplicationContext();
        context.startActivity(intent);
    }

    //endregion

    //region ============== Dialogs With Action ===================

    public static void showDialogWithAction(int key) {
        showDialogWithAction(null, null, key);
    }

    /**
     * A null title or message falls back to the error_catched and catalogs_update_description
     * strings.
     */
    public static void showDialogWithAction(String title, String message, int key) {
        Intent intent = new Intent(MyApp.getInstance(), DialogWithActionUpdate.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (title != null) intent.putExtra("title", title);
        else intent.putExtra("title", MyApp.getInstance().getString(R.string.error_catched));
        if (message != null) intent.putExtra("text", message);
        else intent.putExtra("text", MyApp.getInstance().getString(R.string.catalogs_update_description));

        intent.putExtra(KEY_UPDATE, key);

        MyApp.getInstance().getApplicationContext().startActivity(intent);
    }

    public static void showDialog(String message) {
        showDialog(null, message, false);
    }

    public static void showDialog(Throwable e) {
        showDialog(null, Exc.format(e).getParsedError(), false);
    }

    //endregion

    public static void showDialog(List<Exception> exceptions) {
        // Builds the header followed by each parsed error and ";\n". For example, errors a and b
        // give header+"a;\n"+"b;\n", and an empty list gives only the header.
        String err = MyApp.getInstance().getString(R.string.next_errors_during_loading);
        for (Exception exception : exceptions) {
            err += Exc.format(exception).getParsedError() + ";\n";
        }
        showDialog(null, err, false);
    }

    /**
     * Reads the extras written by createIntentForErrorDialog. When SHOW_HTML is false or absent,
     * the plain-text layout is used.
     */
    public static class ErrorDialogWithSettings extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (getIntent().getBooleanExtra(SHOW_HTML, false)) {
                setContentView(R.layout.activity_error_web_view_layout);
                WebView webView = (WebView) findViewById(R.id.error_text_web_view);
                // The HTML branch never shows the action button, even if ACTION_STRING is present.
                webView.loadData(getIntent().getStringExtra(TEXT), "text/html; charset=UTF-8", "UTF-8");
            } else {
                setContentView(R.layout.dialog_with_settings_btn);
                ((TextView) findViewById(R.id.dialog_text)).setText(getIntent().getStringExtra(TEXT));
                // The action button is made visible only when an action string was supplied.
                if (getIntent().getStringExtra(ACTION_STRING) != null) {
                    Button btn = (Button) findViewById(R.id.settings_btn_in_dialog_with_settings_btn);
                    btn.setVisibility(View.VISIBLE);
                    btn.setOnClickListener(v -> {
                        // If the URI extra is absent, the cast yields null and the Intent has only
                        // an action.
                        startActivity(new Intent(getIntent().getStringExtra(ACTION_STRING), (Uri) getIntent().getParcelableExtra(URI)));
                        finish();
                    });
                }
            }
            ((TextView) findViewById(R.id.dialog_title)).setText(getIntent().getStringExtra(TITLE));
            findViewById(R.id.dialog_ok_btn).setOnClickListener(v -> finish());
        }
    }

    /**
     * Runs the update chosen by KEY_UPDATE when its action button is pressed, and can be left
     * through the cancel button.
     */
    public static class DialogWithActionUpdate extends AppCompatActivity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_with_action);
            ((TextView) findViewById(R.id.dialog_text)).setText(getIntent().getStringExtra(TEXT));
            ((TextView) findViewById(R.id.dialog_title)).setText(getIntent().getStringExtra(TITLE));

            findViewById(R.id.cancel_btn_in_dialog).setOnClickListener(v -> finish());
            findViewById(R.id.dialog_action_btn).setOnClickListener(v -> {
                // If the extra is missing, the default is KEY_UPDATE_ALL_DICTIONARIES.
                switch (getIntent().getIntExtra(KEY_UPDATE, ErrorDialogs.KEY_UPDATE_ALL_DICTIONARIES)){
                    case ErrorDialogs.KEY_UPDATE_ALL_DICTIONARIES:
                        // The Activity stays open until the task completes, so the progress dialog
                        // and error callbacks run against a live Activity.
                        updateAllDictionaries();
                        break;
                    case ErrorDialogs.KEY_UPDATE_TEMP_DICTIONARIES:
                        updateTempDictionaries();
                        break;
                    default:

                }
            });
        }

        /**
         * Same flow as updateAllDictionaries. The exception is returned instead of thrown, so
         * onPostExecute can report it on the UI thread.
         */
        private void updateTempDictionaries() {
            new AsyncTask<Void, Void, Exception>() {
                protected Exception doInBackground(Void... args) {
                    try {
                        MyApp.updateTempDictionaries();
                        return null;
                    } catch (Exception e) {
                        return e;
                    }
                }

                protected void onPreExecute() {
                    // Does nothing if a progress dialog with the shared tag is already shown.
                    ProgressDialogFragment.showProgressDialog(getSupportFragmentManager(), getString(R.string.data_sync));
                }

                protected void onPostExecute(Exception ex) {
                    // The progress dialog is closed on both outcomes. Only success finishes the
                    // Activity.
                    ProgressDialogFragment.closeProgressDialogSuccessfully(getSupportFragmentManager());
                    if (ex != null) Exc.showErrorDialog(DialogWithActionUpdate.this, ex);
                    else finish();
                }
            }.execute();
        }

        private void updateAllDictionaries() {
            new AsyncTask<Void, Void, Exception>() {
                @Override
                protected void onPreExecute() {
                    ProgressDialogFragment.showProgressDialog(getSupportFragmentManager(), getString(R.string.data_sync));
                }

                @Override
                protected Exception doInBackground(Void... params) {
                    try {
                        MyApp.updateAllDictionaries();
                        return null;
                    } catch (Exception e) {
                        return e;
                    }
                }

                @Override
                protected void onPostExecute(Exception ex) {
                    ProgressDialogFragment.closeProgressDialogSuccessfully(getSupportFragmentManager());
                    if (ex != null) {
                        Exc.showErrorDialog(DialogWithActionUpdate.this, ex);
                    } else {
                        finish();
                    }
                }
            }.execute();
        }
    }
}
