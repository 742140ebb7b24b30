/*
 * Stand-in for Android-Image-Cropper 2.8 (com.theartofdev.edmodo.cropper), which no package
 * registry here serves. Only the members the app calls, with the library's request codes: picking
 * an image (gallery only, no camera capture), the storage-permission check, and the crop activity
 * (CropImageActivity), which crops the picked image and returns the cropped file's Uri.
 */
package com.theartofdev.edmodo.cropper;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import androidx.fragment.app.Fragment;

import java.io.InputStream;

public final class CropImage {
    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;
    public static final int PICK_IMAGE_PERMISSIONS_REQUEST_CODE = 201;
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String EXTRA_ASPECT_X = "CROP_IMAGE_EXTRA_ASPECT_X";
    static final String EXTRA_ASPECT_Y = "CROP_IMAGE_EXTRA_ASPECT_Y";
    static final String EXTRA_SHAPE = "CROP_IMAGE_EXTRA_SHAPE";
    static final String EXTRA_FORMAT = "CROP_IMAGE_EXTRA_FORMAT";
    static final String EXTRA_QUALITY = "CROP_IMAGE_EXTRA_QUALITY";
    static final String EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    private CropImage() {
    }

    /** Asks for an image from the apps that offer one; the answer comes as request code 200. */
    public static void startPickImageActivity(Context context, Fragment fragment) {
        // Offers only apps that hand over an existing image. The library's chooser also lists
        // camera capture.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        fragment.startActivityForResult(Intent.createChooser(pick, null), PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }

    /** The picked image's Uri from the picker's result, or null when there is none. */
    public static Uri getPickImageResultUri(Context context, Intent data) {
        // A null intent gives null here. The library instead gives its camera output Uri when
        // there is no data or the result came from a camera capture.
        return data == null ? null : data.getData();
    }

    /** True when reading the Uri needs the storage permission that the app does not hold yet. */
    public static boolean isReadExternalStoragePermissionsRequired(Context context, Uri uri) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && !canRead(context, uri);
    }

    private static boolean canRead(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The crop activity's result, or null when the intent carries none. */
    public static ActivityResult getActivityResult(Intent data) {
        return data == null || !data.hasExtra(EXTRA_RESULT) ? null : new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT));
    }

    /** The options of one crop: the source image, the crop's aspect ratio and shape, the output format. */
    public static final class ActivityBuilder {
        private final Intent options = new Intent();

        private ActivityBuilder(Uri source) {
            options.putExtra(EXTRA_SOURCE, source);
        }

        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            options.putExtra(EXTRA_ASPECT_X, aspectRatioX).putExtra(EXTRA_ASPECT_Y, aspectRatioY);
            return this;
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            options.putExtra(EXTRA_SHAPE, cropShape.name());
            return this;
        }

        public ActivityBuilder setOutputCompressFormat(Bitmap.CompressFormat format) {
            options.putExtra(EXTRA_FORMAT, format.name());
            return this;
        }

        public ActivityBuilder setOutputCompressQuality(int quality) {
            options.putExtra(EXTRA_QUALITY, quality);
            return this;
        }

        public Intent getIntent(Context context) {
            return new Intent(options).setClass(context, CropImageActivity.class);
        }

        /** Starts the crop activity; the result comes to the fragment as request code 203. */
        public void start(Context context, Fragment fragment) {
            fragment.startActivityForResult(getIntent(context), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /**
     * Holds only the Uri. The library's result also carries the error and the crop rectangle.
     */
    public static final class ActivityResult {
        private final Uri uri;

        ActivityResult(Uri uri) {
            this.uri = uri;
        }

        /** The cropped image's file. */
        public Uri getUri() {
            return uri;
        }
    }
}
