package com.valrorio.appviewer.utils;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports a shake when most accelerometer readings over a short span are strong. Events arrive on
 * the thread the SensorManager delivers them on.
 */
public class ShakeDetector implements SensorEventListener {
    /*
     * Change these thresholds at your own risk
     */
    private static final int SAMPLE_LIMIT = 4;
    /**
     * 0.5 s in nanoseconds, the unit of SensorEvent.timestamp.
     */
    private static final int SHAKE_WINDOW_NS = 500000000;
    /**
     * Compared with the squared magnitude, so no square root is needed. 13 m/s² is above gravity's
     * roughly 9.8, so a device at rest never counts.
     */
    private static final int SHAKE_THRESHOLD_SQ = 13*13;

    /**
     * When a shake event is detected, the {@link ShakeListener} is notified
     * by a call to its {@link ShakeListener#onShake()} method.
     */
    public interface ShakeListener {

        /** Called when the device is shaken. */
        void onShake();
    }

    private final SampleWindow window = new SampleWindow();
    private SensorManager sensorManager;
    private Sensor sensor;
    private ShakeListener listener;

    /** Creates a new ShakeDetector with the supplied {@link ShakeListener}. */
    public ShakeDetector(ShakeListener listener) {
        this.listener = listener;
    }

    /**
     * Samples form a singly linked list and are reused through SampleRecycler instead of being
     * allocated per event.
     */
    static class SensorSample {
        long timestamp;
        boolean shake;
        SensorSample next;
    }

    /**
     * Keeps the samples of the recent shake window as a linked list.
     */
    static class SampleWindow {
        private final SampleRecycler pool = new SampleRecycler();
        private SensorSample head, tail;
        private int count;
        private int shakeCount;

        SampleWindow() {
        }

        void clear() {
            for (SensorSample s = head; s != null; ) {
                SensorSample next = s.next;
                pool.recycle(s);
                s = next;
            }
            head = tail = null;
            count = shakeCount = 0;
        }

        /**
         * Drops samples older than cutoff, but only while four or more remain. The window can
         * therefore hold old samples when events are sparse.
         */
        void evictOldSamples(long cutoff) {
            // Evict old samples.
            while (count >= SAMPLE_LIMIT
                    && head != null && cutoff - head.timestamp > 0) {
                SensorSample removed = head;
                if (removed.shake) shakeCount--;
                count--;
                head = removed.next;
                if (head == null) tail = null;
                pool.recycle(removed);
            }
        }

        void addSample(long timestamp, boolean shake) {
            evictOldSamples(timestamp - SHAKE_WINDOW_NS);

            SensorSample s = pool.obtain();
            s.timestamp = timestamp;
            s.shake = shake;
            s.next = null;
            if (tail != null) tail.next = s;
            tail = s;
            if (head == null) head = s;

            count++;
            if (shake) shakeCount++;
        }

        /**
         * Shaking needs the samples to span at least half the window (0.25 s) and at least three
         * quarters of them to be strong, with the fraction rounded down by shifts. For 10 samples,
         * 5 + 2 = 7 must be strong; for 4 samples, 2 + 1 = 3.
         */
        boolean isShaking() {
            return tail != null && head != null
                    && tail.timestamp - head.timestamp >= (SHAKE_WINDOW_NS >> 1)
                    && shakeCount >= (count >> 1) + (count >> 2);
        }

    }

    static class SampleRecycler {
        private SensorSample head;

        SampleRecycler() {
        }

        /**
         * Pops a node from the free list, or allocates one when the list is empty.
         */
        SensorSample obtain() {
            SensorSample s = head;
            if (s == null) {
                return new SensorSample();
            }
            head = s.next;
            return s;
        }

        void recycle(SensorSample s) {
            s.next = head;
            head = s;
        }

    }

    /**
     * Stops listening for shakes.
     */
    public void stop() {
        if(sensor != null) {
            // The manager and sensor are cleared, so a later start() registers again.
            sensorManager.unregisterListener(this, sensor);
            sensorManager = null;
            sensor = null;
        }
    }

    public void setListener(ShakeListener listener) {
        this.listener = listener;
    }

    /**
     * Starts listening for shakes on devices with appropriate hardware.
     *
     * @return true if the device supports shake detection.
     */
    public boolean start(SensorManager sensorManager) {
        // start() does nothing more if already running and reports true.
        if(sensor != null)
            return true;
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            this.sensorManager = sensorManager;
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
        return sensor != null;
    }

    private boolean isShakeEvent(SensorEvent event) {
        float ax = event.values[0];
        float ay = event.values[1];
        float az = event.values[2];

        return ax * ax + ay * ay + az * az > SHAKE_THRESHOLD_SQ;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean accelerating = isShakeEvent(event);
        long timestamp = event.timestamp;

        // Add the sample and remove any samples outside of the current shake window.
        window.addSample(timestamp, accelerating);

        // If at least three quarters of the readings in the window exceed the shake
        // acceleration threshold, notify the listener.
        if (window.isShaking()) {
            // The window is cleared so one shake fires the listener once and not on every
            // following event.
            window.clear();

            if(listener != null) {
                listener.onShake();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        /* unused */
    }
}
