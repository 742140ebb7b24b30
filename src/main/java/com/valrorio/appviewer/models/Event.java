/*
 * Builds Event objects from calendar JSON and renders their times as display strings.
 * fromJsonArray passes each array element to fromJson, which copies the keys that are present
 * through the setters. A missing or empty text key leaves its field null, and a date that fails to
 * parse is logged and left null rather than failing the event. getDisplayTime then reads the
 * all-day flag and whichever dates were set to choose a format, so its output depends on what
 * fromJson managed to fill.
 */
package com.valrorio.appviewer.models;

import android.content.Context;

import ca.senecacollege.navigate.R;

import com.valrorio.appviewer.utils.DateUtils2;
import com.valrorio.appviewer.utils.StringUtils;
import com.valrorio.meridian.log.MeridianLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calendar event parsed from JSON. Equality and the hash use only the id; an event without an "id"
 * equals only itself.
 */
public class Event {
    /**
     * Used only by fromJson, to report dates that could not be parsed.
     */
    private static final MeridianLogger LOG = MeridianLogger.forTag("Event");
    private String id;
    private boolean allDay;
    private String name;
    private String description;
    private String url;
    private String imageUrl;
    private String placemarkId;
    private String placemarkName;
    private String custom1;
    private String custom2;
    private String custom3;
    private String custom4;
    private Date startDate;
    private Date endDate;
    private String type;

    /**
     * Package-private, so code outside this package gets events from fromJson or fromJsonArray.
     */
    Event() {
    }

    /**
     * Reads each key on its own, so any subset of keys still yields an event. id and allday are
     * read whenever they are present. Text keys are set only when optString returns a non-empty
     * value, because optString gives an empty string for a missing key. getBoolean throws
     * JSONException on a value it cannot read as a boolean, and that exception leaves fromJson.
     */
    public static Event fromJson(JSONObject eventJSON) throws JSONException {
        Event event = new Event();
        if (eventJSON.has("id")) {
            event.setId(eventJSON.getString("id"));
        }
        if (eventJSON.has("allday")) {
            event.setAllDay(eventJSON.getBoolean("allday"));
        }
        if (!StringUtils.isNullOrEmpty(eventJSON.optString("name"))) {
            event.setName(eventJSON.getString("name"));
        }
        if (!StringUtils.isNullOrEmpty(eventJSON.optString("description"))) {
            event.setDescription(eventJSON.getString("description"));
        }
        if (!StringUtils.isNullOrEmpty(eventJSON.optString("url"))) {
            event.setUrl(eventJSON.getString("url"));
        }
        if (!StringUtils.isNullOrEmpty(eventJSON.optString("image_url"))) {
            event.setImageUrl(eventJSON.getString("image_url"));
        }
        if (!StringUtils.isNullOrEmpty(eventJSON.optString("placemark"))) {
            event.setPlacemarkId(eventJSON.getString("placemark"));
        }
        if (!StringUtils.isNullOrEmpty(eventJSON.optString("placemark_name"))) {
            event.setPlacemarkName(eventJSON.getString("placemark_name"));
        }
        if (!StringUtils.isNullOrEmpty(eventJSON.optString("custom_1"))) {
            event.setCustom1(eventJSON.getString("custom_1"));
        }
        if (!StringUtils.isNullOrEmpty(eventJSON.optString("custom_2"))) {
            event.setCustom2(eventJSON.getString("custom_2"));
        }
        if (!StringUtils.isNullOrEmpty(eventJSON.optString("custom_3"))) {
            event.setCustom3(eventJSON.getString("custom_3"));
        }
        if (!StringUtils.isNullOrEmpty(eventJSON.optString("custom_4"))) {
            event.setCustom4(eventJSON.getString("custom_4"));
        }
        // Any Throwable from parsing is caught, so one bad date does not lose the rest of the
        // event. startDate then stays null, which getDisplayTime treats as having no time at all.
        if (eventJSON.has("dtstart")) {
            try {
                event.setStartDate(DateUtils2.parseDateWithoutZone(eventJSON.getString("dtstart")));
            } catch (Throwable e) {
                LOG.e("Error parsing date: " + eventJSON.getString("dtstart"), e);
            }
        }
        // Handled the same way as dtstart; a null endDate makes getDisplayTime show only the
        // start.
        if (eventJSON.has("dtend")) {
            try {
                event.setEndDate(DateUtils2.parseDateWithoutZone(eventJSON.getString("dtend")));
            } catch (Throwable e) {
                LOG.e("Error parsing date: " + eventJSON.getString("dtend"), e);
            }
        }
        if (!StringUtils.isNullOrEmpty(eventJSON.optString("type"))) {
            event.setType(eventJSON.getString("type"));
        }
        return event;
    }

