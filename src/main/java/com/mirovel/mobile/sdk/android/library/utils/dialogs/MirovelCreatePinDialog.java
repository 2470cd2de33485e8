package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import com.mirovel.mobile.sdk.android.library.R;

/**
 * Asks the user to choose a new PIN; askAgain repeats the question after a PIN was refused.
 */
public final class MirovelCreatePinDialog {

    public interface Callback {
        void pinCreated(char[] pin);
    }

    private final DialogProvider provider;

    private Callback callback;

    MirovelCreatePinDialog(final DialogProvider provider) {
        this.provider = provider;
    }

    public void createPin(final Callback callback) {
        this.callback = callback;
        provider.showPinDialog(provider.context.getString(R.string.mirovel_create_pin), callback::pinCreated, null);
    }

    public void askAgain() {
        provider.showPinDialog(provider.context.getString(R.string.mirovel_pin_invalid), callback::pinCreated, null);
    }
}
