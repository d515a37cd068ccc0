/*
 * Displays one notification, passed as a serializable extra under NOTIFICATION, as a web page from
 * the server and marks it read. When the page finishes loading and the notification is still
 * unread, a setIsRead call with MyNotificationPatch(true) is queued; a successful reply carries
 * the new unread count, which goes to the menu label. The OK button closes the screen. Setup runs
 * inside a try block, so a failing step leaves only the plain layout on screen.
 */
package ru.gs.geotasks.notifications

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import ru.gs.geotasks.MyApp
import ru.gs.geotasks.R
import ru.gs.geotasks.rest.ServerFactory
import ru.gs.geotasks.rest.receive.MyNotification
import ru.gs.geotasks.rest.receive.MyNotificationPatch
import ru.gs.geotasks.rest.receive.PatchMyNotificationAnswer
import ru.gs.geotasks.rest.retrofit2.Rest2

class ShowNotificationActivity : Activity() {

    var notification: MyNotification? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_show_notification)

        try {
            notification = getNotificationFromIntent()

            if (notification != null) {

                findViewById<WebView>(R.id.notification_web_view)
                        .apply{
                            webViewClient = object : WebViewClient(){
                                override fun onPageFinished(view: WebView, url: String) {
                                    super.onPageFinished(view, url)
                                    val notificationId = notification?.id

                                    // A missing notification counts as read, so no request is
                                    // sent.
                                    val isRead = notification?.isRead ?: true
                                    if(notificationId != null
                                            && !isRead) {
                                        Rest2.apiService.setIsRead(MyApp.getAccount().id, notificationId, MyNotificationPatch(true))
                                                .enqueue(object : Callback<PatchMyNotificationAnswer>{

                                                    override fun onFailure(call: Call<PatchMyNotificationAnswer>?, t: Throwable?) {
                                                        TODO("not implemented")
                                                    }

                                                    override fun onResponse(call: Call<PatchMyNotificationAnswer>?, response: Response<PatchMyNotificationAnswer>?) {
                                                        if(response != null && response.isSuccessful){
                                                            // The server's own unread total replaces the label
                                                            // value instead of a local decrement.
                                                            val countNotReadedNotifications = response.body().notificationsCount
                                                            saveCountNotifications(countNotReadedNotifications)
                                                        }

                                                        // Set after any response, successful or not, so
                                                        // later onPageFinished calls for this page skip the
                                                        // request.
                                                        notification?.isRead = true
                                                    }
                                                })
                                    }
                                }
                            }

                            // The notification's url is appended to the server base from
                            // ServerFactory, so url is treated as a path relative to that base.
                            loadUrl(ServerFactory.getFullServerUrl() + notification?.url)
                        }

                findViewById<Button>(R.id.ok_btn)
                        .setOnClickListener {
                            finish()
                        }
            }
        }catch(e: Exception){
        }
    }

    /**
     * Also stores the result in the notification field; an extra of another type makes the cast
     * throw, and the try block in onCreate catches that.
     */
    fun getNotificationFromIntent() : MyNotification?{
        val myNotificationSerializable = intent.getSerializableExtra(NOTIFICATION)
        if(myNotificationSerializable != null){
            notification = myNotificationSerializable as MyNotification
            return notification
        }
        return null
    }

    companion object {
        /**
         * Extra key shared with NotificationsFragment, which puts the tapped notification under
         * it.
         */
        const val  NOTIFICATION = "notification_object"
    }
}
