package com.valrorio.meridian.locationsharing;

import java.io.Serializable;

/**
 * A pending invitation sent by the signed-in sharing user that no friend has accepted yet.
 */
public class Invite implements Serializable {
	private final String key;

	/**
	 * LocationSharing builds one from the "key" of each entry in the invites list.
	 */
	Invite(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
