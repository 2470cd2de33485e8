package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import com.mirovel.mobile.sdk.android.library.R;

/**
 * Asks the user to accept a request by entering the PIN, showing the attempts used so far.
 */
public class ConfirmationWithPinDialogBase {

    public interface Callback {
        void pinEntered(char[] pin);

        void cancelled();
    }

    private final DialogProvider provider;

    ConfirmationWithPinDialogBase(final DialogProvider provider) {
        this.provider = provider;
    }

    public void showDialog(final String message, final int attempts, final int maxAttempts, final Callback callback) {
        provider.showPinDialog(message + "\n\n" + provider.context.getString(R.string.mirovel_pin_attempts, attempts, maxAttempts),
                callback::pinEntered, callback::cancelled);
    }
}
