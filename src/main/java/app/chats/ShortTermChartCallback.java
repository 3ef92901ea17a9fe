package app.chats;

import android.view.View;
import android.widget.TextView;

import cc.ApiCallback;

import hub.mtel.kissmatch.R;
import hub.mtel.kissmatch.domain.ShortTermChartData;

import java.net.HttpURLConnection;

import ye.l0_2;

/**
 * Result of buying the short-term chart. When e() is true, the button is rebound to open the chart
 * and the chart opens at once. A 406 shows the no-tokens message, and other failures show the
 * server error.
 */
class ShortTermChartCallback extends ApiCallback<l0_2> {

    final ProfileFragment fragment;

    ShortTermChartCallback(final ProfileFragment profileFragment) {
        fragment = profileFragment;
    }

    @Override
    public void onSuccess(l0_2 response) {
        onChartLoaded(response);
    }

    public void onChartLoaded(l0_2<ShortTermChartData> response) {
        fragment.dismissProgress();
        View buttonView = ProfileFragment.getRootView(fragment).findViewById(R.id.profile_short_term_chart_button);
        TextView priceView = buttonView.findViewById(R.id.profile_short_term_chart_price);
        if (response.e()) {
            priceView.setVisibility(View.GONE);
            buttonView.setOnClickListener(v -> ProfileFragment.openShortTermChartFromCallback(fragment, response.a()));
            ProfileFragment.openShortTermChartFromCallback(fragment, response.a());
        } else if (response.b() == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
            fragment.dismissProgress();
            fragment.showMessage(R.string.global_no_tokens);
        } else {
            fragment.showServerErrorInActivity();
        }
    }

    @Override
    public void onError(Throwable e1) {
        fragment.dismissProgress();
        fragment.showThrowableInActivity(e1);
    }
}
