/*
 * Carries one EditorKey. It keeps the default public constructor, so new SelectedKeyEvent() yields
 * an event with a null key.
 */
package com.valrorio.appviewer.events;

import com.valrorio.meridian.editor.EditorKey;

public class SelectedKeyEvent extends AppEvent {
    private EditorKey key;

    public static SelectedKeyEvent of(EditorKey key) {
        SelectedKeyEvent event = new SelectedKeyEvent();
        event.key = key;
        return event;
    }

    public EditorKey getKey() {
        return key;
    }
}
