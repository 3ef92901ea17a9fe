/*
 * Produces a cropped face photo, taken with the front camera or picked from the gallery, and
 * returns the saved JPEG's uri to the caller. The boolean "gallery" extra chooses the mode in
 * onCreate. In gallery mode previewView stays null and the camera view is removed, and that null
 * is how the back and home handlers tell the modes apart. In camera mode permissions are checked
 * first, and startCamera then binds a preview and an ImageCapture. A captured photo goes to
 * MediaStore and is reloaded into the crop view. Both modes crop against a fixed oval drawn with a
 * lips mask, write the crop to a timestamped file under Pictures/Kissmatch and finish from the
 * crop-save listener.
 */
package hub.mtel.kissmatch;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.steelkiwi.cropiwa.CropIwaView;

import app.tutorial.PermissionUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;

public class KissImageCropActivity extends ImagePickerActivity {

    /**
     * Stays null in gallery mode; the null checks elsewhere rely on this.
     */
    private androidx.camera.view.PreviewView previewView;
    private View progressView;
    private ImageView okButton;
    /**
     * Filled in on the main executor once the provider future completes, so it is null until then
     * and stays null if startCamera fails.
     */
    private androidx.camera.lifecycle.ProcessCameraProvider cameraProvider;
    private CropIwaView cropView;
    /**
     * Created in startCamera alongside cameraProvider; takePhoto checks it for null because the
     * camera may not be ready when the button is pressed.
     */
    private ImageCapture imageCapture;

    /**
     * Below Android 11 storage write permission is requested as well as the camera. Request code 3
     * is the one onRequestPermissionsResult handles, and the camera starts directly when
     * everything is already granted.
     */
    private void checkPermissions() {
        String[] permissions;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            permissions = new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else {
            permissions = new String[] { Manifest.permission.CAMERA };
        }
        if (!PermissionUtils.hasAllPermissions(this, permissions)) ActivityCompat.requestPermissions(this, permissions, 3);
        else startCamera();
    }

