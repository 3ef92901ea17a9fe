/*
 * Shows a searchable, paged list of celebrities and returns the one the user taps to the calling
 * screen. Pages of 20 come from App.getApi().getCelebrities, and each new request first disposes
 * the one still running. Text edits feed querySubject, and after a 500 ms pause a search resets
 * page to 1 and reloads. The page, searchQuery and disposable fields are shared by the load,
 * search, retry and load-more paths. A tap packs the celebrity's id, name and sign into the result
 * and closes the screen.
 */
package hub.mtel.kissmatch;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.observers.DisposableSingleObserver;
import io.reactivex.rxjava3.subjects.PublishSubject;

import app.kiss.adapters.CelebrityAdapter;
import app.tutorial.ErrorViews;

import hub.mtel.kissmatch.domain.Celebrity;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class CelebritiesActivity extends BaseActivity implements CelebrityAdapter.CelebrityListener, ErrorViews.RetryListener {

    private CelebrityAdapter adapter;
    /**
     * Next page to request, starting at 1; it advances only after a non-empty page arrives and
     * goes back to 1 on each search.
     */
    private int page = 1;
    private View progressView;
    private ViewGroup errorView;
    /**
     * Null means no filter; the value is passed as-is to getCelebrities.
     */
    private String searchQuery;
    private DisposableSingleObserver disposable;
    /**
     * Receives the full text on every edit; the subscription made in onCreate debounces it.
     */
    private final PublishSubject querySubject = PublishSubject.create();

    /**
     * The full-screen progress appears only for page 1, because later pages use the adapter's own
     * loading-more state. Disposing the previous request first means a slow response to an older
     * query or page cannot land in the list after a newer request has started.
     */
    private void loadPage() {
        if (page == 1) {
            progressView.setVisibility(View.VISIBLE);
        }
        ErrorViews.removeErrorView(errorView);
        errorView.setVisibility(View.GONE);
        if (disposable != null) disposable.dispose();
        disposable = App.getApi().getCelebrities(page, 20, searchQuery)
                .subscribeWith(new DisposableSingleObserver() {

                    // Page 1 replaces the list, even when empty, and later pages append. An empty
                    // result leaves page unchanged and marks the end: if page 3 returns [], page
                    // stays 3 and setNoMoreItems is called.
                    public void showCelebrities(List<Celebrity> celebrities) {
                        progressView.setVisibility(View.GONE);
                        boolean isEmpty = celebrities.isEmpty();
                        if (page == 1) {
                            adapter.setCelebrities(celebrities);
                        } else if (!isEmpty) {
                            adapter.addCelebrities(celebrities);
                        }
                        if (!isEmpty) {
                            page++;
                            adapter.setLoadingMore(false);
                        } else {
                            adapter.setNoMoreItems();
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        progressView.setVisibility(View.GONE);
                        adapter.setLoadingMore(false);
                        if (page == 1) {
                            showErrorIn(t, errorView);
                            errorView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    @SuppressWarnings("unchecked")
                    public void onSuccess(Object o) {
                        showCelebrities((List<Celebrity>) o);
                    }

                });
    }

    /**
     * Setting page to 1 makes showCelebrities replace the list instead of appending to results
     * from the previous query.
     */
    private void search(String query) {
        searchQuery = query;
        page = 1;
        loadPage();
    }

    @Override
    public void onLoadMore() {
        loadPage();
    }

    @Override
    public void onRetry() {
        loadPage();
    }

    // Returns the selected celebrity as result
    public void selectCelebrity(Celebrity celebrity) {
        // The sign is sent as the enum constant's name, not a localized label.
        Intent intent = new Intent();
        intent.putExtra("id", celebrity.getId());
        intent.putExtra("name", celebrity.getName());
        intent.putExtra("sign", celebrity.getAstrologicalSign().name());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        setContentView(R.layout.activity_celebrities);

        progressView = findViewById(R.id.celebrities_progress);
        errorView = findViewById(R.id.celebrities_error);

        View root = findViewById(R.id.celebrities_root);
        // The back button is moved down by the full system-bar top inset and the title by half of
        // it; for an inset of 48 px that gives 48 and 24. Returning CONSUMED stops the insets from
        // going further down the view tree.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            int topInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) findViewById(R.id.celebrities_back).getLayoutParams();
            params.topMargin = topInset;
            params = (ViewGroup.MarginLayoutParams) findViewById(R.id.celebrities_title).getLayoutParams();
            params.topMargin = topInset / 2;
            return WindowInsetsCompat.CONSUMED;
        });

        adapter = new CelebrityAdapter(this);
        RecyclerView list = findViewById(R.id.celebrities_list);
        list.setHasFixedSize(true);
        list.setAdapter(adapter);

        // Texts shorter than 2 characters clear the search, but only when one is active, so
        // repeated short edits do not reload the unfiltered list. Errors from the stream are
        // ignored.
        addDisposable(querySubject.debounce(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(text -> {
                    if (((String) text).length() < 2) {
                        if (searchQuery != null) search(null);
                    } else {
                        search((String) text);
                    }
                }, throwable -> {}));

        EditText editText = findViewById(R.id.celebrities_name_input);
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit goes through querySubject; searches are only started from the
                // subscription set up above.
                querySubject.onNext(editable.toString());
            }

        });

        findViewById(R.id.celebrities_back).setOnClickListener(view -> finish());

        // The first load runs with searchQuery still null, so the unfiltered list appears.
        loadPage();
    }

    @Override
    protected void onDestroy() {
        // Disposing the running request keeps its callbacks from touching views after the activity
        // is gone.
        if (disposable != null) disposable.dispose();
        super.onDestroy();
    }

    @Override
    public void onItemClick(Object o) {
        selectCelebrity((Celebrity) o);
    }

}
