/*
 * Tracks phone-login attempts for diagnostics in one shared object. Each call of sendPhoneToServer
 * builds a TimeLogPost, counts attempts for the current number and POSTs it through Rest2 on a new
 * thread. setInputDataForPatch must run before putData or saveName, because timeLogPutInputData is
 * lateinit. The PUT subscriber saves phone and name to diagnostic preferences on onNext, then
 * reports success and clears timeLogPost on completion. successLogin sends a verification whose
 * reply wipes the stored state through deInit.
 */
package ru.gs.geotasks.reportAboutProblem

import android.annotation.SuppressLint
import android.util.Log

import java.util.Calendar

import ru.gs.geotasks.MyApp
import ru.gs.geotasks.rest.retrofit2.Rest2

import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

object TimeLogManager {

    // region --------------------------------------------------------------------------- Keys SP
    val USER_PHONE_NUMBER = "USER_PHONE_NUMBER"
    val IS_DIAGNOSTICS_PROCESS = "IS_DIAGNOSTICS_PROCESS"
    val ID_FROM_POST_REQUEST = "ID_FROM_POST_REQUEST"
    /**
     * deInit removes the other keys but not this one, so the saved name outlives it.
     */
    val USER_NAME = "USER_NAME"
    // endregion

    // region -------------------------------------------------------------------------- Constants
    val MAX_ATTEMPT_LOGIN_COUNT = 2
    // endregion

    var number: Long = -1
    /**
     * Counts attempts for the current number only; it restarts when a different phone is sent.
     */
    var attemptLoginCount = 0

    var timeLogPost: TimeLogPost? = null
    /**
     * Reading it before setInputDataForPatch throws UninitializedPropertyAccessException.
     */
    lateinit var timeLogPutInputData: TimeLogPutInputData

    @SuppressLint("ApplySharedPref")
    fun deInit() {
        timeLogPost = null
        resetAttemptCount()
        val editor = MyApp.getDiagnosticPrefs().edit()
        editor.remove(USER_PHONE_NUMBER)
        editor.remove(IS_DIAGNOSTICS_PROCESS)
        editor.remove(ID_FROM_POST_REQUEST)
        // commit writes synchronously, which is why the lint warning is suppressed.
        editor.commit()
    }

    /**
     * "+79001234567" becomes 79001234567. Without a "+" the whole string is parsed, and any
     * non-digit makes toLong throw NumberFormatException.
     */
    fun sendPhoneToServer(phone: String) { sendPhoneToServer(phone.substringAfter("+").toLong())
    }

    fun sendPhoneToServer(phone: Long) {
        timeLogPost = null
        // Example: the first call for a number sets the count 0→1, and a repeat makes it 2, so
        // isTimeShowReportAboutProblemBtn turns true. A new number restarts the count at 1.
        if (phone != number) {
            number = phone
            attemptLoginCount = 0
        }
        val date = Calendar.getInstance().time.time
        val platform = Device.getInformation()
        timeLogPost = TimeLogPost(phone, platform, date)
        // Counted before the server answers, so failed requests count too.
        attemptLoginCount++
        sendData()
    }

    fun resetAttemptCount() { attemptLoginCount = 0 }
    fun isTimeShowReportAboutProblemBtn(): Boolean = attemptLoginCount >= MAX_ATTEMPT_LOGIN_COUNT
    fun setInputDataForPatch(name: String, feedbackChannel: String, comment: String) {
        timeLogPutInputData = TimeLogPutInputData(getPhoneNumber())
        timeLogPutInputData.userName = name
        timeLogPutInputData.feedbackChannel = feedbackChannel
        timeLogPutInputData.comment = comment
    }
    /**
     * The phone key decides this; -1 is the absent marker.
     */
    fun isDiagnosticsProcessPref(): Boolean = MyApp.getDiagnosticPrefs().getLong(USER_PHONE_NUMBER, -1) != -1L

    @SuppressLint("ApplySharedPref")
    fun savePhoneNumber() {
        // Does nothing once timeLogPost is null, for instance after a PUT has completed.
        timeLogPost?.let {
            MyApp.getDiagnosticPrefs().edit().putLong(USER_PHONE_NUMBER, it.phone).commit()
        }
    }

