/*
 * The login choice page of the tour. The email and phone buttons pass to the host activity through
 * the interactor. The VK and Facebook buttons start those SDKs' login flows with the activity. A
 * long press on the logo opens ChangeServerActivity.
 */
package ru.gs.geotasks.login.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.facebook.login.LoginManager;
import com.vk.sdk.VKSdk;

import java.util.Arrays;

import ru.gs.geotasks.R;
import ru.gs.geotasks.utils.ChangeServerActivity;

public class TourFragmentLoginThroughSelection extends FragmentWithTourActivityInterAction {

    private ImageButton mLoginFacebookButton;

    private ImageButton mLoginVkButton;

    private ImageButton mLoginButton;

    private RelativeLayout mUsePhoneNumberBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View itemView = inflater.inflate(R.layout.fragment_tour_page_end, container, false);

        fillViewsForAuth(itemView);

        return itemView;
    }

    public void fillViewsForAuth(View itemView) {
        mLoginButton = (ImageButton) itemView.findViewById(R.id.email_login_btn);
        mLoginButton.setOnClickListener(view -> onEmailBtnClick());

        mLoginVkButton = (ImageButton) itemView.findViewById(R.id.vk_login_btn);
        mLoginVkButton.setOnClickListener(view -> onVkBtnClick());

        mLoginFacebookButton = (ImageButton) itemView.findViewById(R.id.fb_login_btn);
        mLoginFacebookButton.setOnClickListener(view -> onFbBtnClick());

        mUsePhoneNumberBtn = (RelativeLayout) itemView.findViewById(R.id.phone_number_button_layout);
        // Unlike the email button, the phone button calls the interactor directly, without a
        // method of its own.
        mUsePhoneNumberBtn.setOnClickListener(v -> getInterActor().onPhoneBtnClick());

        itemView.findViewById(R.id.ic_logo_iv).setOnLongClickListener(v -> {
            onLogoClick();
            // Returning true consumes the long press, so no plain click is handled after it.
            return true;  // long-click event is consumed
        });
    }

    public void onEmailBtnClick() {
        getInterActor().onEmailBtnClick();
    }

    public void onVkBtnClick() {
        // "email" and "offline" are the VK permission scopes this login asks for.
        VKSdk.login(getActivity(), "email", "offline");
    }

    public void onFbBtnClick() {
        // Facebook login asks only for the "email" read permission.
        LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("email"));
    }

    public void onLogoClick(){
        startActivity(new Intent(getActivity(), ChangeServerActivity.class));
    }
}
