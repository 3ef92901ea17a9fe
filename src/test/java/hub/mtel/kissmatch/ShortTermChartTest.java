/*
 * Drives MainActivity's Profile tab through Robolectric and checks token balances by asking the
 * API. Each test first runs openProfile, which logs a user in, seeds SessionStore and leaves the
 * opened activity in main for the price and clickChartButton helpers. clickChartButton returns the
 * intent of the screen a click starts. The first test builds ShortTermChartInfoActivity from that
 * same intent, as Android would, and later reads the chart data back from a second click's intent.
 */
package hub.mtel.kissmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import db.SessionStore;
import hub.mtel.kissmatch.domain.AstroSign;
import hub.mtel.kissmatch.domain.ShortTermChartData;

/** The profile's short-term chart button: its price, the purchase and the chart screen. */
public class ShortTermChartTest extends AppTestCase {

    /**
     * Set only by openProfile and read by price and clickChartButton, so every test must call
     * openProfile first or those helpers fail on null.
     */
    private MainActivity main;

    /** Ana (Gemini, ascendant Leo, 10 tokens), with the configuration stored by an earlier start, opens the Profile tab. */
    private void openProfile() {
        login("ana@example.com", "Ana");
        SessionStore.setAstrologicalSunSign(AstroSign.GEMINI);
        SessionStore.setConfiguration(call(App.getApi().fetchConfiguration()));
        main = openOnTab(R.id.nav_profile);
        // The helpers below find and click this button, so nothing goes on until await sees it
        // shown.
        await(() -> main.findViewById(R.id.profile_short_term_chart_button).getVisibility() == View.VISIBLE);
    }

    private TextView price() {
        return main.findViewById(R.id.profile_short_term_chart_price);
    }

    private Intent clickChartButton() {
        main.findViewById(R.id.profile_short_term_chart_button).performClick();
        // peekNextStartedActivity leaves the intent queued, so waiting for it doesn't use it up;
        // getNextStartedActivity then removes it, so a later click is judged only by what that
        // click starts.
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void buyingOpensTheChartWhichIsFetchedUntilReadyThenOpensDirectly() {
        openProfile();
        assertEquals(View.VISIBLE, price().getVisibility());
        // The price is 3 tokens; with the 10 tokens the login starts with, buying must leave 10 -
        // 3 = 7, as checked after the click.
        assertEquals("3", price().getText().toString());

        Intent opened = clickChartButton();
        assertEquals(ShortTermChartInfoActivity.class.getName(), opened.getComponent().getClassName());
        // Once bought, the price is hidden because opening the chart again costs nothing.
        assertEquals(View.GONE, price().getVisibility());
        assertEquals(7, call(App.getApi().fetchCurrentUser()).getPrimaryTokens());

        // Built from the intent the click started, so the chart screen reads the extras
        // MainActivity put there.
        ShortTermChartInfoActivity chart = Robolectric.buildActivity(ShortTermChartInfoActivity.class, opened).setup().get();
        TextView description = chart.findViewById(R.id.short_term_chart_description);
        // While the description is being fetched, it stays hidden and its progress view is shown.
        assertEquals(View.VISIBLE, chart.findViewById(R.id.short_term_chart_description_progress).getVisibility());
        assertEquals(View.GONE, description.getVisibility());
        await(() -> {
            // Each check moves the main looper's clock one second forward, so work posted with a
            // delay runs without the test waiting in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return description.getVisibility() == View.VISIBLE;
        });
        assertTrue(description.getText().toString().startsWith("Your forecast for "));
        assertEquals(View.GONE, chart.findViewById(R.id.short_term_chart_description_progress).getVisibility());
        // The labels must match the signs openProfile sets up: Gemini as sun sign and Leo as
        // ascendant. The image is checked by the drawable resource it was created from.
        assertEquals(chart.getString(AstroSign.GEMINI.getStringRes()), text(chart, R.id.short_term_sun_sign_label));
        assertEquals(chart.getString(AstroSign.LEO.getStringRes()), text(chart, R.id.short_term_ascendant_sign_label));
        assertEquals(AstroSign.LEO.getDrawableRes(), shadowOf(((ImageView) chart.findViewById(R.id.short_term_ascendant_sign_image)).getDrawable()).getCreatedFromResId());

        // back on the profile later: the bought chart opens with its description, at no charge
        main.findViewById(R.id.nav_matches).performClick();
        // Switching to Matches and back makes the profile show again, so the checks after it see
        // what the app shows for a chart that is already bought.
        main.findViewById(R.id.nav_profile).performClick();
        await(() -> main.findViewById(R.id.profile_short_term_chart_button).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, price().getVisibility());
        // This time the intent carries the chart itself in its data extra, with the description
        // fetched above.
        ShortTermChartData data = clickChartButton().getParcelableExtra("data");
        assertEquals(description.getText().toString(), data.getDescription());
        // Still 7, so the second open charged nothing.
        assertEquals(7, call(App.getApi().fetchCurrentUser()).getPrimaryTokens());
    }

    @Test
    public void withoutTokensBuyingShowsNoTokens() {
        openProfile();
        // Two compare calls spend tokens directly through the API; the final check shows they
        // leave 2, below the price of 3.
        call(App.getApi().compare(null, null, null, null, null, null, null, null, 1L));
        call(App.getApi().compare(null, null, null, null, null, null, null, null, 2L));

        main.findViewById(R.id.profile_short_term_chart_button).performClick();
        // The snackbar's text view exists only once a snackbar is shown, so this waits for it to
        // appear.
        await(() -> main.findViewById(R.id.snackbar_text) != null);
        assertEquals(main.getString(R.string.global_no_tokens), text(main, R.id.snackbar_text));
        // No chart screen is started, and because nothing was bought the price stays on screen.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(View.VISIBLE, price().getVisibility());
        // Still 2: a refused purchase takes no tokens.
        assertEquals(2, call(App.getApi().fetchCurrentUser()).getPrimaryTokens());
    }
}
