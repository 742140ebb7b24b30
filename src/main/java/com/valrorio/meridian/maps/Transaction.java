package com.valrorio.meridian.maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A batch of marker changes for MapView.commitTransaction: UPDATE adds the markers or refreshes
 * them if already shown, REMOVE takes them off the map.
 */
public class Transaction {

    public enum Type {
        UPDATE, REMOVE
    }

    private final Type type;
    private final long animationDuration;
    private final List<Marker> markers;

    private Transaction(Builder builder) {
        type = builder.type;
        animationDuration = builder.animationDuration;
        // The list is copied, so adding to the builder later doesn't change a built transaction.
        // The markers themselves are shared.
        markers = Collections.unmodifiableList(new ArrayList<>(builder.markers));
    }

    public Type getType() {
        return type;
    }

    public long getAnimationDuration() {
        return animationDuration;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public static class Builder {
        /**
         * With nothing set, a batch is an UPDATE with a duration of 0 ms.
         */
        private Type type = Type.UPDATE;
        private long animationDuration;
        private final List<Marker> markers = new ArrayList<>();

        public Builder setType(Type type) {
            this.type = type;
            return this;
        }

        /** How long moved markers take to reach their new positions, in ms. */
        public Builder setAnimationDuration(long animationDuration) {
            this.animationDuration = animationDuration;
            return this;
        }

        public Builder addMarker(Marker marker) {
            // Neither nulls nor duplicates are filtered out.
            markers.add(marker);
            return this;
        }

        public Builder addMarkers(Collection<? extends Marker> markers) {
            this.markers.addAll(markers);
            return this;
        }

        public int getSize() {
            // Duplicates are counted.
            return markers.size();
        }

        public Transaction build() {
            return new Transaction(this);
        }
    }
}
