/*
 * Builds one string of device details, separated by semicolons: the model, the Android release
 * plus a version constant name, and the serial.
 */
package ru.gs.geotasks.reportAboutProblem

import android.os.Build

class Device {

    companion object {
        fun getInformation(): String {
            return getModel() + ";" + getAndroidVersion() + ";" + getSerial()
        }

        fun getModel(): String {
            return Build.MODEL
        }

        fun getAndroidVersion(): String {
            var fields = Build.VERSION_CODES::class.java.fields
            // The name is that of the VERSION_CODES field found at the index equal to the running
            // SDK level.
            var codeName = fields[Build.VERSION.SDK_INT].name
            var sdkInt = Build.VERSION.RELEASE
            return sdkInt + " " + codeName
        }

        fun getSerial(): String {
            return Build.SERIAL
        }
    }
}
