package com.mirovel.mobile.sdk.android.library.model;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the steps of the authorization flows on the main thread.
 */
public final class u2ca {

    private final Handler mainThread = new Handler(Looper.getMainLooper());

    public u2ca(final MirovelClientConfigModel config, final ClientManager clientManager) {
    }

    public final void ˊ(final Runnable step) {
        mainThread.post(step);
    }

    // The new-PIN check asks again through the main thread.
    public final Handler ˊ() {
        return mainThread;
    }
}
