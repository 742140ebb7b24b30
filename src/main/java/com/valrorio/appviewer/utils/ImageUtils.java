/*
 * Offers two independent image operations. getPhotoRotation resolves a content Uri to a file path
 * through the MediaStore data column, reads that file's EXIF orientation and maps it to degrees.
 * resizeAndCompressImage decodes the whole image in memory, scales it to fit 640 by 480 and writes
 * it as a JPEG temp file. readAllBytes drains the input stream for it. Both public methods log
 * failures and return a default instead of throwing.
 */
package com.valrorio.appviewer.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import com.valrorio.appviewer.utils.log.WhitelabelLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers for reading the photo orientation and downsizing images.
 */
public class ImageUtils {
    private static final WhitelabelLogger log = WhitelabelLogger.getLogger("Images");

    public static int getPhotoRotation( Context context, Uri uri ) {
        int rotation;
        try {
            context.getContentResolver().notifyChange(uri, null);
            final String imagePath = getImagePath(context, uri);
            // A null or empty path gives rotation 0 without opening any file.
            if ( !StringUtils.isNullOrEmpty(imagePath)) {
                File imageFile = new File(imagePath);
                ExifInterface exifInterface = new ExifInterface(imageFile.getAbsolutePath());
                final int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                // Only the three pure rotations map to degrees. Normal, undefined, flipped and
                // transposed orientations all give 0.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = 270;
                        break;
                    default:
                        rotation = 0;
                        break;
                }
            }
            else
                rotation = 0;
        } catch ( Exception e ) {
            // Any exception, including one from the path query, yields 0.
            log.warn("Error getting photo orientation", e);
            rotation = 0;
        }
        return rotation;
    }

    public static Uri resizeAndCompressImage( ContentResolver cr, Uri imageUri ) {
        try (InputStream stream = cr.openInputStream(imageUri)) {
            // A null stream skips all processing and returns the original Uri unchanged.
            if (stream != null) {
                byte[] data = readAllBytes(stream);
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if ( bitmap.getHeight() > 480 || bitmap.getWidth() > 640 ) {
                    // The smaller ratio keeps the aspect ratio while fitting both limits. For
                    // example, 2000x1000 gives min(0.32, 0.48) = 0.32 and becomes 640x320.
                    float scale = Math.min(640.0f/bitmap.getWidth(), 480.0f/bitmap.getHeight());
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth()*scale), (int)(bitmap.getHeight()*scale), true);
                }

                // Written to a temporary file (the app's cache on a device), whose Uri is returned.
                File resized = File.createTempFile("resized", ".jpg");
                try (FileOutputStream out = new FileOutputStream(resized)) {
                    // Quality 25 applies even to images that were not scaled.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 25, out);
                }
                imageUri = Uri.fromFile(resized);
            }
            // After a successful write, this is the temp file's Uri. An undecodable image makes
            // decodeByteArray return null, and the resulting exception below returns null.
            return imageUri;
        } catch(Exception e) {
            log.debug("Error saving the picture", e);
            return null;
        }
    }

    // Reads the stream to its end; the stream is left open
    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        // Copies in 1024-byte chunks until read returns -1. An empty stream gives an empty array.
        int bufLen = 1024; byte[] buf = new byte[bufLen];
        int readLen;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        while ((readLen = inputStream.read(buf)) != -1)
            outputStream.write(buf, 0, readLen);
        return outputStream.toByteArray();
    }

    private static String getImagePath(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            String[] projection = { MediaStore.Images.Media.DATA };
            // Only the data column is requested. A null cursor gives a null path, and the finally
            // block closes any cursor on every exit.
            cursor = context.getContentResolver().query(uri,  projection,  null, null, null);
            if (cursor == null)  return null;
            final int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

}
