/*
 * Callbacks that the tour's login fragments make on their host activity: email check result,
 * authorization, and the email and phone buttons.
 */
package ru.gs.geotasks.login;

import ru.gs.geotasks.rest.receive.CheckEmailDTO;
import ru.gs.geotasks.rest.receive.JAuthTokenData;

public interface TourActivityInterActor extends PhoneBindingInterActor{
    void onEmailChecked(CheckEmailDTO checkEmailDTO, String email);

    void onAuthorized(JAuthTokenData tokenDto);

    void onEmailBtnClick();

    void onPhoneBtnClick();
}
