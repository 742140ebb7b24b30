/*
 * Extends the library Placemark with links, categories, a facility type, an image layout and a
 * type category read from the same JSON. fromJson first lets Placemark.fromJSONObjectAndAppKey
 * parse the base fields and copies that result into a new instance through the copy constructor.
 * It then reads the extra keys and fills in a name from type_name when the base name is empty.
 */
package com.valrorio.appviewer.models;

import com.valrorio.appviewer.utils.StringUtils;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhitelabelPlacemark extends Placemark {

    private String imageLayout;
    private List<String> categories;
    private Facility.Type facilityType;
    private String typeCategory;
    private List<Link> links;
    private String map;

    /**
     * A Placemark instance cannot be cast to this subclass, so each listed base property is copied
     * through its getter and setter. A base property not listed here is not carried over by this
     * constructor.
     */
    public WhitelabelPlacemark(Placemark placemark) {
        super();
        this.setKey(placemark.getKey());
        this.setRelatedMapKey(placemark.getRelatedMapKey());
        this.setName(placemark.getName());
        this.setType(placemark.getType());
        this.setTypeName(placemark.getTypeName());
        this.setX(placemark.getX());
        this.setY(placemark.getY());
        this.setColor(placemark.getColor());
        this.setMaxZoomLevel(placemark.getMaxZoomLevel());
        this.setMinZoomLevel(placemark.getMinZoomLevel());
        this.setHideOnMap(placemark.isHideOnMap());
        this.setMajor(placemark.getMajor());
        this.setMinor(placemark.getMinor());
        this.setArea(placemark.getArea());
        this.setFacility(placemark.isFacility());
        this.setCoordinates(placemark.getCoordinates());
        this.setImageURL(placemark.getImageURL());
        this.setDescription(placemark.getDescription());
        this.setUrl(placemark.getUrl());
        this.setEmail(placemark.getEmail());
        this.setPhone(placemark.getPhone());
    }

    public static WhitelabelPlacemark fromJson(JSONObject jsonObject, EditorKey editorKey) throws JSONException {
        WhitelabelPlacemark result = new WhitelabelPlacemark(Placemark.fromJSONObjectAndAppKey(jsonObject, editorKey));

        List<Link> tmpLinks = new ArrayList<>();
        // Uses the same filter as Page links: null parse results and entries with empty URLs are
        // dropped.
        if ((jsonObject.has("links") && !jsonObject.isNull("links"))) {
            JSONArray linksArray = jsonObject.getJSONArray("links");
            for (int i = 0; i < linksArray.length(); i++) {
                Link linkToAdd = Link.parseJson(linksArray.getJSONObject(i));

                if (linkToAdd != null && !StringUtils.isNullOrEmpty(linkToAdd.getUrl())) {
                    tmpLinks.add(linkToAdd);
                }
            }
        }
        result.setLinks(tmpLinks);

        // facilityType is set only for a non-empty type and stays null otherwise.
        if (!StringUtils.isNullOrEmpty(result.getType())) {
            result.setFacilityType(Facility.Type.fromString(result.getType()));
        }

        // optString gives an empty string for a missing key, so imageLayout, map and typeCategory
        // are empty strings, not null, when their keys are absent.
        result.setImageLayout(jsonObject.optString("image_layout"));
        result.setMap(jsonObject.optString("map"));

        List<String> categories = new ArrayList<>();
        // A categories value that is not an array makes getJSONArray throw and fails the whole
        // placemark; a missing key gives an empty list.
        if (jsonObject.has("categories")) {
            JSONArray categoriesArray = jsonObject.getJSONArray("categories");
            for (int i = 0; i < categoriesArray.length(); i++) {
                categories.add(categoriesArray.getString(i));
            }
        }
        result.setCategories(categories);
        result.setTypeCategory(jsonObject.optString("type_category"));

        // Fallback name; if type_name is also missing, the name becomes an empty string.
        if (StringUtils.isNullOrEmpty(result.getName())) {
            result.setName(jsonObject.optString("type_name"));
        }

        return result;
    }

    public List<Link> getLinks() {
        return links;
    }

    private void setMap(String map) {
        this.map = map;
    }

    public void setFacilityType(Facility.Type type) {
        this.facilityType = type;
    }

    public void setImageLayout(String layoutName) {
        this.imageLayout = layoutName;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }

    public Facility.Type getFacilityType() {
        return facilityType;
    }

    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    public void setTypeCategory(String typeCategory) {
        this.typeCategory = typeCategory;
    }

    public String getImageLayout() {
        return imageLayout;
    }

    public String getTypeCategory() {
        return typeCategory;
    }

}
