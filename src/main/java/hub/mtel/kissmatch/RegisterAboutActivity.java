/*
 * Registration step that asks ten optional free-text profile questions and either saves the
 * non-empty answers or skips ahead. Each question row is inflated into questionContainer with its
 * server key kept as the input's tag. collectAnswers walks the container's rows, reads each
 * input's text and keys it by that tag. If anything was collected, saveAnswers posts the map and,
 * on success, moves on to the profile-image step, which the skip button also opens directly.
 */
package hub.mtel.kissmatch;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

import io.reactivex.rxjava3.observers.DisposableSingleObserver;

public class RegisterAboutActivity extends BaseActivity {

    private ViewGroup questionContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_profile);

        questionContainer = findViewById(R.id.about_question_container);

        findViewById(R.id.about_profile_save).setOnClickListener(v -> collectAnswers());

        addQuestionField(R.string.about_ethnicity, "ethnicity");
        addQuestionField(R.string.about_language, "language");
        addQuestionField(R.string.about_music, "music");
        addQuestionField(R.string.about_sports, "sports");
        addQuestionField(R.string.about_employment_status, "employmentStatus");
        addQuestionField(R.string.about_sexual_orientation, "sexualOrientation");
        addQuestionField(R.string.about_smoking, "smoking");
        addQuestionField(R.string.about_alcohol, "alcohol");
        addQuestionField(R.string.about_tattoos, "tattoos");
        addQuestionField(R.string.about_looking_for, "lookingFor");

        findViewById(R.id.about_profile_skip).setOnClickListener(v -> openProfileImageScreen());
    }

    private void addQuestionField(int labelRes, String key) {
        View item = getLayoutInflater().inflate(R.layout.item_question_edit, questionContainer, false);
        TextView label = item.findViewById(R.id.question_edit_label);
        EditText input = item.findViewById(R.id.question_edit_input);

        label.setText(labelRes);
        // The key travels with the view as its tag, so no separate key list is kept;
        // collectAnswers casts the tag back to String, so it must stay a String.
        input.setTag(key);

        questionContainer.addView(item);
    }

    private void collectAnswers() {
        Map<String, String> answers = new HashMap<>();

        int count = questionContainer.getChildCount();
        for (int i = 1; i < count; i++) {
            View child = questionContainer.getChildAt(i);
            EditText input = child.findViewById(R.id.question_edit_input);
            String value = input.getText().toString();
            // Blank inputs are left out of the map entirely rather than sent as empty strings.
            if (!TextUtils.isEmpty(value)) {
                answers.put((String) input.getTag(), value);
            }
        }

        // With every answer blank the click does nothing: no request is sent and the screen stays
        // open, so skip is the only way forward.
        if (!answers.isEmpty()) {
            saveAnswers(answers);
        }
    }

    private void saveAnswers(Map<String, String> answers) {
        App.getInstance().logEvent("Save About Me podatke");

        showProgressDialog();
        // Only a successful response advances. A non-successful response shows a server error and
        // onError shows the throwable, both leaving the user here to retry.
        addDisposable(App.getApi().updateProfile(answers).subscribeWith(new DisposableSingleObserver() {
            @Override
            public void onError(Throwable e) {
                dismissProgressDialog();
                showError(e);
            }

            public void handleResponse(Response response) {
                dismissProgressDialog();
                if (response.isSuccessful()) {
                    onAboutSaved();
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

    private void onAboutSaved() {
        openProfileImageScreen();
    }

    private void openProfileImageScreen() {
        // finish runs before the next screen starts, and NEW_TASK with CLEAR_TASK replaces the
        // whole task, so back from the profile-image step cannot return to any earlier
        // registration screen.
        finish();
        Intent i = new Intent(this, RegisterProfileImageActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }
}
