/*
 * Wraps a Link given to of, with chained setters for an optional View and a handled mark.
 */
package com.valrorio.appviewer.events;

import android.view.View;

import com.valrorio.appviewer.models.Link;

public class LinkViewEvent extends AppEvent {
    private Link link;
    /**
     * Starts false; markHandled only sets it to true and nothing resets it, so once marked the
     * event stays handled.
     */
    private boolean handled;
    private View view;

    private LinkViewEvent() {
    }

    public static LinkViewEvent of(Link link) {
        LinkViewEvent event = new LinkViewEvent();
        event.link = link;
        return event;
    }

    public LinkViewEvent markHandled() {
        handled = true;
        return this;
    }

    public LinkViewEvent setView(View view) {
        this.view = view;
        return this;
    }

    public Link getLink() {
        return link;
    }

    public View getView() {
        return view;
    }

    public boolean isHandled() {
        return handled;
    }
}
