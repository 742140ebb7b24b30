/*
 * Checks EditorKey's value semantics. A key is an id plus an optional parent key, and equality and
 * hashCode cover the whole parent chain. The factory methods build map and placemark keys under
 * their app, toString joins the ids from the root down with slashes, and keys survive Java
 * serialization.
 */
package com.valrorio.meridian.editor;

import static org.junit.Assert.*;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import org.junit.Test;

public class EditorKeyTest {

    @Test
    public void equalityComparesTheWholeHierarchy() {
        EditorKey map = EditorKey.forMap("m", "a");
        // forMap with a string app id and with an app key build equal keys.
        assertEquals(EditorKey.forMap("m", EditorKey.forApp("a")), map);
        // A key built by the constructor gets the same hash; a null parent marks the app at the
        // root.
        assertEquals(map.hashCode(), new EditorKey("m", new EditorKey("a", null)).hashCode());
        assertNotEquals(EditorKey.forMap("m", "b"), map);
        // The same id m with no parent differs from a map key whose parent is a.
        assertNotEquals(EditorKey.forApp("m"), map);
    }

    @Test
    public void placemarkKeyChainsMapThenApp() {
        EditorKey pm = EditorKey.forPlacemark("p", "m", "a");
        assertEquals("p", pm.getId());
        assertEquals(EditorKey.forMap("m", "a"), pm.getParent());
        // Placemark, then map, then app, then null: the app key has no parent.
        assertNull(pm.getParent().getParent().getParent());
        // toString runs from the root: app a, then map m, then placemark p.
        assertEquals("a/m/p", pm.toString());
    }

    @Test
    public void survivesSerialization() throws Exception {
        EditorKey pm = EditorKey.forPlacemark("p", "m", "a");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(pm);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            // equals after readObject shows the parent chain is restored as well.
            assertEquals(pm, in.readObject());
        }
    }
}
