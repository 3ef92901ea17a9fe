/*
 * Drives a picture-choosing flow for subclasses. A subclass calls pickImage or pickLipsImage, and
 * a consent dialog is shown until SessionStore records acceptance; then the chosen action runs.
 * The plain flow offers capture or choose: capture checks camera permissions and starts the camera
 * with a temp file, while choose opens a content picker. Both paths end in loadBitmapFromUri,
 * which decodes off the main thread and passes the bitmap and its Uri to the subclass's
 * onImageLoaded. The lips flow instead starts KissImageCropActivity, whose result is left to the
 * superclass.
 */
package app.chats;

import android.Manifest;
import android.app.Activity;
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
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import androidx.activity.result.contract.ActivityResultContracts.GetContent;

import app.tutorial.ImageUtils;
import app.tutorial.PermissionUtils;

import db.SessionStore;

import io.reactivex.rxjava3.schedulers.Schedulers;

import hub.mtel.kissmatch.App;
import hub.mtel.kissmatch.KissImageCropActivity;
import hub.mtel.kissmatch.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public abstract class ImagePickerFragment extends BaseStateFragment {
    /**
     * Action ids routed by runImageAction. ACTION_PICK_IMAGE doubles as the permission request
     * code, and ACTION_PICK_GALLERY's value 1 matches the index of the choose item in the crop
     * dialog.
     */
    private static final int ACTION_PICK_IMAGE = 0;
    private static final int ACTION_PICK_GALLERY = 1;
    private static final int ACTION_TAKE_PHOTO = 2;
    private static final int ACTION_CROP = 3;

    /**
     * The launcher is registered while the field is initialized, because the activity-result API
     * requires registration before the fragment is started. Any returned Uri replaces imageUri
     * before it is decoded; a cancelled pick returns null and decodes nothing.
     */
    private final ActivityResultLauncher<String> pickImageLauncher =
            registerForActivityResult(new GetContent(), uri -> {
                imageUri = uri;
                if (uri != null)
                    loadBitmapFromUri(uri);
            });

    /**
     * Uri of the image in progress: the temp file's file Uri after launchCamera, the picker's
     * result after a gallery pick, or null while a gallery pick is pending. onActivityResult reads
     * it after the camera returns.
     */
    protected Uri imageUri;

    /**
     * Called on the main thread with the decoded bitmap and the Uri it was read from.
     */
    protected abstract void onImageLoaded(Bitmap bitmap, Uri imageUri);

    protected void pickImage() {
        handleImageAction(ACTION_PICK_IMAGE);
    }

    /**
     * Unlike pickImage, this path hands the whole capture or choose step to the crop activity.
     */
    protected void pickLipsImage() {
        handleImageAction(ACTION_CROP);
    }

    /**
     * Consent is checked on every call, so the dialog reappears until SessionStore records
     * acceptance; cancelling it runs nothing.
     */
    private void handleImageAction(final int actionId) {
        if (SessionStore.hasImageConsent()) {
            runImageAction(actionId);
        } else {
            showConsentDialog(actionId);
        }
    }

    /**
     * Maps an action id to its step; an unknown id does nothing.
     */
    private void runImageAction(final int actionId) {
        if (actionId == ACTION_PICK_IMAGE) {
            showCaptureOrChooseDialog();
        } else if (actionId == ACTION_PICK_GALLERY) {
            launchGalleryPicker();
        } else if (actionId == ACTION_TAKE_PHOTO) {
            launchCamera();
        } else if (actionId == ACTION_CROP) {
            showCropSourceDialog();
        }
    }

    private void launchCamera() {
        final File imageFile;
        try {
            // A timestamp to the second keeps file names ordered; createTempFile adds its own
            // random part, so two captures in the same second still get distinct files.
            final String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            final File dir = requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            imageFile = File.createTempFile("JPEG_" + stamp + "_", ".jpg", dir);
        } catch (IOException ex) {
            // If the file cannot be created, the camera is not started and nothing is reported to
            // the user.
            return;
        }
        // The field keeps the file Uri for decoding and media scanning. On Android 7 and later the
        // camera gets a FileProvider content Uri instead, since handing a file Uri to another app
        // throws FileUriExposedException there.
        imageUri = Uri.fromFile(imageFile);
        final Uri cameraUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(requireContext(), "hub.mtel.kissmatch.provider", imageFile)
                : Uri.fromFile(imageFile);
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The grant flags let the camera app write the picture through the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        // Request code 1 is the one onActivityResult treats as a camera result.
        startActivityForResult(intent, 1);
    }

    private void launchGalleryPicker() {
        // Clears any Uri left from an earlier capture; the launcher callback sets the new value.
        imageUri = null;
        pickImageLauncher.launch("image/*");
    }

    private void showCaptureOrChooseDialog() {
        final CharSequence[] items = new CharSequence[]{
                getString(R.string.action_photo_capture),
                getString(R.string.action_photo_choose)
        };
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.DialogTheme);
        builder.setNegativeButton(R.string.action_cancel, null);
        builder.setItems(items, (dialog, item) -> {
            // Item 0 is capture and item 1 is choose; any other index is ignored.
            if (item != 1) {
                if (item != 0)
                    return;

                // Below Android 11 the storage write permission is requested along with the
                // camera.
                final String[] permissions = Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                        ? new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}
                        : new String[]{Manifest.permission.CAMERA};
                // Missing permissions are requested with code ACTION_PICK_IMAGE, and the camera
                // then starts from onRequestPermissionsResult once all of them are granted.
                if (!PermissionUtils.hasAllPermissions(getContext(), permissions))
                    requestPermissions(permissions, ACTION_PICK_IMAGE);
                else
                    launchCamera();
            } else
                launchGalleryPicker();
        });
        builder.show();
    }

    private void showCropSourceDialog() {
        final CharSequence[] items = new CharSequence[]{
                getString(R.string.action_photo_capture),
                getString(R.string.action_photo_choose)
        };
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.DialogTheme);
        builder.setNegativeButton(R.string.action_cancel, null);
        builder.setItems(items, (dialog, which) -> {
            final Intent cropIntent = new Intent(requireContext(), KissImageCropActivity.class);
            // which equals 1 for the choose item, so only that choice sends the gallery flag;
            // capture sends no extra.
            if (which == ACTION_PICK_GALLERY)
                cropIntent.putExtra("gallery", true);

            // Request code 999 is not matched in onActivityResult here and falls through to the
            // superclass.
            startActivityForResult(cropIntent, 999);
        });
        builder.show();
    }

    private void showConsentDialog(final int actionId) {
        final View contentView = getLayoutInflater().inflate(R.layout.dialog_consent_images, null, false);
        // The description takes the privacy URL for the app's current language tag and is rendered
        // as HTML, with LinkMovementMethod making its links clickable.
        final String descriptionHtml = getString(R.string.consent_images_dialog_description, App.getInstance().getPrivacyUrl(App.getInstance().getLanguageTag()));
        final TextView descriptionView = contentView.findViewById(R.id.consent_images_description);
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        descriptionView.setText(Html.fromHtml(descriptionHtml));
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireContext());
        dialogBuilder.setView(contentView);
        final AlertDialog dialog = dialogBuilder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Tapping outside does not dismiss the dialog.
        dialog.setCanceledOnTouchOutside(false);
        // The buttons are looked up once the dialog is shown, because the content view is attached
        // only then; the transparent background lets the layout draw its own shape.
        dialog.setOnShowListener(d -> {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.findViewById(R.id.consent_images_accept).setOnClickListener(v -> {
                dialog.dismiss();
                // Consent is stored before the action runs, so later calls to handleImageAction
                // skip this dialog.
                SessionStore.acceptImageConsent();
                runImageAction(actionId);
            });

            dialog.findViewById(R.id.consent_images_cancel).setOnClickListener(v -> dialog.dismiss());
        });
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the camera permission request uses this code; if any permission is denied, nothing
        // happens.
        if (requestCode == ACTION_PICK_IMAGE) {
            final boolean isAllGranted = PermissionUtils.allGranted(grantResults);
            if (isAllGranted)
                launchCamera();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only camera results arrive with code 1; a cancelled capture does nothing.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // imageUri is normally set by launchCamera, so the Intent's data is used only when
                // the field is empty.
                if (imageUri == null && data != null)
                    imageUri = data.getData();

                if (imageUri != null) {
                    if (data == null) {
                        // we need to scan the file to see it in the gallery
                        final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        mediaScanIntent.setData(imageUri);
                        requireContext().sendBroadcast(mediaScanIntent);
                    }

                    loadBitmapFromUri(imageUri);
                }
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * onImageLoaded runs only when a bitmap was decoded. A throwable shows the error instead.
     */
    protected void loadBitmapFromUri(final Uri imageUri) {
        // The progress dialog is dismissed in the single callback below for both success and
        // failure.
        showProgressDialog();
        // decode the picture in the background and deliver it on the main thread
        addSubscription(Single.fromCallable(() -> ImageUtils.loadScaledBitmap(getContext().getContentResolver(), imageUri))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((bitmap, throwable) -> {
                    // bitmap is null only when the Single failed. With RxJava 3 that includes
                    // loadScaledBitmap returning null, which fromCallable turns into an error.
                    dismissProgress();
                    if (bitmap != null) {
                        onImageLoaded(bitmap, imageUri);
                    } else {
                        showServerErrorInActivity();
                    }
                }));
    }
}
