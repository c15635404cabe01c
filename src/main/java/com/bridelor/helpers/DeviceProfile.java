/*
 * Lazily created, shared holder that reports the current screen width in pixels from the display
 * metrics of the context it is given.
 */
package com.bridelor.helpers;

import android.content.Context;

public class DeviceProfile {

    private static DeviceProfile sInstance;

    /**
     * Not synchronized, so the single instance assumes it is first reached from one thread, such
     * as the main thread.
     */
    public static DeviceProfile getInstance() {
        if (sInstance == null) {
            sInstance = new DeviceProfile();
        }
        return sInstance;
    }

    public int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
