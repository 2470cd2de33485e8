package unnamed;

import android.content.Context;
import android.provider.Settings;

/**
 * Device information.
 */
public final class u1fbe {

    private final Context context;

    public u1fbe(Context context) {
        this.context = context;
    }

    /**
     * @return The device id (Settings.Secure.ANDROID_ID).
     */
    public final String ˊ() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
