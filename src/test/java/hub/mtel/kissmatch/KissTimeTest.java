/*
 * Tests the Kiss Time deck on MainActivity's home tab. Men are registered through man, Ana logs in
 * last so the app acts as her, and kissTime opens MainActivity and waits for a top card. tap
 * clicks a button and waits for the progress view to hide, and name reads the top card. Together
 * they check the order of kiss, pass and question cards, and the reload when the deck is used up.
 * They also check that a card comes back after a network failure, the daily swipe limit, the paid
 * undo, and the profile that the card photo opens.
 */
package hub.mtel.kissmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.yuyakaido.android.cardstackview.CardStackLayoutManager;
import com.yuyakaido.android.cardstackview.CardStackView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import db.SessionStore;
import hub.mtel.kissmatch.domain.AccessToken;

/** The Kiss Time deck, MainActivity's home tab: Ana, who likes men, swipes through them. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KissTimeTest extends AppTestCase {

    static AccessToken man(String name, String... fields) {
        String[] all = new String[fields.length + 2];
        all[0] = "gender";
        all[1] = "MALE";
        System.arraycopy(fields, 0, all, 2, fields.length);
        return login(name.toLowerCase() + "@example.com", name, all);
    }

    /** Opens the app on its home tab and waits for the first card. */
    static MainActivity kissTime() {
        // This activity is not tracked or destroyed by the test.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> top(main) != null);
        return main;
    }

    static View top(MainActivity main) {
        CardStackView stack = main.findViewById(R.id.kiss_time_card_stack);
        // Null until the card stack is inflated; otherwise it is the layout manager's top view.
        return stack == null ? null : ((CardStackLayoutManager) stack.getLayoutManager()).getTopView();
    }

    /** The name on the top card; null while there is none or it asks a question. */
    static String name(MainActivity main) {
        View top = top(main);
        // Question cards have no kiss_card_name view, so they return null.
        return top == null || top.findViewById(R.id.kiss_card_name) == null ? null : text(top, R.id.kiss_card_name);
    }

    /** Taps a button and waits until the request it sends has its answer. */
    static void tap(MainActivity main, int id) {
        main.findViewById(id).performClick();
        // The progress view hides once the request has its answer, so each tap finishes before the
        // next assertion.
        await(() -> !main.findViewById(R.id.kiss_time_progress).isShown());
    }

    @Test
    public void deckSendsKissesPassesAnswersQuestionsAndReloads() {
        for (String name : new String[]{"Bob", "Carl", "Dan", "Eve"}) man(name);
        AccessToken ana = login("ana@example.com", "Ana");
        MainActivity main = kissTime();
        // The same button serves both card kinds; its label switches between the quiz yes and send
        // kiss texts.
        TextView yes = main.findViewById(R.id.kiss_time_send_kiss);
        // a question card after every second person: Bob, Carl, question 1, Dan, Eve, question 2
        assertEquals("Bob", name(main));
        tap(main, R.id.kiss_time_send_kiss);
        assertEquals("Carl", name(main));
        tap(main, R.id.kiss_time_no_kiss);
        assertEquals("Do you like kissing in the rain?", text(top(main), R.id.kiss_card_quiz_text));
        assertEquals(main.getString(R.string.kiss_time_quiz_yes), yes.getText().toString());
        tap(main, R.id.kiss_time_send_kiss);
        assertEquals("Dan", name(main));
        assertEquals(main.getString(R.string.kiss_time_send_kiss), yes.getText().toString());
        tap(main, R.id.kiss_time_send_kiss);
        // Dan gets a kiss and Eve is passed, which brings up question 2.
        tap(main, R.id.kiss_time_no_kiss);
        assertEquals("Is a first kiss on the first date fine?", text(top(main), R.id.kiss_card_quiz_text));

        // Fred, ten years older, answered yes to question 1 and no to question 2
        man("Fred", "birthDate", "1985-06-15");
        // Fred's login left his session active, so these answers are his; Ana's session is
        // restored afterwards.
        call(App.getApi().answerQuestion(1, "YES"));
        call(App.getApi().answerQuestion(2, "NO"));
        SessionStore.saveLogin(ana);
        // an answer lost on the network brings its question back
        App.setServerAddress("127.0.0.1:1");
        tap(main, R.id.kiss_time_no_kiss);
        await(() -> shows(main, R.string.error_server_title));
        assertEquals("Is a first kiss on the first date fine?", text(top(main), R.id.kiss_card_quiz_text));
        App.setServerAddress(server.address());
        tap(main, R.id.kiss_time_no_kiss);
        // the last card was answered: the deck reloads with the one man left, who answered alike
        await(() -> "Fred".equals(name(main)));
        assertEquals(1, ((CardStackView) main.findViewById(R.id.kiss_time_card_stack)).getAdapter().getItemCount());
        // Ana answered yes to question 1 (send kiss on the question) and no to question 2, the
        // same as Fred, so the match shows 100%.
        assertEquals("100%", text(top(main), R.id.kiss_card_match_percent));
        // Sent kisses come back newest first: Dan, then Bob; Carl and Eve were passed.
        assertEquals(List.of("Dan", "Bob"), call(App.getApi().getSentKisses(1, 12)).stream().map(k -> k.getUser().getName()).toList());
    }

    @Test
    public void failedSwipeBringsTheCardBackAnd423EndsTheDeck() {
        man("Bob");
        AccessToken zed = man("Zed");
        login("ana@example.com", "Ana");
        // As Ana, one hundred passes on Zed use up the day's swipes, leaving Bob as the only card.
        for (int i = 0; i < 100; i++) {
            call(App.getApi().noKiss(zed.getUserId()));
        }
        MainActivity main = kissTime();
        App.setServerAddress("127.0.0.1:1");
        tap(main, R.id.kiss_time_send_kiss);
        await(() -> shows(main, R.string.error_server_title));
        // The failed swipe puts Bob back on top.
        assertEquals("Bob", name(main));

        App.setServerAddress(server.address());
        tap(main, R.id.kiss_time_send_kiss);
        // the day's 100 swipes are used up: 423
        await(() -> main.findViewById(R.id.kiss_time_empty).isShown());
        assertEquals(View.GONE, main.findViewById(R.id.kiss_time_send_kiss).getVisibility());
        assertTrue(call(App.getApi().getSentKisses(1, 12)).isEmpty());
    }

    @Test
    public void undoBringsThePassedManBackForItsPrice() {
        man("Bob");
        man("Carl");
        login("ana@example.com", "Ana");
        MainActivity main = kissTime();
        // The undo is tried only after the configuration is stored.
        await(() -> SessionStore.getConfiguration() != null);
        tap(main, R.id.kiss_time_no_kiss);
        assertEquals("1", undo(main));
        await(() -> "Bob".equals(name(main)));
        // Paying the price of 1 leaves 9 primary tokens.
        assertEquals(9, call(App.getApi().getProfile()).getPrimaryTokens());

        // Three chart purchases spend the balance, so the second undo is refused with the
        // no-tokens message.
        for (int i = 0; i < 3; i++) {
            call(App.getApi().buyShortTermChart());
        }
        tap(main, R.id.kiss_time_no_kiss);
        undo(main);
        // no tokens left: 406
        await(() -> shows(main, R.string.global_no_tokens));
        // The refused undo leaves Carl on top instead of bringing the passed man back.
        assertEquals("Carl", name(main));
    }

    /** Taps the undo arrow on the top card, then the price it slides out; returns the price shown. */
    private static String undo(MainActivity main) {
        View card = top(main);
        View arrow = card.findViewById(R.id.kiss_card_undo_ignore_arrow);
        assertTrue(arrow.isShown());
        arrow.performClick();
        assertTrue(card.findViewById(R.id.kiss_card_undo_ignore_tokens).isShown());
        String price = text(card, R.id.kiss_card_undo_ignore_tokens);
        // Tapping the price container confirms the undo.
        card.findViewById(R.id.kiss_card_undo_ignore_container).performClick();
        return price;
    }

    @Test
    public void cardPhotoOpensThatMansProfile() {
        AccessToken bob = man("Bob");
        login("ana@example.com", "Ana");
        MainActivity main = kissTime();
        top(main).findViewById(R.id.kiss_card_image).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(bob.getUserId(), intent.getLongExtra("userId", -1));
        UserActivity user = Robolectric.buildActivity(UserActivity.class, intent).setup().get();
        // The name is awaited with the age that follows it.
        await(() -> text(user, R.id.user_name).startsWith("Bob, "));
        assertTrue(text(user, R.id.user_signs).contains("Gemini"));
    }
}
