/*
 * The email page of the tour. It checks the typed address locally and, if it passes, starts a
 * server email check as a cached Observable. The Observable and its Subscription are kept in
 * fields of this retained fragment. onCreateView subscribes again to any request still pending, so
 * a recreated view still gets the result, and onDestroyView unsubscribes the old subscriber. The
 * result, with the current text of the field, goes to the host through onEmailChecked.
 */
package ru.gs.geotasks.login.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.rest.receive.CheckEmailDTO;
import ru.gs.geotasks.rest.retrofit2.Rest2;
import ru.gs.geotasks.utils.exceptions.Exc;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class TourFragmentEmailCheck extends FragmentWithTourActivityInterAction {
    private EditText mEmailEditTextView;
    private ImageView mCheckEmailButton;
    private TextView mErrorTextView;
    private ViewSwitcher mNextStepProgressSwitcher;

    /**
     * Non-null only while a check is pending; the subscriber's callbacks set it back to null.
     */
    private Observable mObservable;
    private Subscription mSubscription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View itemView = inflater.inflate(R.layout.fragment_tour_page_email_check, container, false);

        // Runs each time the view is built, so a check started from an earlier view is picked up
        // again; cache() replays its result instead of sending a new request.
        subscribeForEmailCheckingObservable();

        mEmailEditTextView = (EditText) itemView.findViewById(R.id.email_edit_text);

        mCheckEmailButton = (ImageView) itemView.findViewById(R.id.next_step);
        mCheckEmailButton.setOnClickListener(v -> checkEmailExistenceInSystem(mEmailEditTextView.getText().toString()));

        mEmailEditTextView.setOnEditorActionListener((textView, id, keyEvent) -> {
            // IME_NULL is the action id given when Enter is pressed, so both the keyboard action
            // and Enter submit the address.
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                checkEmailExistenceInSystem(mEmailEditTextView.getText().toString());
                return true;
            } else {
                return false;
            }
        });

        mNextStepProgressSwitcher = (ViewSwitcher) itemView.findViewById(R.id.next_step_progress_view_switcher);
        mErrorTextView = (TextView) itemView.findViewById(R.id.error_text);


        mEmailEditTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears a shown validation error as soon as the user edits the address, and only
                // when an error is shown.
                if (!TextUtils.isEmpty(mErrorTextView.getText().toString())) {
                    mErrorTextView.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mEmailEditTextView.requestFocus();
        return itemView;
    }

    /**
     * Empty input shows "field required" and invalid input shows "invalid email"; in both cases
     * focus goes back to the field and no request is made. Otherwise it clears the error and
     * starts the server check.
     */
    public void checkEmailExistenceInSystem(String emailToCheck) {
        boolean cancel = false;

        // Проверка валидности email
        // todo utils
        if (TextUtils.isEmpty(emailToCheck)) {
            mErrorTextView.setText(getString(R.string.error_field_required));
            cancel = true;
        } else if (!MyApp.isEmailValid(emailToCheck)) {
            mErrorTextView.setText(getString(R.string.error_invalid_email));
            cancel = true;
        } else {
            mErrorTextView.setText("");
        }

        if (cancel) {
            // Возврат фокуса на EditText с ошибкой валидации
            mEmailEditTextView.requestFocus();
        } else {

            // The request runs on a new thread and reports on the main thread. cache() lets later
            // subscribers get the same emission without a second request.
            Observable<CheckEmailDTO> observable = Rest2.apiServiceWithoutToken
                    .checkEmail(emailToCheck)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .cache();

            // The Observable is stored before subscribing, so the subscribe step and a later view
            // recreation both find it through getObservable.
            setObservable(observable);
            subscribeForEmailCheckingObservable();

        }
    }

    /**
     * Needs the view to exist, because mEmailEditTextView is set only in onCreateView.
     */
    public void updateEmail(String email) {
        mEmailEditTextView.setText(email);
    }

    //region RX
    private void subscribeForEmailCheckingObservable() {
        Observable observable = getObservable();
        if (observable != null) {
            showProgress(true);
            Subscriber subscriber = new Subscriber<CheckEmailDTO>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    showProgress(false);
                    Exc.showErrorDialog(getActivity(), e);
                    // Clearing after an error stops the next onCreateView from subscribing again
                    // to the failed request and replaying the error.
                    clearAll();
                }

                @Override
                public void onNext(CheckEmailDTO checkEmailDTO) {
                    showProgress(false);
                    // Cleared before the host is called, so a view recreated afterwards does not
                    // deliver the same result a second time.
                    clearAll();
                    // The email passed on is read from the field when the result arrives, not the
                    // string that was sent.
                    getInterActor().onEmailChecked(checkEmailDTO, mEmailEditTextView.getText().toString());
                }
            };
            Subscription subscription = observable.subscribe(subscriber);
            setSubscription(subscription);
        }
    }
    //endregion

    public void showProgress(boolean show) {

        // The switcher has two children, 0 for the next button and 1 for the progress indicator,
        // and showNext toggles between them. The guards stop a repeated call from flipping it
        // back: with child 0 shown, show(true) moves to 1, and a second show(true) does nothing.
        if (show) {
            if(mNextStepProgressSwitcher.getDisplayedChild() != 1){
                mNextStepProgressSwitcher.showNext();
            }
        } else {
            if(mNextStepProgressSwitcher.getDisplayedChild() != 0){
                mNextStepProgressSwitcher.showNext();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Only the subscriber bound to the old views is dropped. mObservable is kept, so the next
        // onCreateView can subscribe to the cached request again.
        Subscription subscription = getSubscription();
        if(subscription != null){
            subscription.unsubscribe();
        }
        super.onDestroyView();
    }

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

    public void clearAll(){
        mObservable = null;
        mSubscription = null;
    }
}
