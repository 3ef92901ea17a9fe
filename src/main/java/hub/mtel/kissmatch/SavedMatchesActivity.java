/*
 * Shows the user's saved matches as a paged list, fetching PAGE_LIMIT items per request and
 * appending each page through SavedMatchesAdapter. The page field is shared by every load: it
 * starts at 1 and rises only after a non-empty page arrives. It also decides whether the
 * full-screen progress, empty and error views are used. onLoadMore and onRetry both re-enter
 * loadMatches, so each asks for whatever page is current.
 */
package hub.mtel.kissmatch;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.observers.DisposableSingleObserver;

import java.util.List;

import adapters.PagingAdapter;
import adapters.SavedMatchesAdapter;
import app.tutorial.ErrorViews;

public class SavedMatchesActivity extends BaseActivity
        implements PagingAdapter.Listener, ErrorViews.RetryListener {

    private static final int PAGE_LIMIT = 20;

    private SavedMatchesAdapter adapter;
    private View progressView;
    private ViewGroup errorView;
    private View emptyView;
    /**
     * Next page to request; it stays unchanged after an empty or failed response, so the following
     * call asks for the same page again.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_matches);

        progressView = findViewById(R.id.saved_matches_progress);
        errorView = findViewById(R.id.saved_matches_error);
        emptyView = findViewById(R.id.saved_matches_empty);

        // Push the back button down under the status bar and move the title down by half of it.
        final View root = findViewById(R.id.saved_matches_root);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            final int top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
            ((ViewGroup.MarginLayoutParams) findViewById(R.id.saved_matches_back)
                    .getLayoutParams()).topMargin = top;
            ((ViewGroup.MarginLayoutParams) findViewById(R.id.saved_matches_title)
                    .getLayoutParams()).topMargin = top / 2;
            // Returning CONSUMED stops the insets from being dispatched further to the root's
            // children.
            return WindowInsetsCompat.CONSUMED;
        });

        adapter = new SavedMatchesAdapter(this);
        final RecyclerView recyclerView = findViewById(R.id.saved_matches_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        findViewById(R.id.saved_matches_back).setOnClickListener(v -> finish());

        loadMatches();
    }

    private void loadMatches() {
        // Only the first page covers the screen with the progress view; later pages show no
        // full-screen progress.
        if (page == 1) {
            progressView.setVisibility(View.VISIBLE);
        }
        ErrorViews.removeErrorView(errorView);
        Disposable disposable = App.getApi().getSavedMatches(page, PAGE_LIMIT)
                .subscribeWith(new DisposableSingleObserver() {
                    public void handleMatches(List matches) {
                        progressView.setVisibility(View.GONE);
                        final boolean isEmpty = matches.isEmpty();
                        // Page 1 replaces the list even when it is empty; later pages append only
                        // non-empty results.
                        if (page == 1) {
                            adapter.setItems(matches);
                        } else if (!isEmpty) {
                            adapter.addItems(matches);
                        }
                        if (!isEmpty) {
                            page++;
                            adapter.setLoading(false);
                        } else {
                            adapter.showEmpty();
                        }
                        // page is read after the increment, so the empty view appears only when
                        // the very first page came back empty; for example, 20 items on page 1
                        // move page to 2 and hide it.
                        emptyView.setVisibility(
                                (page == 1 && isEmpty) ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onError(Throwable t) {
                        progressView.setVisibility(View.GONE);
                        adapter.setLoading(false);
                        // Errors on later pages only stop the loading state; the full error view
                        // with retry is shown just for page 1.
                        if (page == 1) {
                            showErrorIn(t, errorView);
                        }
                    }

                    @Override
                    public void onSuccess(Object o) {
                        handleMatches((List) o);
                    }
                });
        addDisposable(disposable);
    }

    @Override
    public void onLoadMore() {
        loadMatches();
    }

    @Override
    public void onRetry() {
        loadMatches();
    }
}
