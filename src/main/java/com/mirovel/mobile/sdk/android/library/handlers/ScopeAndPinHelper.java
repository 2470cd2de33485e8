package com.mirovel.mobile.sdk.android.library.handlers;

import android.os.Handler;
import android.text.TextUtils;

import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCreatePinDialog;

/**
 * Scope parameter, and the check of a new PIN: at least four digits, and nothing else.
 */
public final class ScopeAndPinHelper {

    private static final int MIN_PIN_LENGTH = 4;

    private final Handler mainThread;

    public ScopeAndPinHelper(final Handler mainThread) {
        this.mainThread = mainThread;
    }

    // The scopes separated by spaces, as OAuth sends them.
    public static String joinScopes(final String[] scopes) {
        return TextUtils.join(" ", scopes);
    }

    // True for a valid PIN; otherwise the dialog asks again and false is returned.
    public boolean checkNewPin(final char[] pin, final MirovelCreatePinDialog createPinDialog) {
        boolean valid = pin.length >= MIN_PIN_LENGTH;
        for (final char c : pin) {
            valid &= Character.isDigit(c);
        }
        if (!valid) {
            mainThread.post(createPinDialog::askAgain);
        }
        return valid;
    }
}