    /**
     * Returns null when the Pictures/Kissmatch folder is missing and cannot be created. The name
     * is day-month-year_hour-minute-second plus ".jpg", so two crops saved within the same second
     * get the same file name.
     */
    private File createImageFile() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Kissmatch");
        if (!dir.exists() && !dir.mkdirs()) return null;
        String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmmss", Locale.getDefault()).format(new Date());
        return new File(dir.getPath(), timeStamp + ".jpg");
    }

    /**
     * Acts only while the crop view is visible, so it is a no-op in camera mode. It binds a fresh
     * Preview with the existing imageCapture, because showCropMode unbound everything. Returning
     * true lets back and home stay on this screen instead of leaving it.
     */
    private boolean showCamera() {
        if (cropView.getVisibility() == View.VISIBLE) {
            setTitle(R.string.camera_title);
            progressView.setVisibility(View.GONE);
            cropView.setVisibility(View.INVISIBLE);
            if (previewView != null) previewView.setVisibility(View.VISIBLE);
            if (cameraProvider != null) {
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
                cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, preview, imageCapture);
            }
            okButton.setImageResource(R.drawable.ic_take_photo);
            return true;
        }
        return false;
    }

    /**
     * Unbinding all use cases stops the camera while the user crops.
     */
    private void showCropMode() {
        setTitle(R.string.camera_crop_title);
        progressView.setVisibility(View.GONE);
        if (previewView != null) previewView.setVisibility(View.GONE);
        if (cameraProvider != null) cameraProvider.unbindAll();
        okButton.setImageResource(R.drawable.ic_nav_main);
        okButton.setVisibility(View.VISIBLE);
        cropView.setVisibility(View.VISIBLE);
    }

    private void setCropBitmap(Bitmap bitmap, Uri uri) {
        showCropMode();
        cropView.setImage(bitmap);
        // Store the source uri in the crop view's private field
        try {
            // If the field lookup or write fails, the exception is ignored and the bitmap set
            // above stays in place.
            Field field = CropIwaView.class.getDeclaredField("imageUri");
            field.setAccessible(true);
            field.set(cropView, uri);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onImageReady(Bitmap bitmap, Uri uri) {
        setCropBitmap(bitmap, uri);
    }

    /**
     * Unlike setCropBitmap, the crop view loads the image from the uri itself.
     */
    private void loadCropUri(Uri uri) {
        showCropMode();
        cropView.setImageUri(uri);
    }

    private void setupCaptureButton() {
        okButton.setOnClickListener(view -> {
            // Progress is shown and the button hidden before the work starts. Both come back when
            // there is no capture or file, or capture fails or gives no uri.
            progressView.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.GONE);
            // A visible preview means camera mode before a shot, so the button captures; otherwise
            // it saves the current crop.
            if (previewView.getVisibility() == View.VISIBLE) {
                takePhoto();
            } else {
                File file = createImageFile();
                if (file != null) {
                    Uri uri = Uri.fromFile(file);
                    // Writes a full-quality JPEG to the new file; the result comes back through
                    // the listener set in setupCropView.
                    cropView.crop(new com.steelkiwi.cropiwa.config.CropIwaSaveConfig.Builder(uri).setCompressFormat(Bitmap.CompressFormat.JPEG).setQuality(100).build());
                } else {
                    progressView.setVisibility(View.GONE);
                    okButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void setupCropView() {
        // Zoom is capped at 6x, the crop frame cannot be resized and no grid is drawn.
        cropView.configureImage().setMaxScale(6);
        cropView.configureOverlay().setDynamicCrop(false).setShouldDrawGrid(false).setCropShape(new com.steelkiwi.cropiwa.shape.CropIwaOvalShape(cropView.configureOverlay()) {

            // Decoded once per shape instance and reused on every draw.
            final Bitmap mask = BitmapFactory.decodeResource(KissImageCropActivity.this.getResources(), R.drawable.ic_lips_mask);

            @Override
            protected void clearArea(Canvas canvas, RectF frame, Paint paint) {
                canvas.drawOval(frame, paint);
            }

            @Override
            protected void drawBorders(Canvas canvas, RectF frame, Paint paint) {
                canvas.drawOval(frame, paint);
                // The mask is scaled to the frame's width with its aspect ratio kept, then centred
                // vertically. For a 400x400 frame and a 200x100 mask: height = 400 / 200 * 100 =
                // 200, padding = (400 - 200) / 2 = 100, so the mask fills the middle 400x200 band.
                float height = frame.width() / mask.getWidth() * mask.getHeight();
                float padding = (frame.height() - height) / 2;
                RectF bounds = new RectF(frame);
                bounds.bottom -= padding;
                bounds.top += padding;
                canvas.drawBitmap(mask, null, bounds, new Paint());
            }

        }).apply();

        // The saved file's uri goes back under the "uri" extra.
        cropView.setCropSaveCompleteListener(uri -> {
            // Send result and finish
            Intent intent = new Intent();
            intent.putExtra("uri", uri);
            setResult(RESULT_OK, intent);
            finish();
        });
    }

    private void startCamera() {
        // The listener runs on the main executor, so the fields are set and the use cases bound on
        // the UI thread. Any exception is ignored, which leaves the preview blank and imageCapture
        // possibly null.
        final ListenableFuture future = androidx.camera.lifecycle.ProcessCameraProvider.getInstance(this);
        future.addListener(() -> {
            try {
                cameraProvider = (androidx.camera.lifecycle.ProcessCameraProvider) future.get();
                // View preview
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
                // Image capture
                imageCapture = new ImageCapture.Builder().setCaptureMode(0).build();
                // Camera selector
                CameraSelector cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA;
                // Unbinding first keeps earlier bindings from clashing with the new preview and
                // capture.
                cameraProvider.unbindAll();
                cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture);
            } catch (Exception ignored) {
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void takePhoto() {
        ImageCapture capture = imageCapture;
        // Until startCamera has created imageCapture, only the progress and button are restored.
        if (capture == null) {
            progressView.setVisibility(View.GONE);
            okButton.setVisibility(View.VISIBLE);
            return;
        }
        // The photo goes to MediaStore under a timestamp display name. Above Android 9 it is
        // placed in Pictures/Kissmatch, while older versions use MediaStore's default location.
        String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmmss", Locale.getDefault()).format(System.currentTimeMillis());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, timeStamp);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Kissmatch");
        }
        ImageCapture.Metadata metadata = new ImageCapture.Metadata();
        // Reversed-horizontal is false, so the saved front-camera image is not mirrored.
        metadata.setReversedHorizontal(false);
        ImageCapture.OutputFileOptions captureOptions = new ImageCapture.OutputFileOptions.Builder(getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values).setMetadata(metadata).build();
        capture.takePicture(captureOptions, ContextCompat.getMainExecutor(this), new ImageCapture.OnImageSavedCallback() {

            @Override
            public void onImageSaved(ImageCapture.OutputFileResults outputResults) {
                // Saved uri can be null; then the UI is restored and the user stays in camera
                // mode.
                if (outputResults.getSavedUri() != null) {
                    loadCropUri(outputResults.getSavedUri());
                } else {
                    progressView.setVisibility(View.GONE);
                    okButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(ImageCaptureException exception) {
                progressView.setVisibility(View.GONE);
                okButton.setVisibility(View.VISIBLE);
                exception.getMessage();
            }

        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any cancelled result closes this screen, whatever the request code, for example when the
        // gallery picker is left without a choice.
        if (resultCode == RESULT_CANCELED) finish();
    }

    @Override
    public void onBackPressed() {
        // In camera mode back leaves crop mode for the camera first; it leaves the screen only
        // when showCamera did nothing.
        if (previewView != null && showCamera()) return;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        // The window flags are set before super.onCreate and setContentView so the layout is drawn
        // under a translucent status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        super.onCreate(savedInstanceBundle);
        setContentView(R.layout.activity_camera);
        setupToolbarRes(R.id.toolbar_default, R.string.camera_title);
        // The action bar gets black at 0xCC alpha, so the content shows faintly through it.
        if (getSupportActionBar() != null) getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xCC000000));
        cropView = findViewById(R.id.camera_crop_view);
        progressView = findViewById(R.id.camera_progress);
        okButton = findViewById(R.id.camera_ok);
        boolean fromGallery = getIntent().getBooleanExtra("gallery", false);
        if (fromGallery) {
            setTitle(R.string.action_photo_choose);
            ViewGroup rootView = findViewById(R.id.camera_root);
            // In gallery mode the camera preview is removed from the layout, and previewView stays
            // null.
            rootView.removeView(findViewById(R.id.camera));
            pickFromGallery();
            okButton.setImageResource(R.drawable.ic_nav_main);
            // Does nothing when no file can be created. The button is hidden once the crop starts,
            // and unlike camera mode no progress is shown.
            okButton.setOnClickListener(view -> {
                File file = createImageFile();
                if (file == null) return;
                Uri uri = Uri.fromFile(file);
                cropView.crop(new com.steelkiwi.cropiwa.config.CropIwaSaveConfig.Builder(uri).setCompressFormat(Bitmap.CompressFormat.JPEG).setQuality(100).build());
                okButton.setVisibility(View.GONE);
            });
            // Storage write permission is needed only below Android 11, because from then on it is
            // not requested.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
            }
        } else {
            previewView = findViewById(R.id.camera);
            checkPermissions();
            setupCaptureButton();
        }
        // Runs in both modes, so the oval overlay and the save listener are always in place before
        // any image arrives.
        setupCropView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's home button behaves like back, returning from crop to camera when
            // possible.
            if (previewView != null && showCamera()) {
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request 3, the camera request, is acted on here; if any permission is denied the
        // screen closes.
        if (requestCode == 3) {
            if (PermissionUtils.allGranted(grantResults)) {
                startCamera();
            } else finish();
        }
    }
}
