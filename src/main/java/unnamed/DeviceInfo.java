/*
 * Reads the ANDROID_ID secure setting through the Context given at construction, each time
 * getDeviceId is called.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;

/**
 * Device information.
 */
public final class DeviceInfo {

    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    /**
     * @return The device id (Settings.Secure.ANDROID_ID).
     */
    public final String getDeviceId() {
        // Returns whatever the settings provider holds for ANDROID_ID, which may be null.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
