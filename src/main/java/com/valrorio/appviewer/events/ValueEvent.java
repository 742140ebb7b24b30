/*
 * Wraps one float set through of; any value, including NaN, is stored unchanged.
 */
package com.valrorio.appviewer.events;

public class ValueEvent extends AppEvent {
    private float value;

    private ValueEvent() {
    }

    public static ValueEvent of(float value) {
        ValueEvent event = new ValueEvent();
        event.value = value;
        return event;
    }

    public float getValue() {
        return value;
    }
}
