package com.mirovel.mobile.sdk.android.library.model;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the steps of the authorization flows on the main thread.
 */
public final class MainThreadExecutor {

    private final Handler mainThread = new Handler(Looper.getMainLooper());

    public MainThreadExecutor(final MirovelClientConfigModel config, final ClientManager clientManager) {
    }

    public final void execute(final Runnable step) {
        mainThread.post(step);
    }

    // The new-PIN check asks again through the main thread.
    public final Handler getHandler() {
        return mainThread;
    }
}
