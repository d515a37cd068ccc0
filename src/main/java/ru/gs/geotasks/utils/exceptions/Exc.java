/*
 * Turns throwables from network and server calls into ErrorMessage objects, each holding a
 * user-facing text, the stack trace, the throwable and a flag saying whether the text was
 * recognised, and shows them in dialogs. format chooses the text by exception class, and for
 * server replies takes the message out of the response body through getErrorText. The
 * showErrorDialog variants show that text with a "more" button leading to showFeedbackDialog,
 * which lets the user add feedback and sends the exception to Crashlytics. initContext must run
 * first, because every string lookup goes through the stored context.
 */
package ru.gs.geotasks.utils.exceptions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;

import retrofit2.adapter.rxjava.HttpException;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.tables.ErrorMessage;
import ru.gs.geotasks.utils.FabricManager;
import ru.gs.geotasks.utils.dialogs.ErrorDialogs;
import ru.gs.geotasks.welcome.TourActivity;

public class Exc {

    /**
     * Key names for Crashlytics custom values; within this class only USER_FEEDBACK is written, by
     * sendCallbackWithError.
     */
    public static final String APP_VERSION_CODE = "APP_VERSION_CODE";
    public static final String APP_VERSION_NAME = "APP_VERSION_NAME";
    public static final String DATABASE_VERSION = "DATABASE_VERSION";
    public static final String ORGANIZATION_ID = "ORGANIZATION_ID";
    public static final String ORGANIZATION_NAME = "ORGANIZATION_NAME";
    public static final String USER_ID = "USER_ID";
    public static final String USER_NAME = "USER_NAME";
    public static final String USER_EMAIL = "USER_EMAIL";
    public static final String USER_UUID = "USER_UUID";
    public static final String DEVICE_ID = "DEVICE_ID";
    public static final String DEVICE_MANUFACTURER = "DEVICE_MANUFACTURER";
    public static final String DEVICE_BRAND = "DEVICE_BRAND";
    public static final String USER_FEEDBACK = "USER_FEEDBACK";
    /**
     * HTTP status codes for authorisation and blocking replies from the server.
     */
    public static final int UNAUTHORIZED_CODE = 401;
    public static final int FORBIDDEN_CODE = 403;
    public static final int CIRCLE_BLOCKED_CODE = 402;
    public static final int USER_BLOCKED_CODE = 423;
    /**
     * Set by initContext and read by every resource lookup and by the account dialog in format, so
     * a call made before initContext fails with a NullPointerException.
     */
    private static Context mContext;

    public static void initContext(Context context) {
        mContext = context;
    }

    private static Context getContext() {
        return mContext;
    }

