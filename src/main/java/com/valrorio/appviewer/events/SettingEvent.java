/*
 * Names a setting, with an optional value attached through a chained setValue, and checks the name
 * before posting.
 */
package com.valrorio.appviewer.events;

import com.valrorio.meridian.internal.util.Strings;

public class SettingEvent extends AppEvent {
    private String name;
    private Object value;

    private SettingEvent() {
    }

    public static final SettingEvent of(String name) {
        SettingEvent event = new SettingEvent();
        event.name = name;
        return event;
    }

    public SettingEvent setValue(Object value) {
        this.value = value;
        return this;
    }

    /**
     * Throws IllegalStateException instead of posting when Strings.isNullOrEmpty reports the name
     * missing, for example after of(null).
     */
    @Override
    public void post() {
        if (Strings.isNullOrEmpty(name)) {
            throw new IllegalStateException("Setting has to have a name in order to post this event");
        }
        super.post();
    }
}
