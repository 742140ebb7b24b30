/*
 * Declares the Java side of a native map renderer. Its static native methods pass surface
 * lifecycle events, frame draws, transactions, view transforms, colours, the location dot,
 * direction paths and texture providers to a shared library, and read back results such as the map
 * rectangle or a hit test.
 */
package com.valrorio.meridian.maprender;

import com.valrorio.meridian.maps.Transaction;

@SuppressWarnings({"WeakerAccess", "JniMissingFunction"})
public class MapJNILib {

    static {
        // Runs once when the class is first initialized, so the library is loaded before any
        // native method here can be called.
        System.loadLibrary("meridianmap-shared");
    }

    static native boolean onMapChanged(String localPath);

    static native void onSurfaceChanged(int width, int height);

    static native void onResume(String version);

    static native void onPause();

    static native boolean onDrawFrame();

    static native long commitTransaction(Transaction transaction);

    static native float[] getMapRect();

    static native void setTransform(float[] m);

    static native void setMapScale(float scale);

    static native void setBackgroundColor(int color);

    static native void setLocationDot(float x, float y, float width, float height, float dotSize, int color);

    static native void clearLocationDot();

    static native void onSurfaceCreated();

    static native boolean setDirectionPath(float[][] path);

    static native void clearDirectionPath();

    static native boolean setDirectionStep(int step);

    static native long setLocationTexture(TextureProvider provider);

    static native long setAccuracyTexture(TextureProvider provider);

    static native long hitTest(float screenX, float screenY);

    static native void clearMarkers();

    public static TextureProvider getTextureProviderForFilePath(String path) {
        return new TextureProviderFile(path);
    }

}
