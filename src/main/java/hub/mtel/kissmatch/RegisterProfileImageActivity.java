package hub.mtel.kissmatch;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import app.tutorial.GlideHelper;
import app.tutorial.ImageUtils;

import transform.CornerRadiusTransformation;

import java.io.File;
import java.net.HttpURLConnection;

import ke.b0_2;
import ke.c0_2;
import ke.h0_2;

import m3.j_2;

import db.SessionStore;
import ye.l0_2;

/**
 * Registration step that requires a profile photo accepted by the server before moving on to the
 * kiss photo step.
 */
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
        App.getInstance().logEvent2("Take a profile Photo");

        byte[] byteArray = ImageUtils.toJpegBytes(bitmap);
        if (byteArray == null) {
            return;
        }

        // Only the last path segment of the display name becomes the upload file name.
        String filepath = ImageUtils.getDisplayName(getContentResolver(), uri);
        File file = new File(filepath);
        String filename = file.getName();

        // A name without a dot gets ".jpg" appended, so "IMG_1" becomes "IMG_1.jpg". A name with a
        // dot, such as "photo.png", is sent unchanged.
        c0_2.b_2 requestFile = c0_2.b_2.b("image", filename.contains(".") ? filename : filename + ".jpg", h0_2.e(b0_2.d("image/*"), byteArray));

        showProgressDialog();
        addDisposable((pb.b_2) App.getApi().uploadProfileImage(requestFile).p(new cc.b_2() {
            @Override
            public void onError(Throwable e) {
                dismissProgressDialog();
                showError(e);
            }

            public void handleResponse(l0_2 response) {
                dismissProgressDialog();
                if (response.e()) {
                    GlideHelper.requestManagerFor(RegisterProfileImageActivity.this)
                            .G(uri)
                            .i(j_2.b)
                            .k0(new CornerRadiusTransformation(RegisterProfileImageActivity.this, getResources().getDimensionPixelSize(R.dimen.kiss_item_radius), 0))
                            .z0(profileImageView);
                    // Next stays blocked until this flag is set by an accepted upload.
                    hasProfilePhoto = true;
                } else if (response.b() == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
                    showSnackbarRes(R.string.user_public_image_invalid);
                } else {
                    showServerError();
                }
            }

            @Override
            public void onSuccess(Object o) {
                handleResponse((l0_2) o);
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
        // The pending flags are updated before leaving: the profile image is no longer pending and
        // the kiss image is.
        SessionStore.setProfileImagePending(false);
        SessionStore.setKissImagePending(true);
        finish();
        Intent i = new Intent(this, RegisterKissImageActivity.class);
        // Clearing the task means back from the kiss photo step cannot return here.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }
}
