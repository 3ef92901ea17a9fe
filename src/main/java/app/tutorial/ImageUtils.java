/*
 * Image helpers for picked content: they encode a bitmap as JPEG, decode a Uri into a bitmap that
 * is subsampled when a side is over 720 pixels and rotated by its EXIF orientation, and find a
 * file's display name. loadScaledBitmap opens the Uri up to three times because each read uses up
 * its stream: once for EXIF, once for bounds when EXIF has no dimensions, and once for the pixels.
 * Any failure in the first two helpers returns null.
 */
package app.tutorial;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public abstract class ImageUtils {

    public static byte[] toJpegBytes(Bitmap bitmap) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality is 80 out of 100; a null bitmap or any error ends in the catch and returns
            // null.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            return baos.toByteArray();
        }
        catch (Throwable e) {
        }
        return null;
    }

    public static Bitmap loadScaledBitmap(ContentResolver contentResolver, Uri imageUri) {
        InputStream stream = null;
        try {
            // Dohvati metadata iz originalne slike
            int origWidth, origHeight, orientation;

            stream = contentResolver.openInputStream(imageUri);
            if (stream == null) {
                return null;
            }
            // Only EXIF metadata is read from this stream, not the pixels.
            ExifInterface exif = new ExifInterface(stream);

            // A value of -1 marks a missing size tag and leads to the bounds-only decode below.
            origWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, -1);
            origHeight = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, -1);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            stream.close();

            if (origWidth == -1 || origHeight == -1) {
                // Ucitaj kao bitamp kratko samo zbog dimenzija
                stream = contentResolver.openInputStream(imageUri);
                if (stream == null) {
                    return null;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode fills outWidth and outHeight without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(stream, null, options);

                origWidth = options.outWidth;
                origHeight = options.outHeight;

                stream.close();
            }

            // Slika ugalavnom ima nekakvon rotaciju, u EXIF-u stoji kao
            // rotiraj okretne sliku za X stepeni, obrni pa primjeni tako rotirano
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                // With a 90 or 270 degree orientation the sides are swapped so that the size check
                // uses the upright dimensions.
                int t = origHeight;
                origHeight = origWidth;
                origWidth = t;
            }

            // Largest width or height decoded without subsampling
            int MAX_ALLOWED_SIZE = 720;

            // Procitaj cijelu sliku, skaliraj
            stream = contentResolver.openInputStream(imageUri);
            if (stream == null) {
                return null;
            }

            Bitmap scaledBitmap = null;

            if (origWidth > MAX_ALLOWED_SIZE || origHeight > MAX_ALLOWED_SIZE) {
                // For example, 4000 by 3000 gives max(5.56, 4.17), which truncates to a sample
                // size of 5.
                int realScale = (int) Math.max(((float) origWidth) / MAX_ALLOWED_SIZE, ((float) origHeight) / MAX_ALLOWED_SIZE);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = realScale;

                scaledBitmap = BitmapFactory.decodeStream(stream, null, options);
            }
            else {
                // When both sides are at most 720, the image is decoded at full size.
                scaledBitmap = BitmapFactory.decodeStream(stream);
            }

            stream.close();

            // Rotiraj, ako treba
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_180 || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                // Only the 90, 180 and 270 degree orientations reach this point; other values
                // return the bitmap as decoded.
                Matrix matrix = new Matrix();
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    matrix.postRotate(90);
                }
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    matrix.postRotate(180);
                }
                else {
                    matrix.postRotate(270);
                }
                // With filter set to true, the rotated pixels are smoothed; the new rotated bitmap
                // is returned.
                return Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
            }

            return scaledBitmap;
        }
        catch (Throwable e) {
            // Closes whichever stream was open when the failure happened and ignores errors from
            // closing it.
            try {
                if (stream != null) {
                    stream.close();
                }
            }
            catch (Throwable ignored) {
            }
            return null;
        }
    }

    public static String getDisplayName(ContentResolver contentResolver, Uri imageUri) {
        String result = null;

        // For content Uris, the provider's DISPLAY_NAME column is queried first.
        if (imageUri.getScheme().equals("content")) {
            Cursor cursor = contentResolver.query(imageUri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // When there is no provider name, the last segment of the path is used; for example,
        // /images/photo.jpg gives photo.jpg.
        if (result == null) {
            result = imageUri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }

        return result;
    }

}
