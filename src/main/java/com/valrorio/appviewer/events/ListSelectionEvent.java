/*
 * Holds a selected index plus label and index arrays; of stores the array references as passed,
 * without copying or checking them.
 */
package com.valrorio.appviewer.events;

public class ListSelectionEvent extends AppEvent {
    int index;
    String[] labels;
    int[] indices;

    private ListSelectionEvent(int index, String[] labels, int[] indices) {
        this.index = index;
        this.labels = labels;
        this.indices = indices;
    }

    public static ListSelectionEvent of(int index, String[] labels, int[] indices) {
        return new ListSelectionEvent(index, labels, indices);
    }

    public int getIndex() {
        return index;
    }

    public int[] getIndices() {
        return indices;
    }
}
