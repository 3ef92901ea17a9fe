/*
 * Shows the sun and ascendant signs passed in the intent, along with a text description for a
 * short-term chart. If the intent's chart data already has a description, it is displayed at once.
 * Otherwise a progress view is shown and loadChart polls the API, holding each reply for one
 * second and issuing a fresh request until a description arrives or the attempts run out. The
 * description and progress views are kept in fields so the polling callbacks can update them.
 */
package hub.mtel.kissmatch;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import hub.mtel.kissmatch.domain.AstroSign;
import hub.mtel.kissmatch.domain.ShortTermChartData;

import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.observers.DisposableSingleObserver;
import retrofit2.Response;

public class ShortTermChartInfoActivity extends BaseActivity {

    private TextView descriptionView;
    private View progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_short_term_chart);

        // The extras are ordinal indexes into AstroSign; a missing extra falls back to 0, the
        // first constant, and an index outside the enum's range throws.
        final AstroSign sunSign = AstroSign.values()[getIntent().getIntExtra("sunSign", 0)];
        final AstroSign ascendantSign = AstroSign.values()[getIntent().getIntExtra("ascendantSign", 0)];
        ((ImageView) findViewById(R.id.short_term_sun_sign_image)).setImageResource(sunSign.getDrawableRes());
        ((TextView) findViewById(R.id.short_term_sun_sign_label)).setText(sunSign.getStringRes());
        ((ImageView) findViewById(R.id.short_term_ascendant_sign_image)).setImageResource(ascendantSign.getDrawableRes());
        ((TextView) findViewById(R.id.short_term_ascendant_sign_label)).setText(ascendantSign.getStringRes());

        final ShortTermChartData shortTermChartData = getIntent().getParcelableExtra("data");
        descriptionView = findViewById(R.id.short_term_chart_description);
        progressView = findViewById(R.id.short_term_chart_description_progress);

        // An empty description counts as missing and starts polling, just as when no data was
        // passed at all.
        if (shortTermChartData == null || TextUtils.isEmpty(shortTermChartData.getDescription())) {
            descriptionView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
            loadChart(0);
        } else {
            descriptionView.setText(shortTermChartData.getDescription());
        }

        findViewById(R.id.short_term_chart_close).setOnClickListener(v -> finish());

        final View root = findViewById(R.id.short_term_chart_root);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, windowInsets) -> {
            final Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            final ViewGroup.MarginLayoutParams titleParams = (ViewGroup.MarginLayoutParams)
                    findViewById(R.id.short_term_chart_title).getLayoutParams();
            final ViewGroup.MarginLayoutParams closeParams = (ViewGroup.MarginLayoutParams)
                    findViewById(R.id.short_term_chart_close).getLayoutParams();
            titleParams.topMargin = insets.top;
            closeParams.topMargin = insets.top;
            return WindowInsetsCompat.CONSUMED;
        });
    }

    // Polls for the chart description, retrying up to 10 times with a one second delay.
    private void loadChart(int attempt) {
        // Each attempt is a new request, and attempts are chained from the callbacks, never run
        // side by side.
        final Disposable disposable = App.getApi().getShortTermChart()
                .delay(1L, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver() {
                    public void handleResponse(Response response) {
                        // A retry happens when isSuccessful() is false, body() is null, or the
                        // description is null. An empty description is accepted here and shown,
                        // even though the intent check treats an empty one as missing.
                        if (!response.isSuccessful() || response.body() == null
                                || ((ShortTermChartData) response.body()).getDescription() == null) {
                            // Trace: attempts 0 through 9 each start the next one, and a failure
                            // at attempt 10 only hides the progress, leaving the description
                            // hidden after at most 11 requests.
                            if (attempt < 10) {
                                loadChart(attempt + 1);
                            } else {
                                progressView.setVisibility(View.GONE);
                            }
                        } else {
                            if (descriptionView != null) {
                                descriptionView.setText(((ShortTermChartData) response.body()).getDescription());
                                descriptionView.setVisibility(View.VISIBLE);
                            }
                            progressView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        // A network error uses the same attempt count as an unusable response.
                        if (attempt < 10) {
                            loadChart(attempt + 1);
                        } else {
                            progressView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onSuccess(Object o) {
                        handleResponse((Response) o);
                    }
                });
        addDisposable(disposable);
    }
}
