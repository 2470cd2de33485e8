/*
 * Asks for the current PIN through DialogProvider.showPinDialog, passing the callback's pinEntered
 * for OK and cancelled for Cancel. The prompt string is resolved from provider.context when
 * getCurrentPin runs.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import com.mirovel.mobile.sdk.android.library.R;

/**
 * Asks the user for the current PIN.
 */
public final class MirovelCurrentPinDialog {

    public interface Callback {
        void pinEntered(char[] pin);

        void cancelled();
    }

    private final DialogProvider provider;

    MirovelCurrentPinDialog(final DialogProvider provider) {
        this.provider = provider;
    }

    public void getCurrentPin(final Callback callback) {
        provider.showPinDialog(provider.context.getString(R.string.mirovel_current_pin), callback::pinEntered, callback::cancelled);
    }
}
