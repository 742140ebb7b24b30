/*
 * Builds a user profile either from a JSON object or through a chained builder, holding display
 * strings plus a list of links. fromJson trims each top-level string it reads and turns each entry
 * of the "links" array into a page, placemark or hosted web-page link, chosen by the link's
 * prefix. The builder fills only name, image URL, badge and tagline on one shared instance.
 */
package com.valrorio.appviewer.user;

import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private static final WhitelabelLogger LOG = WhitelabelLogger.getLogger("UserInfo");

    private String name;
    private String tagline;
    private List<Link> links;
    private String badge;
    private String imageUrl;
    private String info;

    private UserInfo() {
    }

    /**
     * Absent string fields become trimmed empty strings, never null. The image URL comes from
     * "image" and falls back to "picture" only when "image" is missing. The tagline is the
     * "email".
     */
    public static UserInfo fromJson(JSONObject json) throws JSONException {
        UserInfo profileInfo = new UserInfo();
        // name
        profileInfo.setName(json.optString("name", "").trim());

        // badge
        profileInfo.setBadge(json.optString("badge", "").trim());

        // image, or picture when image is absent
        profileInfo.setImageUrl(json.optString(json.has("image") ? "image" : "picture", "").trim());

        // info
        profileInfo.setInfo(json.optString("info", "").trim());

        profileInfo.tagline = json.optString("email", "").trim();

        List<Link> links = new ArrayList<>();
        // optJSONArray yields null when "links" is missing or is not an array, so the profile then
        // gets an empty list rather than null.
        JSONArray linksJson = json.optJSONArray("links");
        if (linksJson != null) {
            for (int linkCount = 0; linkCount < linksJson.length(); linkCount++) {
                // An element that is not a JSON object makes getJSONObject throw, and the
                // JSONException propagates out of fromJson.
                JSONObject linkJson = linksJson.getJSONObject(linkCount);
                String uri = linkJson.optString("link");
                // Entries with no "link" value are skipped, since optString returns an empty
                // string for a missing key.
                if (uri.isEmpty()) {
                    continue;
                }
                Link link;
                // The identifier is the text after the first slash: "pages/welcome" gives page id
                // "welcome" and "placemark/p12" gives placemark id "p12".
                if (uri.startsWith("pages")) {
                    link = Link.forPage(uri.split("/")[1], null, linkJson.optString("title"));
                } else if (uri.startsWith("placemark")) {
                    // Unlike forPage, forPlacemark takes the title before the identifier.
                    link = Link.forPlacemark(linkJson.optString("title"), uri.split("/")[1]);
                } else {
                    // Any other value is passed whole as the web address with Link.Mode.HOSTED and
                    // true; here, as in the other branches, a missing title becomes an empty
                    // string.
                    link = Link.forWebPageWithEmbed(linkJson.optString("title", ""), linkJson.optString("link", ""), Link.Mode.HOSTED, true);
                }
                links.add(link);
            }
        }
        profileInfo.setLinks(links);
        return profileInfo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }

    public String getTagline() {
        return tagline;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public String getBadge() {
        return badge;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getInfo() {
        return info;
    }

    public List<Link> getLinks() {
        return links;
    }

    @Override
    public String toString() {
        return "UserInfo{" +
                "name='" + name + '\'' +
                ", badge='" + badge + '\'' +
                ", imageURL='" + imageUrl + '\'' +
                ", info='" + info + '\'' +
                ", links=" + links +
                '}';
    }

    /**
     * Every with-call writes into the single instance created with the builder, and build returns
     * that same object, so later calls still change an already built profile. Fields never set,
     * including links and info, stay null.
     */
    public static class UserInfoBuilder {

        UserInfo info = new UserInfo();

        public UserInfoBuilder withName(String name) {
            info.name = name;
            return this;
        }

        public UserInfo build() {
            return info;
        }

        public UserInfoBuilder withImageUrl(String imageUrl) {
            info.imageUrl = imageUrl;
            return this;
        }

        public UserInfoBuilder withBadge(String badge) {
            info.badge = badge;
            return this;
        }

        public UserInfoBuilder withTagline(String tagline) {
            info.tagline = tagline;
            return this;
        }
    }
}
