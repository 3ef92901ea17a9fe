/*
 * Shows the signed-in user's profile and handles every change made from it. The user and the album
 * images are loaded together, then the header, preference, astrological sign and about rows are
 * filled in. Buttons are wired to album uploads, setting a profile image, deleting, the lips
 * image, settings, editing, sharing, feedback and the short-term chart. Network calls are Singles
 * from App.getApi(), registered with addSubscription and mostly bracketed by showProgressDialog
 * and dismissProgress. The separate callback classes in this package reach private state through
 * static accessors, and results from launched activities return through onActivityResult, keyed by
 * request code.
 */
package app.chats;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.SharedElementCallback;
import androidx.viewpager.widget.ViewPager;

import app.kiss.adapters.AlbumPagerAdapter;
import app.tutorial.ErrorViews;
import app.tutorial.GlideHelper;
import app.tutorial.ImageUtils;

import hub.mtel.kissmatch.App;
import hub.mtel.kissmatch.ProfileEditActivity;
import hub.mtel.kissmatch.R;
import hub.mtel.kissmatch.SettingsActivity;
import hub.mtel.kissmatch.ShareProfileActivity;
import hub.mtel.kissmatch.ShortTermChartInfoActivity;
import hub.mtel.kissmatch.domain.AlbumImage;
import hub.mtel.kissmatch.domain.AstroSign;
import hub.mtel.kissmatch.domain.Configuration;
import hub.mtel.kissmatch.domain.ShortTermChartData;
import hub.mtel.kissmatch.domain.User;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.reactivex.rxjava3.core.Single;

import retrofit2.Response;

import io.reactivex.rxjava3.observers.DisposableSingleObserver;
import db.SessionStore;

public class ProfileFragment extends ImagePickerFragment implements ErrorViews.RetryListener {
    /**
     * Recommendation radius. showUser seeds it from the user, it is sent to SettingsActivity as
     * the "radius" extra, and a 444 result replaces it.
     */
    private int radius = 0;

    private ViewGroup rootView;
    private View progressView, imageContainer, infoContainer;
    private ViewPager albumPager;
    private ImageView lipsImage;
    private TextView nameView, kissesView, cityView, genderView, interestedInView, ageRangeView, ethnicityView, languageView;
    private View editPhotoButton;
    private ViewGroup propsContainer;

    /**
     * Holds a view id, profile_add_photo or profile_edit_photo, recorded just before pickImage.
     * onImageLoaded branches on it, and any other value, including the initial 0, makes a picked
     * image be ignored.
     */
    private int pendingPhotoAction;
    /**
     * Created in showUser and replaced on every successful reload. Click handlers and the
     * callbacks read whichever adapter is current.
     */
    private AlbumPagerAdapter albumAdapter;

    /**
     * Last loaded or edited user. It is passed to the edit screen, read for the username and
     * signs, and replaced or changed by the 333 and 555 results.
     */
    private User user;

    // Accessors used by the callback classes of this package
    static AlbumPagerAdapter getAlbumAdapter(ProfileFragment fragment) {
        return fragment.albumAdapter;
    }

    /**
     * Null until onCreateView has run. The chart callbacks look up the chart button through it.
     */
    static ViewGroup getRootView(ProfileFragment fragment) {
        return fragment.rootView;
    }

    /**
     * Calls buyShortTermChart, which starts the purchase request.
     */
    static void buyShortTermChartFromCallback(ProfileFragment fragment) {
        fragment.buyShortTermChart();
    }

