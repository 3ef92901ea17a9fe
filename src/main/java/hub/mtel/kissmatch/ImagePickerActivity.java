/*
 * Base for screens that take an image from the user. Each entry point first checks image consent
 * once, then offers camera or gallery, opens the camera directly, or opens the crop screen.
 * Gallery picks come back through an activity-result launcher, and camera shots come back through
 * onActivityResult with request code 1 after being written to a temporary JPEG in the app's
 * external pictures directory. Both paths end in processImage, which decodes a scaled bitmap on an
 * I/O thread behind the progress dialog and hands it, with its Uri, to the subclass's
 * onImageReady. The imageUri field is shared between the two paths.
 */
package hub.mtel.kissmatch;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts.GetContent;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.observers.DisposableSingleObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import db.SessionStore;

import app.tutorial.ImageUtils;
import app.tutorial.PermissionUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class ImagePickerActivity extends BaseActivity {

    /**
     * Holds the file Uri of a pending camera capture or the last gallery result; onActivityResult
     * reads it, so launchCamera sets it before the camera starts.
     */
    protected Uri imageUri;

    /**
     * Registered in a field initializer, so registration is done before the activity starts, as
     * the result API requires.
     */
    private final ActivityResultLauncher<String> pickImageLauncher =
            registerForActivityResult(new GetContent(), uri -> {
                imageUri = uri;
                // A cancelled pick returns null and decodes nothing.
                if (uri != null) {
                    processImage(uri);
                }
            });

    /**
     * Runs on the main thread after decoding succeeds, with the Uri the bitmap was read from.
     */
    protected abstract void onImageReady(Bitmap bitmap, Uri uri);

    protected void onPickImageClicked() {
        pickImage(0);
    }

    protected void onCropClicked() {
        pickImage(3);
    }

    private void pickImage(final int option) {
        // Without stored consent, the dialog is shown and the same option runs only after Accept,
        // so Cancel starts nothing.
        if (SessionStore.hasImageConsent()) {
            dispatchImageOption(option);
        } else {
            showConsentDialog(option);
        }
    }

    // 0: capture or choose, 1: gallery, 2: camera, 3: crop
    private void dispatchImageOption(final int option) {
        if (option == 0) {
            showCaptureOrChooseDialog();
        } else if (option == 1) {
            pickFromGallery();
        } else if (option == 2) {
            requestCameraPermission();
        } else if (option == 3) {
            showCropDialog();
        }
    }

    protected void requestCameraPermission() {
        // Below Android 11 (API 30), write access to external storage is requested as well; from
        // then on only the camera is requested.
        String[] permissions = Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                ?  new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}
                : new String[] {Manifest.permission.CAMERA};

        if (!PermissionUtils.hasAllPermissions(this, permissions)) {
            // Request code 0 brings the answer to onRequestPermissionsResult, which starts the
            // camera only if every permission was granted.
            ActivityCompat.requestPermissions(this, permissions, 0);
        } else {
            launchCamera();
        }
    }

    private void launchCamera() {
        File file;
        try {
            // createTempFile adds its own random digits after this timestamp prefix, so two
            // captures in the same second still get different files.
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String imageFileName = "JPEG_" + timestamp + "_";
            File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            file = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
        } catch (IOException e) {
            // With no file to write to, the camera is not started.
            return;
        }

        // The file Uri is kept for onActivityResult, while the camera is given a content Uri from
        // FileProvider on Android 7 and later, where passing a file Uri to another app is refused.
        imageUri = Uri.fromFile(file);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // This authority must match a FileProvider declared in the manifest, or getUriForFile
            // throws.
            uri = FileProvider.getUriForFile(this, "hub.mtel.kissmatch.provider", file);
        } else {
            uri = Uri.fromFile(file);
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // These grants let the camera app write the photo into the content Uri given as
        // EXTRA_OUTPUT.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, 1);
    }

    private void showCaptureOrChooseDialog() {
        String[] items = new String[2];
        items[0] = getString(R.string.action_photo_capture);
        items[1] = getString(R.string.action_photo_choose);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setNegativeButton(R.string.action_cancel, null);
        // Item 0 goes through the camera permission check and item 1 opens the gallery; the
        // negative button only closes the dialog.
        builder.setItems(items, (dialog, which) -> {
            if (which == 0) {
                requestCameraPermission();
            } else if (which == 1) {
                pickFromGallery();
            }
        });
        builder.show();
    }

    private void showCropDialog() {
        String[] items = new String[2];
        items[0] = getString(R.string.action_photo_capture);
        items[1] = getString(R.string.action_photo_choose);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setNegativeButton(R.string.action_cancel, null);
        builder.setItems(items, (dialog, which) -> {
            // The crop screen opens in capture mode unless item 1 sets the gallery extra. Its
            // request code 999 goes to super.onActivityResult.
            Intent intent = new Intent(this, KissImageCropActivity.class);
            if (which == 1) {
                intent.putExtra("gallery", true);
            }
            startActivityForResult(intent, 999);
        });
        builder.show();
    }

    private void showConsentDialog(int option) {
        View message = getLayoutInflater().inflate(R.layout.dialog_consent_images, null, false);

        // The privacy link follows the app's language tag and is put into an HTML string, so
        // LinkMovementMethod can make the link clickable.
        String privacyUrl = App.getInstance().getPrivacyUrl(App.getInstance().getLanguageTag());
        String description = getString(R.string.consent_images_dialog_description, privacyUrl);

        TextView textView = message.findViewById(R.id.consent_images_description);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(Html.fromHtml(description));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(message);
        AlertDialog dialog = builder.create();

        // Must come before show(), because window features cannot be requested once the content is
        // set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        // The buttons are found in the show listener, because the dialog's views exist only once
        // it is shown; touching outside does not close it.
        dialog.setOnShowListener(dialogInterface -> {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.findViewById(R.id.consent_images_accept).setOnClickListener(v -> {
                dialog.dismiss();
                // Consent is stored before the option runs, so later picks skip this dialog.
                SessionStore.acceptImageConsent();
                dispatchImageOption(option);
            });
            dialog.findViewById(R.id.consent_images_cancel).setOnClickListener(v -> dialog.dismiss());
        });
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // If launchCamera left no file Uri, the Uri in the returned data is used instead.
                if (imageUri == null && data != null) {
                    imageUri = data.getData();
                }
                if (imageUri != null) {
                    // With no data Intent, the camera wrote to the given file, so the media
                    // scanner is told about the new file.
                    if (data == null) {
                        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                        intent.setData(imageUri);
                        sendBroadcast(intent);
                    }
                    processImage(imageUri);
                }
            }
        } else {
            // All other request codes, including 999 from the crop screen, go to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 0 from requestCameraPermission leads to the camera; a denial does
        // nothing.
        if (requestCode == 0 && PermissionUtils.allGranted(grantResults)) {
            launchCamera();
        }
    }

    protected void pickFromGallery() {
        // Cleared so that imageUri holds nothing until the picker returns.
        imageUri = null;
        pickImageLauncher.launch("image/*");
    }

    protected void processImage(Uri uri) {
        showProgressDialog();
        // Decoding runs on an I/O thread and its result arrives on the main thread; the
        // subscription goes into the base class set, so after onDestroy neither callback runs.
        addDisposable(Single.fromCallable(() -> ImageUtils.loadScaledBitmap(getContentResolver(), uri))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<Bitmap>() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        // The dialog from showProgressDialog is closed before the subclass gets
                        // the bitmap.
                        dismissProgressDialog();
                        onImageReady(bitmap, uri);
                    }

                    @Override
                    public void onError(Throwable t) {
                        // On failure the dialog closes and the error shows: onImageReady is not
                        // called.
                        dismissProgressDialog();
                        showServerError();
                    }
                }));
    }
}