    /**
     * Records the error with MyApp, chooses which exception class to test, and then maps that
     * class to a text resource or to the server's own message.
     */
    public static ErrorMessage format(Throwable error) {
        MyApp.addExc(error);
        ErrorMessage errorMessage;
        Class<?> exceptionClass;
        // A RetrofitError wraps the underlying network exception, so its cause's class is tested
        // instead; for example, a RetrofitError caused by SocketTimeoutException gets the timeout
        // text.
        if (error instanceof RetrofitError) {
            if (error.getCause() != null) {
                exceptionClass = error.getCause().getClass();
            } else {
                exceptionClass = error.getClass();
            }
        } else {
            exceptionClass = error.getClass();
        }
        if (exceptionClass.equals(UnknownHostException.class)) {
            // An unknown host while the device reports itself online points to the server rather
            // than to the device's network, hence the two different texts.
            if (MyApp.getInstance().isNetworkStateOnline()) {
                errorMessage = getCorrectlyParsedErrorMessage(R.string.server_access_problems, error);
            } else {
                errorMessage = getCorrectlyParsedErrorMessage(R.string.exception_no_connection, error);
            }
        } else if (exceptionClass.equals(SocketTimeoutException.class)) {
            errorMessage = getCorrectlyParsedErrorMessage(R.string.socket_timeout_connection, error);
        } else if (exceptionClass.equals(InterruptedIOException.class) || exceptionClass.equals(ConnectException.class) || exceptionClass.toString().contains("ssl")) { //bad connection
            errorMessage = getCorrectlyParsedErrorMessage(R.string.exception_bad_connection, error);
        } else if (exceptionClass.equals(SocketException.class)) {
            errorMessage = getCorrectlyParsedErrorMessage(R.string.socket_exception, error);
        } else if (exceptionClass.equals(IOException.class)) {
            // An IOException without a message falls through to the unknown-exception text.
            if ("No authentication challenges found".equals(error.getMessage())) {
                errorMessage = getCorrectlyParsedErrorMessage(R.string.login_wrong, error);
            } else if (error.getMessage() != null && error.getMessage().contains("ENOSPC")) {
                errorMessage = getCorrectlyParsedErrorMessage(R.string.no_available_space_for_data, error);
            } else {
                errorMessage = getInCorrectlyParsedErrorMessage(error);
            }
        } else if (exceptionClass.equals(EOFException.class)) {
            errorMessage = getCorrectlyParsedErrorMessage(R.string.error_occurred_try_again, error);
        } else {
            // Every other class is treated as a server reply, whose body text decides between a
            // dialog, the server's own message, or a generic wrong-answer text.
            String errorText = getErrorText(error);
            if (!isHtml(errorText)) {
                Integer errorCode = getErrorCode(error);
                if (errorCode != null & error.equals(USER_BLOCKED_CODE)) {
                    // Non-cancelable dialog on the stored context whose button opens TourActivity
                    // as a new task with the back stack cleared; the error is also sent to
                    // Crashlytics without user feedback.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogStyle);
                    builder.setMessage(errorText)
                            .setPositiveButton(mContext.getString(R.string.change_account), (d, w) -> {
                                Intent intent = new Intent(mContext, TourActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                mContext.startActivity(intent);
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                    errorMessage = getInCorrectlyParsedErrorMessage(error);
                    sendCallbackWithError(null, errorMessage);
                } else if (errorText != null) { //errorText is Server Side exception getted from RetrofitError exception
                    errorMessage = getCorrectlyParsedErrorMessage(errorText, error);
                } else {
                    errorMessage = getCorrectlyParsedErrorMessage(R.string.wrong_server_answer, error);
                }
            } else {
                // An HTML body is shown in a dialog rather than as message text, and the error is
                // logged to Crashlytics with no feedback attached.
                ErrorDialogs.showDialog(null, errorText, true);
                errorMessage = getInCorrectlyParsedErrorMessage(error);
                sendCallbackWithError(null, errorMessage);
            }
        }
        return errorMessage;
    }

    /**
     * Recognised error: the resource text is shown as it is and the flag is true.
     */
    private static ErrorMessage getCorrectlyParsedErrorMessage(int id, Throwable error) {
        return new ErrorMessage(mContext.getString(id), getStackTrace(error), error, true);
    }

    /**
     * Fallback for errors that could not be classified: the generic unknown-exception text with
     * the flag false.
     */
    private static ErrorMessage getInCorrectlyParsedErrorMessage(Throwable error) {
        return new ErrorMessage(mContext.getString(R.string.unknown_exception), getStackTrace(error), error, false);
    }

    /**
     * Gets the server's message from either Retrofit version's error body, falling back to the raw
     * body or null; any other throwable gets the unknown-exception text, which is never null.
     */
    public static String getErrorText(Throwable error) {
        String errorText;
        if (error instanceof RetrofitError) {
            try {
                RetrofitErrorsParser retrofitErrorsParser = (RetrofitErrorsParser) ((RetrofitError) error).getBodyAs(RetrofitErrorsParser.class);
                // A body without an exception array, or with an empty one, throws here and drops
                // to the raw-body fallback below.
                errorText = retrofitErrorsParser.exception[0];
                for (int i = 1; i < retrofitErrorsParser.exception.length; i++) {
                    errorText += " " + retrofitErrorsParser.exception[i];
                }
            } catch (Exception e2) {
                try {
                    // getStringResponse throws when there is no response or no body, and that
                    // leaves the text null.
                    errorText = getStringResponse((RetrofitError) error);
                } catch (Exception e3) {
                    errorText = null;
                }
            }
        } else if (error instanceof HttpException) {
            try {
                String errorBody = ((HttpException) error).response().errorBody().string();
                // Strips one pair of surrounding quotes, so a JSON object sent as a quoted string
                // can be parsed. A body shorter than two characters is left as it is.
                if (errorBody.length() > 1 && String.valueOf(errorBody.charAt(0)).equals("\"")
                        && String.valueOf(errorBody.charAt(errorBody.length() - 1)).equals("\"")
                        ) {
                    errorBody = errorBody.substring(1, errorBody.length() - 1);
                }
                try {
                    // Example: {"exception":["A","B"]} builds ", A, B" in the loop, and removing
                    // the first separator leaves "A, B".
                    JSONArray jsonArray = new JSONObject(errorBody).getJSONArray("exception");
                    errorText = "";
                    for (int i = 0, count = jsonArray.length(); i < count; i++) {
                        errorText += ", " + jsonArray.getString(i);
                    }
                    errorText = errorText.replaceFirst(", ", "");
                } catch (JSONException e) {
                    ThrowableExtension.printStackTrace(e);
                    // A body that is not JSON of that shape is returned whole as the message.
                    errorText = errorBody;
                }
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
                errorText = null;
            }
        } else {
            errorText = mContext.getString(R.string.unknown_exception);
        }
        return errorText;
    }

    /**
     * HTTP status from either Retrofit version's response; null when there is no response or the
     * throwable is of any other type, for example a plain IOException.
     */
    public static Integer getErrorCode(Throwable e) {
        Integer errorCode = null;
        if (e instanceof RetrofitError) {
            if (((RetrofitError) e).getResponse() != null) {
                errorCode = ((RetrofitError) e).getResponse().getStatus();
            }
        } else if (e instanceof HttpException) {
            if (((HttpException) e).response() != null) {
                errorCode = ((HttpException) e).response().code();
            }
        }
        return errorCode;
    }

    /**
     * Detects only a lowercase "<html" tag; a null text counts as not HTML.
     */
    public static boolean isHtml(String errorText) {
        return errorText != null && errorText.contains("<html");
    }

    /**
     * Public variant for a text that is already known, such as a message taken from the server
     * body.
     */
    public static ErrorMessage getCorrectlyParsedErrorMessage(String message, Throwable error) {
        return new ErrorMessage(message, getStackTrace(error), error, true);
    }

    /**
     * Refreshes user data through FabricManager, stores the feedback under USER_FEEDBACK unless it
     * is null, then logs the original throwable, or a new Exception carrying the detailed text
     * when there is none.
     */
    private static void sendCallbackWithError(String presetOfReport, ErrorMessage clientCallback) {

        CrashlyticsCore crashlytics = Crashlytics.getInstance().core;
        FabricManager.updateUserData();
        if (presetOfReport != null) {
            crashlytics.setString(USER_FEEDBACK, presetOfReport);
        }
        if (clientCallback.getCurrentException() != null) {
            crashlytics.logException(clientCallback.getCurrentException());
        } else {
            Exception exception = new Exception(clientCallback.getDetailedError());
            crashlytics.logException(exception);
        }
    }

    /**
     * Writes the full stack trace into a string, which becomes the detailed text of each
     * ErrorMessage.
     */
    private static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ThrowableExtension.printStackTrace(t, pw);
        return sw.toString();
    }

    /**
     * Reads the raw Retrofit 1 response body line by line; the line breaks are dropped, so a
     * multi-line body comes back as one joined line.
     */
    private static String getStringResponse(RetrofitError error) throws IOException, IllegalStateException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                error.getResponse().getBody().in()));
        String line;
        StringBuilder responseCollector = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            responseCollector.append(line);
        }
        return responseCollector.toString();
    }

    /**
     * Expects the server text to be a JSON object of field keys to messages; text that is not JSON
     * makes makeUserFriendlyError throw JSONException to the caller, and null text falls back to
     * the unknown-exception message.
     */
    public static String getTranslatedErrorText(Throwable throwable, ClassesFieldNameTranslator classesFieldNameTranslator) throws JSONException {
        String errorText = getErrorText(throwable);
        if (errorText != null) {
            errorText = makeUserFriendlyError(errorText, classesFieldNameTranslator);
        } else {
            ErrorMessage incorrectlyParsedErrorMessage = getInCorrectlyParsedErrorMessage(throwable);
            errorText = incorrectlyParsedErrorMessage.getParsedError();
        }
        return errorText;
    }

    /**
     * Example: {"field1":["required"]}, with the translator mapping field1 to Title, gives "Title
     * - required" plus a newline, because brackets and quotes are stripped from each value.
     */
    private static String makeUserFriendlyError(String errorText, ClassesFieldNameTranslator classesFieldNameTranslator) throws JSONException {
        JSONObject jsonMessage = new JSONObject(errorText);
        String errorMessage = "";

        // Lines follow the key order of the JSONObject iterator, one line per field.
        for (Iterator<String> jsonIterator = jsonMessage.keys(); jsonIterator.hasNext(); ) {
            String translitName = jsonIterator.next();
            errorMessage += classesFieldNameTranslator.getFieldNameByTranslit(mContext, translitName) + " - "
                    + jsonMessage.getString(translitName).replaceAll("\\[|\\]|\"|\",", "")
                    + "\n";
        }

        return errorMessage;
    }


    /**
     * Formats the throwable first, which also records it with MyApp, then shows the report dialog
     * for the result.
     */
    public static void showFeedbackDialog(final Context context, Throwable e) {
        ErrorMessage errorMessage = format(e);
        showFeedbackDialog(context, errorMessage);
    }

    /**
     * Report dialog: the parsed text followed by a line naming the system information to be sent.
     * That phrase is coloured and clickable to show the detailed stack trace, and Send passes the
     * typed feedback to sendCallbackWithError.
     */
    public static void showFeedbackDialog(final Context context, final ErrorMessage errorMessage) {
        String contentString = errorMessage.getParsedError();
        String tempString = context.getString(R.string.system_information_to_send);
        contentString += "\n" + String.format(
                context.getString(R.string.also_will_be_sent), tempString);

        // Found by search after formatting, so the span covers the phrase wherever the translated
        // template puts it; if the parsed text already contains the phrase, its first occurrence
        // is used.
        int tempStringStartIndex = contentString.indexOf(tempString);

        Spannable spannableString = new SpannableString(contentString);

        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.app_default_color));
        spannableString.setSpan(foregroundColorSpan, tempStringStartIndex, tempStringStartIndex + tempString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan clickableSpan = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                new MaterialDialog.Builder(context)
                        .title(errorMessage.getParsedError())
                        .content(errorMessage.getDetailedError())
                        .positiveText(R.string.alert_ok)
                        .onPositive((dialog, which) -> dialog.dismiss()).build().show();
            }
        };

        spannableString.setSpan(clickableSpan, tempStringStartIndex, tempStringStartIndex + tempString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        MaterialDialog build = new MaterialDialog.Builder(context)
                .title(R.string.report_about_problem)
                .content(spannableString)
                .input(R.string.input_callback, 0, (dialog, input) -> {
                })
                .positiveText(R.string.send)
                .negativeText(R.string.cancel)
                .onPositive((dialog, which) -> {
                    // Missing input is sent as an empty string, and since sendCallbackWithError
                    // skips USER_FEEDBACK only for null, an empty value is still stored.
                    sendCallbackWithError((dialog.getInputEditText() != null) ? dialog.getInputEditText().getText().toString() : "", errorMessage);
                })
                .onNegative((dialog, which) -> dialog.dismiss())
                .build();

        if (build.getContentView() != null) {
            // LinkMovementMethod is what lets the ClickableSpan react to taps in the content
            // TextView.
            build.getContentView().setMovementMethod(LinkMovementMethod.getInstance());
        }

        build.show();
    }

    /**
     * "More" opens the feedback dialog with the same ErrorMessage, so format runs only once for
     * this error.
     */
    public static void showErrorDialog(Activity activity, Throwable e, String customTitle) {
        ErrorMessage errorMessage = format(e);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .title(customTitle)
                .content(errorMessage.getParsedError())
                .positiveText(R.string.alert_ok)
                .negativeText(R.string.more)
                .onPositive((dialog, which) -> dialog.dismiss())
                .onNegative((dialog, which) -> showFeedbackDialog(activity, errorMessage));

        show(builder);
    }

    /**
     * Same as the default dialog, with an extra neutral button whose text and action come from the
     * caller.
     */
    public static void showErrorDialog(
            Activity context,
            Throwable e,
            MaterialDialog.SingleButtonCallback customNeutralCallback,
            String neutralBtnText) {
        ErrorMessage errorMessage = Exc.format(e);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(context.getString(R.string.error_catched))
                .content(errorMessage.getParsedError())
                .positiveText(R.string.alert_ok)
                .negativeText(R.string.more)
                .neutralText(neutralBtnText)
                .onPositive((dialog, which) -> dialog.dismiss())
                .onNegative((dialog, which) -> Exc.showFeedbackDialog(context, errorMessage))
                .onNeutral(customNeutralCallback);

        show(builder);
    }

    /**
     * Uses the generic error title.
     */
    public static void showErrorDialog(Activity activity, Throwable e) {
        showErrorDialog(activity, e, activity.getString(R.string.error_catched));
    }

    /**
     * The caller's callback replaces the default dismiss on OK.
     */
    public static void showErrorDialog(Activity context, Throwable e, MaterialDialog.SingleButtonCallback customOkCallback) {
        ErrorMessage errorMessage = Exc.format(e);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(R.string.error_catched)
                .content(errorMessage.getParsedError())
                .positiveText(R.string.alert_ok)
                .negativeText(R.string.more)
                .onPositive(customOkCallback)
                .onNegative((dialog, which) -> Exc.showFeedbackDialog(context, errorMessage));

        show(builder);
    }

    /**
     * Formats the throwable, then hands over to the ErrorMessage overload below, which sets the
     * cancelable flag.
     */
    public static void showErrorDialog(Activity context, Throwable e, MaterialDialog.SingleButtonCallback customOkCallback, boolean cancelable) {
        ErrorMessage errorMessage = Exc.format(e);
        showErrorDialog(context, errorMessage, customOkCallback, cancelable);
    }

    public static void showErrorDialog(Activity context, ErrorMessage errorMessage, MaterialDialog.SingleButtonCallback customOkCallback, boolean cancelable) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(R.string.error_catched)
                .content(errorMessage.getParsedError())
                .positiveText(R.string.alert_ok)
                .cancelable(cancelable)
                .negativeText(R.string.more)
                .onPositive(customOkCallback)
                .onNegative((dialog, which) -> Exc.showFeedbackDialog(context, errorMessage));

        show(builder);
    }

    /**
     * For an error that has already been formatted, so format is not run again.
     */
    public static void showErrorDialog(final Activity context, ErrorMessage errorMessage, MaterialDialog.SingleButtonCallback customOkCallback) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(R.string.error_catched)
                .content(errorMessage.getParsedError())
                .positiveText(R.string.alert_ok)
                .negativeText(R.string.more)
                .onPositive(customOkCallback)
                .onNegative((dialog, which) -> Exc.showFeedbackDialog(context, errorMessage));

        show(builder);
    }

    /**
     * Shows the caller's text instead of a formatted one; only pressing "More" runs format on the
     * throwable, through showFeedbackDialog.
     */
    public static void showErrorDialog(Activity activity, String errMsg, Throwable e) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .title(R.string.error_catched)
                .content(errMsg)
                .positiveText(R.string.alert_ok)
                .negativeText(R.string.more)
                .onPositive((dialog, which) -> dialog.dismiss())
                .onNegative((dialog, which) -> showFeedbackDialog(activity, e));

        show(builder);
    }

    /**
     * Caller's text, but feedback uses the given ErrorMessage, so format is never run here.
     */
    public static void showErrorDialog(Activity activity, String errMsg, ErrorMessage errorMessage, MaterialDialog.SingleButtonCallback customOkCallback, boolean cancelable) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .title(R.string.error_catched)
                .content(errMsg)
                .cancelable(cancelable)
                .positiveText(R.string.alert_ok)
                .negativeText(R.string.more)
                .onPositive(customOkCallback)
                .onNegative((dialog, which) -> showFeedbackDialog(activity, errorMessage));

        show(builder);
    }

    /**
     * Catches BadTokenException, which Android throws when the activity's window is no longer
     * valid, so a late error dialog does not crash the app.
     */
    private static void show(MaterialDialog.Builder builder) {
        try {
            builder.show();
        } catch (android.view.WindowManager.BadTokenException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Target type for Retrofit 1's getBodyAs: the exception array of the JSON body is mapped to
     * this field.
     */
    private static class RetrofitErrorsParser {
        public String[] exception;
    }

    /**
     * Maps a field key from the server's error JSON to the name shown to the user.
     */
    public interface ClassesFieldNameTranslator {
        String getFieldNameByTranslit(Context context, String translitName);
    }
}
