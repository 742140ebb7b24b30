/*
 * Carries an enabled flag fixed at construction: active() gives true, inactive() gives false, and
 * no setter changes it afterwards.
 */
package com.valrorio.appviewer.events;

public class StateEvent extends AppEvent {
    private boolean enabled;
    private String label;

    private StateEvent(boolean isEnabled) {
        this.enabled = isEnabled;
    }

    public static StateEvent inactive() {
        return new StateEvent(false);
    }

    public static StateEvent active() {
        return new StateEvent(true);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getLabel() {
        return label;
    }
}
