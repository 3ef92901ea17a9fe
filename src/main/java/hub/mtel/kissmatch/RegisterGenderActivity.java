/*
 * Registration step where the user picks one of three gender options and continues to the
 * interested-in step with the choice as a string extra. The choice is held only as the selected
 * state of three TextViews. Each option's click handler selects itself and clears the other two,
 * keeping at most one selected. validateAndNext shows a required-field error when none is
 * selected, and otherwise maps the selection to the value passed on.
 */
package hub.mtel.kissmatch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class RegisterGenderActivity extends BaseActivity {

    private TextView maleView;
    private TextView femaleView;
    private TextView otherView;
    private TextView genderErrorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_gender);

        maleView = findViewById(R.id.register_gender_male);
        femaleView = findViewById(R.id.register_gender_female);
        otherView = findViewById(R.id.register_gender_other);
        genderErrorView = findViewById(R.id.register_gender_error);
        setupListeners();
    }

    private void setupListeners() {
        maleView.setOnClickListener(view -> {
            App.getInstance().logEvent("Gender select Male");

            maleView.setSelected(true);
            femaleView.setSelected(false);
            otherView.setSelected(false);
        });
        femaleView.setOnClickListener(view -> {
            App.getInstance().logEvent("Gender select Female");

            femaleView.setSelected(true);
            maleView.setSelected(false);
            otherView.setSelected(false);
        });
        otherView.setOnClickListener(view -> {
            App.getInstance().logEvent("Gender select Other");

            femaleView.setSelected(false);
            maleView.setSelected(false);
            otherView.setSelected(true);
        });
        findViewById(R.id.register_next).setOnClickListener(view -> validateAndNext());
    }

    private void validateAndNext() {
        boolean isEmpty = !maleView.isSelected() && !femaleView.isSelected() && !otherView.isSelected();
        showFieldError(genderErrorView, isEmpty);

        if (!isEmpty) {
            // OTHER is the fallback and is reached only when the other view is the selected one,
            // since the none-selected case is excluded by the check above.
            String gender = "OTHER";
            if (maleView.isSelected()) gender = "MALE";
            else if (femaleView.isSelected()) gender = "FEMALE";

            openInterestedInScreen(gender);
        }
    }

    private void openInterestedInScreen(String gender) {
        Intent i = new Intent(this, RegisterInterestedInActivity.class);
        i.putExtra("gender", gender);
        // Unlike the later steps, this start keeps the current task and does not finish, so back
        // returns to this screen with its selection intact.
        startActivity(i);
    }

    /**
     * Sets the required-field text each time it is shown, and hides the view with GONE so it takes
     * no layout space once valid.
     */
    private void showFieldError(TextView error, boolean isEmpty) {
        if (isEmpty) {
            error.setText(R.string.error_field_required);
            error.setVisibility(View.VISIBLE);
        } else {
            error.setVisibility(View.GONE);
        }
    }
}
