// Stand-in for the Crashlytics kit (not served by any registry): reports go to its CrashlyticsCore, which writes them to the log.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public final CrashlyticsCore core;

    Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    /**
     * The kit registered with Fabric.with; an enabled one when the app has registered none.
     */
    public static Crashlytics getInstance() {
        Crashlytics kit = Fabric.getKit(Crashlytics.class);
        return kit != null ? kit : new Builder().build();
    }

    public static void logException(Throwable throwable) {
        // With no kit registered, this stub logs through a fresh enabled core. Crashlytics instead
        // throws IllegalStateException until Fabric.with has run.
        getInstance().core.logException(throwable);
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
        }
    }
}
