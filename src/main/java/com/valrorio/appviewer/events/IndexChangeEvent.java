/*
 * Carries one int index set through ofIndex; any value, including a negative one, is stored
 * without checks.
 */
package com.valrorio.appviewer.events;

public class IndexChangeEvent extends AppEvent {
    private int index;

    private IndexChangeEvent() {
    }

    public static IndexChangeEvent ofIndex(int index) {
        IndexChangeEvent event = new IndexChangeEvent();
        event.index = index;
        return event;
    }

    public int getIndex() {
        return index;
    }
}
