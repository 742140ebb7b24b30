/*
 * Holds one sharing account's key, full name, password and photo URL as plain mutable fields, each
 * null until set; Serializable lets the account be stored or passed as one object.
 */
package com.valrorio.meridian.locationsharing;

import java.io.Serializable;

/**
 * A location-sharing account: its key and password are the credentials for the sharing server.
 */
public class User implements Serializable {
	private String key;
	private String fullName;
	/**
	 * The password goes with the key as the sharing client's HTTP Basic credentials.
	 */
	private String password;
	private String photoURL;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPhotoURL() {
		return photoURL;
	}

	public void setPhotoURL(String photoURL) {
		this.photoURL = photoURL;
	}
}
