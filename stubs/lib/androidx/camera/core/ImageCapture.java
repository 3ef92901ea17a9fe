// Stand-in for androidx.camera.core.ImageCapture (CameraX; see ProcessCameraProvider). This host has
// no camera: takePicture saves a small JPEG (a filled bitmap) to the requested output, then reports
// its Uri through the callback's executor.
package androidx.camera.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {

    private ImageCapture() {
    }

    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 80, 90));
        try {
            Uri uri = options.resolver.insert(options.saveCollection, options.values);
            if (uri == null) throw new IOException("Failed to insert a MediaStore row at " + options.saveCollection);
            try (OutputStream out = options.resolver.openOutputStream(uri)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            executor.execute(() -> callback.onImageSaved(new OutputFileResults(uri)));
        } catch (IOException | RuntimeException e) {
            executor.execute(() -> callback.onError(new ImageCaptureException("Failed to write the image", e)));
        }
    }

    public static final class Builder {
        /**
         * The capture mode is dropped here; CameraX's builder keeps it for the capture.
         */
        public Builder setCaptureMode(int captureMode) {
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture();
        }
    }

    public static final class Metadata {
        /**
         * Does nothing in this stub; in CameraX a reversed-horizontal flag mirrors the saved
         * image.
         */
        public void setReversedHorizontal(boolean reversedHorizontal) {
        }
    }

    public static final class OutputFileOptions {
        final ContentResolver resolver;
        final Uri saveCollection;
        final ContentValues values;

        private OutputFileOptions(ContentResolver resolver, Uri saveCollection, ContentValues values) {
            this.resolver = resolver;
            this.saveCollection = saveCollection;
            this.values = values;
        }

        public static final class Builder {
            private final ContentResolver resolver;
            private final Uri saveCollection;
            private final ContentValues values;

            public Builder(ContentResolver resolver, Uri saveCollection, ContentValues values) {
                this.resolver = resolver;
                this.saveCollection = saveCollection;
                this.values = values;
            }

            /**
             * The metadata is dropped, so no mirroring ever reaches the saved file, unlike
             * CameraX.
             */
            public Builder setMetadata(Metadata metadata) {
                return this;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(resolver, saveCollection, values);
            }
        }
    }

    public static final class OutputFileResults {
        private final Uri savedUri;

        OutputFileResults(Uri savedUri) {
            this.savedUri = savedUri;
        }

        public Uri getSavedUri() {
            return savedUri;
        }
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }
}