    /**
     * A null or empty array gives an empty list. Each element must be a JSON object; otherwise
     * getJSONObject throws and the whole batch fails, not just that element.
     */
    public static List<Event> fromJsonArray(JSONArray eventJSONs) throws JSONException {
        List<Event> result = new ArrayList<>();
        if (eventJSONs != null && eventJSONs.length() > 0) {
            for (int i = 0; i < eventJSONs.length(); i++) {
                JSONObject eventJSON = eventJSONs.getJSONObject(i);
                Event event = Event.fromJson(eventJSON);
                result.add(event);
            }
        }
        return result;
    }

    public String getId() {
        return id;
    }

    /**
     * Branches are checked in order within each mode. With includeDate, an all-day event with a
     * start shows only its "MMMMd" date. A timed event with both dates shows the start as date and
     * time, then " - ", then the end as an "hmma" time only. A start alone is shown by itself, and
     * no start gives null.
     */
    public String getDisplayTime(Context context, boolean includeDate) {
        if (includeDate) {
            // An all-day event without a startDate fails every branch below and returns null.
            if (isAllDay() && startDate != null) {
                return DateUtils2.formatDate(startDate, "MMMMd");
            } else if (startDate != null && endDate != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(DateUtils2.formatDate(startDate, "MMMMdhmma"));
                sb.append(" - ");
                sb.append(DateUtils2.formatDate(endDate, "hmma"));
                return sb.toString();
            } else if (startDate != null) {
                return DateUtils2.formatDate(startDate, "MMMMdhmma");
            } else {
                return null;
            }
        } else {
            // This all-day check ignores the dates, so an all-day event returns the localized
            // resource text even with no startDate. context is read only on this path.
            if (isAllDay()) {
                return context.getString(R.string.event_allday);
            } else if (startDate != null && endDate != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(DateUtils2.formatDate(startDate, "hmma"));
                sb.append(" - ");
                sb.append(DateUtils2.formatDate(endDate, "hmma"));
                return sb.toString();
            } else if (startDate != null) {
                return DateUtils2.formatDate(startDate, "hmma");
            } else {
                // Reached when startDate is null, including when only endDate was parsed, so
                // callers must handle null.
                return null;
            }
        }

    }

    public void setId(String idString) {
        this.id = idString;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setAllDay(boolean isAllDay) {
        this.allDay = isAllDay;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isAllDay() {
        return this.allDay;
    }

    public String getName() {
        return this.name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }

    public void setImageUrl(String imageURL) {
        this.imageUrl = imageURL;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public void setPlacemarkId(String placemarkId) {
        this.placemarkId = placemarkId;
    }

    public String getPlacemarkId() {
        return this.placemarkId;
    }

    public void setPlacemarkName(String placemarkName) {
        this.placemarkName = placemarkName;
    }

    public String getPlacemarkName() {
        return this.placemarkName;
    }

    public void setCustom1(String custom1) {
        this.custom1 = custom1;
    }

    public void setCustom2(String custom2) {
        this.custom2 = custom2;
    }

    public Date getStartDate() {
        return this.startDate;
    }

    public void setCustom3(String custom3) {
        this.custom3 = custom3;
    }

    public Date getEndDate() {
        return this.endDate;
    }

    public void setCustom4(String custom4) {
        this.custom4 = custom4;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof Event)) {
            return false;
        } else {
            Event otherEvent = (Event) other;
            return this == otherEvent || (this.getId() != null && this.getId().equals(otherEvent.getId()));
        }
    }

    /**
     * Every id-less event hashes to 0, which stays consistent with equals because such events are
     * never equal to one another.
     */
    @Override
    public int hashCode() {
        return this.getId() != null ? this.getId().hashCode() : 0;
    }

    public String toString() {
        return "Event{" +
                "id='" + id + '\'' +
                ", allDay=" + allDay +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", url='" + url + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", placemarkId='" + placemarkId + '\'' +
                ", placemarkName='" + placemarkName + '\'' +
                ", custom1='" + custom1 + '\'' +
                ", custom2='" + custom2 + '\'' +
                ", custom3='" + custom3 + '\'' +
                ", custom4='" + custom4 + '\'' +
                ", startDate=" + startDate +
                ", endDate=" + endDate +
                ", type='" + type + '\'' +
                '}';
    }
}
