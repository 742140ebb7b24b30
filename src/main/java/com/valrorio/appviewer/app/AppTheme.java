/*
 * Stores theme colors as the strings read from JSON and turns them into color ints each time a
 * getter is called, returning 0 when a string is empty or cannot be parsed. Most of the alias
 * getters map onto the primary color, while getAccentColor and getSecondary use the secondary
 * color and both URL getters return the logo URL.
 */
package com.valrorio.appviewer.app;

import android.graphics.Color;

import androidx.annotation.ColorInt;

import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.internal.util.Strings;

import org.json.JSONObject;

public class AppTheme {
	private static final WhitelabelLogger LOG = WhitelabelLogger.getLogger("AppTheme");

	private String primaryColor;
	private String secondaryColor;
	private String titleColor;
	private String innerStyle;
	private String outerStyle;
	private String logoUrl;
	private boolean darkMode;

	public static AppTheme fromJson(JSONObject themeJson) {
		LOG.debug("JSON for the theme: %s", themeJson);
		AppTheme appTheme = new AppTheme();
		// optString gives an empty string for a missing key, so a theme without primary_color
		// returns 0 from getPrimaryColor.
		appTheme.setPrimaryColor(themeJson.optString("primary_color"));
		appTheme.setSecondaryColor(themeJson.optString("secondary_color"));
		appTheme.setTitleColor(themeJson.optString("title_color"));
		appTheme.setInnerStyle(themeJson.optString("inner_style"));
		appTheme.setOuterStyle(themeJson.optString("outer_style"));
		appTheme.setLogoUrl(themeJson.optString("logo_url"));
		// A missing dark_mode key leaves dark mode off.
		appTheme.setDarkMode(themeJson.optBoolean("dark_mode"));

		return appTheme;
	}

	private void setDarkMode(boolean darkMode) {
		this.darkMode = darkMode;
	}

	@ColorInt
	public int getPrimaryColor() {
		// For example, "#FF0000" parses to 0xFFFF0000, while "xyz" makes Color.parseColor throw;
		// the exception is caught and 0 is returned, which is fully transparent.
		if (Strings.isNullOrEmpty(primaryColor)) {
			LOG.debug("Primary color is empty or null!");
			return 0;
		}
		try {
			return Color.parseColor(primaryColor);
		} catch (Exception e) {
			LOG.info("Error trying to parse color %s", primaryColor);
			return 0;
		}
	}

	public void setPrimaryColor(String primaryColor) {
		this.primaryColor = primaryColor;
	}

	/**
	 * Returns the raw string as read, unlike getPrimaryColor, which returns the parsed color int.
	 */
	public String getPrimaryColorHex() {
		return primaryColor;
	}

	public void setSecondaryColor(String secondaryColor) {
		this.secondaryColor = secondaryColor;
	}

	@ColorInt
	public int getSecondaryColor() {
		if (Strings.isNullOrEmpty(secondaryColor)) {
			LOG.debug("Secondary color is empty or null!");
			return 0;
		}
		try {
			return Color.parseColor(secondaryColor);
		} catch (Exception e) {
			LOG.info("Error trying to parse color %s", secondaryColor);
			return 0;
		}
	}

	public void setTitleColor(String titleColor) {
		this.titleColor = titleColor;
	}

	public String getSecondaryColorHex() {
		return secondaryColor;
	}

	public void setInnerStyle(String innerStyle) {
		this.innerStyle = innerStyle;
	}

	public String getInnerStyle() {
		return innerStyle;
	}

	public void setOuterStyle(String outerStyle) {
		this.outerStyle = outerStyle;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	@ColorInt
	public int getPrimary() {
		return getPrimaryColor();
	}

	@ColorInt
	public int getSecondary() {
		return getSecondaryColor();
	}

	@ColorInt
	public int getAccentColor() {
		// The accent color is the secondary color, with the same fallback to 0.
		return getSecondaryColor();
	}

	@ColorInt
	public int getButtonColor() {
		// Buttons, icons, text and backgrounds all share the primary color through these aliases.
		return getPrimaryColor();
	}

	@ColorInt
	public int getIconTint() {
		return getPrimaryColor();
	}

	@ColorInt
	public int getTextColor() {
		return getPrimaryColor();
	}

	@ColorInt
	public int getBackgroundColor() {
		return getPrimaryColor();
	}

	public String getIconUrl() {
		return logoUrl;
	}

	/**
	 * The background image is the same URL as the logo and icon.
	 */
	public String getBackgroundImageUrl() {
		return logoUrl;
	}

	public boolean isDarkMode() {
		return darkMode;
	}

	@Override
	public String toString() {
		return "AppTheme{" +
			"primaryColor='" + primaryColor + '\'' +
			", secondaryColor='" + secondaryColor + '\'' +
			", titleColor='" + titleColor + '\'' +
			", innerStyle='" + innerStyle + '\'' +
			", outerStyle='" + outerStyle + '\'' +
			", logoUrl='" + logoUrl + '\'' +
			", darkTheme='" + darkMode + '\'' +
			'}';
	}
}