    /**
     * Both chart callbacks use this to open the chart activity with the data they received.
     */
    static void openShortTermChartFromCallback(ProfileFragment fragment, ShortTermChartData data) {
        fragment.openShortTermChart(data);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the fragment machinery attaches the
        // returned view itself.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_profile, container, false);
        progressView = rootView.findViewById(R.id.profile_progress);
        imageContainer = rootView.findViewById(R.id.profile_image_container);
        infoContainer = rootView.findViewById(R.id.profile_info_container);
        albumPager = rootView.findViewById(R.id.profile_album_pager);
        lipsImage = rootView.findViewById(R.id.profile_image_lips);
        nameView = rootView.findViewById(R.id.profile_name);
        kissesView = rootView.findViewById(R.id.profile_kisses);
        cityView = rootView.findViewById(R.id.profile_city_value);
        genderView = rootView.findViewById(R.id.profile_gender);
        interestedInView = rootView.findViewById(R.id.profile_interested_in);
        ageRangeView = rootView.findViewById(R.id.profile_age_range);
        ethnicityView = rootView.findViewById(R.id.profile_ethnicity);
        languageView = rootView.findViewById(R.id.profile_language);
        editPhotoButton = rootView.findViewById(R.id.profile_edit_photo);
        propsContainer = rootView.findViewById(R.id.profile_props_container);

        View settingsButton = rootView.findViewById(R.id.profile_settings);
        // The current radius goes to settings so that screen can show it. A changed value returns
        // under request code 444.
        settingsButton.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), SettingsActivity.class);
            intent.putExtra("radius", radius);
            startActivityForResult(intent, 444);
        });
        bindTopMargin(settingsButton);

        // The action is recorded before picking, because the picked image arrives later in
        // onImageLoaded, which needs to know whether to add or replace.
        rootView.findViewById(R.id.profile_add_photo).setOnClickListener(v -> {
            pendingPhotoAction = R.id.profile_add_photo;
            pickImage();
        });
        editPhotoButton.setOnClickListener(v -> showAlbumImageMenu());
        lipsImage.setOnClickListener(v -> pickLipsImage());

        // Runs on every view creation. onRetry repeats the same load after a failure.
        loadUserAndAlbum();
        return rootView;
    }

    @Override
    protected void onImageLoaded(Bitmap bitmap, Uri uri) {
        // A null from JPEG encoding stops here before any progress is shown, so nothing is
        // uploaded and nothing is reported.
        byte[] data = ImageUtils.toJpegBytes(bitmap);
        if (data == null) {
            return;
        }

        // The upload name comes from the display name. A name without a dot gets ".jpg", so
        // "IMG_2041" becomes "IMG_2041.jpg", while a name such as "photo.png" is kept as is.
        String path = ImageUtils.getDisplayName(getActivity().getContentResolver(), uri);
        String name = new File(path).getName();
        if (!name.contains(".")) {
            name += ".jpg";
        }
        MultipartBody.Part file = MultipartBody.Part.createFormData("image", name,
                RequestBody.create(MediaType.parse("image/*"), data));

        // Adding: the returned image is appended, and the pager jumps to index count-1 (with 3
        // images, index 2). The edit button is shown because the album is no longer empty.
        if (pendingPhotoAction == R.id.profile_add_photo) {
            App.getInstance().logEvent("Dodavanje nove slike");
            showProgressDialog();
            addSubscription(App.getApi().addAlbumImage(file)
                    .subscribeWith(new DisposableSingleObserver<Response<AlbumImage>>() {
                        @Override
                        public void onSuccess(Response<AlbumImage> response) {
                            onResponse(response);
                        }

                        public void onResponse(Response<AlbumImage> response) {
                            dismissProgress();
                            if (!response.isSuccessful()) {
                                showServerErrorInActivity();
                                return;
                            }
                            // A successful response with no body dismisses progress and changes
                            // nothing.
                            if (response.body() != null) {
                                albumAdapter.addImage(response.body());
                                albumPager.setCurrentItem(albumAdapter.getCount() - 1);
                                editPhotoButton.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            dismissProgress();
                            showThrowableInActivity(e);
                        }
                    }));
        } else if (pendingPhotoAction == R.id.profile_edit_photo) {
            // Replacing: the adapter updates the matching image in place, and the pager position
            // is left unchanged.
            showProgressDialog();
            addSubscription(App.getApi().replaceProfileImage(file)
                    .subscribeWith(new DisposableSingleObserver<Response<AlbumImage>>() {
                        @Override
                        public void onSuccess(Response<AlbumImage> response) {
                            onResponse(response);
                        }

                        public void onResponse(Response<AlbumImage> response) {
                            dismissProgress();
                            if (!response.isSuccessful()) {
                                showServerErrorInActivity();
                                return;
                            }
                            if (response.body() != null) {
                                albumAdapter.updateImage(response.body());
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            dismissProgress();
                            showThrowableInActivity(e);
                        }
                    }));
        }
    }

    /**
     * Hides the content and shows the spinner, then loads the user and the album in parallel. Only
     * when both succeed is the user shown, with the images attached.
     */
    private void loadUserAndAlbum() {
        imageContainer.setVisibility(View.INVISIBLE);
        infoContainer.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);

        // zip emits once both Singles succeed. If either fails, the other result is dropped and
        // onError runs once.
        addSubscription(Single.zip(App.getApi().getUser(), App.getApi().getAlbumImages(),
                (loadedUser, images) -> {
                    loadedUser.setAlbumImages(images);
                    return loadedUser;
                })
                .subscribeWith(new DisposableSingleObserver<User>() {
                    @Override
                    public void onSuccess(User user) {
                        onUserLoaded(user);
                    }

                    public void onUserLoaded(User user) {
                        progressView.setVisibility(View.GONE);
                        showUser(user);
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressView.setVisibility(View.GONE);
                        // The fragment is the RetryListener, and its onRetry reloads both the user
                        // and the album.
                        showErrorState(e, rootView);
                    }
                }));
    }

    @Override
    public void onRetry() {
        loadUserAndAlbum();
    }

    /**
     * A null sign hides the whole row. Otherwise the row gets the sign's icon, the given title and
     * the sign's label. It is used for the sun, ascendant, moon and venus rows.
     */
    private void bindAstroSign(View view, AstroSign sign, final int title) {
        if (sign == null) {
            view.setVisibility(View.GONE);
            return;
        }
        ImageView image = view.findViewById(R.id.profile_sign_image);
        image.setImageResource(sign.getDrawableRes());
        TextView type = view.findViewById(R.id.profile_sign_type);
        type.setText(title);
        TextView label = view.findViewById(R.id.profile_sign_label);
        label.setText(sign.getStringRes());
    }

    /**
     * Each successful load passes through here. It stores the user and radius, fills every view,
     * builds a new album adapter and rebinds the buttons that need the loaded data.
     */
    private void showUser(User user) {
        ProfileFragment.this.user = user;
        radius = user.getRecommendationsRadius();

        // Saved to SessionStore, the same place SetProfileImageCallback writes after the profile
        // image changes.
        SessionStore.setPrivateAvatarUrl(user.getPrivateAvatarUrl());

        infoContainer.setVisibility(View.VISIBLE);
        imageContainer.setVisibility(View.VISIBLE);

        nameView.setText(user.getName());
        // Exactly 1 picks the singular string, while 0 or 2 and more pick the plural. The count is
        // also passed as the format argument.
        kissesView.setText(getString((user.getConnectedUsers() == 1) ?
                R.string.user_kiss_count : R.string.user_kiss_count_plural, user.getConnectedUsers()));
        cityView.setText(user.getFullCity());
        genderView.setText(user.getGenderStringRes());
        // The gender-preference string resource is resolved first and then inserted into the
        // user_gender_prefs template.
        interestedInView.setText(getString(R.string.user_gender_prefs, getString(user.getGenderPrefsStringRes())));
        showAgePreference(user);
        // An existing public avatar is loaded circle-cropped with a placeholder. Without one, the
        // add image is shown along with an info button that opens a popup.
        if (user.getPublicAvatarUrl() != null) {
            GlideHelper.requestManagerFor(ProfileFragment.this)
                    .load(user.getPublicAvatarUrl())
                    .placeholder(R.drawable.ic_placeholder_round)
                    .circleCrop()
                    .into(lipsImage);
        } else {
            lipsImage.setImageResource(R.drawable.ic_add_kiss_image);
            View infoLips = rootView.findViewById(R.id.profile_image_lips_info);
            infoLips.setVisibility(View.VISIBLE);
            infoLips.setOnClickListener((v) -> {
                View content = getLayoutInflater().inflate(R.layout.popup_no_kiss_image, null, false);
                // With UNSPECIFIED specs the measured height is the content's natural
                // height. It is used as the popup's y offset.
                content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

                PopupWindow popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                popupWindow.showAtLocation(v, Gravity.RIGHT, 0, content.getMeasuredHeight());
            });
        }

        List<AlbumImage> albumImages = user.getAlbumImages();
        // A new adapter is built for each load. The activity is passed as well, and the adapter
        // also maps shared elements for the exit transition.
        albumAdapter = new AlbumPagerAdapter(getContext(), albumImages, getActivity());
        albumPager.setAdapter(albumAdapter);
        if (getActivity() != null) {
            // The callback reads the albumAdapter field at mapping time, so after a reload the
            // newest adapter supplies the shared elements.
            getActivity().setExitSharedElementCallback(new SharedElementCallback() {
                @Override
                public void onMapSharedElements(List<String> names, Map<String, View> local) {
                    if (ProfileFragment.this.albumAdapter != null) {
                        ProfileFragment.this.albumAdapter.mapSharedElements(names, local);
                    }
                }
            });
        }

        // Wraps backwards: with 4 images, index 0 gives -1, which becomes 3.
        rootView.findViewById(R.id.profile_album_previous).setOnClickListener(v -> {
            int position = albumPager.getCurrentItem() - 1;
            if (position < 0) {
                position = albumAdapter.getCount() - 1;
            }
            albumPager.setCurrentItem(position);
        });
        // Wraps forwards: with 4 images, index 3 gives 4, which equals the count and becomes 0.
        rootView.findViewById(R.id.profile_album_next).setOnClickListener(v -> {
            int position = albumPager.getCurrentItem() + 1;
            if (position == albumAdapter.getCount()) {
                position = 0;
            }
            albumPager.setCurrentItem(position);
        });

        // The edit button is only ever made visible here, when the album has at least one image.
        if (albumImages != null && !albumImages.isEmpty()) {
            editPhotoButton.setVisibility(View.VISIBLE);
        }

        // The edit screen receives the current user as a Parcelable. Its result comes back under
        // 333 and refreshes part of the screen.
        rootView.findViewById(R.id.profile_info_edit).setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), ProfileEditActivity.class);
            intent.putExtra("user", ProfileFragment.this.user);
            startActivityForResult(intent, 333);
        });

        bindAstroSign(rootView.findViewById(R.id.profile_sign_sun),
                user.getAstrologicalSunSign(), R.string.profile_sign_sun);
        bindAstroSign(rootView.findViewById(R.id.profile_sign_ascendant),
                user.getAstrologicalAscendantSign(), R.string.profile_sign_ascendant);
        bindAstroSign(rootView.findViewById(R.id.profile_sign_moon),
                user.getAstrologicalMoonSign(), R.string.profile_sign_moon);
        bindAstroSign(rootView.findViewById(R.id.profile_sign_venus),
                user.getAstrologicalVenusSign(), R.string.profile_sign_venus);

        ethnicityView.setText(user.getEthnicity());
        languageView.setText(user.getLanguage());

        // The share screen is started for a result under 555, which can change the username.
        rootView.findViewById(R.id.profile_earn_coins_button).setOnClickListener(v -> {
            Intent intent = new Intent(requireContext(), ShareProfileActivity.class);
            // The field, which the 333 and 555 results update.
            intent.putExtra("username", ProfileFragment.this.user.getUsername());
            startActivityForResult(intent, 555);
        });

        // Feedback dialog: the positive button sends the text only when it is non-empty. The text
        // is not trimmed, so a message of only spaces is still sent.
        rootView.findViewById(R.id.profile_send_feedback).setOnClickListener(v -> {
            View view = getLayoutInflater().inflate(R.layout.dialog_input, null);
            AlertDialog dialog = new AlertDialog.Builder(requireContext(), R.style.DialogTheme)
                    .create();
            dialog.setTitle(getString(R.string.profile_feedback_title));

            EditText input = view.findViewById(R.id.dialog_input);
            input.setHint(R.string.profile_feedback_hint);
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.profile_feedback_action), (dialogInterface, i) -> {
                String message = input.getText().toString();
                if (!message.isEmpty()) {
                    sendFeedback(message);
                    dialogInterface.dismiss();
                }
            });
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.action_cancel), (dialogInterface, i) -> dialogInterface.dismiss());
            dialog.setView(view);
            dialog.show();
        });

        // About rows are appended to propsContainer, and the chart button is set up last.
        showAboutProperties(user);
        loadShortTermChartButton();
    }

    /**
     * Nothing happens when there is no stored configuration or the short-term price is 0 or less,
     * so the button stays as the layout defines it. Otherwise, existing chart data is requested,
     * and ShortTermChartPriceCallback chooses between opening the chart and buying it.
     */
    private void loadShortTermChartButton() {
        Configuration configuration = SessionStore.getConfiguration();
        if (configuration == null || configuration.getAstrologicalChartShortTermPrice() <= 0) {
            return;
        }

        addSubscription(App.getApi().getShortTermChart()
                .subscribeWith(new ShortTermChartPriceCallback(this, configuration)));
    }

    /**
     * Shows progress first. ShortTermChartCallback dismisses it, and on success opens the chart
     * right away.
     */
    private void buyShortTermChart() {
        showProgressDialog();
        addSubscription(App.getApi().buyShortTermChart()
                .subscribeWith(new ShortTermChartCallback(this)));
    }

    /**
     * The sun and ascendant signs are sent as enum ordinals, and only when set. A receiver
     * decoding them depends on the declaration order of AstroSign, so reordering that enum changes
     * their meaning.
     */
    private void openShortTermChart(ShortTermChartData data) {
        Intent intent = new Intent(requireContext(), ShortTermChartInfoActivity.class);
        intent.putExtra("data", data);
        if (user != null && user.getAstrologicalSunSign() != null) {
            intent.putExtra("sunSign", user.getAstrologicalSunSign().ordinal());
        }
        if (user != null && user.getAstrologicalAscendantSign() != null) {
            intent.putExtra("ascendantSign", user.getAstrologicalAscendantSign().ordinal());
        }
        startActivity(intent);
    }

    /**
     * A successful response shows a toast. A failed HTTP response shows the server error, and a
     * thrown error is shown through the activity.
     */
    private void sendFeedback(String message) {
        showProgressDialog();
        addSubscription(App.getApi().sendFeedback(message)
                .subscribeWith(new DisposableSingleObserver<Response>() {
                    @Override
                    public void onSuccess(Response response) {
                        onResponse(response);
                    }

                    public void onResponse(Response response) {
                        dismissProgress();
                        if (!response.isSuccessful()) {
                            showServerErrorInActivity();
                            return;
                        }
                        showToast(R.string.profile_feedback_success);
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                        showThrowableInActivity(e);
                    }
                }));
    }

    /**
     * Adds up to eight rows in a fixed order and skips empty values. Because it only appends, the
     * container must be cleared before calling it again, as the 333 result does.
     */
    private void showAboutProperties(User user) {
        addPropertyRow(R.string.about_music, user.getMusic());
        addPropertyRow(R.string.about_sports, user.getSports());
        addPropertyRow(R.string.about_employment_status, user.getEmploymentStatus());
        addPropertyRow(R.string.about_sexual_orientation, user.getSexualOrientation());
        addPropertyRow(R.string.about_smoking, user.getSmoking());
        addPropertyRow(R.string.about_alcohol, user.getAlcohol());
        addPropertyRow(R.string.about_tattoos, user.getTattoos());
        addPropertyRow(R.string.about_looking_for, user.getLookingFor());
    }

    private void addPropertyRow(int key, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        // Inflated with the container so its layout params apply, but not attached there. addView
        // attaches it below.
        View view = getLayoutInflater().inflate(R.layout.item_profile_question, propsContainer, false);
        TextView viewKey = view.findViewById(R.id.question_edit_label);
        TextView viewValue = view.findViewById(R.id.question_edit_input);
        viewKey.setText(key);
        viewValue.setText(value);
        propsContainer.addView(view);
    }

    /**
     * A value of 0 means no preference was set. Min 25 with max 35 gives the template with 25 and
     * 35. Only max 40 gives 18 and 40. Only min 30 gives "30+". Neither gives the default string.
     */
    private void showAgePreference(User user) {
        if (user.getAgePreferenceMin() != 0 && user.getAgePreferenceMax() != 0) {
            ageRangeView.setText(getString(R.string.user_age_preference,
                    user.getAgePreferenceMin(), user.getAgePreferenceMax()));
        } else if (user.getAgePreferenceMax() != 0) {
            ageRangeView.setText(getString(R.string.user_age_preference,
                    18, user.getAgePreferenceMax()));
        } else if (user.getAgePreferenceMin() != 0) {
            ageRangeView.setText(user.getAgePreferenceMin() + "+");
        } else {
            ageRangeView.setText(R.string.user_age_preference_default);
        }
    }

    /**
     * Reads the "position" extra, where -1 means it is absent, and jumps to that page without
     * animation.
     */
    public void scrollToAlbumPosition(int resultCode, Intent data) {
        int index = data.getIntExtra("position", -1);
        if (index == -1) {
            return;
        }

        if (getActivity() != null) {
            albumPager.setCurrentItem(index, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 999 with RESULT_OK uploads the image named by the "uri" extra. The early return
        // means super is not called for this code.
        if (requestCode == 999 && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getParcelableExtra("uri");
            if (uri != null) {
                uploadPublicImage(uri);
            }
            return;
        } else if (requestCode == 333) {
            if (data != null) {
                User updatedUser = data.getParcelableExtra("user");
                if (updatedUser != null) {
                    this.user = updatedUser;

                    propsContainer.removeAllViews();
                    showAboutProperties(updatedUser);
                    ethnicityView.setText(updatedUser.getEthnicity());
                    languageView.setText(updatedUser.getLanguage());
                    showAgePreference(updatedUser);
                }
            }
        } else if (requestCode == 444) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // A missing extra sets the radius to 0.
                radius = data.getIntExtra("radius", 0);
            }
        } else if (requestCode == 555) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // A missing extra gives null, which is written into the in-memory user as is.
                String newUsername = data.getStringExtra("username");
                if (user != null) {
                    user.setUsername(newUsername);
                }
            }
        }
        // Reached for every request code except the 999 path.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Acts on the image on the current page, and does nothing when the adapter returns null for
     * it.
     */
    private void showAlbumImageMenu() {
        AlbumImage image = albumAdapter.getImage(albumPager.getCurrentItem());
        if (image == null) {
            return;
        }
        // The first item reads "replace" when the image is already the profile image, and "set
        // profile" otherwise. The second item always deletes.
        String[] menu = {getString(image.isPrivateAvatar() ? R.string.profile_image_replace : R.string.profile_image_set_profile),
                getString(R.string.profile_image_delete)};
        new AlertDialog.Builder(requireContext(), R.style.DialogTheme)
                .setItems(menu, (dialogInterface, which) -> {
                    // Item 0 either picks a replacement through onImageLoaded or sets this image
                    // as the profile image. Item 1 deletes it. Each request path shows progress,
                    // which its callback dismisses.
                    if (which == 0) {
                        if (image.isPrivateAvatar()) {
                            pendingPhotoAction = R.id.profile_edit_photo;
                            pickImage();
                        } else {
                            showProgressDialog();
                            addSubscription(App.getApi().setProfileImage(image.getAlias())
                                    .subscribeWith(new SetProfileImageCallback(this, image)));
                        }
                    } else {
                        showProgressDialog();
                        addSubscription(App.getApi().deleteAlbumImage(image.getAlias())
                                .subscribeWith(new DeleteProfileImageCallback(this, image)));
                    }
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    /**
     * The image is decoded from uri.getPath(), so the uri must name a readable file path. A decode
     * failure returns without any message.
     */
    private void uploadPublicImage(Uri uri) {
        Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath());
        if (bitmap == null) {
            return;
        }
        byte[] imageData = ImageUtils.toJpegBytes(bitmap);
        if (imageData == null) {
            return;
        } else {
            // The bitmap is recycled once its JPEG bytes exist, freeing its pixel memory. It is
            // not used after this point.
            bitmap.recycle();
        }

        // Always uploaded under the fixed name "lips.jpg".
        MultipartBody.Part file = MultipartBody.Part.createFormData("image", "lips.jpg",
                RequestBody.create(MediaType.parse("image/*"), imageData));
        showProgressDialog();
        addSubscription(App.getApi().uploadLipsImage(file)
                .subscribeWith(new DisposableSingleObserver<Response>() {
                    @Override
                    public void onSuccess(Response response) {
                        onResponse(response);
                    }

                    public void onResponse(Response response) {
                        dismissProgress();
                        // On success, the local image is shown straight away, circle-cropped and
                        // without disk caching.
                        if (response.isSuccessful()) {
                            GlideHelper.requestManagerFor(requireContext())
                                    .load(uri)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .circleCrop()
                                    .into(lipsImage);
                        } else {
                            // HTTP 406 shows the invalid-image message, and any other failure code
                            // shows the server error.
                            if (response.code() == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
                                showToast(R.string.user_public_image_invalid);
                            } else {
                                showServerErrorInActivity();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                        showThrowableInActivity(e);
                    }
                }));
    }
}
