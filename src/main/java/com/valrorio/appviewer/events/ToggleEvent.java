/*
 * Carries an on/off state: on() sets enabled to true and off() sets it to false, and the private
 * constructor makes these factories the only way to build the event.
 */
package com.valrorio.appviewer.events;

public class ToggleEvent extends AppEvent {
    private boolean enabled;

    private ToggleEvent() {
    }

    public static ToggleEvent on() {
        ToggleEvent event = new ToggleEvent();
        event.enabled = true;
        return event;
    }

    public static ToggleEvent off() {
        ToggleEvent event = new ToggleEvent();
        event.enabled = false;
        return event;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
