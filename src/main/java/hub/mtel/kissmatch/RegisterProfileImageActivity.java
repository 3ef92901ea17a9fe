/*
 * Registration step that requires a profile photo before moving on. The take-photo button calls
 * onPickImageClicked. onImageReady, the ImagePickerActivity hook overridden here, encodes the
 * bitmap to JPEG and uploads it; on success it shows the local image with rounded corners and sets
 * hasProfilePhoto. The next button continues only when that flag is set. It then marks the kiss
 * image, instead of the profile image, as pending in SessionStore and opens
 * RegisterKissImageActivity in a fresh task.
 */
package hub.mtel.kissmatch;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import app.tutorial.GlideHelper;
import app.tutorial.ImageUtils;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import java.io.File;
import java.net.HttpURLConnection;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import db.SessionStore;
import retrofit2.Response;

import io.reactivex.rxjava3.observers.DisposableSingleObserver;

public class RegisterProfileImageActivity extends ImagePickerActivity {

    private ImageView profileImageView;
    private boolean hasProfilePhoto = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_profile_image);
        setupToolbarRes(R.id.toolbar_default, R.string.about_title);

        profileImageView = findViewById(R.id.register_profile_image);

        setupListeners();
    }

    private void setupListeners() {
        findViewById(R.id.register_profile_image_next).setOnClickListener(v -> validateAndContinue());
        findViewById(R.id.register_profile_image_take_photo).setOnClickListener(v -> onPickImageClicked());
    }

    @Override
    protected void onImageReady(Bitmap bitmap, Uri uri) {
        App.getInstance().logEvent("Take a profile Photo");

        // A null encoding result ends the upload silently, before any dialog is shown.
        byte[] byteArray = ImageUtils.toJpegBytes(bitmap);
        if (byteArray == null) {
            return;
        }

        // The upload name is the last path segment of the content's display name, and a name
        // without a dot gets .jpg appended. For example, photo becomes photo.jpg, while IMG_1.png
        // is kept as is.
        String displayName = ImageUtils.getDisplayName(getContentResolver(), uri);
        File file = new File(displayName);
        String filename = file.getName();

        MultipartBody.Part imagePart = MultipartBody.Part.createFormData("image", filename.contains(".") ? filename : filename + ".jpg", RequestBody.create(MediaType.parse("image/*"), byteArray));

        showProgressDialog();
        addDisposable(App.getApi().uploadProfileImage(imagePart).subscribeWith(new DisposableSingleObserver() {
            @Override
            public void onError(Throwable e) {
                dismissProgressDialog();
                showError(e);
            }

            public void handleResponse(Response response) {
                dismissProgressDialog();
                if (response.isSuccessful()) {
                    GlideHelper.requestManagerFor(RegisterProfileImageActivity.this)
                            .load(uri)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .transform(new RoundedCornersTransformation(getResources().getDimensionPixelSize(R.dimen.kiss_item_radius), 0))
                            .into(profileImageView);
                    hasProfilePhoto = true;
                } else if (response.code() == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
                    showSnackbarRes(R.string.user_public_image_invalid);
                } else {
                    showServerError();
                }
            }

            @Override
            public void onSuccess(Object o) {
                handleResponse((Response) o);
            }
        }));
    }

    private void validateAndContinue() {
        if (!hasProfilePhoto) {
            showSnackbarRes(R.string.register_image_required);
            return;
        }
        openKissImageScreen();
    }

    private void openKissImageScreen() {
        // The profile-image flag is cleared and the kiss-image flag set together, before the task
        // is replaced; RegisterKissImageActivity clears the latter when it leaves.
        SessionStore.setProfileImagePending(false);
        SessionStore.setKissImagePending(true);
        finish();
        Intent i = new Intent(this, RegisterKissImageActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }
}
