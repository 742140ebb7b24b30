/*
 * Event with no payload; instances come only from create.
 */
package com.valrorio.appviewer.events;

public class ClearEvent extends AppEvent {

    private ClearEvent() {
    }

    public static ClearEvent create() {
        return new ClearEvent();
    }
}
