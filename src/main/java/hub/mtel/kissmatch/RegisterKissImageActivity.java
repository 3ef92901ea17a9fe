/*
 * Kiss-photo registration step. The user takes a photo through onCropClicked, and the cropped
 * result comes back through onActivityResult and is uploaded at once. A successful upload shows
 * the photo round-cropped and sets hasKissPhoto. The next button requires that flag, while skip
 * does not; both go through openMainScreen, which clears the pending kiss-image flag in
 * SessionStore and replaces the task with MainActivity. onImageReady is left empty because this
 * screen reads the result's uri extra itself.
 */
package hub.mtel.kissmatch;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import app.tutorial.GlideHelper;
import app.tutorial.ImageUtils;
import db.SessionStore;

import java.net.HttpURLConnection;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import retrofit2.Response;

import io.reactivex.rxjava3.observers.DisposableSingleObserver;

public class RegisterKissImageActivity extends ImagePickerActivity {

    private ImageView kissImageView;
    private boolean hasKissPhoto = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_kiss_image);
        setupToolbarRes(R.id.toolbar_default, R.string.about_title);

        kissImageView = findViewById(R.id.register_kiss_image);

        setupListeners();
    }

    private void setupListeners() {
        findViewById(R.id.register_kiss_image_next).setOnClickListener(v -> validateAndContinue());
        findViewById(R.id.register_kiss_image_skip).setOnClickListener(v -> openMainScreen());
        findViewById(R.id.register_kiss_image_take_photo).setOnClickListener(v -> onCropClicked());
    }

    @Override
    protected void onImageReady(Bitmap bitmap, Uri uri) {
        // the photo is handled in onActivityResult
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request 999 that carries data is handled here, and it never
        // reaches super even when the uri extra is missing. Every other result goes to the
        // superclass.
        if (resultCode == RESULT_OK && requestCode == 999 && data != null) {
            Uri uri = data.getParcelableExtra("uri");
            if (uri != null) {
                uploadKissPhoto(uri);
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void uploadKissPhoto(Uri uri) {
        App.getInstance().logEvent("Take a kiss Photo");

        // The uri is treated as a file path. If decoding fails or JPEG encoding returns null, the
        // method returns silently, before any progress dialog or message.
        Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath());
        if (bitmap == null) {
            return;
        }

        byte[] byteArray = ImageUtils.toJpegBytes(bitmap);
        if (byteArray == null) {
            return;
        }
        // The bitmap is recycled once its JPEG bytes exist, since only the byte array is uploaded.
        bitmap.recycle();

        MultipartBody.Part imagePart = MultipartBody.Part.createFormData("image", "lips.jpg", RequestBody.create(MediaType.parse("image/*"), byteArray));

        showProgressDialog();
        addDisposable(App.getApi().uploadKissImage(imagePart).subscribeWith(new DisposableSingleObserver() {
            @Override
            public void onError(Throwable e) {
                dismissProgressDialog();
                showError(e);
            }

            public void handleResponse(Response response) {
                dismissProgressDialog();
                if (response.isSuccessful()) {
                    // The local uri is displayed rather than a server copy, with disk caching
                    // turned off for this load.
                    GlideHelper.requestManagerFor(RegisterKissImageActivity.this)
                            .load(uri)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .circleCrop()
                            .into(kissImageView);
                    hasKissPhoto = true;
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
        if (!hasKissPhoto) {
            showSnackbarRes(R.string.register_image_required);
            return;
        }
        openMainScreen();
    }

    private void openMainScreen() {
        // The flag is cleared on both next and skip, so skipping also counts as completing this
        // step.
        SessionStore.setKissImagePending(false);
        finish();
        Intent i = new Intent(RegisterKissImageActivity.this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }
}
