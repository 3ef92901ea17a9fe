/*
 * Sells token bundles through in-app billing and checks each purchase with the app's server.
 * onCreate connects the BillingClient. Once setup is OK, it fetches the server's token product
 * list, queries the store for those aliases as product IDs, and builds a row for each product the
 * store returns with a one-time offer. Tapping a row starts the billing flow. Completed purchases
 * come back through purchaseListener, are validated by the server, then consumed, and only a
 * successful consume sets RESULT_OK. progressView covers loading of the list, while a progress
 * dialog covers the validate-and-consume path.
 */
package hub.mtel.kissmatch;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import app.tutorial.ErrorViews.RetryListener;
import hub.mtel.kissmatch.domain.TokenProduct;
import hub.mtel.kissmatch.domain.User;
import hub.mtel.kissmatch.widget.HorizontalBarChart;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.observers.DisposableSingleObserver;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PaymentActivity extends BaseActivity implements RetryListener {

    private ViewGroup contentView, productsList, errorView;
    private View progressView;
    private BillingClient billingClient;

    /**
     * Maps product aliases to row icons; onCreate fills it with six entries, and bindProductViews
     * uses ic_bundle6 for any alias not found here.
     */
    private final Map<String, Integer> productIcons = new ArrayMap<>(6);
    /**
     * Held as a field so the BillingClient builder gets this one listener instance; every purchase
     * result from the billing flow arrives in onPurchasesUpdated.
     */
    private final PurchasesUpdatedListener purchaseListener = this::onPurchasesUpdated;

    /**
     * Consumes the purchase after the server has accepted it, which also makes the one-time
     * product buyable again. The progress dialog opened in verifyPurchase is closed here in both
     * outcomes, and RESULT_OK is set only when the consume is OK.
     */
    private void acknowledgePurchase(Purchase purchase) {
        ConsumeParams ack = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        // The consume callback hops to the UI thread before it touches the snackbar, the result
        // and the dialog.
        billingClient.consumeAsync(ack, (result, token) -> runOnUiThread(() -> {
            if (result.getResponseCode() == BillingResponseCode.OK) {
                showSuccessSnackbar(R.string.payment_success);
                setResult(Activity.RESULT_OK);
            }
            else showServerError();
            dismissProgressDialog();
        }));
    }

    /**
     * The purchase is checked with the server before any billing-side follow-up. The first entry
     * of getProducts() and the value of getPurchaseToken() are sent.
     */
    private void verifyPurchase(Purchase purchase) {
        showProgressDialog();
        // Only a successful HTTP response moves on to the consume step, which then dismisses the
        // dialog itself. A non-success response or a stream error dismisses it here, shows the
        // server error and leaves the purchase unconsumed.
        DisposableSingleObserver disposable = (DisposableSingleObserver) App.getApi().validatePurchase(purchase.getProducts().get(0), purchase.getPurchaseToken()).subscribeWith(new DisposableSingleObserver() {
            public void handleResponse(Response response) {
                if (response.isSuccessful()) acknowledgePurchase(purchase);
                else {
                    dismissProgressDialog();
                    showServerError();
                }
            }
            @Override public void onError(Throwable e) {
                dismissProgressDialog();
                showServerError();
            }
            @Override public void onSuccess(Object o) {
                handleResponse((Response) o);
            }
        });
    }

    private void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // An OK code with a null purchase list does nothing.
        if (result.getResponseCode() == BillingResponseCode.OK && purchases != null) {
            // Each purchase in PURCHASED state gets its own server validation and progress dialog;
            // pending purchases, which the client is built to allow, are not handled here.
            for (Purchase p : purchases) if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) verifyPurchase(p);

        }
        else if (result.getResponseCode() != BillingResponseCode.USER_CANCELED) {
        }
    }

    /**
     * Linear search of the store results by product ID; returns null when either argument is null
     * or nothing matches.
     */
    private ProductDetails findProductDetails(List<ProductDetails> details, String id) {
        if (details != null && id != null) {
            for (ProductDetails d : details) if (id.equals(d.getProductId())) return d;
        }
        return null;
    }


    /**
     * Builds one INAPP query entry per server product, using its alias as the store product ID, so
     * a row appears only where alias and store ID match.
     */
    private void queryProductDetails(List<TokenProduct> tokenProducts) {
        List products = new ArrayList<>();
        for (TokenProduct tp : tokenProducts) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(tp.getAlias()).setProductType(BillingClient.ProductType.INAPP).build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        // progressView is hidden in both outcomes, after rows are bound or after the error
        // snackbar is shown.
        billingClient.queryProductDetailsAsync(params, (result, details) -> runOnUiThread(() -> {
            if (result.getResponseCode() == BillingResponseCode.OK) bindProductViews(tokenProducts, details);
            else showServerErrorSnackbar(errorView);

            progressView.setVisibility(View.GONE);
        }));
    }

    private void fetchTokenProducts() {
        contentView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        // Hides the content and shows progress before the request; the subscription is registered
        // through addDisposable, and every exit path hides progressView again.
        addDisposable((Disposable) App.getApi().getTokenProducts().subscribeWith(new DisposableSingleObserver() {
            public void handleTokenProducts(List data) {
                // Any exception thrown while building or sending the store query is shown in
                // errorView instead of escaping the observer.
                try {
                    queryProductDetails(data);
                }
                catch (Exception e) {
                    progressView.setVisibility(View.GONE);
                    showErrorIn(e, errorView);
                }
            }
            @Override public void onError(Throwable e) {
                progressView.setVisibility(View.GONE);
                showErrorIn(e, errorView);
            }
            @Override public void onSuccess(Object o) {
                handleTokenProducts((List) o);
            }
        }));
    }


    /**
     * Products with no store details, or whose getOneTimePurchaseOfferDetails() is null, get no
     * row. If no row is added, the error snackbar shows and the content stays hidden.
     */
    private void bindProductViews(List<TokenProduct> tokenProducts, List<ProductDetails> details) {
        for (TokenProduct tp : tokenProducts) {
            ProductDetails pd = findProductDetails(details, tp.getAlias());
            if (pd == null) continue;

            ProductDetails.OneTimePurchaseOfferDetails offerDetails = pd.getOneTimePurchaseOfferDetails();
            if (offerDetails == null) continue;

            // Rows are inflated unattached so they can be filled before being added. The price is
            // micros divided by one million, with the currency code on the next line: 1990000
            // micros in EUR gives "1.99\nEUR", while 2000000 gives "2.0".
            ViewGroup item = (ViewGroup) getLayoutInflater().inflate(R.layout.item_payment, productsList, false);
            Integer icon = productIcons.get(tp.getAlias());
            if (icon == null) icon = R.drawable.ic_bundle6;

            ((TextView) item.findViewById(R.id.payment_token_product_amount)).setText(String.valueOf(tp.getAmount()));
            ((ImageView) item.findViewById(R.id.payment_token_product_image)).setImageResource(icon);
            ((TextView) item.findViewById(R.id.payment_token_product_price)).setText(
                offerDetails.getPriceAmountMicros() / 1e6 + "\n" + offerDetails.getPriceCurrencyCode());
            // Each row captures its own ProductDetails, so a tap starts the flow for that product.
            item.setOnClickListener(v -> launchBillingFlow(pd));
            productsList.addView(item);
        }

        if (productsList.getChildCount() == 0) showServerErrorSnackbar(errorView);
        else contentView.setVisibility(View.VISIBLE);
    }

    private void launchBillingFlow(ProductDetails details) {
        List params = Collections.singletonList(
            BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build());

        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(params).build();
        // Only the launch result is checked here; the outcome of the purchase itself arrives later
        // through purchaseListener.
        BillingResult result = billingClient.launchBillingFlow(this, flowParams);
        if (result.getResponseCode() != BillingResponseCode.OK) showServerError();
    }

    /**
     * A retry restarts from the server product list on the existing billing connection.
     */
    @Override public void onRetry() {
        fetchTokenProducts();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        contentView = findViewById(R.id.payment_content);
        productsList = findViewById(R.id.payment_products_list);
        progressView = findViewById(R.id.payment_progress);
        errorView = findViewById(R.id.payment_error);

        productIcons.put("coins_change", R.drawable.ic_bundle1);
        productIcons.put("coins_handful", R.drawable.ic_bundle2);
        productIcons.put("coins_wallet", R.drawable.ic_bundle3);
        productIcons.put("coins_pile", R.drawable.ic_bundle4);
        productIcons.put("coins_bag", R.drawable.ic_bundle5);
        productIcons.put("coins_briefcase", R.drawable.ic_bundle6);

        // Pushes the spacer and the close button down by the top system-bar inset; returning
        // CONSUMED stops the insets from going further down the view tree.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.payment_root), (v, insets) -> {
            int top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
            ((ViewGroup.MarginLayoutParams) findViewById(R.id.payment_toolbar_spacer).getLayoutParams()).topMargin = top;
            ((ViewGroup.MarginLayoutParams) findViewById(R.id.payment_close).getLayoutParams()).topMargin = top;
            return WindowInsetsCompat.CONSUMED;
        });
        findViewById(R.id.payment_close).setOnClickListener(v -> finish());

        // Enables pending purchases for one-time products and routes purchase results to
        // purchaseListener.
        billingClient = BillingClient.newBuilder(this)
            .setListener(purchaseListener).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) {
                // Products load only after setup reports OK; any other code hides progress and
                // shows the error snackbar.
                if (result.getResponseCode() == BillingResponseCode.OK) fetchTokenProducts();
                else {
                    progressView.setVisibility(View.GONE);
                    showServerErrorSnackbar(errorView);
                }
            }
            @Override public void onBillingServiceDisconnected() {

            }
        });

        User user = getIntent().getParcelableExtra("user");
        if (user != null) {
            // Shows progress toward the threshold as text and as a percentage bar: count 3 and
            // threshold 10 give "3/10" and 30.0. The float cast keeps the division from truncating
            // to 0.
            String tokensActionsCount = user.getSecondaryTokensActionCount() + "/" + user.getSecondaryTokensActionThreshold();
            float tokensActionsProgress = ((float) user.getSecondaryTokensActionCount() / user.getSecondaryTokensActionThreshold()) * 100;

            ((HorizontalBarChart) findViewById(R.id.tokens_actions_progress)).setProgress(tokensActionsProgress, true);
            ((TextView) findViewById(R.id.tokens_actions_count)).setText(tokensActionsCount);
        }
        else {
            // With no "user" extra, the progress bar, its count and its description are all
            // hidden.
            findViewById(R.id.token_progress_container).setVisibility(View.GONE);
            findViewById(R.id.tokens_actions_count).setVisibility(View.GONE);
            findViewById(R.id.tokens_actions_description).setVisibility(View.GONE);
        }
    }

    @Override protected void onDestroy() {
        // The connection is ended only when isReady() is true. The field is cleared only inside
        // this branch.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
        super.onDestroy();
    }
}
