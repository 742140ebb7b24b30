/*
 * Describes a navigation target, built by the factories as either an EditorKey with an optional
 * Callback or a path string. A uri and a link can then be attached through chained setters. Fields
 * a factory does not set stay null, so subscribers must check which target is present.
 */
package com.valrorio.appviewer.events;

import android.net.Uri;

import com.valrorio.appviewer.models.Link;
import com.valrorio.meridian.editor.EditorKey;

public class NavigationEvent extends AppEvent {
    private Uri uri;
    private Callback callback;
    private Link link;
    private EditorKey key;
    private String path;

    private NavigationEvent() {
    }

    /**
     * Same as ofKeyWithCallback with a null callback, so getCallback returns null.
     */
    public static NavigationEvent ofKey(EditorKey key) {
        return NavigationEvent.ofKeyWithCallback(key, null);
    }

    public static NavigationEvent ofKeyWithCallback(EditorKey key, Callback callback) {
        NavigationEvent event = new NavigationEvent();
        event.key = key;
        event.callback = callback;
        return event;
    }

    /**
     * Events built from a path carry no key and no callback.
     */
    public static NavigationEvent ofPath(String path) {
        NavigationEvent event = new NavigationEvent();
        event.path = path;
        return event;
    }

    public NavigationEvent setUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    public NavigationEvent setLink(Link link) {
        this.link = link;
        return this;
    }

    public Link getLink() {
        return link;
    }

    public EditorKey getKey() {
        return key;
    }

    public String getPath() {
        return path;
    }

    public Uri getUri() {
        return uri;
    }

    public Callback getCallback() {
        return callback;
    }

    /**
     * Result hooks passed along with key events; nothing in this class calls them.
     */
    public interface Callback {
        void onSuccess();

        void onFailure();
    }
}
