/*
 * Event with no payload; instances come only from create.
 */
package com.valrorio.appviewer.events;

public class ReloadEvent extends AppEvent {
    private ReloadEvent() {
    }

    public static ReloadEvent create() {
        return new ReloadEvent();
    }
}
