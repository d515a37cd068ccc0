/*
 * Sends custom analytics events through the Answers kit. Every event is tagged with the app
 * version name, or the literal empty when that name is null. When an account exists, fixed version
 * strings are also written into Crashlytics keys.
 */
package ru.gs.geotasks.utils;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

import ru.gs.geotasks.MyApp;

public class FabricManager {

    public static void sendMetric(String event, String key, String value){
        Answers.getInstance().logCustom(
                new CustomEvent(event)
                        .putCustomAttribute(key, value)
                        .putCustomAttribute("app_version",
                                MyApp.getVersionName() != null ?
                                        MyApp.getVersionName() : "empty"));
    }

    public static void sendMetric(String event){
        Answers.getInstance().logCustom(
                new CustomEvent(event)
                        .putCustomAttribute("app_version",
                                MyApp.getVersionName() != null ?
                                        MyApp.getVersionName() : "empty"));
    }

    public static void updateUserData(){
        if (MyApp.getAccount() != null){
            Crashlytics crashlyticsKit = Fabric.getKit(Crashlytics.class);
            CrashlyticsCore core = crashlyticsKit.core;
            // These values are fixed strings, not read from MyApp, and they are written only when
            // an account is signed in.
            core.setString("app_version_name", "5.3");
            core.setString("app_version_code", String.valueOf(224));
        }
    }

}
