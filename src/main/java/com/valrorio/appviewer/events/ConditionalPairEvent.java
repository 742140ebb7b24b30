/*
 * Carries an optional pair of strings. empty builds an event with present false and both strings
 * null, while of sets present true and stores the strings as given.
 */
package com.valrorio.appviewer.events;

public class ConditionalPairEvent extends AppEvent {
    String first;
    String second;
    /**
     * Check this before reading first and second; when it is false, both are null.
     */
    boolean present;

    private ConditionalPairEvent() {
    }

    public static ConditionalPairEvent empty() {
        ConditionalPairEvent event = new ConditionalPairEvent();
        event.present = false;
        return event;
    }

    public static ConditionalPairEvent of(String first, String second) {
        ConditionalPairEvent event = new ConditionalPairEvent();
        event.present = true;
        event.first = first;
        event.second = second;
        return event;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }

    public boolean isPresent() {
        return present;
    }
}
