/*
 * Holds one tagged beacon parsed from JSON and identified by its mac address. fromJSON builds a
 * full beacon from editor data, the calculated location and map info. fromUpdateJSON and update
 * apply a streamed change, but only when the message carries editor_data. getLocation turns the
 * stored map id, coordinates, confidence and timestamp into a location. equals and hashCode use
 * only the mac, so list lookups such as indexOf find a beacon by mac alone.
 */
package com.valrorio.meridian.tags;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.log.MeridianLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model object that represents a tagged beacon.
 */
public class TagBeacon implements Serializable {
    private static final MeridianLogger logger = MeridianLogger.forTag("TagBeacon").andFeature(MeridianLogger.Feature.TAGS);

    /**
     * Sole identity of the beacon: equals and hashCode compare it case-sensitively, while update
     * checks an incoming mac case-insensitively.
     */
    private final String mac;
    private String name;
    private String imageURL;
    private String locationId;
    private String externalId;
    private String mapId;
    /**
     * Kept parallel with labelIDs: both are rebuilt together, and an entry is added only when a
     * tag has both a name and an id, so index i in each refers to the same tag.
     */
    private List<String> labels;
    private List<String> labelIDs;
    private double x;
    private double y;

    /**
     * applyEditorData only ever sets this to true, so once set it stays set across later updates.
     */
    private boolean isControlTag;

    /**
     * Read as seconds since the epoch; getLocation multiplies it by 1000 before comparing it with
     * the current time in milliseconds.
     */
    private double timestamp;
    private double confidence;
    private String groupName;
    private String mapName;

    private TagBeacon(String mac) {
        this.mac = mac;
    }

    /**
     * Missing keys become empty strings through optString, and labels are replaced, not merged, on
     * every call. A tags value that is not an array, or an element that is not an object, throws
     * JSONException to the caller.
     */
    private void applyEditorData(JSONObject object) throws JSONException {
        name = object.optString("name");
        imageURL = object.optString("image_url");
        externalId = object.optString("external_id");
        // optDouble yields NaN for a missing or non-numeric value, so only a key holding a number
        // marks a control tag.
        if ((object.has("control_x") && !Double.isNaN(object.optDouble("control_x"))) || (object.has("control_y") && !Double.isNaN(object.optDouble("control_y")))) {
            isControlTag = true;
        }
        labels = new ArrayList<>();
        labelIDs = new ArrayList<>();
        if (object.has("tags")) {
            JSONArray array = object.getJSONArray("tags");
            for (int i = 0; i < array.length(); i++) {
                JSONObject tagObject = array.getJSONObject(i);
                if (tagObject.has("name") && tagObject.has("id")) {
                    labels.add(tagObject.getString("name"));
                    labelIDs.add(tagObject.getString("id"));
                }
            }
        }
    }

    private void applyMapData(JSONObject object) throws JSONException {
        mapName = object.optString("name");
        groupName = object.optString("group_name");
    }

    /**
     * Reads calculations.default.location. A missing level leaves earlier values untouched. A
     * missing map_id or location_id makes getString throw, which is logged here. By then mapId may
     * already hold a new value while locationId, x and y keep their old ones.
     */
    private void applyCalculations(JSONObject object) {
        if (object.optJSONObject("calculations") == null) {
            return;
        }
        try {
            JSONObject calculations = object.getJSONObject("calculations");
            if (calculations.optJSONObject("default") != null) {
                JSONObject defaultObj = calculations.getJSONObject("default");
                if (defaultObj.optJSONObject("location") != null) {
                    JSONObject locationObj = defaultObj.getJSONObject("location");
                    mapId = locationObj.getString("map_id");
                    // Empty ids are stored as null so that getLocation's null check also treats an
                    // empty map id as having no location.
                    if (Strings.isNullOrEmpty(mapId)) {
                        mapId = null;
                    }
                    this.locationId = locationObj.getString("location_id");
                    if (Strings.isNullOrEmpty(this.locationId)) {
                        this.locationId = null;
                    }
                    // A missing coordinate becomes NaN rather than 0.
                    x = locationObj.optDouble("x");
                    y = locationObj.optDouble("y");
                    confidence = defaultObj.optDouble("confidence");
                    timestamp = defaultObj.optDouble("timestamp");
                }
            }
        } catch (JSONException e) {
            logger.e("Error parsing location", e);
        }
    }

