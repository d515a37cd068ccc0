// Stand-in for CrashlyticsCore (not served by any registry): writes messages, keys and exceptions to the log unless disabled.
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {
    private static final String TAG = "Crashlytics";
    private final boolean disabled;

    CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Crashlytics adds this message only to the log sent with a crash report, not to logcat; this
     * stub writes it to logcat instead.
     */
    public void log(String message) {
        if (!disabled) {
            Log.i(TAG, message);
        }
    }

    public void logException(Throwable throwable) {
        if (!disabled) {
            Log.w(TAG, "non-fatal exception", throwable);
        }
    }

    /**
     * Crashlytics keeps the latest value of each key to attach to crash reports; this stub only
     * logs each call and keeps nothing.
     */
    public void setString(String key, String value) {
        if (!disabled) {
            Log.i(TAG, key + " = " + value);
        }
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
