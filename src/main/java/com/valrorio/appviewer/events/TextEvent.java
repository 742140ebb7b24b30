/*
 * Wraps one string set through of; null or empty text is stored without checks.
 */
package com.valrorio.appviewer.events;

public class TextEvent extends AppEvent {
    private String text;

    private TextEvent() {
    }

    public static TextEvent of(String text) {
        TextEvent event = new TextEvent();
        event.text = text;
        return event;
    }

    public String getText() {
        return text;
    }
}
