package com.mirovel.mobile.sdk.android.library.model.entity;

import android.os.Bundle;

/**
 * Push message data.
 */
public final class aux {

    private final String transactionId;

    public aux(final Bundle bundle) {
        this.transactionId = bundle.getString("transaction_id");
    }

    public String ˊ() {
        return transactionId;
    }
}
