/*
 * Stand-in for Android-Image-Cropper's crop activity (see CropImage): shows the picked image with
 * its crop window; OK crops the image to the window (the output is the window's rectangle, as the
 * library's is for an oval window too) and returns the saved file's Uri, back cancels.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    private Bitmap source;
    private CropImageView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent options = getIntent();
        try (InputStream in = getContentResolver().openInputStream((Uri) options.getParcelableExtra(CropImage.EXTRA_SOURCE))) {
            source = BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            source = null;
        }
        if (source == null) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE);
            finish();
            return;
        }
        cropView = new CropImageView(this);
        cropView.setImageBitmap(source);
        cropView.setAspectRatio(options.getIntExtra(CropImage.EXTRA_ASPECT_X, 0), options.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0));
        String shape = options.getStringExtra(CropImage.EXTRA_SHAPE);
        cropView.setCropShape(shape == null ? CropImageView.CropShape.RECTANGLE : CropImageView.CropShape.valueOf(shape));

        // Only an OK button is offered. The library's crop activity also has rotate and flip
        // actions in its menu; this stub has no way to rotate or flip the image.
        Button crop = new Button(this);
        crop.setText(android.R.string.ok);
        crop.setOnClickListener(v -> crop());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(cropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(crop, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    /** Saves the window's part of the image in the cache folder and returns its Uri. */
    private void crop() {
        Rect window = cropView.getCropRect();
        Bitmap cropped = Bitmap.createBitmap(source, window.left, window.top, window.width(), window.height());
        String format = getIntent().getStringExtra(CropImage.EXTRA_FORMAT);
        Bitmap.CompressFormat compressFormat = format == null ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.valueOf(format);
        String extension = compressFormat == Bitmap.CompressFormat.JPEG ? ".jpg" : compressFormat == Bitmap.CompressFormat.PNG ? ".png" : ".webp";
        try {
            File file = File.createTempFile("cropped", extension, getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                cropped.compress(compressFormat, getIntent().getIntExtra(CropImage.EXTRA_QUALITY, 90), out);
            }
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(file)));
        } catch (IOException e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE);
        }
        finish();
    }
}
