/*
 * Carries a push transaction as Gson reads it from JSON. The SerializedName annotations map the
 * snake_case keys onto the final fields, and the nested Options object holds the confirmation
 * settings. The constructor and getters only store and return values, so a key missing from the
 * JSON leaves its field null, or false and 0 inside Options.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Push transaction request, as decrypted from the transaction data.
 */
public final class AuthenticationRequest {

    @SerializedName("transaction_id")
    private final String transactionId;

    @SerializedName("message")
    private final String message;

    @SerializedName("token")
    private final String token;

    @SerializedName("options")
    private final Options options;

    public AuthenticationRequest(final String transactionId, final String message, final String token, final Options options) {
        this.transactionId = transactionId;
        this.message = message;
        this.token = token;
        this.options = options;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getMessage() {
        return message;
    }

    public String getToken() {
        return token;
    }

    public Options getOptions() {
        return options;
    }

    /**
     * How the transaction is confirmed.
     */
    public static final class Options {

        /**
         * A missing pin_required key leaves this false.
         */
        @SerializedName("pin_required")
        private final boolean pinRequired;

        /**
         * Gson leaves this at 0 when max_attempts is absent.
         */
        @SerializedName("max_attempts")
        private final int maxAttempts;

        /**
         * May be null. ConfirmationDialog.showDialog adds a details string after a blank line only
         * when that string is not null.
         */
        @SerializedName("details")
        private final String details;

        public Options(final boolean pinRequired, final int maxAttempts, final String details) {
            this.pinRequired = pinRequired;
            this.maxAttempts = maxAttempts;
            this.details = details;
        }

        public boolean isPinRequired() {
            return pinRequired;
        }

        public int getMaxAttempts() {
            return maxAttempts;
        }

        public String getDetails() {
            return details;
        }
    }
}
