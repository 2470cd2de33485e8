/*
 * Carries a registration challenge that Gson fills from the identifier, question and counter keys.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Registration challenge: identifier, question and, when the server sets it, the counter.
 */
public final class RegistrationChallenge {

    @SerializedName("identifier")
    private final String identifier;

    @SerializedName("question")
    private final String question;

    /**
     * A boxed Long, so an absent counter key stays null rather than 0. Readers must check for null
     * before unboxing it.
     */
    @SerializedName("counter")
    private final Long counter;

    public RegistrationChallenge(final String identifier, final String question, final Long counter) {
        this.identifier = identifier;
        this.question = question;
        this.counter = counter;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getQuestion() {
        return question;
    }

    public Long getCounter() {
        return counter;
    }
}
