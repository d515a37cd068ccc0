/*
 * Callbacks through which phone binding hands its result to the host, together with the phone
 * number.
 */
package ru.gs.geotasks.login

import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.PhoneAuthCredential

interface PhoneBindingInterActor {
    fun onCredentialWasReceived(credential: PhoneAuthCredential, phoneNumber: String)
    fun onFirebaseUserWasReceived(firebaseUser: FirebaseUser, phoneNumber: String)
    fun onJustVerificationIdWasReceived(verificationId: String, phoneNumber: String)
}
