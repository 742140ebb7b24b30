package com.valrorio.appviewer.events;

/**
 * Event with no data
 */
public class EmptyEvent extends AppEvent {
    /**
     * Public constructor, so callers can post it without a factory.
     */
    public EmptyEvent() {
    }
}
