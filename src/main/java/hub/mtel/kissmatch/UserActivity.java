/*
 * Loads one user's profile by id and fills the screen. It shows name and age, city and avatar, the
 * known astrological signs as lines of one text view, and one inflated row per non-empty about
 * answer. A load failure shows an error inside rootView, and onRetry repeats the load.
 */
package hub.mtel.kissmatch;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.tutorial.ErrorViews;
import app.tutorial.GlideHelper;

import hub.mtel.kissmatch.domain.AstroSign;
import hub.mtel.kissmatch.domain.User;

import io.reactivex.rxjava3.observers.DisposableSingleObserver;

/**
 * Another user's profile, started with the "userId" extra: name, age, city, photo, signs and the
 * about answers.
 */
public class UserActivity extends BaseActivity implements ErrorViews.RetryListener {

    private ViewGroup rootView;
    private View progressView;
    private ViewGroup aboutContainer;
    /**
     * Collects the sign lines for the signs text view. Nothing clears it, so each showUser appends
     * to whatever earlier calls left.
     */
    private final StringBuilder signs = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        setupToolbar(R.id.toolbar_default, "");
        rootView = findViewById(R.id.user_root);
        progressView = findViewById(R.id.user_progress);
        aboutContainer = findViewById(R.id.user_about);
        loadUser();
    }

    private void loadUser() {
        progressView.setVisibility(View.VISIBLE);
        // A missing extra sends -1 as the id. The result arrives on the main thread through App's
        // call adapter, so views are touched directly in the callbacks.
        addDisposable(App.getApi().getUserProfile(getIntent().getLongExtra("userId", -1))
                .subscribeWith(new DisposableSingleObserver<User>() {
                    @Override
                    public void onSuccess(User user) {
                        progressView.setVisibility(View.GONE);
                        showUser(user);
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressView.setVisibility(View.GONE);
                        showErrorIn(e, rootView);
                    }
                }));
    }

    private void showUser(User user) {
        setTitle(user.getName());
        ((TextView) findViewById(R.id.user_name)).setText(getString(R.string.user_profile_name_age, user.getName(), user.getAge()));
        ((TextView) findViewById(R.id.user_city)).setText(user.getFullCity());
        // With no avatar URL, no load starts and the image view keeps what the layout gives it.
        if (user.getPublicAvatarUrl() != null) {
            GlideHelper.requestManagerFor(this).load(user.getPublicAvatarUrl()).into((ImageView) findViewById(R.id.user_image));
        }

        addSign(R.string.profile_sign_sun, user.getAstrologicalSunSign());
        addSign(R.string.profile_sign_ascendant, user.getAstrologicalAscendantSign());
        addSign(R.string.profile_sign_moon, user.getAstrologicalMoonSign());
        addSign(R.string.profile_sign_venus, user.getAstrologicalVenusSign());
        ((TextView) findViewById(R.id.user_signs)).setText(signs);

        addAnswer(R.string.about_ethnicity, user.getEthnicity());
        addAnswer(R.string.about_language, user.getLanguage());
        addAnswer(R.string.about_music, user.getMusic());
        addAnswer(R.string.about_sports, user.getSports());
        addAnswer(R.string.about_employment_status, user.getEmploymentStatus());
        addAnswer(R.string.about_sexual_orientation, user.getSexualOrientation());
        addAnswer(R.string.about_smoking, user.getSmoking());
        addAnswer(R.string.about_alcohol, user.getAlcohol());
        addAnswer(R.string.about_tattoos, user.getTattoos());
        addAnswer(R.string.about_looking_for, user.getLookingFor());
    }

    private void addSign(int titleRes, AstroSign sign) {
        if (sign != null) {
            // The newline goes only before entries after the first. With just sun and moon known,
            // the text is two lines with no leading or trailing break; a null sign adds nothing.
            signs.append(signs.length() > 0 ? "\n" : "").append(getString(titleRes)).append(": ").append(getString(sign.getStringRes()));
        }
    }

    private void addAnswer(int labelRes, String value) {
        // Null or empty answers add no row, so unanswered questions do not appear.
        if (TextUtils.isEmpty(value)) {
            return;
        }
        // Inflating against aboutContainer without attaching gives the row its layout parameters.
        // addView then attaches rows in call order, which fixes the order of the questions.
        View row = getLayoutInflater().inflate(R.layout.item_profile_question, aboutContainer, false);
        ((TextView) row.findViewById(R.id.question_edit_label)).setText(labelRes);
        ((TextView) row.findViewById(R.id.question_edit_input)).setText(value);
        aboutContainer.addView(row);
    }

    @Override
    public void onRetry() {
        // Callback of ErrorViews.RetryListener. It runs the same load again with the same userId
        // extra.
        loadUser();
    }
}
