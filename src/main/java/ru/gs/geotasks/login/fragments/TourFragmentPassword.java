/*
 * The password page, used both to sign in an existing user and to register a new one;
 * mExistsInSystem picks the mode. The mode comes from the newInstance arguments and can be
 * switched later by updateData. Either mode sends the same registerAndAuth request as a cached
 * Observable held in this retained fragment, and onCreateView subscribes to it again after the
 * view is recreated. Sign-in accepts passwords longer than four characters, while registration
 * needs at least MIN_PASSWORD_LENGTH. On success the token goes to the host through onAuthorized
 * and a metric is sent.
 */
package ru.gs.geotasks.login.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import ru.gs.geotasks.R;
import ru.gs.geotasks.rest.receive.JAuthTokenData;
import ru.gs.geotasks.rest.retrofit2.Rest2;
import ru.gs.geotasks.rest.send.AuthData;
import ru.gs.geotasks.utils.FabricManager;
import ru.gs.geotasks.utils.exceptions.Exc;
import ru.gs.geotasks.welcome.RestorePasswordActivity;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class TourFragmentPassword extends FragmentWithTourActivityInterAction {

    public static final String KEY_EMAIL = "KEY_EMAIL";
    public static final String KEY_NAME = "KEY_NAME";
    /**
     * Argument key for the mode: true for sign-in of a known user, false for registration.
     */
    public static final String KEY_USER_EXISTS_IN_SYSTEM = "KEY_USER_EXISTS_IN_SYSTEM";
    /**
     * Minimum length for a new password; the sign-in check only needs more than four characters.
     */
    private final int MIN_PASSWORD_LENGTH = 8;
    private EditText mPasswordEditTextView;
    private TextView mErrorTextView;
    private TextView mWelcomeTextView;
    private TextView mRestorePasswordTextView;
    /**
     * Current state of the visibility toggle; showPassword keeps it in step with the input type.
     */
    private boolean mPasswordShowed;
    private ViewSwitcher mNextStepProgressViewSwitcher;
    private ImageView mSignInButton;
    private ImageButton mPwdVisibilityBtn;

    private Observable mObservable;
    private Subscription mSubscription;

    private String mEmail;
    private String mName;
    /**
     * Drives the restore-password link, the hint, the welcome text and which validation runs.
     */
    private Boolean mExistsInSystem;

    /**
     * Registration mode: there is no name, and the mode flag is false.
     */
    public static TourFragmentPassword newInstance(String email) {
        TourFragmentPassword fragment = new TourFragmentPassword();
        Bundle args = new Bundle();
        args.putString(KEY_EMAIL, email);
        args.putBoolean(KEY_USER_EXISTS_IN_SYSTEM, false);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sign-in mode: the name fills the welcome-back text.
     */
    public static TourFragmentPassword newInstance(String email, String name) {
        TourFragmentPassword fragment = new TourFragmentPassword();
        Bundle args = new Bundle();
        args.putString(KEY_EMAIL, email);
        args.putString(KEY_NAME, name);
        args.putBoolean(KEY_USER_EXISTS_IN_SYSTEM, true);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Read only here, once, because the instance is retained; updateData replaces these values
        // later without touching the arguments.
        mEmail = getArguments().getString(KEY_EMAIL);
        mName = getArguments().getString(KEY_NAME);
        mExistsInSystem = getArguments().getBoolean(KEY_USER_EXISTS_IN_SYSTEM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View itemView = inflater.inflate(R.layout.fragment_tour_page_password, container, false);

        mWelcomeTextView = (TextView) itemView.findViewById(R.id.welcome_text);
        mPasswordEditTextView = (EditText) itemView.findViewById(R.id.password);
        mRestorePasswordTextView = (TextView) itemView.findViewById(R.id.restore_password);
        mErrorTextView = (TextView) itemView.findViewById(R.id.error_text);
        mNextStepProgressViewSwitcher = (ViewSwitcher) itemView.findViewById(R.id.next_step_progress_view_switcher);
        mSignInButton = (ImageView) itemView.findViewById(R.id.next_step);
        mPwdVisibilityBtn = (ImageButton) itemView.findViewById(R.id.password_visibility_btn);

        configureView();

        // Subscribes again to a request started from an earlier view, so a cached result is still
        // delivered.
        subscribeForObservable();

        return itemView;
    }

    /**
     * Sets up the mode-dependent parts of the page and resets the text and error. It runs from
     * onCreateView and again from each updateData, so every view field must already be assigned.
     */
    public void configureView() {

        if (mExistsInSystem) {
            mRestorePasswordTextView.setVisibility(View.VISIBLE);
            mRestorePasswordTextView.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), RestorePasswordActivity.class);
                startActivity(intent);
            });
        } else {
            mRestorePasswordTextView.setVisibility(View.GONE);
        }

        mSignInButton.setOnClickListener(view -> nextStepAfterPasswordEntering());

        // The hint asks for the existing password when signing in and for a new one when
        // registering.
        mPasswordEditTextView.setHint(mExistsInSystem ? getString(R.string.enter_password) : getString(R.string.create_password));

        mPasswordEditTextView.setOnEditorActionListener((textView, id, keyEvent) -> {
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                nextStepAfterPasswordEntering();
                return true;
            } else {
                return false;
            }
        });

        mPasswordEditTextView.setText("");
        mErrorTextView.setText("");
        // The welcome-back string is formatted with mName; the new-user string takes no arguments.
        mWelcomeTextView.setText(mExistsInSystem ? String.format(getString(R.string.welcome_back), mName) : String.format(getString(R.string.welcome_new_user)));

        showPassword(false); // default
        // Each tap inverts the current state, so the button toggles between hidden and shown.
        mPwdVisibilityBtn.setOnClickListener(v -> showPassword(!mPasswordShowed));

        mPasswordEditTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(mErrorTextView.getText().toString())) {
                    mErrorTextView.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mPasswordEditTextView.requestFocus();
    }

    /**
     * Text class with the password variation masks the characters, and plain text class shows
     * them. The icon is updated to match. The cursor is then put after the last character, since
     * changing the input type can move it.
     */
    protected void showPassword(boolean show) {
        if (!show) {
            mPasswordEditTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mPwdVisibilityBtn.setImageResource(R.drawable.ic_visibility_off_white_24px);
            mPasswordShowed = false;
        } else {
            mPasswordEditTextView.setInputType(InputType.TYPE_CLASS_TEXT);
            mPwdVisibilityBtn.setImageResource(R.drawable.ic_visibility_white_24px);
            mPasswordShowed = true;
        }
        mPasswordEditTextView.setSelection(mPasswordEditTextView.getText().length());
    }

    /**
     * Existing users go through the sign-in checks and new users through the length rule; both end
     * in doRegisterOrAuth.
     */
    private void nextStepAfterPasswordEntering() {

        if (mExistsInSystem) {// Check valid password and auth
            checkEnteredDataForAuth();
        } else {// Register
            checkEnteredDataForRegister();
        }
    }

    /**
     * Empty input gives "field required". Four characters or fewer gives "invalid password":
     * "abcd" fails and "abcde" passes. On failure focus returns to the field; otherwise the
     * keyboard is hidden and the request starts.
     */
    public void checkEnteredDataForAuth() {

        // Сброс предыдущих ошибок (ошибок EditText'ов)
        mErrorTextView.setText("");

        // Сохранение EditText'ов
        String password = mPasswordEditTextView.getText().toString();

        boolean cancel = false;

        // Проверка валидности пароля
        if (TextUtils.isEmpty(password)) {
            mErrorTextView.setText(getString(R.string.error_field_required));
            cancel = true;
        } else if (!isPasswordValid(password)) {
            mErrorTextView.setText(getString(R.string.error_invalid_password));
            cancel = true;
        }

        // Если указано что-то неверно - возврат на EditText
        if (cancel) {
            mPasswordEditTextView.requestFocus();
        } else {
            // Сокрытие клавиатуры
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mPasswordEditTextView.getWindowToken(), 0);

            // процесс аутентификации
            doRegisterOrAuth();
        }

    }

    /**
     * Only the length is checked, so empty input also fails here with the minimum-length message:
     * 7 characters are rejected and 8 are accepted.
     */
    public void checkEnteredDataForRegister() {
        if (isPasswordSizeNormal()) {
            doRegisterOrAuth();
        }
    }

    private void doRegisterOrAuth() {
        // The password is trimmed only for sending, while both checks count the untrimmed text.
        // For example, "  abc  " has 7 characters and passes the sign-in check, but "abc" is sent.
        Observable<JAuthTokenData> observable = Rest2.apiServiceWithoutToken
                .registerAndAuth(new AuthData(mEmail, mPasswordEditTextView.getText().toString().trim())).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .cache();
        setObservable(observable);

        subscribeForObservable();
    }

    private void subscribeForObservable() {
        Observable observable = getObservable();
        // Nothing is done unless a request is pending, that is, set by doRegisterOrAuth and not
        // yet cleared by a callback.
        if (observable != null) {
            Subscriber subscriber = subscribeForRegisterAndAuth();
            if (subscriber != null) {
                showProgress(true);
                Subscription subscription = observable.subscribe(subscriber);
                setSubscription(subscription);
            }
        }
    }

    private Subscriber subscribeForRegisterAndAuth() {

        return new Subscriber<JAuthTokenData>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // Cleared first, so a later onCreateView does not subscribe again and repeat the
                // error.
                clearAll();
                FabricManager.sendMetric("Login through email", "success", String.valueOf(false));
                // The dialog shows the server error parsed from the throwable by Exc.format.
                Exc.showErrorDialog(getActivity(), getErrorText(e), e);
                showProgress(false);
            }

            @Override
            public void onNext(JAuthTokenData tokenDto) {
                // The progress stays shown on success, because the host takes over through
                // onAuthorized.
                clearAll();
                FabricManager.sendMetric("Login through email", "success", String.valueOf(true));
                getInterActor().onAuthorized(tokenDto);
            }
        };
    }

    private String getErrorText(Throwable e) {
        return Exc.format(e).getParsedError();
    }

    private boolean isPasswordValid(String password) {
        // Strictly more than four characters.
        return password.length() > 4;
    }

    private boolean isPasswordSizeNormal() {
        if (mPasswordEditTextView.getText().toString().length() < MIN_PASSWORD_LENGTH) {
            mErrorTextView.setText(getString(R.string.min_password_length));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Shows child 1, the progress indicator, while working and child 0, the next button,
     * otherwise, toggling only when the shown child differs. It also locks the password field and
     * restore link while a request runs.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show) {
        // Анимация прогресс-бара входа

        if (mNextStepProgressViewSwitcher.getDisplayedChild() != (show ? 1 : 0)) {
            mNextStepProgressViewSwitcher.showNext();
        }

        mRestorePasswordTextView.setEnabled(!show);
        mPasswordEditTextView.setEnabled(!show);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the subscription is dropped; the cached Observable stays, so the next view can pick
        // up the result.
        Subscription subscription = getSubscription();
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    //region rx
    public Observable getObservable() {
        return mObservable;
    }

    public void setObservable(Observable mObservable) {
        this.mObservable = mObservable;
    }

    public Subscription getSubscription() {
        return mSubscription;
    }

    public void setSubscription(Subscription mSubscription) {
        this.mSubscription = mSubscription;
    }

    public void clearAll() {
        mObservable = null;
        mSubscription = null;
    }
    //endregion

    public void updateData(String email) {
        mEmail = email;
        mName = null;
        mExistsInSystem = false;
        configureView();
    }

    /**
     * Switches to sign-in mode with the user's name and rebuilds the page; the view must already
     * exist.
     */
    public void updateData(String email, String name) {
        mEmail = email;
        mName = name;
        mExistsInSystem = true;
        configureView();
    }

}
