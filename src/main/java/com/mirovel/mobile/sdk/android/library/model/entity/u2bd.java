package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Registration challenge: identifier, question and, when the server sets it, the counter.
 */
public final class u2bd {

    @SerializedName("identifier")
    private final String identifier;

    @SerializedName("question")
    private final String question;

    @SerializedName("counter")
    private final Long counter;

    public u2bd(final String identifier, final String question, final Long counter) {
        this.identifier = identifier;
        this.question = question;
        this.counter = counter;
    }

    public String ˊ() {
        return identifier;
    }

    public String ˋ() {
        return question;
    }

    public Long ˎ() {
        return counter;
    }
}
