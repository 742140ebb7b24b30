/*
 * Holds one slideshow image URL and its caption, read from JSON by fromJson. A missing key leaves
 * its field null, and Page.fromJson discards slides whose URL is empty.
 */
package com.valrorio.appviewer.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Slide implements Serializable {

    private String url;
    private String caption;

    /**
     * No key is required, so this throws only when a present value cannot be read by getString.
     */
    public static Slide fromJson(JSONObject jsonObject) throws JSONException {
        Slide result = new Slide();

        if (jsonObject.has("url")) {
            result.setUrl(jsonObject.getString("url"));
        }
        if (jsonObject.has("caption")) {
            result.setCaption(jsonObject.getString("caption"));
        }

        return result;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String toString() {
        return "Slide{" +
                "url='" + url + '\'' +
                ", caption='" + caption + '\'' +
                '}';
    }
}
