package com.valrorio.meridian.locationsharing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.valrorio.meridian.editor.EditorKey;

import java.io.Serializable;
import java.util.Objects;

/**
 * A sharing user who is friends with the signed-in one, with the last location they posted. Two
 * friends are equal when their keys are.
 */
public class Friend implements Serializable {
	private final String key;
	private final String fullName;
	private final String photoUrl;
	private final boolean sharing;
	private FriendLocation location;

	Friend(String key, String fullName, String photoUrl, boolean sharing, FriendLocation location) {
		this.key = key;
		this.fullName = fullName;
		this.photoUrl = photoUrl;
		this.sharing = sharing;
		this.location = location;
	}

	public String getKey() {
		return key;
	}

	public String getFullName() {
		return fullName;
	}

	/** Null when the friend has no photo. */
	public String getPhotoUrl() {
		return photoUrl;
	}

	/** Null when the friend has never posted a location. */
	public FriendLocation getLocation() {
		return location;
	}

	public void setLocation(FriendLocation location) {
		this.location = location;
	}

	/** True when the friend is posting location updates and was last seen on the given map. */
	public boolean isInSameMapAndSharing(EditorKey mapKey) {
		// All four must hold, so a friend who stopped sharing, has no location yet, or was last
		// seen on another map gives false. A null mapKey always gives false.
		return sharing && location != null && mapKey != null && mapKey.equals(location.getMapKey());
	}

	/** A w x h bitmap: a circle filled with color, with the friend's initials in white text of textSize px. */
	public Bitmap getInitialsBitmap(int width, int height, int textSize, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
		paint.setColor(Color.WHITE);
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);
		// With Align.CENTER the x is the middle of the text. Ascent is negative, so subtracting
		// half of ascent plus descent moves the baseline below the centre. With ascent -28 and
		// descent 8, the baseline sits 10 px below the centre and the glyphs end up vertically
		// centred.
		canvas.drawText(initials(), width / 2f, height / 2f - (paint.ascent() + paint.descent()) / 2, paint);
		return bitmap;
	}

	/** The first letters of the first and last words of the name: "Ada King Lovelace" gives "AL". */
	String initials() {
		// A null name gives no words and empty initials. Trimming first keeps leading spaces from
		// making an empty first word, and a blank name yields [""], which the check below skips.
		String[] words = fullName == null ? new String[0] : fullName.trim().split("\\s+");
		StringBuilder initials = new StringBuilder();
		if (words.length > 0 && !words[0].isEmpty()) {
			// Code points keep a letter outside the BMP whole instead of taking half of a
			// surrogate pair.
			initials.appendCodePoint(words[0].codePointAt(0));
		}
		// A one-word name gives a single initial.
		if (words.length > 1) {
			initials.appendCodePoint(words[words.length - 1].codePointAt(0));
		}
		return initials.toString().toUpperCase();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Friend && Objects.equals(key, ((Friend) o).key);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(key);
	}
}
