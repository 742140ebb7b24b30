/*
 * Wraps a single EditorKey, set once through of; the private constructor means events can only be
 * built through that factory.
 */
package com.valrorio.appviewer.events;

import com.valrorio.meridian.editor.EditorKey;

public class EditorKeyEvent extends AppEvent {
    private EditorKey key;

    private EditorKeyEvent() {
    }

    public static EditorKeyEvent of(EditorKey key) {
        EditorKeyEvent event = new EditorKeyEvent();
        event.key = key;
        return event;
    }

    public EditorKey getKey() {
        return key;
    }
}
