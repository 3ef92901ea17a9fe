// Stand-in for CropIwa's com.steelkiwi.cropiwa.CropIwaView (no registry here serves the library): shows
// a bitmap or the image at a Uri scaled so that a centred square crop area is covered, dims the rest
// and lets the crop shape draw the area. crop() cuts the image's centred square out of the full
// image (read again from imageUri when that is set, as the real view does), masks it with the crop
// shape and writes it to the save config's Uri, then calls the save-complete listener. This stand-in
// has no zoom or drag gestures.
package com.steelkiwi.cropiwa;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.steelkiwi.cropiwa.config.CropIwaImageViewConfig;
import com.steelkiwi.cropiwa.config.CropIwaOverlayConfig;
import com.steelkiwi.cropiwa.config.CropIwaSaveConfig;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropIwaView extends FrameLayout {

    public interface CropSaveCompleteListener {
        void onCroppedRegionSaved(Uri bitmapUri);
    }

    private static final float CROP_SCALE = 0.8f;
    private static final int OVERLAY_COLOR = 0x99000000;

    private final CropIwaImageViewConfig imageConfig = new CropIwaImageViewConfig();
    private final CropIwaOverlayConfig overlayConfig = new CropIwaOverlayConfig(this);
    private Uri imageUri;
    private Bitmap image;
    private CropSaveCompleteListener cropSaveCompleteListener;

    public CropIwaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public CropIwaImageViewConfig configureImage() {
        return imageConfig;
    }

    public CropIwaOverlayConfig configureOverlay() {
        return overlayConfig;
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
        invalidate();
    }

    /**
     * Decodes on the calling thread, where CropIwa loads in the background; a failure is only
     * logged.
     */
    public void setImageUri(Uri uri) {
        imageUri = uri;
        try {
            setImage(decode(uri));
        } catch (IOException e) {
            Log.e("CropIwaView", "Cannot load " + uri, e);
        }
    }

    public void setCropSaveCompleteListener(CropSaveCompleteListener listener) {
        cropSaveCompleteListener = listener;
    }

    /**
     * Runs to the end on the calling thread, unlike CropIwa, which crops in the background; a
     * failure is only logged, with no call to an error listener.
     */
    public void crop(CropIwaSaveConfig saveConfig) {
        try {
            Bitmap source = imageUri != null ? decode(imageUri) : image;
            int side = Math.min(source.getWidth(), source.getHeight());
            Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2,
                    (source.getHeight() - side) / 2, side, side);
            Bitmap cropped = overlayConfig.getCropShape().getMask().applyMaskTo(square);
            try (OutputStream out = open(saveConfig.getDstUri())) {
                cropped.compress(saveConfig.getCompressFormat(), saveConfig.getQuality(), out);
            }
        } catch (IOException e) {
            Log.e("CropIwaView", "Crop failed", e);
            return;
        }
        if (cropSaveCompleteListener != null) {
            cropSaveCompleteListener.onCroppedRegionSaved(saveConfig.getDstUri());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float side = Math.min(getWidth(), getHeight()) * CROP_SCALE;
        RectF cropBounds = new RectF((getWidth() - side) / 2, (getHeight() - side) / 2,
                (getWidth() + side) / 2, (getHeight() + side) / 2);
        if (image != null) {
            // No gesture moves or zooms the image: its shorter side always matches the crop
            // square, e.g. a 2000×1000 image in an 800 square is drawn 1600×800, centred on it.
            float scale = side / Math.min(image.getWidth(), image.getHeight());
            float halfWidth = image.getWidth() * scale / 2;
            float halfHeight = image.getHeight() * scale / 2;
            canvas.drawBitmap(image, null, new RectF(cropBounds.centerX() - halfWidth, cropBounds.centerY() - halfHeight,
                    cropBounds.centerX() + halfWidth, cropBounds.centerY() + halfHeight), null);
        }
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(OVERLAY_COLOR);
        overlayConfig.getCropShape().draw(canvas, cropBounds);
        canvas.restoreToCount(layer);
    }

    /** A file Uri is written directly, as ContentResolver would, without a ParcelFileDescriptor. */
    private OutputStream open(Uri uri) throws IOException {
        return "file".equals(uri.getScheme()) ? new FileOutputStream(uri.getPath())
                : getContext().getContentResolver().openOutputStream(uri);
    }

    private Bitmap decode(Uri uri) throws IOException {
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
