/*
 * Checks the token chip and token purchases: the chip on the main screen opens PaymentActivity for
 * a result, its product list is read from the views, and BillingClient.testPurchase makes a
 * product count as paid. Balances are read back from the server through App.getApi(), so each one
 * is what was really credited and not just what a screen shows. A paid purchase waiting when the
 * main screen starts is redeemed by that screen without the payment screen.
 */
package hub.mtel.kissmatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** The token chip on the Kiss Time tab and buying tokens through the store (the billing stand-in). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaymentTest extends AppTestCase {

    @Test
    public void tokenChipOpensTheProductsAndOnlyAPaidPurchaseCreditsTokens() {
        login("ana@example.com", "Ana");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The chip may not exist until the screen has loaded, so the wait checks it exists before
        // asking whether it is shown.
        await(() -> main.findViewById(R.id.token_container) != null && main.findViewById(R.id.token_container).isShown());
        assertEquals("10", text(main, R.id.token_count));
        assertEquals("0/10", text(main, R.id.token_action_counter));

        main.findViewById(R.id.token_container).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        ViewGroup products = payment.findViewById(R.id.payment_products_list);
        // Six products are expected; the first two give 5 and 15 tokens, each price shown as
        // amount, new line, currency.
        await(() -> products.getChildCount() == 6);
        assertEquals("0/10", text(payment, R.id.tokens_actions_count));
        assertEquals("5", text(products.getChildAt(0), R.id.payment_token_product_amount));
        assertEquals("15", text(products.getChildAt(1), R.id.payment_token_product_amount));
        assertEquals("0.99\nUSD", text(products.getChildAt(0), R.id.payment_token_product_price));
        assertEquals("2.49\nUSD", text(products.getChildAt(1), R.id.payment_token_product_price));

        // the store answers unpaid: nothing is credited, nor for a token that the store never sold
        products.getChildAt(0).performClick();
        await(() -> true);
        // order-1 was never issued by the store, so the server answers 400 and the balance stays
        // 10, with the payment screen's result left as cancelled.
        assertEquals(400, call(App.getApi().sendPurchase("coins_pile", "order-1")).code());
        assertEquals(10, call(App.getApi().getProfile()).getPrimaryTokens());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());

        // With coins_handful paid beforehand, the second product credits 15: 10 + 15 = 25, and the
        // screen's result turns OK.
        BillingClient.testPurchase("coins_handful");
        products.getChildAt(1).performClick();
        await(() -> shows(payment, R.string.payment_success));
        assertEquals(25, call(App.getApi().getProfile()).getPrimaryTokens());
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());

        // back on the Kiss Time tab the chip is refreshed
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        await(() -> text(main, R.id.token_count).equals("25"));
    }

    @Test
    public void mainScreenRedeemsAPurchaseLeftUnconsumed() {
        login("ana@example.com", "Ana");
        // coins_wallet is paid before the screen opens; the balance goes from 10 to 50.
        BillingClient.testPurchase("coins_wallet");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> shows(main, R.string.payment_success));
        // queried at setup and on resume, the purchase is credited once
        assertEquals(50, call(App.getApi().getProfile()).getPrimaryTokens());
    }
}
