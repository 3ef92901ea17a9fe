package app.chats;

import android.view.View;
import android.widget.TextView;

import io.reactivex.rxjava3.observers.DisposableSingleObserver;

import hub.mtel.kissmatch.R;
import hub.mtel.kissmatch.domain.Configuration;
import hub.mtel.kissmatch.domain.ShortTermChartData;

import java.net.HttpURLConnection;

import retrofit2.Response;

/**
 * Sets up the short-term chart button. Existing chart data hides the price and opens the chart on
 * click. A 404 shows the configured price, and a click starts the purchase through
 * buyShortTermChartFromCallback.
 * Any other response or error leaves the button as it was.
 */
class ShortTermChartPriceCallback extends DisposableSingleObserver<Response<ShortTermChartData>> {

    final ProfileFragment fragment;
    final Configuration configuration;

    ShortTermChartPriceCallback(final ProfileFragment profileFragment, final Configuration config) {
        fragment = profileFragment;
        configuration = config;
    }

    public void onPriceLoaded(Response<ShortTermChartData> response) {
        View buttonView = ProfileFragment.getRootView(fragment).findViewById(R.id.profile_short_term_chart_button);
        TextView priceView = buttonView.findViewById(R.id.profile_short_term_chart_price);
        if (response.isSuccessful() && response.body() != null) {
            priceView.setVisibility(View.GONE);
            buttonView.setOnClickListener(v -> ProfileFragment.openShortTermChartFromCallback(fragment, response.body()));
            buttonView.setVisibility(View.VISIBLE);
        } else if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
            // The configured price is shown as a bare number.
            priceView.setText(String.valueOf(configuration.getAstrologicalChartShortTermPrice()));
            priceView.setVisibility(View.VISIBLE);
            buttonView.setOnClickListener(v -> ProfileFragment.buyShortTermChartFromCallback(fragment));
            buttonView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onSuccess(Response<ShortTermChartData>  response) {
        onPriceLoaded(response);
    }
}
