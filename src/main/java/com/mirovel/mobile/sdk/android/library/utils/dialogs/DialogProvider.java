/*
 * Keeps one lazily created DialogProvider, which owns a single instance of each dialog class and
 * the Context they are built on. Each dialog gets this provider in its constructor and reads
 * context only when it shows. So setContext must be called before any dialog opens, and a later
 * setContext switches all of them. PIN dialogs go through showPinDialog, which turns the typed
 * digits into a char array for the callback.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.widget.EditText;

/**
 * Hands out the dialogs of the flows, shown on the Context that the client sets.
 */
public final class DialogProvider {

    /**
     * Set on the first getInstance call and returned by every later call.
     */
    private static DialogProvider instance;

    /**
     * Package-private so that the dialog classes read it directly. It is null until setContext is
     * called.
     */
    Context context;

    private final ConfirmationDialog confirmationDialog = new ConfirmationDialog(this);
    private final ConfirmationWithPinDialogBase confirmationWithPinDialog = new ConfirmationWithPinDialogBase(this);
    private final MirovelCurrentPinDialog currentPinDialog = new MirovelCurrentPinDialog(this);
    private final MirovelCreatePinDialog createPinDialog = new MirovelCreatePinDialog(this);

    public static DialogProvider getInstance() {
        if (instance == null) {
            instance = new DialogProvider();
        }
        return instance;
    }

    public void setContext(final Context context) {
        this.context = context;
    }

    public ConfirmationDialog getConfirmationDialog() {
        return confirmationDialog;
    }

    public ConfirmationWithPinDialogBase getConfirmationWithPinDialog() {
        return confirmationWithPinDialog;
    }

    public MirovelCurrentPinDialog getMirovelCurrentPinDialog() {
        return currentPinDialog;
    }

    public MirovelCreatePinDialog getMirovelCreatePinDialog() {
        return createPinDialog;
    }

    /**
     * The callback shape that showPinDialog takes. The dialog classes adapt their own callbacks to
     * it with method references.
     */
    interface PinEntered {
        void onPin(char[] pin);
    }

    // Shows the message above a PIN field (id android.R.id.edit); a null onCancel shows no cancel button.
    void showPinDialog(final CharSequence message, final PinEntered onPin, final Runnable onCancel) {
        // A new field is made on each call, so each dialog starts empty.
        final EditText pinField = new EditText(context);
        pinField.setId(android.R.id.edit);
        // Accepts digits only, and masks them as they are typed.
        pinField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setView(pinField)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    final Editable text = pinField.getText();
                    // Copies the text into a char array sized to its length, so "1234" gives four
                    // chars. An empty field gives a zero-length array, which is still passed on.
                    final char[] pin = new char[text.length()];
                    text.getChars(0, text.length(), pin, 0);
                    onPin.onPin(pin);
                });
        if (onCancel != null) {
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> onCancel.run());
        }
        builder.show();
    }
}
