/*
 * Describes one navigation target as a kind plus whichever fields that kind uses: a page id and
 * url, a placemark, a map key, a beacon mac or event dates. Static factories build links from
 * in-app objects such as pages, search results and beacons. Links also come from server JSON
 * through parseLink or parseJson, and toJson writes most of the keys that parseJson reads.
 * setMapKey also stores the map key's parent as appKey, so every factory that passes a map key
 * fills both keys. Nothing checks which fields fit a kind, so callers must read only the fields
 * their kind sets.
 */
package com.valrorio.appviewer.models;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.utils.DateUtils2;
import com.valrorio.appviewer.utils.StringUtils;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.meridian.maps.directions.DirectionsDestination;
import com.valrorio.meridian.search.LocalSearchResult;
import com.valrorio.meridian.tags.TagBeacon;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Link implements Serializable, Cloneable {
	
	private static final WhitelabelLogger logger = WhitelabelLogger.getLogger("Link");

	/**
	 * parseJson upper-cases the "mode" string with the English locale before matching, so "hosted"
	 * gives HOSTED. An unknown mode throws IllegalArgumentException, which makes parseJson return
	 * null.
	 */
	public static enum Mode {
		BROWSER,
		HOSTED
	}
	
	/**
	 * Both parsers match a kind by upper-casing the incoming text, so "nearest_amenity_type" or
	 * "beacontag" resolve. Both parsers return null for a name not listed here, so adding or
	 * renaming a constant changes which server links are accepted.
	 */
	public static enum Kind {
		PAGE,
		EVENT,
		PLACEMARK,
		HOME,
		SEARCH,
		FEATUREDPAGE,
		NEAREST_AMENITY_TYPE,
		DIRECTIONS,
		DIRECTIONS_TO_TYPE,
		SHOW_ON_MAP,
		ACCOUNT,
		MAP,
		FRIENDS,
		ASSETBEACON,
		BEACONTAG,
		BEACONTAG_LIST,
		PROFILE,
	}

    /**
     * The meaning depends on kind; for BEACONTAG the beaconTag factory stores the map id here.
     */
    private String id;               // page id/map id/Placemark id
    private Kind kind;               // kind of thing this link points to
    private Facility.Type facilityType; // kind of facility this link points to
    private Page.Type pageType;
    /**
     * parseJson reads this only when the kind is already PLACEMARK.
     */
    private String typeName;        //Type name for facilities of type GENERIC
    private String name;             // placemark name
    private String description;
    private String title;            // page title
    private String url;              // url for webpages
    /**
     * Parsed from a hex string; -1 when the JSON has no "color".
     */
    private int color;
    private String imageUrl;           // image url
    private Mode mode;               // if webpage, display mode
    private String amenitiesCategory;
    /**
     * toJson does not write this, so a placemark does not survive a JSON round trip.
     */
    private Placemark placemark;     // placemark returned from search
    private Date startDate;          // event start date
    private Date endDate;            // event end date
    private String startDateString;
    private String endDateString;
    private boolean allDay;
    /**
     * forWebPageWithEmbed stores its embed flag here.
     */
    private boolean requiresLogin;
    private Link redirectToLink;
    private String inviteKey;
    /**
     * Set only through setAppKey, or through setMapKey, which copies the map key's parent.
     */
    private EditorKey appKey;        // the application
    private EditorKey mapKey;        // the map this thing is on
    private DirectionsDestination destination; // directions destination
    private boolean facility;
    private String groupedBy;
	private String tagMac;
	/**
	 * showOnMap stores its title argument here, not in title.
	 */
	private String friendKey;       // Friend key for show on map
	private String mapInfo;			// map group and name
    /**
     * Set only by the three-argument event factory; neither toJson nor toString includes it.
     */
    private String venueId;          // event's placemark, where known

    public Link() {
    	// do nothing
    }
    
    /**
     * Used by factories that need nothing but the kind; every other field keeps its default.
     */
    private Link(Kind kind) {
    	this.kind = kind;
    }
    
    public static Link search() {
    	return new Link(Kind.SEARCH);
    }
    
    public static Link accountWithRedirect( Link redirect ) {
    	Link l = new Link(Kind.ACCOUNT);
    	l.setRedirectToLink( redirect );
    	return l;
    }

    /**
     * pageType is always WEBPAGE here, whatever the page's own type.
     */
    public static Link fromPage(Page p) {
    	Link ret = new Link();
    	ret.id = p.getId();
    	ret.title = p.getName();
    	ret.kind = Kind.PAGE;
    	ret.pageType = Page.Type.WEBPAGE;
    	ret.mode = p.getMode();
    	ret.url = p.getUrl();
        ret.requiresLogin = p.isRequiresLogin();
    	return ret;
    }
    
    /**
     * The kind is DIRECTIONS, not PLACEMARK, and id and mapKey stay null; the placemark object
     * carries the target.
     */
    public static Link fromPlacemark(Placemark p) {
    	Link ret = new Link();
    	ret.kind = Kind.DIRECTIONS;
    	ret.placemark = p;
    	return ret;
    }
    
    /**
     * Reads the search result's placemark: its name and type, its key's id and its key's parent as
     * the map key.
     */
    public static Link fromSearchResult(LocalSearchResult searchObject) {
    	Link ret = new Link();
    	ret.setPlacemark(searchObject.getPlacemark());
    	String name;
    	// The display name is the placemark's own name if it has one. Otherwise it is the type
    	// name, unless the type is GENERIC. A nameless GENERIC placemark leaves name null.
    	if (!StringUtils.isNullOrEmpty(searchObject.getPlacemark().getName())) {
    		name = searchObject.getPlacemark().getName();
    		ret.setName(name);
    	} else if (!(searchObject.getPlacemark().getType().equalsIgnoreCase(Facility.Type.GENERIC.toString()))) {
    		name = searchObject.getPlacemark().getTypeName();
    		ret.setName(name);
    	}
    	// Locale.ENGLISH keeps upper-casing stable on devices whose default locale maps letters
    	// differently.
    	ret.setFacilityType( Facility.Type.fromString(searchObject.getPlacemark().getType().toUpperCase(Locale.ENGLISH)) );
    	ret.setKind( Kind.PLACEMARK );
    	ret.setMapKey(searchObject.getPlacemark().getKey().getParent());
    	ret.setId(searchObject.getPlacemark().getKey().getId());
    	if (ret.getMapKey() != null) {
    		// The map is looked up in the current app. With group "Tower A" and name "Level 2",
    		// the label becomes "Tower A - Level 2"; with an empty group it is just "Level 2".
    		MapInfo mapInfo = MeridianApplication.getCurrentApp().findMapById(ret.getMapKey().getId());
    		String mapName = mapInfo.getName();
    		if(!StringUtils.isNullOrEmpty(mapInfo.getGroupName()))
    			mapName = mapInfo.getGroupName() + " - " + mapInfo.getName();
    		ret.setMapInfo(mapName);
    	}
    	return ret;
    }
    
    public static Link fromBeacon(TagBeacon beacon) {
    	Link ret = new Link();
    	ret.kind = Kind.DIRECTIONS;
    	// The map key is built from the beacon's map id under the current app's editor key, so
    	// appKey becomes that app key.
    	ret.setMapKey(EditorKey.forMap(beacon.getMapId(), MeridianApplication.getCurrentEditorKey()));
    	ret.tagMac = beacon.getMac();
    	ret.destination = DirectionsDestination.forTag(beacon);
    	return ret;
    }

    /**
     * Leaves mapKey and destination unset, since forMapWithDestination skips a null key.
     */
    public static Link forMap(String title) {
        return forMapWithDestination(title, null, null);
    }
    
    public static Link forPage(String pageId, Page.Type type, String title) {
    	Link ret = new Link();
    	ret.kind = Kind.PAGE;
    	ret.pageType = type;
    	ret.id = pageId;
    	ret.title = title;
    	return ret;
    }
    
    /**
     * mapKey must not be null, because setMapKey reads its parent.
     */
    public static Link showOnMap(String title, EditorKey mapKey) {
    	Link l = new Link(Kind.SHOW_ON_MAP);
    	l.setFriendKey(title);
    	l.setMapKey(mapKey);
    	return l;
    }
    
    public static Link nearestAmenityType(String name, EditorKey mapKey, Facility.Type facilityType) {
    	Link ret = new Link();
    	ret.title = name;
    	ret.kind = Kind.NEAREST_AMENITY_TYPE;
    	ret.facilityType = facilityType;
    	// The null check matters because setMapKey dereferences its argument.
    	if(mapKey != null)
    		ret.setMapKey(mapKey);
    	return ret;
    }
    
    public static Link forMapWithDestination(String title, EditorKey mapKey, DirectionsDestination destination ) {
    	Link ret = new Link(Kind.MAP);
    	ret.setTitle( title );
    	if( mapKey != null )
    		ret.setMapKey( mapKey );
    	ret.setDestination(destination);
    	return ret;
    }
    public static Link forPlacemark(String title, String placemarkId) {
    	Link ret = new Link();
    	ret.title = title;
    	ret.kind = Kind.PLACEMARK;
    	ret.id = placemarkId;
    	return ret;
    }
    
    public static Link forWebPage(String title, String url, Mode mode ) {
    	return forWebPageWithEmbed( title, url, mode, false );
    }
    
    /**
     * A null mode falls back to BROWSER, so the link always has a display mode.
     */
    public static Link forWebPageWithEmbed(String title, String url, Mode mode, boolean embed ) {
    	Link ret = new Link();
    	ret.title = title;
    	ret.kind = Kind.PAGE;
    	ret.pageType = Page.Type.WEBPAGE;
    	if( mode != null )
    		ret.mode = mode;
    	else
    		ret.mode = Mode.BROWSER;
    	ret.url = url;
        ret.requiresLogin = embed;
    	return ret;
    }

    /**
     * mapKey must not be null, because setMapKey reads its parent.
     */
    public static Link forDirections(String title, String placemarkKey, EditorKey mapKey) {
    	Link ret = new Link();
    	ret.kind = Kind.DIRECTIONS;
    	ret.setId(placemarkKey);
    	ret.setTitle(title);
    	ret.setMapKey(mapKey);
    	return ret;
    }
    
    /**
     * Expects "link" as "kind/id", e.g. "page/abc" gives kind PAGE and id "abc"; a value without a
     * second segment, such as "home", gives a null id.
     */
    public static Link parseLink(JSONObject json) throws JSONException {
        logger.debug("Link JSON: %s", json.toString());

        Link ret = new Link();
        // optString yields "" rather than null when "title" is absent.
        ret.setTitle(json.optString("title"));

        // getString throws JSONException when "link" is missing, and that exception reaches the
        // caller.
        String linkStr = json.getString("link");
        // Only the first two segments are used, so "page/abc/extra" still gives id "abc". An empty
        // "link" gives segment "", which valueOf rejects, so the method returns null.
        String[] segments = linkStr.split("/");
        try {
            ret.setKind(Kind.valueOf(segments[0].toUpperCase(Locale.ENGLISH)));
        } catch (IllegalArgumentException e) {
            logger.warn("Invalid kind found in %s", linkStr);
            return null;
        }

        ret.setId(segments.length > 1 ? segments[1] : null);

        ret.setImageUrl(json.optString("image"));

        return ret;
    }

    public static Link home() {
    	return new Link(Kind.HOME);
    }

    public static Link friends(String inviteKey) {
    	Link ret = new Link(Kind.FRIENDS);
    	ret.setInviteKey(inviteKey);
    	return ret;
    }
    
    public static Link assetBeacon(String title, String tagMac) {
    	Link ret = new Link();
    	ret.title = title;
    	ret.kind = Kind.ASSETBEACON;
    	ret.tagMac = tagMac;
    	return ret;
    }
    
    /**
     * Every key is optional. An unknown kind, page type or mode, or a malformed color, makes the
     * method return null. A missing key read with getString, such as "mac" for ASSETBEACON, throws
     * JSONException to the caller.
     */
    public static Link parseJson(JSONObject json) throws JSONException {
        logger.debug("Link JSON: %s", json.toString());

        Link ret = new Link();
        try {
            if (json.has("id")) {
                ret.setId(json.getString("id"));
            }
            if (json.has("kind")) {
            	try {
            		ret.setKind(Kind.valueOf(json.getString("kind").toUpperCase(Locale.ENGLISH)));
                } catch (IllegalArgumentException e) {
                	logger.debug("Kind %s is not supported",
                			json.getString("kind"));
                	return null;
                }
            }
            // The meaning of "type" depends on the kind, which must already be parsed. For kinds
            // other than PAGE and PLACEMARK it is ignored.
            if (json.has("type") && ret.getKind() != null) {
                switch ( ret.getKind() ) {
                    case PAGE:
                        ret.setPageType(Page.Type.valueOf(json.getString("type").toUpperCase(Locale.ENGLISH)));
                        break;
                    case PLACEMARK:
                    	ret.setFacilityType(Facility.Type.fromString(json.getString("type").toUpperCase(Locale.ENGLISH)));
                    	break;
                    default:
                    	break;
                }
            }
            if (json.has("color")) {
            	// The color is read as hex: "ff8800" gives 16746496. A value that exceeds int
            	// range, such as "ffffffff", throws NumberFormatException. That exception is an
            	// IllegalArgumentException, so the outer catch turns the whole link into null.
            	ret.setColor(Integer.parseInt(json.getString("color"), 16));
            } else {
            	ret.setColor(-1); // defaults to white
            }
            if (json.has("type_name") && ret.getKind() == Kind.PLACEMARK) {
                ret.setTypeName(json.getString("type_name"));
            }
            if (ret.getKind() == Kind.ASSETBEACON) {
            	// Asset beacons must carry "mac"; getString throws JSONException if it is absent.
            	ret.setTagMac(json.getString("mac"));
            }
            if (json.has("name")) {
                ret.setName(json.getString("name"));
            }
            if (json.has("description")) {
                ret.setDescription(json.getString("description"));
            }
            // When neither "name" nor a non-empty value has been found, "label" fills in.
            // optString returns "", so name ends up empty rather than null when "label" is absent
            // too.
            if(StringUtils.isNullOrEmpty(ret.getName())) {
            	ret.setName(json.optString("label"));
            }
            if (json.has("title")) {
                ret.setTitle(json.getString("title"));
            }
            if (json.has("url")) {
                ret.setUrl(json.getString("url"));
            }
            // "link" serves as the url only when no "url" key exists, so an explicit url always
            // wins.
            if(json.has("link") && !json.has("url")) {
                ret.setUrl(json.getString("link"));
            }
            if (json.has("image")) {
                ret.setImageUrl(json.getString("image"));
            }
            if (json.has("mode")) {
                ret.setMode(Mode.valueOf(json.getString("mode").toUpperCase(Locale.ENGLISH)));
            }
            ret.setFacility(json.optBoolean("is_facility", false));
            // The explicit null default keeps groupedBy null instead of "" when the key is absent.
            ret.setGroupedBy(json.optString("grouped_by", null));
            ret.setRequiresLogin(json.optBoolean("requires_login", false));
            ret.setAllDay(json.optBoolean("allday", false));
            if (json.has("dtstart")) {
                // The raw string is kept even when parsing fails. toJson writes this string back,
                // so the date text survives a round trip even if startDate stays null.
                ret.setStartDateString(json.getString("dtstart"));
                try {
                    ret.setStartDate(DateUtils2.parseDate(json.getString("dtstart")));
                } catch (Throwable t) {
                    logger.error("Error parsing date: " + json.getString("dtstart"), t);
                }
            }
            if (json.has("dtend")) {
                ret.setEndDateString(json.getString("dtend"));
                try {
                    ret.setEndDate(DateUtils2.parseDate(json.getString("dtend")));
                } catch (Throwable t) {
                    logger.error("Error parsing date: " + json.getString("dtend"), t);
                }
            }
            // A non-empty map_id becomes a key under the current app's editor key. Through
            // setMapKey, appKey then becomes that editor key.
            if (!StringUtils.isNullOrEmpty(json.optString("map_id"))) {
				ret.setMapKey(new EditorKey(json.getString("map_id"), MeridianApplication.getCurrentEditorKey()));
            }
            if (json.has("map_info")) {
            	ret.setMapInfo(json.getString("map_info"));
            }
        } catch (IllegalArgumentException e) {
            logger.error("Error parsing this", e);
            return null;
        }
        return ret;
    }

    public static Link account() {
    	return new Link(Kind.ACCOUNT);
    }

    public static Link beaconTag(String beaconTagMac, String mapId) {
    	Link ret = new Link(Kind.BEACONTAG);
    	ret.name = beaconTagMac;
    	ret.id = mapId;
    	return ret;
    }

    public static Link profile() {
    	return new Link(Kind.PROFILE);
    }
    
    public static Link event(String id, String name) {
        Link ret = new Link();
        ret.id = id;
        ret.name = name;
        ret.kind = Kind.EVENT;
        return ret;
    }

    /** An event at its place (a placemark id): its screen lists the other events there. */
    public static Link event(String id, String name, String venueId) {
        Link ret = event(id, name);
        ret.venueId = venueId;
        return ret;
    }

    public static Link beaconTagList() {
        return new Link(Kind.BEACONTAG_LIST);
    }

    private void setStartDateString(String startDateString) {
        this.startDateString = startDateString;
    }

    private void setEndDateString(String endDateString) {
        this.endDateString = endDateString;
    }

    public EditorKey getAppKey() {
        return appKey;
    }

    public boolean isFacility() {
        return facility;
    }

    public String getGroupedBy() {
        return groupedBy;
    }

    public String getStartDateString() {
        return startDateString;
    }

    public String getEndDateString() {
        return endDateString;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getMapInfo() {
		return mapInfo;
	}

    /**
     * kind must be set, since kind.toString() runs first. A PAGE link needs a pageType and a
     * PLACEMARK link a facilityType, or the switch throws NullPointerException.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject ret = new JSONObject();
        ret.put("id", id);
        ret.put("kind", kind.toString());
        switch (getKind()) {
        	case PAGE:
        		ret.put("type", pageType.toString());
        		break;
        	case PLACEMARK:
        		ret.put("type", facilityType.toString());
        	 	break;
        	default:
        		break;
        }
        // Written as signed hex: 255 gives "ff" and the default -1 gives "-1". parseJson's
        // Integer.parseInt(..., 16) reads both back to the same int.
        ret.put("color", Integer.toString(color, 16));
        // org.json's put removes the key when the value is null, so null fields are simply absent
        // from the output.
        ret.put("type_name", typeName);
        if (kind == Kind.ASSETBEACON) {
        	ret.put("mac", tagMac);
        }
        ret.put("name", name);
        ret.put("description", description);
        ret.put("title", title);
        ret.put("url", url);
        ret.put("image", imageUrl);
        if (mode != null) {
            ret.put("mode", mode.toString());
        }
        ret.put("is_facility", facility);
        ret.put("grouped_by", groupedBy);
        ret.put("requires_login", requiresLogin);
        ret.put("allday", allDay);
        if ( !StringUtils.isNullOrEmpty(mapInfo)) {
        	ret.put("map_info", mapInfo);
        }
        // Only the map id is written. parseJson rebuilds the key under the current app's editor
        // key, not under the original parent.
        if (mapKey != null && !StringUtils.isNullOrEmpty(mapKey.getId())) {
        	ret.put("map_id", mapKey.getId());
        }
        if ( !StringUtils.isNullOrEmpty(startDateString)) {
            ret.put("dtstart", startDateString);
        }
        if ( !StringUtils.isNullOrEmpty(endDateString)) {
            ret.put("dtend", endDateString);
        }
        logger.debug("Link JSON: %s", ret.toString());
        return ret;
    }

	public void setColor(int color) {
		this.color = color;
	}

	public void setFacilityType(Facility.Type facilityType) {
		this.facilityType = facilityType;
	}

	public void setKind(Kind kind) {
		this.kind = kind;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setPageType(Page.Type pageType) {
		this.pageType = pageType;
	}

	/**
	 * mapKey must not be null, because its parent is read at once and copied into appKey.
	 */
	public void setMapKey(EditorKey mapKey) {
		this.mapKey = mapKey;
		setAppKey(mapKey.getParent());
	}

	public void setDestination(DirectionsDestination destination) {
		this.destination = destination;
	}

	public void setStartDate(Date date) {
		this.startDate = date;
	}

	public void setRequiresLogin(boolean login) {
		this.requiresLogin = login;
	}

	public void setRedirectToLink(Link redirect) {
		this.redirectToLink = redirect;
	}

	public void setAppKey(EditorKey appKey) {
		this.appKey = appKey;
	}

	public void setPlacemark(Placemark placemark) {
		this.placemark = placemark;
	}

	public void setEndDate(Date date) {
		this.endDate = date;
	}

	public void setAllDay(boolean allDay) {
		this.allDay = allDay;
	}

	public void setTagMac(String tagmac) {
		this.tagMac = tagmac;
	}

	public void setFacility(boolean facility) {
		this.facility = facility;
	}
	/**
	 * super.clone copies field references only, so a clone shares its placemark, dates, keys and
	 * redirect link with the original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public void setFriendKey(String friendKey) {
		this.friendKey = friendKey;
	}

	public String getTagMac() {
		return tagMac;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public String getFriendKey() {
		return friendKey;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Kind getKind() {
		return kind;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setInviteKey(String inviteKey) {
		this.inviteKey = inviteKey;
	}

	public String getUrl() {
		return url;
	}

	public void setGroupedBy(String groupedBy) {
		this.groupedBy = groupedBy;
	}

	public Mode getMode() {
		return mode;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public Facility.Type getFacilityType() {
		return facilityType;
	}

	public void setMapInfo(String mapInfo) {
		this.mapInfo = mapInfo;
	}

	public int getColor() {
		return color;
	}

	public Page.Type getPageType() {
		return pageType;
	}

	public String getId() {
		return id;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public Placemark getPlacemark() {
		return placemark;
	}

	public Date getStartDate() {
		return startDate;
	}

	/**
	 * Includes redirectToLink, so a redirect chain prints nested; description and venueId are left
	 * out.
	 */
	@Override
	public String toString() {
		return "Link{" +
				"id='" + id + '\'' +
				", kind=" + kind +
				", facilityType=" + facilityType +
				", pageType=" + pageType +
				", typeName=" + typeName +
				", name='" + name + '\'' +
				", title='" + title + '\'' +
				", url='" + url + '\'' +
				", imageURL='" + imageUrl + '\'' +
				", mode=" + mode +
				", amenitiesCategory='" + amenitiesCategory + '\'' +
				", placemark=" + placemark +
				", startDate=" + startDate +
				", endDate=" + endDate +
				", startDateString='" + startDateString + '\'' +
				", endDateString='" + endDateString + '\'' +
				", allDay=" + allDay +
				", requiresLogin=" + requiresLogin +
				", redirectToLink=" + redirectToLink +
				", inviteKey='" + inviteKey + '\'' +
				", appKey='" + appKey + '\'' +
				", mapKey='" + mapKey + '\'' +
				", destination=" + destination +
				", isFacility=" + facility +
				", groupedBy='" + groupedBy + '\'' +
				", tagMac='" + tagMac + '\'' +
				", friendKey='" + friendKey + '\'' +
				", mapInfo=" + mapInfo +
				'}';
	}

	public boolean isRequiresLogin() {
		return requiresLogin;
	}

	public boolean isAllDay() {
		return allDay;
	}

	public Link getRedirectToLink() {
		return redirectToLink;
	}

	public String getInviteKey() {
		return inviteKey;
	}

	public EditorKey getMapKey() {
		return mapKey;
	}

	public DirectionsDestination getDestination() {
		return destination;
	}

	/**
	 * Null unless the link came from the three-argument event factory.
	 */
	public String getVenueId() {
		return venueId;
	}
 }
