/*
 * Builds one event type for several payload shapes (a Friend, a placemark, an image URL, links,
 * text or a selection flag), each through its own factory. Every factory sets kind so subscribers
 * can tell the shapes apart: KIND_SHOW_SELECTED for ofSelected, KIND_SHOW_EMPTY when a factory
 * gets no usable input, and KIND_SHOW_CALLER otherwise. Only the fields a factory sets are filled;
 * the others stay null or false.
 */
package com.valrorio.appviewer.events;

import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.utils.StringUtils;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.locationsharing.Friend;

import java.util.ArrayList;

public class FriendLocationEvent extends AppEvent {
    public static final int KIND_SHOW_CALLER = 5;
    public static final int KIND_SHOW_SELECTED = 4;
    public static final int KIND_SHOW_EMPTY = 6;
    private ArrayList<Link> links;
    private boolean linksExpanded;
    private Placemark placemark;
    private EditorKey key;
    private String imageUrl;
    private Friend friend;
    private String name;
    private String subtitle;
    private boolean selected;

    /**
     * Every factory assigns one of the three KIND constants here.
     */
    private int kind;

    private FriendLocationEvent() {
    }

    /**
     * Declared to return AppEvent, but both branches yield a FriendLocationEvent; a null friend
     * falls back to empty().
     */
    public static AppEvent ofFriend(Friend friend) {
        if (friend == null) {
            return FriendLocationEvent.empty();
        }

        FriendLocationEvent event = new FriendLocationEvent();
        event.kind = KIND_SHOW_CALLER;
        event.name = friend.getFullName();
        event.friend = friend;

        return event;
    }

    public static FriendLocationEvent empty() {
        FriendLocationEvent event = new FriendLocationEvent();
        event.kind = KIND_SHOW_EMPTY;
        return event;
    }

    /**
     * Requires a non-null placemark, because its key is read immediately; name is stored as given,
     * even if null.
     */
    public static FriendLocationEvent ofPlacemark(String name, Placemark placemark) {
        FriendLocationEvent event = new FriendLocationEvent();
        event.kind = KIND_SHOW_CALLER;
        event.placemark = placemark;
        event.key = placemark.getKey();
        event.name = name;
        return event;
    }

    /**
     * Only a null or empty imageUrl falls back to empty(); name is stored without checks.
     */
    public static FriendLocationEvent ofImage(String name, String imageUrl) {
        if (StringUtils.isNullOrEmpty(imageUrl)) {
            return FriendLocationEvent.empty();
        }
        FriendLocationEvent event = new FriendLocationEvent();
        event.kind = KIND_SHOW_CALLER;
        event.imageUrl = imageUrl;
        event.name = name;

        return event;
    }

    /**
     * Only null links fall back to empty(); an empty list still yields a KIND_SHOW_CALLER event.
     * The list reference is stored as passed.
     */
    public static FriendLocationEvent ofLinks(String name, ArrayList<Link> links, boolean linksExpanded) {
        if (links == null) {
            return FriendLocationEvent.empty();
        }

        FriendLocationEvent event = new FriendLocationEvent();
        event.kind = KIND_SHOW_CALLER;
        event.name = name;
        event.links = links;
        event.linksExpanded = linksExpanded;

        return event;
    }

    /**
     * Sets only selected and the kind; name, links and all other display fields stay null.
     */
    public static FriendLocationEvent ofSelected(boolean selected) {
        FriendLocationEvent event = new FriendLocationEvent();
        event.selected = selected;
        event.kind = KIND_SHOW_SELECTED;
        return event;
    }

    /**
     * Falls back to empty() only when both strings are null or empty. For example, ofText("Gate",
     * null) keeps the caption and leaves the subtitle null.
     */
    public static FriendLocationEvent ofText(String caption, String supportingText) {
        if (StringUtils.isNullOrEmpty(caption) && StringUtils.isNullOrEmpty(supportingText)) {
            return FriendLocationEvent.empty();
        }
        FriendLocationEvent event = new FriendLocationEvent();
        event.kind = KIND_SHOW_CALLER;
        event.name = caption;
        event.subtitle = supportingText;
        return event;
    }

    public int getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public EditorKey getKey() {
        return key;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Friend getFriend() {
        return friend;
    }

    public boolean isSelected() {
        return selected;
    }

    public ArrayList<Link> getLinks() {
        return links;
    }

    public boolean isLinksExpanded() {
        return linksExpanded;
    }
}
