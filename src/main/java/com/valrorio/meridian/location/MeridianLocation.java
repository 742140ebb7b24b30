package com.valrorio.meridian.location;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;

import java.io.Serializable;

/**
 * A position on a map: the map, the point in map coordinates, its accuracy and its age.
 */
public class MeridianLocation implements Serializable {
	private EditorKey map;
	private float x;
	private float y;
	private double accuracy;
	/**
	 * 0 until a fix is aged.
	 */
	private long ageMillis;

	public EditorKey getMapKey() {
		return map;
	}

	public void setMap(EditorKey map) {
		this.map = map;
	}

	public PointF getPoint() {
		// A new PointF on each call; changing it does not move the location.
		return new PointF(x, y);
	}

	public void setPoint(PointF point) {
		// Copies the coordinates; point must not be null.
		x = point.x;
		y = point.y;
	}

	public double getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}

	public long getAgeMillis() {
		return ageMillis;
	}

	public void setAgeMillis(long ageMillis) {
		this.ageMillis = ageMillis;
	}
}
