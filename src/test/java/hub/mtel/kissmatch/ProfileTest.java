/*
 * Robolectric tests that drive the profile tab of MainActivity against the test server and check
 * each result twice: on screen, and through App.getApi calls. The tab is tested for loading with a
 * retry after a failed request, for adding album photos from the gallery and the camera, for
 * replacing, promoting and deleting album entries, for the kiss photo crop and upload, for
 * rejected or cancelled picks, and for feedback. The static helpers follow the order a user acts
 * in. A tap opens a dialog, chooseItem picks from the list dialog on top, and answer hands the
 * picker's or the finished screen's result back to the activity that started it.
 */
package hub.mtel.kissmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import app.kiss.adapters.AlbumPagerAdapter;
import db.SessionStore;
import hub.mtel.kissmatch.domain.AlbumImage;
import hub.mtel.kissmatch.domain.AstroSign;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class ProfileTest extends AppTestCase {

    /** Opens the app as the logged-in user and taps the Profile tab; returns once the user shows. */
    static MainActivity openProfile() {
        MainActivity main = openMain().get();
        main.findViewById(R.id.nav_profile).performClick();
        // Callers may read the profile views only after this; the info container turns visible
        // once the user has loaded.
        await(() -> main.findViewById(R.id.profile_info_container).getVisibility() == View.VISIBLE);
        return main;
    }

    /** Taps the item of the list dialog on top. */
    static void chooseItem(int position) {
        // This works only while the latest dialog is an AlertDialog built from a list; any other
        // dialog on top fails the cast or yields no list view.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The adapter builds a fresh row view for the position, and the id passed equals the
        // position. So item 0 and item 1 mean the first and second rows of whatever list is up.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        await(() -> true);
    }

    /** Answers the picker (camera, gallery) that the activity has just started. */
    static void answer(Activity activity, int result, Intent data) {
        // The peeked intent is the one the activity started, and the shadow matches it to the
        // request code it was started with. A result with no started activity fails here.
        shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivityForResult().intent, result, data);
    }

    /** Hands the result of a finished screen back to the activity that started it, parcelled as on a device. */
    static void answer(Activity activity, Activity screen) {
        Intent data = shadowOf(screen).getResultIntent();
        // A screen that finished without setting a result gives null, which is passed on
        // unchanged.
        if (data != null) {
            // The intent goes through a Parcel round trip so that its extras are unmarshalled
            // again, as on a device, and not handed over as the same in-memory objects. The
            // position must be reset to 0 before reading, or the read starts at the end of the
            // written data.
            Parcel parcel = Parcel.obtain();
            data.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            data = Intent.CREATOR.createFromParcel(parcel);
            // Parcelable extras in the rebuilt intent are read with the app's class loader, not
            // the default one.
            data.setExtrasClassLoader(activity.getClassLoader());
        }
        // The screen's own starting intent identifies the request, so the result code and data
        // reach the right onActivityResult branch.
        shadowOf(activity).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), data);
    }

    static Uri imageFile(byte[] jpeg) throws IOException {
        // The file goes into the app's cache dir under a fresh temp name, so several picks in one
        // test never overwrite one another.
        File file = File.createTempFile("picked", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        Files.write(file.toPath(), jpeg);
        return Uri.fromFile(file);
    }

    static ViewPager pager(Activity main) {
        return main.findViewById(R.id.profile_album_pager);
    }

    static void addToAlbum() {
        // Seeds the album straight through the API as a multipart "image" part, with no UI and no
        // consent dialog. Used before the profile is opened.
        call(App.getApi().addAlbumImage(MultipartBody.Part.createFormData("image", "a.jpg",
                RequestBody.create(MediaType.parse("image/jpeg"), jpeg()))));
    }

    @Test
    public void profileShowsTheUserAndRetriesAfterAFailedLoad() {
        // The extra arguments are key/value pairs stored with the account. The age range 25–40 and
        // the Jazz, Slavic and Serbian answers are checked on screen below.
        login("ana@example.com", "Ana", "agePreferenceMin", "25", "agePreferenceMax", "40",
                "music", "Jazz", "ethnicity", "Slavic", "language", "Serbian");
        MainActivity main = openMain().get();
        // An address whose port refuses connections makes the first profile load fail, so the
        // error layout with its retry button appears. The real address is restored before the
        // retry.
        App.setServerAddress("127.0.0.1:1");
        main.findViewById(R.id.nav_profile).performClick();
        await(() -> main.findViewById(R.id.error_retry) != null);
        App.setServerAddress(server.address());
        main.findViewById(R.id.error_retry).performClick();
        await(() -> text(main, R.id.profile_name).equals("Ana"));

        assertNull(main.findViewById(R.id.error_layout));
        // City, gender and interest were not passed to login, so these values come from what the
        // server holds for the account by default.
        assertEquals("0 kisses", text(main, R.id.profile_kisses));
        assertEquals("Belgrade, Serbia", text(main, R.id.profile_city_value));
        assertEquals("Woman", text(main, R.id.profile_gender));
        assertEquals("Interested in men", text(main, R.id.profile_interested_in));
        assertEquals("Age 25–40", text(main, R.id.profile_age_range));
        assertEquals("Slavic", text(main, R.id.profile_ethnicity));
        assertEquals("Serbian", text(main, R.id.profile_language));
        // With no uploads, the album holds only the profile photo, hence one page.
        assertEquals(1, pager(main).getAdapter().getCount());
        for (int id : new int[]{R.id.profile_sign_sun, R.id.profile_sign_ascendant, R.id.profile_sign_moon, R.id.profile_sign_venus}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        TextView sun = main.findViewById(R.id.profile_sign_sun).findViewById(R.id.profile_sign_label);
        assertEquals(main.getString(AstroSign.GEMINI.getStringRes()), sun.getText().toString());
        // The music answer is shown in an editable question input inside the props container, not
        // in a plain label.
        TextView music = main.findViewById(R.id.profile_props_container).findViewById(R.id.question_edit_input);
        assertEquals("Jazz", music.getText().toString());
    }

    @Test
    public void addPhotosFromTheGalleryAndTheCamera() throws IOException {
        login("ana@example.com", "Ana");
        // The camera permission is granted up front, before the camera choice made further down.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = openProfile();

        main.findViewById(R.id.profile_add_photo).performClick();
        await(() -> true);
        // The first add shows the image-consent dialog; accepting it leads to the
        // capture-or-choose list.
        ShadowDialog.getLatestDialog().findViewById(R.id.consent_images_accept).performClick();
        chooseItem(1);
        // List item 1 is the gallery; its answer carries a readable file Uri to a JPEG.
        answer(main, Activity.RESULT_OK, new Intent().setData(imageFile(jpeg())));
        await(() -> pager(main).getAdapter().getCount() == 2);
        // The pager jumps to the new page: with two pages, index 1.
        assertEquals(1, pager(main).getCurrentItem());
        assertEquals(View.VISIBLE, main.findViewById(R.id.profile_edit_photo).getVisibility());

        Dialog consent = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.profile_add_photo).performClick();
        // Consent is remembered, so the second tap must not show the consent dialog again; the
        // earlier one stays dismissed.
        assertFalse(consent.isShowing());
        chooseItem(0);
        // List item 0 is the camera. Its intent must be a capture request carrying an EXTRA_OUTPUT
        // Uri.
        Intent camera = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The test writes the JPEG to the output Uri itself, as a camera app would. That is why
        // the RESULT_OK answer below carries no data.
        try (OutputStream out = main.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(jpeg());
        }
        answer(main, Activity.RESULT_OK, null);
        await(() -> pager(main).getAdapter().getCount() == 3);
        assertEquals(2, pager(main).getCurrentItem());
        // The server has three album images, matching the three pages: the profile photo and two
        // added photos.
        assertEquals(3, call(App.getApi().getAlbumImages()).size());
    }

    @Test
    public void manageTheAlbumAndBrowseItInTheGallery() throws IOException {
        login("ana@example.com", "Ana");
        addToAlbum();
        addToAlbum();
        // Consent is stored before the screen opens, so edit taps go straight to their lists with
        // no consent dialog in between.
        SessionStore.acceptImageConsent();
        MainActivity main = openProfile();
        ViewPager pager = pager(main);
        // Snapshot of the server's album before any edits: index 0 is the profile photo, index 1
        // the first upload.
        List<AlbumImage> before = call(App.getApi().getAlbumImages());

        // Navigation wraps around. Previous from page 0 lands on the last page (2), and next from
        // page 2 returns to page 0.
        main.findViewById(R.id.profile_album_previous).performClick();
        assertEquals(2, pager.getCurrentItem());
        main.findViewById(R.id.profile_album_next).performClick();
        assertEquals(0, pager.getCurrentItem());

        // item 0 is the profile photo: replace it
        main.findViewById(R.id.profile_edit_photo).performClick();
        // On the profile photo's page, item 0 of the edit list opens the capture-or-choose list,
        // where item 1 picks from the gallery.
        chooseItem(0);
        chooseItem(1);
        answer(main, Activity.RESULT_OK, new Intent().setData(imageFile(jpeg())));
        // The server's private avatar URL must change first; only then can the new URL be checked
        // on pager page 0.
        await(() -> !call(App.getApi().getUser()).getPrivateAvatarUrl().equals(before.get(0).getUrl()));
        String replaced = call(App.getApi().getUser()).getPrivateAvatarUrl();
        await(() -> image(main, 0).getUrl().equals(replaced));

        // item 1 becomes the profile photo
        main.findViewById(R.id.profile_album_next).performClick();
        main.findViewById(R.id.profile_edit_photo).performClick();
        // On any other page, item 0 of the edit list makes that image the profile photo. The image
        // keeps position 1 and its URL, and the flag leaves image 0.
        chooseItem(0);
        await(() -> image(main, 1).isPrivateAvatar());
        assertFalse(image(main, 0).isPrivateAvatar());
        assertEquals(before.get(1).getUrl(), call(App.getApi().getUser()).getPrivateAvatarUrl());

        // item 2 is deleted
        main.findViewById(R.id.profile_album_next).performClick();
        main.findViewById(R.id.profile_edit_photo).performClick();
        // On a page that is not the profile photo, item 1 of the edit list deletes the image.
        // Three pages become two, on the server as well.
        chooseItem(1);
        await(() -> pager.getAdapter().getCount() == 2);
        assertEquals(2, call(App.getApi().getAlbumImages()).size());

        // a tap opens the full-screen gallery; it returns at the page left
        pager.setCurrentItem(0, false);
        // Lets the jump without animation settle so the pager has laid out its child pages.
        await(() -> true);
        View page = null;
        // Pager children are not kept in adapter order, so the page is found by the transition
        // name "photo-" plus its position, which it carries for the shared-element transition.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if ("photo-0".equals(ViewCompat.getTransitionName(pager.getChildAt(i)))) page = pager.getChildAt(i);
        }
        page.performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoGalleryFullScreenActivity.class.getName(), started.getComponent().getClassName());
        // The gallery receives the URLs of both remaining images.
        assertEquals(2, started.getStringArrayListExtra("urls").size());
        PhotoGalleryFullScreenActivity gallery = open(started);
        ((ViewPager) gallery.findViewById(R.id.photo_gallery_pager)).setCurrentItem(1, false);
        shadowOf(gallery).clickMenuItem(android.R.id.home);
        // The gallery's result goes through onActivityReenter, the shared-element return path. The
        // profile pager then follows the gallery to page 1.
        main.onActivityReenter(Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
        assertEquals(1, pager.getCurrentItem());
    }

    static AlbumImage image(MainActivity main, int position) {
        // Reads the image behind a page from the adapter, so the adapter must be an
        // AlbumPagerAdapter.
        return ((AlbumPagerAdapter) pager(main).getAdapter()).getImage(position);
    }

    @Test
    public void kissPhotoIsCroppedFromTheCameraAndUploaded() {
        login("ana@example.com", "Ana");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SessionStore.acceptImageConsent();
        MainActivity main = openProfile();

        main.findViewById(R.id.profile_image_lips_info).performClick();
        // The info button explains the kiss photo in a popup window, not in a dialog.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        main.findViewById(R.id.profile_image_lips).performClick();
        chooseItem(0);
        // Choosing the camera for the kiss photo starts KissImageCropActivity, not the system
        // camera.
        Intent started = shadowOf(main).peekNextStartedActivityForResult().intent;
        KissImageCropActivity crop = open(started);
        await(() -> true);
        // The first OK takes the photo and shows the crop view. The second OK confirms the crop
        // and finishes the screen with its result.
        crop.findViewById(R.id.camera_ok).performClick();
        await(() -> crop.findViewById(R.id.camera_crop_view).getVisibility() == View.VISIBLE);
        crop.findViewById(R.id.camera_ok).performClick();
        assertTrue(crop.isFinishing());
        answer(main, crop);
        ImageView lips = main.findViewById(R.id.profile_image_lips);
        // The lips view holds a BitmapDrawable only once the upload has been handled, and by then
        // the server has a public avatar URL.
        await(() -> lips.getDrawable() instanceof BitmapDrawable);
        assertNotNull(call(App.getApi().getUser()).getPublicAvatarUrl());
    }

    @Test
    public void rejectedKissPhotoAndCancelledOrUnreadablePick() throws IOException {
        login("ana@example.com", "Ana");
        SessionStore.acceptImageConsent();
        MainActivity main = openProfile();

        // a cancelled gallery pick adds nothing and leaves no progress dialog up
        main.findViewById(R.id.profile_add_photo).performClick();
        chooseItem(1);
        answer(main, Activity.RESULT_CANCELED, null);
        // The progress dialog shown for the pick must be dismissed even though nothing came back.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, pager(main).getAdapter().getCount());
        assertFalse(shows(main, R.string.error_server_title));
        // an unreadable one shows the error
        main.findViewById(R.id.profile_add_photo).performClick();
        chooseItem(1);
        // The relative path names no existing file, so reading the pick fails and the server-error
        // dialog is shown.
        answer(main, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("missing.jpg"))));
        await(() -> shows(main, R.string.error_server_title));

        // a photo too small for the server: 406
        main.findViewById(R.id.profile_image_lips).performClick();
        chooseItem(1);
        // Choosing the gallery for the kiss photo also goes through the crop screen, and the crop
        // screen itself receives the gallery's answer.
        Intent started = shadowOf(main).peekNextStartedActivityForResult().intent;
        KissImageCropActivity crop = open(started);
        // A 16-pixel photo is under the server's minimum of 32 pixels a side, so the upload is
        // refused with 406.
        answer(crop, Activity.RESULT_OK, new Intent().setData(imageFile(jpeg(16))));
        await(() -> crop.findViewById(R.id.camera_crop_view).getVisibility() == View.VISIBLE);
        crop.findViewById(R.id.camera_ok).performClick();
        answer(main, crop);
        await(() -> main.getString(R.string.user_public_image_invalid).equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the toast is shown and the account still has no public avatar URL.
        assertNull(call(App.getApi().getUser()).getPublicAvatarUrl());
    }

    @Test
    public void feedbackIsSent() {
        login("ana@example.com", "Ana");
        MainActivity main = openProfile();
        main.findViewById(R.id.profile_send_feedback).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.dialog_input)).setText("Lovely app");
        // The positive button sends the typed text; success is reported only by the toast checked
        // next.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> main.getString(R.string.profile_feedback_success).equals(ShadowToast.getTextOfLatestToast()));
    }
}
