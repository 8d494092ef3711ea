package it.cybenex.app.and.model;

import com.google.gson.annotations.Expose;

import it.app3.android.ut.adapter.AbstractModel;

/**
 * The cloud's answer to a request to verify a phone number by SMS: the number to text and the
 * message to send it.
 */
public class UserPhoneVerification extends AbstractModel {

    @Expose
    String replyToPhoneNumber;

    @Expose
    String replyMessage;

    public String getReplyMessage() {
        return replyMessage;
    }

    public String getReplyToPhoneNumber() {
        return replyToPhoneNumber;
    }

    @Override
    public String toString() {
        return "UserPhoneVerification{" + "replyToPhoneNumber='" + replyToPhoneNumber + '\'' + ", replyMessage='" + replyMessage + '\'' + '}';
    }
}