    @SuppressLint("ApplySharedPref")
    fun saveName() { MyApp.getDiagnosticPrefs().edit().putString(USER_NAME, timeLogPutInputData.userName).commit()}

    fun getPrefPhoneNumber(): Long {
        val prefNumber = MyApp.getDiagnosticPrefs().getLong(USER_PHONE_NUMBER, -1)
        Log.d("TLM PrefNumber", "${prefNumber}")
        return prefNumber
    }
    fun getPhoneNumber(): Long {
        // Returns -1 when no post is held, which then goes into timeLogPutInputData.
        val result = timeLogPost?.phone ?: -1
        Log.d("TLM Number", "${result}")
        return result
    }
    fun getName(): String = MyApp.getDiagnosticPrefs().getString(USER_NAME, "%username%")

    fun userGaveAgreement() {
        Log.d("TimeLogManager save:", "userGaveAgreement")
        savePhoneNumber()
        saveName()
    }

    // region -------------------------------------------------------------------- запросы к серверу
    fun sendData() {
        Log.d("TLM POST:", "${timeLogPost}")
        // The subscriber only logs, so the POST result never changes this object's state.
        Rest2.apiService.sendTimeLog(timeLogPost)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .cache()
                .subscribe(this.getSubscriberPost())
    }

    fun putData(callback: TimeLogSend) {
        Log.d("TLM putData", "${timeLogPutInputData}")
        Rest2.apiService.putPersonData(timeLogPutInputData)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getSubscriberPut(callback))
    }

    fun successLogin(phone: String) {
        // This local shadows the number field, which stays untouched.
        val number = phone.substringAfter("+").toLong()
        // Without observeOn, the subscriber, including deInit, runs off the main thread.
        Rest2.apiService.timeLogVerifications(
                TimeLogVerifications(
                        number,
                        Device.getInformation(),
                        Calendar.getInstance().time.time)
        )
                .subscribeOn(Schedulers.newThread())
                .subscribe(getSubscribeTimeLogVerifications())
        // Logged right after subscribing, before any reply, so the preference still holds the
        // phone.
        Log.d("TLM successLogin", "$number == ${getPrefPhoneNumber()}")
    }
    // endregion

    // region ---------------------------------------------------------------------------- Listener
    fun getSubscriberPost() : Subscriber<TimeLogPostAnswer> {
        return object : Subscriber<TimeLogPostAnswer>() {
            override fun onCompleted() { Log.d("TLM SubscriberPost: ", "onCompleted")
                unsubscribe()
            }

            override fun onError(e: Throwable?) { Log.d("TLM SubscriberPost: ", "onError ${e}")
                unsubscribe()
            }

            override fun onNext(t: TimeLogPostAnswer?) { Log.d("TLM SubscriberPost: ", "onNext ${t}") }
        }
    }

    fun getSubscriberPut(callback: TimeLogSend): Subscriber<Void> {
        return object : Subscriber<Void>() {
            override fun onCompleted() {
                Log.d("TLM SubscriberPut", "onCompleted")
                // The callback fires before timeLogPost is cleared.
                callback.onSuccess()
                timeLogPost = null
                unsubscribe()
            }

            override fun onError(e: Throwable?) {
                Log.d("TLM SubscriberPut", "onError $e")
                // A null error reaches no callback.
                e?.let { callback.onFailure(it) }
                unsubscribe()
            }

            override fun onNext(t: Void?) {
                Log.d("TLM SubscriberPut ", "onNext $t")
                // Runs before onCompleted clears timeLogPost, which savePhoneNumber needs. Saving
                // depends on an item being emitted.
                userGaveAgreement()
            }
        }
    }

    fun getSubscribeTimeLogVerifications() : Subscriber<TimeLogVerifications> {
        return object : Subscriber<TimeLogVerifications>() {
            override fun onCompleted() {
                Log.d("TLM getSubscriberVer", "onCompleted")
                unsubscribe()
            }

            override fun onError(e: Throwable?) {
                Log.d("TLM getSubscriberVer", "onError ${e}")
                unsubscribe()
            }

            override fun onNext(t: TimeLogVerifications?) {
                // Any verification reply clears the attempt count and the saved phone.
                deInit()
                Log.d("TLM getSubscriberVer", "onNext ${t}")
            }
        }
    }
    // endregion
}
