/*
 * Describes the featured content of the home screen: a style, a list of links, an image URL and a
 * logo size. createDefault gives the LIST style, no links and half-width logo, while fromJson
 * fills each value only from keys that are present and skips invalid entries.
 */
package com.valrorio.appviewer.app;

import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.utils.StringUtils;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppFeatured {
	private static final WhitelabelLogger LOG = WhitelabelLogger.getLogger("AppFeatured");

	public static enum Style {
		LIST("home_style_4"),
		BUTTONS("home_style_2"),
		IMAGE_GRID("home_style_5");

		private String value;

		Style(String value) {
			this.value = value;
		}

		/**
		 * Any unknown value, including null, is logged and mapped to LIST, so parsing a style
		 * never fails.
		 */
		static Style fromValue(String value) {
			for (Style s : Style.values()) {
				if (s.value.equals(value)) {
					return s;
				}
			}
			LOG.info("Style " + value + " not supported for the home page");
			return LIST;
		}
	}
	public static enum LogoSize { HALF_WIDTH, FULL_WIDTH }

	/**
	 * The list starts empty and is never replaced, so getLinks never returns null.
	 */
	private List<Link> links = new ArrayList<>();
	private String imageUrl;
	private Style style;
	private LogoSize logoSize = LogoSize.HALF_WIDTH;

	public AppFeatured() {
	}

	public static AppFeatured createDefault() {
		AppFeatured defaultFeatured = new AppFeatured();
		defaultFeatured.setStyle(Style.LIST);
		return defaultFeatured;
	}

	public static AppFeatured fromJson(JSONObject appFeaturedJson) throws JSONException {
		AppFeatured appFeatured = new AppFeatured();
		appFeatured.setImageUrl(appFeaturedJson.optString("image_url"));
		// Without a "style" key the style stays null here, unlike createDefault, which sets LIST.
		if (appFeaturedJson.has("style")) {
			appFeatured.setStyle(Style.fromValue(appFeaturedJson.getString("style")));
		}
		// isNull is true when "links" is absent or JSON null (whose optString is the text "null"),
		// so a null or empty links value is skipped instead of making getJSONArray throw.
		if (!appFeaturedJson.isNull("links") && !StringUtils.isNullOrEmpty(appFeaturedJson.optString("links"))) {
			JSONArray jsonArray = appFeaturedJson.getJSONArray("links");
			for (int i = 0; i < jsonArray.length(); i++) {
				// Each entry must be a JSON object; entries whose "link" is missing or empty are
				// skipped.
				JSONObject linkJson = (JSONObject) jsonArray.get(i);
				if (linkJson.has("link") && !StringUtils.isNullOrEmpty(linkJson.optString("link"))) {
					Link link = Link.parseLink(linkJson);
					appFeatured.addLink(link);
				}
			}
		}
		if (appFeaturedJson.has("logo_size")) {
			try {
				String logoSize = appFeaturedJson.getString("logo_size");
				if (!StringUtils.isNullOrEmpty(logoSize)) {
					// For example, "full_width" becomes FULL_WIDTH. An unknown name makes valueOf
					// throw, which is caught, so the size stays HALF_WIDTH.
					appFeatured.setLogoSize(LogoSize.valueOf(logoSize.toUpperCase(Locale.ENGLISH)));
				}
			} catch (Exception e) {
				LOG.warn("Error parsing logo size", e);
			}
		}
		return appFeatured;
	}

	public void setLogoSize(LogoSize logoSize) {
		this.logoSize = logoSize;
	}

	public void setStyle(Style style) {
		this.style = style;
	}

	public void addLink(Link link) {
		links.add(link);
	}

	public void setImageUrl(String url) {
		this.imageUrl = url;
	}

	public String getImageUrl() {
	    return imageUrl;
    }

	public List<Link> getLinks() {
		return links;
	}

	public Style getStyle() {
		return style;
	}

	public LogoSize getLogoSize() {
		return logoSize;
	}

	@Override
	public String toString() {
		return "AppFeatured{" +
			"imageUrl='" + imageUrl + '\'' +
			", links=" + links +
			'}';
	}
}
