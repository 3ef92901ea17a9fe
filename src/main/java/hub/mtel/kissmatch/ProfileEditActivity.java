/*
 * Lets the user edit the age-preference range and ten free-text profile answers of a User passed
 * in the launching intent, then sends them to the server. onCreate fills the inputs from the User.
 * For each text answer it also registers a deferred action in saveActions that copies that input's
 * current text into the shared answers map. On the save click, validateAndSave checks the age
 * range, rebuilds answers from the age fields and those actions, and saveProfile posts the map. On
 * success the returned User replaces the field, and finish hands it back as the activity result.
 */
package hub.mtel.kissmatch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.tutorial.SafeParser;

import hub.mtel.kissmatch.domain.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

import io.reactivex.rxjava3.observers.DisposableSingleObserver;

public class ProfileEditActivity extends BaseActivity {

    private final Map<String, String> answers = new HashMap<>();
    private final List<Runnable> saveActions = new ArrayList<>();
    private ViewGroup questionList;
    private TextView ageMinInput;
    private TextView ageMaxInput;
    private TextView ageErrorView;
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        // Without a User there is nothing to edit, so the screen closes at once; the overridden
        // finish still runs and returns RESULT_OK with a null user extra.
        user = getIntent().getParcelableExtra("user");
        if (user == null) {
            finish();
            return;
        }

        questionList = findViewById(R.id.profile_edit_list);
        ageMinInput = findViewById(R.id.profile_edit_age_pref_min);
        ageMaxInput = findViewById(R.id.profile_edit_age_pref_max);
        ageErrorView = findViewById(R.id.profile_edit_age_pref_error);

        TextView interestedInLabel = findViewById(R.id.profile_edit_interested_in_label);
        interestedInLabel.setText(getString(R.string.user_gender_prefs, getString(user.getGenderPrefsStringRes())));

        // A stored preference of 0 is treated as unset and leaves the input empty, so it parses
        // back to -1 when validated.
        if (user.getAgePreferenceMin() != 0) {
            ageMinInput.setText(String.valueOf(user.getAgePreferenceMin()));
        }
        if (user.getAgePreferenceMax() != 0) {
            ageMaxInput.setText(String.valueOf(user.getAgePreferenceMax()));
        }

        addEditableField(R.string.about_ethnicity, "ethnicity", user.getEthnicity());
        addEditableField(R.string.about_language, "language", user.getLanguage());
        addEditableField(R.string.about_music, "music", user.getMusic());
        addEditableField(R.string.about_sports, "sports", user.getSports());
        addEditableField(R.string.about_employment_status, "employmentStatus", user.getEmploymentStatus());
        addEditableField(R.string.about_sexual_orientation, "sexualOrientation", user.getSexualOrientation());
        addEditableField(R.string.about_smoking, "smoking", user.getSmoking());
        addEditableField(R.string.about_alcohol, "alcohol", user.getAlcohol());
        addEditableField(R.string.about_tattoos, "tattoos", user.getTattoos());
        addEditableField(R.string.about_looking_for, "lookingFor", user.getLookingFor());

        findViewById(R.id.profile_edit_button).setOnClickListener(view -> validateAndSave());
        findViewById(R.id.profile_edit_back).setOnClickListener(v -> finish());
    }

    /**
     * Inflates one label/input row with attachToRoot false and then adds it explicitly. The input
     * is captured by the lambda rather than read now, so the value stored under key is whatever
     * the user has typed by the time validateAndSave runs the action.
     */
    private void addEditableField(int labelRes, String key, String value) {
        View item = getLayoutInflater().inflate(R.layout.item_question_edit, questionList, false);
        TextView label = item.findViewById(R.id.question_edit_label);
        TextView input = item.findViewById(R.id.question_edit_input);

        label.setText(labelRes);
        input.setText(value);
        questionList.addView(item);

        saveActions.add(() -> answers.put(key, input.getText().toString()));
    }

    private void validateAndSave() {
        // Empty or unparsable text becomes -1, which marks that bound as absent, and absent bounds
        // skip both checks. Example: min "20" and max "" give 20 and -1, pass, and only
        // agePreferenceMin is sent. Min 25 and max 25 fail the second check because equal bounds
        // are rejected. Min 17 fails the first check before ordering is looked at.
        int min = SafeParser.parseIntOrDefault(ageMinInput.getText().toString(), -1);
        int max = SafeParser.parseIntOrDefault(ageMaxInput.getText().toString(), -1);

        int errorRes = -1;

        if ((min != -1 && min < 18) || (max != -1 && max < 18)) {
            errorRes = R.string.interested_in_validation_min_value;
        } else if (min != -1 && max != -1 && min >= max) {
            errorRes = R.string.interested_in_validation_larger_min;
        }

        if (errorRes != -1) {
            ageErrorView.setText(errorRes);
            ageErrorView.setVisibility(View.VISIBLE);
            return;
        }

        ageErrorView.setVisibility(View.GONE);
        // answers is cleared on every valid attempt, so a bound the user has since emptied is not
        // carried over from an earlier attempt. Age keys go in first, then each field action adds
        // its own key.
        answers.clear();
        if (min != -1) {
            answers.put("agePreferenceMin", String.valueOf(min));
        }
        if (max != -1) {
            answers.put("agePreferenceMax", String.valueOf(max));
        }
        for (Runnable saveAction : saveActions) {
            saveAction.run();
        }
        saveProfile();
    }

    private void saveProfile() {
        App.getInstance().logEvent("Izmena About Me podataka");

        showProgressDialog();
        // onSuccess receives the raw Retrofit Response and forwards it to handleResponse, so
        // non-2xx replies reach the else branch, while failures that produce no response reach
        // onError.
        addDisposable(App.getApi().updateProfile(answers).subscribeWith(new DisposableSingleObserver() {
            @Override
            public void onError(Throwable e) {
                dismissProgressDialog();
                showError(e);
            }

            public void handleResponse(Response response) {
                dismissProgressDialog();
                if (response.isSuccessful()) {
                    // The response body replaces user so that finish returns the server's updated
                    // copy. A non-successful response keeps the activity open with the old user.
                    user = (User) response.body();
                    finish();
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

    @Override
    public void finish() {
        // Every path that calls finish, including the back button and the early close in onCreate,
        // returns RESULT_OK with the current user, which is the original one unless a save
        // succeeded.
        setResult(RESULT_OK, new Intent().putExtra("user", user));
        super.finish();
    }
}
