/*
 * Serializable pair of an Apple account UID and email, both exposed to Gson in each direction; the
 * constructor sets both, and each setter replaces one.
 */
package it.cybenex.app.and.model.account;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class AppleAccount implements Serializable {

	@Expose
	String appleAccountUid;

	@Expose
	String appleAccountEmail;

	public AppleAccount(String appleAccountUid, String appleAccountEmail) {
		this.appleAccountUid = appleAccountUid;
		this.appleAccountEmail = appleAccountEmail;
	}

	public String getAppleAccountEmail() {
		return appleAccountEmail;
	}

	public String getAppleAccountUid() {
		return appleAccountUid;
	}

	public void setAppleAccountEmail(String appleAccountEmail) {
		this.appleAccountEmail = appleAccountEmail;
	}

	public void setAppleAccountUid(String appleAccountUid) {
		this.appleAccountUid = appleAccountUid;
	}

	/**
	 * Both values are wrapped in quotes, so a null field prints as 'null' inside them.
	 */
	@Override
	public String toString() {
		return "AppleAccount{" + "appleAccountUid='" + appleAccountUid + '\''
				+ ", appleAccountEmail='" + appleAccountEmail + '\'' + '}';
	}

}
