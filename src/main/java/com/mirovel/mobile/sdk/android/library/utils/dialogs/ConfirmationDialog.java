/*
 * Shows an accept or deny AlertDialog on the Context held by the owning DialogProvider and reports
 * the user's choice through one of the two Callback methods.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import android.app.AlertDialog;

import com.mirovel.mobile.sdk.android.library.R;

/**
 * Asks the user to accept or deny a request.
 */
public final class ConfirmationDialog {

    public interface Callback {
        void confirmed();

        void denied();
    }

    private final DialogProvider provider;

    /**
     * Package-private, so instances come from DialogProvider, which passes itself in.
     */
    ConfirmationDialog(final DialogProvider provider) {
        this.provider = provider;
    }

    public void showDialog(final String message, final String details, final Callback callback) {
        // Reads provider.context at show time, so DialogProvider.setContext must already have run.
        // The details follow the message after a blank line only when they are not null.
        new AlertDialog.Builder(provider.context)
                .setTitle(R.string.mirovel_confirm_title)
                .setMessage(details == null ? message : message + "\n\n" + details)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> callback.confirmed())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> callback.denied())
                .show();
    }
}
