/*
 * Serializable pair of a Google account UID and email, both exposed to Gson in each direction; the
 * constructor sets both, and each setter replaces one.
 */
package it.cybenex.app.and.model.account;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class GoogleAccount implements Serializable {

	@Expose
	String googleAccountUid;

	@Expose
	String googleAccountEmail;

	/**
	 * ga becomes the UID and gae the email, in that order.
	 */
	public GoogleAccount(String ga, String gae) {
		googleAccountUid = ga;
		googleAccountEmail = gae;
	}

	public String getGoogleAccountEmail() {
		return googleAccountEmail;
	}

	public String getGoogleAccountUid() {
		return googleAccountUid;
	}

	public void setGoogleAccountEmail(String googleAccountEmail) {
		this.googleAccountEmail = googleAccountEmail;
	}

	public void setGoogleAccountUid(String googleAccountUid) {
		this.googleAccountUid = googleAccountUid;
	}

	@Override
	public String toString() {
		return "GoogleAccount{" + "googleAccountUid='" + googleAccountUid + '\''
				+ ", googleAccountEmail='" + googleAccountEmail + '\'' + '}';
	}
}
