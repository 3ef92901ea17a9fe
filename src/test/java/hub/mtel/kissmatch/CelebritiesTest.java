/*
 * Tests CelebritiesActivity's paged list, its name filter and the result it returns, plus the
 * error view and retry. Paging is read through the adapter's item count, which includes a loading
 * row while more pages may come. The filter's debounce runs on the base class's TestScheduler, so
 * typing searches only when the test advances that clock.
 */
package hub.mtel.kissmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

/** Picking a celebrity for the second slot of the comparison, as MatchesFragment starts it. */
public class CelebritiesTest extends AppTestCase {

    private static int count(RecyclerView list) {
        // Counts the adapter's items, not laid-out children, so rows off screen and the loading
        // row count too.
        return list.getAdapter().getItemCount();
    }

    /** Types into the name filter and lets the typing pause pass. */
    private void type(CelebritiesActivity activity, String text) {
        type(activity, R.id.celebrities_name_input, text);
        // 500 ms on the test clock lets the typing pause pass; the looper is then idled so the
        // answer reaches the list.
        debounce.advanceTimeBy(500, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pagesOfTwentyNameFilterAndTapReturnsTheCelebrity() {
        login("ana@example.com", "Ana");
        // Installed before the activity is built, so its debounce uses the test clock; stopServer
        // resets the hook afterwards.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> debounce);
        CelebritiesActivity activity = Robolectric.buildActivity(CelebritiesActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.celebrities_list);

        // 22 celebrities: a page of 20 and the loading row, then the last 2, then the end
        await(() -> count(list) == 21);
        // Scrolling to the loading row at position 20 asks for page two: 22 celebrities plus the
        // loading row make 23.
        list.scrollToPosition(20);
        await(() -> count(list) == 23);
        // Reaching the loading row again asks for another page, which brings nothing, so the row
        // goes and 22 stay.
        list.scrollToPosition(22);
        await(() -> count(list) == 22);

        // one letter does not filter; "kel" does
        type(activity, "E");
        call(App.getApi().getCelebrities(1, 20, null)); // answers come in order: a search started by the pause would be in by now
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(22, count(list));
        type(activity, "kel");
        // Matching ignores case: "kel" finds "Kelly", the only match.
        await(() -> count(list) == 1);
        // Idled again so the row is bound before its name is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Grace Kelly", text(list.getChildAt(0), R.id.celebrity_name));

        list.getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(9L, result.getLongExtra("id", -1));
        assertEquals("Grace Kelly", result.getStringExtra("name"));
        assertEquals("SCORPIO", result.getStringExtra("sign"));
    }

    @Test
    public void aFailedFirstPageShowsTheErrorAndRetryLoadsIt() {
        login("ana@example.com", "Ana");
        // A connection to port 1 on the local host is refused, so the first page fails.
        App.setServerAddress("127.0.0.1:1");
        CelebritiesActivity activity = Robolectric.buildActivity(CelebritiesActivity.class).setup().get();
        View error = activity.findViewById(R.id.celebrities_error);
        // The retry view is looked up until it exists, then the error and progress views are
        // checked.
        await(() -> activity.findViewById(R.id.error_retry) != null);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.celebrities_progress).getVisibility());

        App.setServerAddress(server.address());
        activity.findViewById(R.id.error_retry).performClick();
        RecyclerView list = activity.findViewById(R.id.celebrities_list);
        await(() -> {
            // Each round also moves the looper clock by a second, so a delayed step of the retry
            // gets to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return list.getChildCount() > 0;
        });
        assertEquals(View.GONE, error.getVisibility());
        // One page of 20 plus the loading row.
        assertEquals(21, count(list));
    }
}
