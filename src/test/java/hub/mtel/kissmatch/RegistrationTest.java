/*
 * Robolectric tests of the sign-up flow. Each step's screen starts the next one, and the test
 * opens that started intent, from gender through interests, birth data, questions, profile photo
 * and kiss photo to the main screen. The values entered are then checked on the server. Other
 * tests check that the gate sends an incomplete account to its first missing step, that steps
 * refuse missing or invalid answers, and that the photo steps need a photo the server accepts. The
 * helpers click and idle the main looper, answer the consent and capture-or-choose dialogs, and
 * feed gallery results.
 */
package hub.mtel.kissmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Calendar;

import db.SessionStore;
import hub.mtel.kissmatch.domain.AccessToken;

/**
 * Native graphics mode makes photos decode and draw as real bitmaps, which the photo views and the
 * crop need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegistrationTest extends AppTestCase {

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Idling the main looper runs the work the click posted before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shown(Activity screen, int id, int textId) {
        TextView view = screen.findViewById(id);
        // isShown also requires every ancestor to be visible; contentEquals compares the styled
        // text by characters.
        return view.isShown() && screen.getString(textId).contentEquals(view.getText());
    }

    /** Answers the consent dialog (once) and the capture-or-choose dialog as a user does. */
    private static void choosePhoto(int item) {
        // The consent dialog appears only until consent is stored, so the helper works on the
        // first pick and on later ones.
        if (!SessionStore.hasImageConsent()) {
            ShadowDialog.getLatestDialog().findViewById(R.id.consent_images_accept).performClick();
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the photo view shows something other than what it showed before. */
    private static void awaitPhoto(Activity screen, int id, Runnable pick) {
        ImageView view = screen.findViewById(id);
        // The drawable is compared by identity, so any new drawable counts, even one of the same
        // image.
        Object before = view.getDrawable();
        pick.run();
        await(() -> view.getDrawable() != null && view.getDrawable() != before);
    }

    /** The gallery's answer: a JPEG photo file. */
    private static void pickFromGallery(Activity screen, byte[] jpeg) {
        // The same file name is reused, so each call overwrites the previous photo.
        File photo = new File(screen.getCacheDir(), "photo.jpg");
        try {
            Files.write(photo.toPath(), jpeg);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The gallery's answer goes back with the intent the screen started, as given by
        // nextScreen.
        shadowOf(screen).receiveResult(nextScreen(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    @Test
    public void newUserGoesThroughEveryStepToTheMainScreen() {
        // The account has not finished registering, so the app routes it into the steps.
        AccessToken token = login("mia@example.com", null, false);
        // Only created: MainActivity's start sends the unfinished account to its first step, the
        // gender screen.
        Robolectric.buildActivity(MainActivity.class).create();
        RegisterGenderActivity gender = open(nextScreen());
        click(gender, R.id.register_gender_female);
        click(gender, R.id.register_next);

        RegisterInterestedInActivity interests = open(nextScreen());
        type(interests, R.id.register_name, "Mia");
        click(interests, R.id.register_interested_in_everyone);
        type(interests, R.id.register_age_pref_min, "20");
        type(interests, R.id.register_age_pref_max, "30");
        click(interests, R.id.register_interested_in_next);

        Intent birthIntent = nextScreen();
        assertFalse(birthIntent.getBooleanExtra("oldUser", true));
        BirthDataActivity birth = open(birthIntent);
        click(birth, R.id.birth_data_date);
        DatePickerDialog date = (DatePickerDialog) birth.getSupportFragmentManager().findFragmentByTag("DatePicker");
        // The date is set on the picker fragment directly, then confirmed with its OK button. The
        // time is confirmed with its default value.
        date.onDayOfMonthSelected(1995, Calendar.MAY, 5);
        date.getDialog().findViewById(R.id.mdtp_ok).performClick();
        click(birth, R.id.birth_data_time);
        ((TimePickerDialog) birth.getSupportFragmentManager().findFragmentByTag("TimePicker")).getDialog()
                .findViewById(R.id.mdtp_ok).performClick();
        AutoCompleteTextView place = birth.findViewById(R.id.birth_data_location);
        // A partial name brings up place suggestions. Choosing the first one sets the city that
        // the server must later hold.
        place.setText("Belg");
        await(() -> place.getAdapter().getCount() > 0);
        place.getOnItemClickListener().onItemClick(null, null, 0, 0);
        click(birth, R.id.birth_data_save);

        RegisterAboutActivity about = open(nextScreen());
        ((TextView) about.findViewById(R.id.about_question_container).findViewWithTag("ethnicity")).setText("Slavic");
        ((TextView) about.findViewById(R.id.about_question_container).findViewWithTag("music")).setText("Jazz");
        click(about, R.id.about_profile_save);

        RegisterProfileImageActivity profile = open(nextScreen());
        click(profile, R.id.register_profile_image_take_photo);
        choosePhoto(1);
        awaitPhoto(profile, R.id.register_profile_image, () -> pickFromGallery(profile, jpeg()));
        click(profile, R.id.register_profile_image_next);

        RegisterKissImageActivity kiss = open(nextScreen());
        click(kiss, R.id.register_kiss_image_take_photo);
        choosePhoto(0);
        Intent cameraIntent = nextScreen();
        // The permission is granted after the camera choice but before the crop screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        KissImageCropActivity camera = open(cameraIntent);
        click(camera, R.id.camera_ok);
        // After the first OK, the test waits for the OK button to be visible again, ready for the
        // crop confirmation.
        await(() -> camera.findViewById(R.id.camera_ok).getVisibility() == View.VISIBLE);
        click(camera, R.id.camera_ok);
        assertTrue(camera.isFinishing());
        awaitPhoto(kiss, R.id.register_kiss_image,
                () -> shadowOf(kiss).receiveResult(cameraIntent, Activity.RESULT_OK, shadowOf(camera).getResultIntent()));
        click(kiss, R.id.register_kiss_image_next);

        MainActivity main = open(nextScreen());
        await(() -> main.findViewById(R.id.navigation).getVisibility() == View.VISIBLE);
        JsonObject user = JsonParser.parseString(http("GET", "api/user", token.getAccessToken(), null)).getAsJsonObject();
        assertEquals("Mia", user.get("name").getAsString());
        assertEquals("FEMALE", user.get("gender").getAsString());
        // Choosing everyone is stored as the gender preference BOTH.
        assertEquals("BOTH", user.get("genderPreference").getAsString());
        assertEquals(30, user.get("agePreferenceMax").getAsInt());
        assertEquals("1995-05-05", user.get("birthDate").getAsString());
        assertEquals("Belgrade", user.get("city").getAsString());
        assertEquals("Slavic", user.get("ethnicity").getAsString());
        assertNull(user.get("language"));
        assertTrue(user.has("privateAvatarUrl") && user.has("publicAvatarUrl"));
        // Once the kiss photo has been uploaded, the session preferences no longer mark it as
        // pending.
        assertFalse(main.getSharedPreferences("hub.mtel.kissmatch.Session", Context.MODE_PRIVATE).getBoolean("kiss_image_pending", true));
    }

    @Test
    public void gateSendsAnIncompleteAccountToItsFirstMissingStep() {
        String bearer = login("gate@example.com", null, false).getAccessToken();
        // Registering gender and name only leaves birth data as the first missing step.
        http("POST", "api/user/register", bearer, form("gender", "MALE", "name", "Gus"));
        login("gate@example.com", null, false);
        assertEquals(BirthDataActivity.class.getName(), LoginTest.landing(new Intent()));
        // The token from the first login is reused for the update. Once birth data is set, the
        // first missing step becomes the profile photo.
        http("POST", "api/user", bearer, form("birthDate", "1990-01-02", "birthTime", "08:00"));
        login("gate@example.com", null, false);
        assertEquals(RegisterProfileImageActivity.class.getName(), LoginTest.landing(new Intent()));
    }

    @Test
    public void stepsRejectMissingAndInvalidAnswers() {
        login("val@example.com", null, false);
        RegisterGenderActivity gender = Robolectric.buildActivity(RegisterGenderActivity.class).setup().get();
        click(gender, R.id.register_next);
        // Going on with no gender chosen shows the required-field error.
        assertTrue(shown(gender, R.id.register_gender_error, R.string.error_field_required));

        RegisterInterestedInActivity interests = Robolectric.buildActivity(RegisterInterestedInActivity.class,
                new Intent().putExtra("gender", "MALE")).setup().get();
        click(interests, R.id.register_interested_in_next);
        assertTrue(shown(interests, R.id.register_name_error, R.string.error_field_required));
        // With nothing entered, the name and the interest show their required-field errors
        // together.
        assertTrue(shown(interests, R.id.register_interested_in_error, R.string.error_field_required));
        type(interests, R.id.register_name, "Val");
        click(interests, R.id.register_interested_in_men);
        type(interests, R.id.register_age_pref_min, "17");
        click(interests, R.id.register_interested_in_next);
        assertFalse(shown(interests, R.id.register_name_error, R.string.error_field_required));
        // A minimum age of 17 is refused. A maximum equal to the minimum, 25 and 25, is refused as
        // well, so the maximum must be larger.
        assertTrue(shown(interests, R.id.register_age_pref_error, R.string.interested_in_validation_min_value));
        type(interests, R.id.register_age_pref_min, "25");
        type(interests, R.id.register_age_pref_max, "25");
        click(interests, R.id.register_interested_in_next);
        assertTrue(shown(interests, R.id.register_age_pref_error, R.string.interested_in_validation_larger_min));
        // None of these failed steps started another screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        RegisterAboutActivity about = Robolectric.buildActivity(RegisterAboutActivity.class).setup().get();
        click(about, R.id.about_profile_save);
        // Saving an empty questionnaire goes nowhere, while skipping leads to the profile photo
        // step.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        click(about, R.id.about_profile_skip);
        assertEquals(RegisterProfileImageActivity.class.getName(), LoginTest.screenOf(nextScreen()));
    }

    /** The server refuses (406) a photo smaller than 32 pixels a side. */
    @Test
    public void photoStepsNeedAnAcceptedPhoto() {
        login("pic@example.com", null, false);
        RegisterProfileImageActivity profile = Robolectric.buildActivity(RegisterProfileImageActivity.class).setup().get();
        click(profile, R.id.register_profile_image_next);
        assertTrue(shows(profile, R.string.register_image_required));
        click(profile, R.id.register_profile_image_take_photo);
        choosePhoto(1);
        pickFromGallery(profile, jpeg(16));
        // The 16-pixel photo is refused, so the step still has no photo and keeps asking for one.
        await(() -> shows(profile, R.string.user_public_image_invalid));
        click(profile, R.id.register_profile_image_next);
        assertTrue(shows(profile, R.string.register_image_required));

        RegisterKissImageActivity kiss = Robolectric.buildActivity(RegisterKissImageActivity.class).setup().get();
        click(kiss, R.id.register_kiss_image_next);
        assertTrue(shows(kiss, R.string.register_image_required));
        // home on the gallery crop leaves the screen
        click(kiss, R.id.register_kiss_image_take_photo);
        choosePhoto(1);
        KissImageCropActivity gallery = open(nextScreen());
        pickFromGallery(gallery, jpeg());
        await(() -> gallery.findViewById(R.id.camera_crop_view).isShown());
        // Home on the gallery crop finishes the crop screen without a photo. Skipping then leads
        // to the main screen.
        shadowOf(gallery).clickMenuItem(android.R.id.home);
        assertTrue(gallery.isFinishing());
        click(kiss, R.id.register_kiss_image_skip);
        assertEquals(MainActivity.class.getName(), LoginTest.screenOf(nextScreen()));
    }
}
