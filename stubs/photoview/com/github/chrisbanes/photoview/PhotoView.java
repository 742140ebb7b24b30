/*
 * Stand-in for PhotoView 2.x (com.github.chrisbanes:PhotoView), which no registry here serves.
 * The app only declares it in a layout and loads images into it as an ImageView, so this is the
 * image view under the library's name with the constructors inflation calls; it has no pinch zoom.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Unlike PhotoView, there is no (Context, AttributeSet, int) constructor here.
 */
public class PhotoView extends AppCompatImageView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
