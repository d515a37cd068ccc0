// Stand-in for Fabric (not served by any registry): keeps the kits the app registers and hands them out.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Fabric {
    private static final List<Kit> kits = new ArrayList<>();

    public static synchronized void with(Context context, Kit... newKits) {
        // This only stores the kits, whereas Fabric also starts them and returns its instance.
        for (Kit kit : newKits) {
            kits.add(kit);
        }
    }

    /**
     * The last registered kit of the class, or null when none was registered.
     */
    public static synchronized <T extends Kit> T getKit(Class<T> kitClass) {
        for (int i = kits.size() - 1; i >= 0; i--) {
            if (kitClass.isInstance(kits.get(i))) {
                return kitClass.cast(kits.get(i));
            }
        }
        return null;
    }
}
