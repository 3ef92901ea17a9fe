/*
 * Shows the user's received or sent kisses as a two-column grid and lets the user act on received
 * ones. The list loads page by page, 12 items at a time. onCreateView wires the tab clicks,
 * restores the selected tab and starts loadKisses; after that the adapter calls onLoadMore for
 * further pages and onItemClicked for taps, and onRetry reloads after an error. Every load reads
 * the shared fields page and tab: a tab change resets page to 1, and each non-empty response
 * advances it. Accepting or declining a received kiss calls the API and removes the item on
 * success, and an accept may also prompt for a rating.
 */
package app.chats;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.observers.DisposableSingleObserver;
import retrofit2.Response;

import adapters.KissesAdapter;
import db.SessionStore;
import app.tutorial.ErrorViews;
import app.tutorial.StoreLauncher;

import hub.mtel.kissmatch.App;
import hub.mtel.kissmatch.MainActivity;
import hub.mtel.kissmatch.R;
import hub.mtel.kissmatch.UserActivity;
import hub.mtel.kissmatch.domain.KissItem;

import java.util.List;

public class KissesFragment extends BaseStateFragment implements KissesAdapter.Listener, ErrorViews.RetryListener {
    /**
     * Bundle key under which the selected tab's view id survives recreation; page is not saved, so
     * a recreated fragment starts again from page 1.
     */
    private static final String KEY_TAB = "tab";

    private View progressView;
    private ViewGroup errorContainer;
    private View emptyView;

    /**
     * Next page to request. It stays 1 until a non-empty response arrives, and loadKisses relies
     * on that to tell a first load (replace items, show spinner, empty view and errors) from a
     * later one.
     */
    private int page = 1;
    /**
     * View id of the selected tab child. loadKisses asks for sent kisses only when this is
     * kisses_tab_sent and for received kisses for any other id, and only kisses_tab_received
     * offers accept or decline on tap.
     */
    private int tab = R.id.kisses_tab_received;

