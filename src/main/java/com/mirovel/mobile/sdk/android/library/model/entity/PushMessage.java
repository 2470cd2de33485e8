/*
 * Takes the transaction id from a push Bundle at construction. Bundle.getString gives null when
 * transaction_id is missing.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import android.os.Bundle;

/**
 * Push message data.
 */
public final class PushMessage {

    private final String transactionId;

    public PushMessage(final Bundle bundle) {
        this.transactionId = bundle.getString("transaction_id");
    }

    public String getTransactionId() {
        return transactionId;
    }
}
