/*
 * Registration step that collects the user's name, which genders they are interested in and an
 * optional age range, then registers the user with the server. validateAndSubmit checks all three
 * groups on every click and shows or hides an error for each, so all problems appear at once. Only
 * when all three pass does it map the selection and call saveRegistration with the gender extra
 * from the previous screen. On success it records in SessionStore that the user is no longer new,
 * along with the locale used, and opens BirthDataActivity in a fresh task.
 */
package hub.mtel.kissmatch;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.tutorial.SafeParser;

import db.SessionStore;
import retrofit2.Response;

import io.reactivex.rxjava3.observers.DisposableSingleObserver;

public class RegisterInterestedInActivity extends BaseActivity {

    private TextView nameInput;
    private TextView nameError;
    private TextView menView;
    private TextView womenView;
    private TextView everyoneView;
    private TextView interestedError;
    private TextView agePrefMinInput;
    private TextView agePrefMaxInput;
    private TextView agePrefError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_interested_in);
        setupToolbarRes(R.id.toolbar_default, R.string.register_title);

        nameInput = findViewById(R.id.register_name);
        nameError = findViewById(R.id.register_name_error);
        menView = findViewById(R.id.register_interested_in_men);
        womenView = findViewById(R.id.register_interested_in_woman);
        everyoneView = findViewById(R.id.register_interested_in_everyone);
        interestedError = findViewById(R.id.register_interested_in_error);
        agePrefMinInput = findViewById(R.id.register_age_pref_min);
        agePrefMaxInput = findViewById(R.id.register_age_pref_max);
        agePrefError = findViewById(R.id.register_age_pref_error);

        setupListeners();
    }

    private void setupListeners() {
        // Each handler selects its own view and clears the other two, so at most one option is
        // selected; validation reads only this selected state.
        menView.setOnClickListener(view -> {
            App.getInstance().logEvent("Interested In Men");
            menView.setSelected(true);
            womenView.setSelected(false);
            everyoneView.setSelected(false);
        });
        womenView.setOnClickListener(view -> {
            App.getInstance().logEvent("Interested In Women");
            menView.setSelected(false);
            womenView.setSelected(true);
            everyoneView.setSelected(false);
        });
        everyoneView.setOnClickListener(view -> {
            App.getInstance().logEvent("Interested In Everyone");
            menView.setSelected(false);
            womenView.setSelected(false);
            everyoneView.setSelected(true);
        });
        findViewById(R.id.register_interested_in_next).setOnClickListener(view -> validateAndSubmit());
    }

    private void validateAndSubmit() {
        String name = nameInput.getText().toString();
        boolean nameEmpty = TextUtils.isEmpty(name);
        showRequiredError(nameError, nameEmpty);

        boolean interestedEmpty = !menView.isSelected() && !womenView.isSelected() && !everyoneView.isSelected();
        showRequiredError(interestedError, interestedEmpty);

        // Blank or unparsable bounds become -1 and count as absent. A bound that is given must be
        // at least 18, and when both are given min must be strictly below max. Example: "18" and
        // "30" pass, "30" and "" pass with only a min, and "17" with "30" fails on the minimum,
        // which is checked before ordering.
        int ageMin = SafeParser.parseIntOrDefault(agePrefMinInput.getText().toString(), -1);
        int ageMax = SafeParser.parseIntOrDefault(agePrefMaxInput.getText().toString(), -1);
        int ageErrorRes = -1;
        if ((ageMin != -1 && ageMin < 18) || (ageMax != -1 && ageMax < 18)) {
            ageErrorRes = R.string.interested_in_validation_min_value;
        } else if (ageMin != -1 && ageMax != -1 && ageMin >= ageMax) {
            ageErrorRes = R.string.interested_in_validation_larger_min;
        }
        showFieldError(agePrefError, ageErrorRes != -1, ageErrorRes);

        if (!nameEmpty && !interestedEmpty && ageErrorRes == -1) {
            // BOTH covers the everyone option; the none-selected case is already excluded by the
            // guard above.
            String interestedIn = "BOTH";
            if (menView.isSelected()) {
                interestedIn = "MALE";
            } else if (womenView.isSelected()) {
                interestedIn = "FEMALE";
            }
            // Absent bounds are sent as null rather than -1. The gender extra is read from the
            // intent here, and getStringExtra gives null if the launcher did not supply it.
            saveRegistration(
                    getIntent().getStringExtra("gender"),
                    name,
                    interestedIn,
                    ageMin != -1 ? ageMin : null,
                    ageMax != -1 ? ageMax : null);
        }
    }

    private void saveRegistration(String gender, String name, String interestedIn, Integer agePrefMin, Integer agePrefMax) {
        showProgressDialog();

        // The locale string is captured once, so the value sent with the registration is the same
        // one saved to SessionStore on success.
        final String locale = App.getInstance().getLocale().toString();
        addDisposable(App.getApi()
                .registerUser(gender, name, interestedIn, agePrefMin, agePrefMax, locale)
                .subscribeWith(new DisposableSingleObserver() {
                    @Override
                    public void onError(Throwable th) {
                        dismissProgressDialog();
                        showError(th);
                    }

                    public void handleResponse(Response response) {
                        dismissProgressDialog();
                        if (response.isSuccessful()) {
                            // The session store is changed only on the response.isSuccessful() branch. Errors
                            // and the other branch leave it untouched.
                            SessionStore.setNewUser(false);
                            SessionStore.saveLocale(locale);
                            onInterestsSaved();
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

    private void onInterestsSaved() {
        openBirthDataScreen();
    }

    private void openBirthDataScreen() {
        Intent intent = new Intent(this, BirthDataActivity.class);
        // Clearing the task removes the gender and interested-in screens, so back cannot resubmit
        // the registration. oldUser is passed as false on this path.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("oldUser", false);
        startActivity(intent);
    }

    private void showRequiredError(TextView errorView, boolean show) {
        showFieldError(errorView, show, R.string.error_field_required);
    }

    private void showFieldError(TextView errorView, boolean show, int errorRes) {
        if (show) {
            errorView.setText(errorRes);
            errorView.setVisibility(View.VISIBLE);
        } else {
            errorView.setVisibility(View.GONE);
        }
    }
}
