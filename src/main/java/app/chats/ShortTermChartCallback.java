package app.chats;

import android.view.View;
import android.widget.TextView;

import io.reactivex.rxjava3.observers.DisposableSingleObserver;

import hub.mtel.kissmatch.R;
import hub.mtel.kissmatch.domain.ShortTermChartData;

import java.net.HttpURLConnection;

import retrofit2.Response;

/**
 * Result of buying the short-term chart. When isSuccessful() is true, the button is rebound to open
 * the chart and the chart opens at once. A 406 shows the no-tokens message, and other failures show
 * the server error.
 */
class ShortTermChartCallback extends DisposableSingleObserver<Response> {

    final ProfileFragment fragment;

    ShortTermChartCallback(final ProfileFragment profileFragment) {
        fragment = profileFragment;
    }

    @Override
    public void onSuccess(Response response) {
        onChartLoaded(response);
    }

    public void onChartLoaded(Response<ShortTermChartData> response) {
        fragment.dismissProgress();
        View buttonView = ProfileFragment.getRootView(fragment).findViewById(R.id.profile_short_term_chart_button);
        TextView priceView = buttonView.findViewById(R.id.profile_short_term_chart_price);
        if (response.isSuccessful()) {
            priceView.setVisibility(View.GONE);
            buttonView.setOnClickListener(v -> ProfileFragment.openShortTermChartFromCallback(fragment, response.body()));
            ProfileFragment.openShortTermChartFromCallback(fragment, response.body());
        } else if (response.code() == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
            fragment.dismissProgress();
            fragment.showMessage(R.string.global_no_tokens);
        } else {
            fragment.showServerErrorInActivity();
        }
    }

    @Override
    public void onError(Throwable e) {
        fragment.dismissProgress();
        fragment.showThrowableInActivity(e);
    }
}
