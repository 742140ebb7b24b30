package com.valrorio.meridian.locationsharing;

/**
 * The location-sharing client of the current app: its signed-in sharing user.
 */
public class LocationSharing {
	private static final LocationSharing SHARED = new LocationSharing();

	private User currentUser;

	public static LocationSharing shared() {
		return SHARED;
	}

	public User getCurrentUser() {
		return currentUser;
	}

	/** Null signs the sharing user out. */
	public void setCurrentUser(User currentUser) {
		this.currentUser = currentUser;
	}
}