    /**
     * Returns null when there is no mac. Editor fields are read from a nested editor_data object
     * when present, otherwise from the top level. Editor-data parse errors propagate, but
     * calculation errors are only logged.
     */
    public static TagBeacon fromJSON(JSONObject object) throws JSONException {
        if (!object.has("mac")) {
            return null;
        }
        TagBeacon out = new TagBeacon(object.getString("mac"));
        if (object.optJSONObject("editor_data") != null) {
            out.applyEditorData(object.getJSONObject("editor_data"));
        } else {
            out.applyEditorData(object);
        }
        out.applyCalculations(object);
        if (object.optJSONObject("map") != null) {
            out.applyMapData(object.getJSONObject("map"));
        }
        return out;
    }

    /**
     * optString gives an empty string for a missing mac, so both missing and empty macs return
     * null. The result of update is not checked, so a beacon whose editor data fails to parse is
     * still returned with whatever fields were set before the failure.
     */
    public static TagBeacon fromUpdateJSON(JSONObject object) {
        String mac = object.optString("mac");
        if (Strings.isNullOrEmpty(mac)) {
            return null;
        }
        TagBeacon out = new TagBeacon(mac);
        out.update(object);
        return out;
    }

    /**
     * Throws IllegalArgumentException on a different mac. Without editor_data nothing changes, not
     * even the location. Returns null if the editor data cannot be parsed, otherwise this same
     * instance.
     */
    TagBeacon update(JSONObject object) {
        boolean macMatch = object.optString("mac").equalsIgnoreCase(this.mac);
        if (!macMatch) {
            throw new IllegalArgumentException("MAC address must be the same when updating.");
        }
        if (object.optJSONObject("editor_data") != null) {
            try {
                applyEditorData(object.getJSONObject("editor_data"));
                applyCalculations(object);
            } catch (JSONException e) {
                logger.e("Error parsing editor data", e);
                return null;
            }
        }
        return this;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof TagBeacon)) {
            return false;
        }
        return ((TagBeacon) other).getMac().equals(mac);
    }

    public String getExternalId() {
        return externalId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getImageURL() {
        return imageURL;
    }

    public List<String> getLabelIDs() {
        return labelIDs;
    }

    public List<String> getLabels() {
        return labels;
    }

    /**
     * Age example: timestamp 1000 s and a current time of 1,005,000 ms give an age of 5000 ms. A
     * NaN timestamp makes the difference NaN, which the long cast turns into 0.
     */
    public MeridianLocation getLocation() {
        if (this.mapId == null) {
            return null;
        }
        MeridianLocation location = new MeridianLocation();
        location.setMap(EditorKey.forMap(this.mapId, this.locationId));
        location.setPoint(new PointF((float) this.x, (float) this.y));
        location.setAccuracy(confidence);
        location.setAgeMillis((long) ((System.currentTimeMillis() - this.timestamp * 1000)));
        return location;
    }

    public String getMac() {
        return mac;
    }

    public String getMapId() {
        return mapId;
    }

    public String getMapName() {
        return mapName;
    }

    public String getName() {
        return name;
    }

    /**
     * Falls back to the last four characters of the mac when the name is null or empty, for
     * example AA:BB:CC:DD:EE:FF becomes E:FF. A mac shorter than four characters returns the name
     * as it is.
     */
    public String getTitle() {
        if (Strings.isNullOrEmpty(this.name) && this.mac.length() >= 4) {
            return this.mac.substring(this.mac.length() - 4, this.mac.length());
        }
        return this.name;
    }

    @Override
    public int hashCode() {
        return mac.hashCode();
    }

    public boolean isControlTag() {
        return isControlTag;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "TagBeacon{" +
                "mac='" + mac + '\'' +
                ", name='" + name + '\'' +
                ", imageURL='" + imageURL + '\'' +
                ", locationId='" + locationId + '\'' +
                ", externalId='" + externalId + '\'' +
                ", mapId='" + mapId + '\'' +
                ", labels=" + labels +
                ", x=" + x +
                ", y=" + y +
                ", isControlTag=" + isControlTag +
                ", timestamp=" + timestamp +
                ", confidence=" + confidence +
                '}';
    }
}
