/*
 * Carries a name/value string pair; create leaves both null, while of stores them as given.
 */
package com.valrorio.appviewer.events;

public class NameValueEvent extends AppEvent {
    private String name;
    private String value;

    private NameValueEvent() {
    }

    private NameValueEvent(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * On an event built here, both getName and getValue return null.
     */
    public static NameValueEvent create() {
        return new NameValueEvent();
    }

    public static NameValueEvent of(String name, String value) {
        return new NameValueEvent(name, value);
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
