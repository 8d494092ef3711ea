/*
 * Bundle of a ShareDeviceLink with a user id and an ltk string, all exposed. When Gson writes it,
 * the nested share contributes only its serializable fields, so its id, users, contact and
 * usedDate are left out.
 */
package it.cybenex.app.and.model.link;

import com.google.gson.annotations.Expose;

import it.app3.android.ut.adapter.AbstractModel;

public class ShareDeviceLinkBuild extends AbstractModel {
	@Expose
	String				ltk;

	@Expose
	ShareDeviceLink		shareDeviceLink;

	/**
	 * Plain int, so an absent value reads as 0, not null.
	 */
	@Expose
	int					userId;

	public ShareDeviceLinkBuild() {

	}

	public String getLtk() {
		return ltk;
	}

	public ShareDeviceLink getShareDeviceLink() {
		return shareDeviceLink;
	}

	public int getUserId() {
		return userId;
	}

	public void setLtk(String ltk) {
		this.ltk = ltk;
	}

	public void setShareDeviceLink(ShareDeviceLink shareDeviceLink) {
		this.shareDeviceLink = shareDeviceLink;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	@Override
	public String toString() {
		return "ShareDeviceLinkBuild{" + "shareDeviceLink=" + shareDeviceLink + ", userId=" + userId + ", ltk='" + ltk + '\'' + '}';
	}
}