    private KissesAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_kisses, container, false);

        progressView = rootView.findViewById(R.id.kisses_progress);
        errorContainer = rootView.findViewById(R.id.kisses_error_container);
        emptyView = rootView.findViewById(R.id.kisses_empty);

        adapter = new KissesAdapter(getContext(), this);

        if (savedInstanceState != null) {
            tab = savedInstanceState.getInt(KEY_TAB, R.id.kisses_tab_received);
        } else {
            tab = R.id.kisses_tab_received;
        }

        bindTopMargin(rootView.findViewById(R.id.kisses_title));

        RecyclerView list = rootView.findViewById(R.id.kisses_list);
        list.setHasFixedSize(true);
        list.setLayoutManager(new GridLayoutManager(getContext(), 2));
        list.setAdapter(adapter);

        final ViewGroup tabs = rootView.findViewById(R.id.kisses_tabs);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Each tab child uses its own view id as the tab value, so the child ids must be
            // kisses_tab_received and kisses_tab_sent. The inner loop leaves only the clicked
            // child selected, and page goes back to 1 so the new tab's list replaces the old one
            // instead of being appended.
            tabs.getChildAt(i).setOnClickListener(v -> {
                tab = v.getId();
                for (int j = 0; j < tabs.getChildCount(); j++) {
                    tabs.getChildAt(j).setSelected(tabs.getChildAt(j).getId() == v.getId());
                }
                page = 1;
                loadKisses();
            });
        }

        // Marks the saved or default tab as selected on first display; from then on the click
        // handler keeps the selection in step with tab.
        tabs.findViewById(tab).setSelected(true);

        loadKisses();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_TAB, tab);
    }

    @Override
    public void onLoadMore() {
        // Called by the adapter for the next page; page already points one past the last page that
        // returned items.
        loadKisses();
    }

    @Override
    public void onItemClicked(Object item) {
        onKissItemClicked((KissItem) item);
    }

    /**
     * On the received tab, a list dialog offers profile, accept and decline; on any other tab, a
     * tap opens the profile directly.
     */
    public void onKissItemClicked(KissItem item) {
        //Dialog
        AlertDialog.Builder alert = new AlertDialog.Builder(requireContext(), R.style.DialogTheme);

        alert.setNegativeButton(R.string.action_cancel, null);

        if (tab == R.id.kisses_tab_received) {
            String[] items = {getString(R.string.user_view_profile), getString(R.string.kisses_accept), getString(R.string.kisses_decline)};

            DialogInterface.OnClickListener dialogItemsListener = (dialog, which) -> {
                // which is the index into items, so these branches must follow the order of that
                // array.
                if (which == 0) {
                    openUserProfile(item.getUser().getId());
                } else if (which == 1) {
                    acceptKiss(item);
                } else if (which == 2) {
                    ignoreKiss(item);
                }
            };
            alert.setItems(items, dialogItemsListener);
            alert.show();
        } else {
            openUserProfile(item.getUser().getId());
        }

    }

    /**
     * The progress dialog covers the accept request until either callback dismisses it.
     */
    private void acceptKiss(KissItem item) {
        App.getInstance().logEvent("Prihvatanje poljupca u Kissed You tabu");
        showProgressDialog();

        addSubscription(App.getApi()
                .acceptKiss(item.getUser().getId())
                .subscribeWith(new DisposableSingleObserver<Response>() {
                    @Override
                    public void onSuccess(Response responseVoid) {
                        dismissProgress();
                        // A false isSuccessful() is reported as a server error, and the item stays
                        // in the list.
                        if (responseVoid.isSuccessful()) {
                            adapter.removeItem(item);
                            showToast(R.string.kisses_request_accepted);

                            // The stored count is capped at 10, so the rate prompt can only come
                            // at the 1st, 5th and 10th accepts. Example: with 10 stored, the next
                            // accept computes 11, which matches no threshold and is not saved, so
                            // every later accept sees 10 again and never prompts.
                            int accepts = SessionStore.getAcceptedKissCount();
                            accepts++;

                            if (accepts == 1 || accepts == 5 || accepts == 10) {
                                if (!SessionStore.isAppRated()) {
                                    showRateDialog();
                                }
                            }

                            if (accepts <= 10) {
                                SessionStore.setAcceptedKissCount(accepts);
                            }

                            // The host is cast to MainActivity so its chats are reloaded after an
                            // accept.
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).loadChats();
                            }
                        } else {
                            showServerErrorInActivity();
                        }
                    }
                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                        showThrowableInActivity(e);
                    }
                }));
    }

    private void openUserProfile(long userId) {
        Intent intent = new Intent(getContext(), UserActivity.class);
        intent.putExtra("userId", userId);
        startActivity(intent);
    }

    /**
     * Title-less rating prompt that cannot be closed by touching outside it; its two buttons are
     * wired once it is shown. Only Yes marks the app rated, so after No the prompt can return at
     * the next threshold of 5 or 10 accepts.
     */
    private void showRateDialog() {
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_rate, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setView(dialogView);

        final AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(dialogInterface -> {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            dialog.findViewById(R.id.rate_dialog_yes).setOnClickListener(v -> {
                dialog.dismiss();
                SessionStore.setAppRated();
                StoreLauncher.openAppStore(requireContext());
            });
            dialog.findViewById(R.id.rate_dialog_no).setOnClickListener(v -> {
                dialog.dismiss();
            });
        });
        dialog.show();

    }

    /**
     * Declines the kiss the same way acceptKiss accepts one, but leaves the accept count and the
     * chats untouched.
     */
    private void ignoreKiss(KissItem item) {
        showProgressDialog();

        addSubscription(App.getApi()
                .ignoreKiss(item.getUser().getId())
                .subscribeWith(new DisposableSingleObserver<Response>() {
                    @Override
                    public void onSuccess(Response responseVoid) {
                        dismissProgress();
                        if (responseVoid.isSuccessful()) {
                            adapter.removeItem(item);
                            showToast(R.string.kisses_request_ignored);
                        } else {
                            showServerErrorInActivity();
                        }
                    }
                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                        showThrowableInActivity(e);
                    }
                }));
    }

    private void loadKisses() {
        // The full-screen spinner appears only for page 1; for later pages the callbacks only
        // clear the adapter's loading state.
        if (page == 1) progressView.setVisibility(View.VISIBLE);
        ErrorViews.removeErrorView(errorContainer);

        Single request;
        if (tab == R.id.kisses_tab_sent) {
            request = App.getApi()
                    .getSentKisses(page, 12);
        } else {
            request = App.getApi()
                    .getReceivedKisses(page, 12);
        }

        resetSubscriptions();
        addSubscription((Disposable) request
                .subscribeWith(new DisposableSingleObserver<List<KissItem>>() {
                    @Override
                    public void onSuccess(List<KissItem> kisses) {
                        progressView.setVisibility(View.GONE);
                        final boolean emptyItems = kisses.isEmpty();
                        // Page 1 replaces the list and later pages append. Example: page 1 returns
                        // 12 items, so page becomes 2 and the empty view stays hidden; page 2 then
                        // returns none, so setEndReached is called and page stays 2. If page 1
                        // itself returns none, page stays 1 and the empty view is shown.
                        if (page == 1) {
                            adapter.setItems(kisses);
                        } else {
                            if (!emptyItems) adapter.addItems(kisses);
                        }

                        if (!emptyItems) {
                            page++;
                            adapter.setLoading(false);
                        } else {
                            adapter.setEndReached();
                        }

                        emptyView.setVisibility((page == 1 && emptyItems) ? View.VISIBLE : View.GONE);
                    }
                    @Override
                    public void onError(Throwable e) {
                        progressView.setVisibility(View.GONE);
                        adapter.setLoading(false);

                        // Errors after the first page show nothing; page was not advanced, so the
                        // next load asks for the same page again.
                        if (page == 1) {
                            showErrorState(e, errorContainer);
                        }
                    }
                }));
    }

    @Override
    public void onRetry() {
        // Repeats the request for the current tab and page from the error view.
        loadKisses();
    }
}
