/*
 * Shows recommended users and yes/no questions as a swipeable card stack and sends each swipe to
 * the server. Loading runs questions first, then up to 15 recommendations, and mixes pending
 * questions into the recommendation list before it reaches the adapter. The layout manager's swipe
 * callback finds the card just below the new top and sends it as a no kiss, a kiss or an answer.
 * When that card was the last one, the stack is cleared and reloaded after the call succeeds. A
 * failed call puts the card back through undoLastSwipe, and the token view is refreshed from the
 * profile after an accepted kiss or no kiss and after a payment returns OK.
 */
package app.chats;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;

import com.yuyakaido.android.cardstackview.CardStackLayoutManager;
import com.yuyakaido.android.cardstackview.CardStackView;
import com.yuyakaido.android.cardstackview.CardStackListener;
import com.yuyakaido.android.cardstackview.Direction;

import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.observers.DisposableSingleObserver;

import app.kiss.adapters.RecommendationAdapter;
import app.tutorial.ErrorViews;
import app.tutorial.UiUtils;

import hub.mtel.kissmatch.App;
import hub.mtel.kissmatch.R;
import hub.mtel.kissmatch.UserActivity;
import hub.mtel.kissmatch.domain.Question;
import hub.mtel.kissmatch.domain.Recommendation;
import hub.mtel.kissmatch.domain.User;
import hub.mtel.kissmatch.widget.PieChart;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import com.yuyakaido.android.cardstackview.SwipeAnimationSetting;

import retrofit2.Response;

public class KissTimeFragment extends BaseStateFragment implements ErrorViews.RetryListener, RecommendationAdapter.RecommendationListener {

    /**
     * Last undo state that was applied. submitQuestionAnswer uses it to apply the same state again
     * to whatever card is now on top.
     */
    private boolean undoVisible = false;

    private ViewGroup rootView;
    private CardStackView cardStack;
    private View progressView;
    private View emptyView;
    private RecommendationAdapter adapter;
    private CardStackLayoutManager layoutManager;

    private SwipeAnimationSetting rightSwipeOptions;
    private SwipeAnimationSetting leftSwipeOptions;
    /**
     * Questions still waiting to be shown, or null when the request failed or returned no body.
     * insertQuestions removes the ones it uses, so the list is used up across later reloads and is
     * never fetched again by them.
     */
    private List questions;

    private TextView noKissView;
    private TextView sendKissView;

    /**
     * Registered as a field initializer so the launcher exists before the fragment starts, as
     * AndroidX requires. Only a RESULT_OK return triggers a new token count.
     */
    private final ActivityResultLauncher paymentLauncher = registerForActivityResult(
            new StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    refreshTokenView();
                }
            });

    /**
     * Needs adapter and layoutManager to be set, so it is only reached from the swipe handlers,
     * after showCardList has created the adapter. The adapter flag covers cards bound later, and
     * the view changes below reach only the card currently on top.
     */
    private void setUndoVisible(boolean visible) {
        undoVisible = visible;
        adapter.setUndoEnabled(visible);
        View topCardView = layoutManager.getTopView();
        if (topCardView != null) {
            ViewGroup undoContainer = topCardView.findViewById(R.id.kiss_card_undo_ignore_container);
            View undoTokens = topCardView.findViewById(R.id.kiss_card_undo_ignore_tokens);
            View undoArrow = topCardView.findViewById(R.id.kiss_card_undo_ignore_arrow);
            if (undoContainer != null && undoArrow != null) {
                if (visible) {
                    undoContainer.setVisibility(View.VISIBLE);
                    // When shown, the container is moved left by two thirds of its layout width.
                    // For a width of 300 px the shift is 100 - 300 = -200, leaving its right third
                    // in place. It stays disabled, with the token count hidden and the arrow
                    // showing.
                    float width = undoContainer.getLayoutParams().width;
                    float oneThird = width / 3.0f;
                    float firstHidden = oneThird - width;
                    undoContainer.setTranslationX(firstHidden);
                    undoContainer.setEnabled(false);
                    undoTokens.setVisibility(View.INVISIBLE);
                    undoArrow.setVisibility(View.VISIBLE);
                } else {
                    undoContainer.setVisibility(View.GONE);
                    undoArrow.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The adapter is cleared only when it exists and has cards. The no kiss and send kiss buttons
     * are hidden because no card is left for them to swipe.
     */
    private void showEmptyView() {
        if (adapter != null && adapter.getItemCount() > 0) {
            adapter.setItems(new ArrayList<>());
        }
        emptyView.setVisibility(View.VISIBLE);
        noKissView.setVisibility(View.GONE);
        sendKissView.setVisibility(View.GONE);
    }

    /**
     * The card that was swiped away sits one position below the current top, and that position is
     * passed to the adapter.
     */
    private void undoLastSwipe() {
        int topPosition = layoutManager.getTopPosition();
        adapter.removeLeading(topPosition - 1);
    }

    /**
     * The swipe direction comes from the animation setting, so it must be set before swipe(). The
     * programmatic swipe then runs through onCardSwiped like a drag.
     */
    private void swipeLeft() {
        layoutManager.setSwipeAnimationSetting(leftSwipeOptions);
        cardStack.swipe();
    }

    private void swipeRight() {
        layoutManager.setSwipeAnimationSetting(rightSwipeOptions);
        cardStack.swipe();
    }

    /**
     * A yes takes the first answer and a no takes the second. A question with fewer than two
     * answers is skipped without any request, so its swipe is never undone.
     */
    private void submitQuestionAnswer(Question question, boolean yes, boolean reload) {
        if (question.getAnswers() == null || question.getAnswers().length < 2) {
            return;
        }
        String answerId = (yes ? question.getAnswers()[0] : question.getAnswers()[1]).getId();
        Disposable disposable = App.getApi().answerQuestion(question.getId(), answerId)
                .subscribeWith(new DisposableSingleObserver<Response>() {
                    @Override
                    public void onSuccess(Response response) {
                        if (reload) {
                            clearCardsAndReload();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // The question card comes back, to be answered again.
                        showThrowableInActivity(throwable);
                        undoLastSwipe();
                    }
                });
        addSubscription(disposable);
        // A question swipe keeps the undo state that the last kiss or no kiss set.
        setUndoVisible(undoVisible);
    }

    /**
     * Puts one question after every second recommendation until the questions run out. For
     * example, R1..R5 with Q1, Q2, Q3 gives R1 R2 Q1 R3 R4 Q2 R5, and Q3 stays for the next load.
     */
    private List insertQuestions(List list) {
        if (questions == null || questions.isEmpty()) {
            return list;
        }
        List result = new ArrayList(list.size() + 3);
        for (int i = 0; i < list.size(); i++) {
            result.add(list.get(i));
            if (!questions.isEmpty() && (i + 1) % 2 == 0) {
                Question question = (Question) questions.get(0);
                questions.remove(0);
                result.add(question);
            }
        }
        return result;
    }

    /**
     * Called with reload true when the swiped card was the last one. The reload waits for an
     * accepted response so the next batch comes after the server has recorded the swipe.
     */
    private void sendNoKiss(long userId, final boolean reload) {
        App.getInstance().logEvent("No Kiss");
        progressView.setVisibility(View.VISIBLE);
        Disposable disposable = App.getApi().noKiss(userId)
                .subscribeWith(new DisposableSingleObserver<Response>() {
                    @Override
                    public void onSuccess(Response response) {
                        progressView.setVisibility(View.GONE);
                        // Any 4xx status other than 423 counts as handled, just like success. For
                        // example, 409 still refreshes the token view.
                        boolean success = response.isSuccessful()
                                || (response.code() >= HttpURLConnection.HTTP_BAD_REQUEST
                                && response.code() < HttpURLConnection.HTTP_INTERNAL_ERROR
                                && response.code() != 423);
                        if (success) {
                            refreshTokenView();
                            if (reload) {
                                clearCardsAndReload();
                            }
                        } else {
                            // A 423 means no more cards should be shown, so the stack is emptied
                            // instead of the card coming back. Other failures, such as a 500,
                            // return the card.
                            if (response.code() == 423) {
                                showEmptyView();
                            } else {
                                showServerErrorInActivity();
                                undoLastSwipe();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        progressView.setVisibility(View.GONE);
                        showThrowableInActivity(throwable);
                        undoLastSwipe();
                    }
                });
        addSubscription(disposable);
        // After a no kiss the undo control is offered on the new top card.
        setUndoVisible(true);
    }

    /**
     * The adapter is emptied before the request, so the old cards are gone while the new batch
     * loads.
     */
    private void clearCardsAndReload() {
        adapter.setItems(new ArrayList<>());
        loadRecommendations();
    }

    /**
     * Success and failure both go on to load recommendations. Without questions the cards are just
     * recommendations, and the progress view stays visible until that second request ends.
     */
    private void loadQuestions() {
        progressView.setVisibility(View.VISIBLE);
        Disposable disposable = App.getApi()
                .getQuestions("YES_NO")
                .subscribeWith(new DisposableSingleObserver<Response>() {
                    @Override
                    public void onSuccess(Response resp) {
                        // A null body leaves questions null, which insertQuestions treats as
                        // having none.
                        questions = (List) resp.body();
                        loadRecommendations();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        loadRecommendations();
                    }
                });
        addSubscription(disposable);
    }

    private void loadRecommendations() {
        progressView.setVisibility(View.VISIBLE);
        Disposable disposable = App.getApi().getRecommendations(15)
                .subscribeWith(new DisposableSingleObserver<List>() {
                    @Override
                    public void onSuccess(List list) {
                        progressView.setVisibility(View.GONE);
                        // An empty batch shows the empty view even when questions are still
                        // waiting, because questions only go between recommendations.
                        if (!list.isEmpty()) {
                            showCardList(insertQuestions(list));
                        } else {
                            showEmptyView();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        progressView.setVisibility(View.GONE);
                        // The error state comes from the base class. Its retry ends in onRetry,
                        // which loads recommendations again without questions.
                        showErrorState(throwable, rootView);
                    }
                });
        addSubscription(disposable);
    }

    private void refreshTokenView() {
        // A failed profile request leaves the token view as it was.
        Disposable disposable = App.getApi().getProfile().subscribeWith(new DisposableSingleObserver<User>() {
            @Override
            public void onSuccess(User user) {
                UiUtils.bindTokenView(rootView, user, paymentLauncher);
            }

            @Override
            public void onError(Throwable throwable) {

            }
        });
        addSubscription(disposable);
    }

    private void sendKiss(long userId, boolean reload) {
        App.getInstance().logEvent("Send Kiss");
        progressView.setVisibility(View.VISIBLE);
        Disposable disposable = App.getApi().sendKiss(userId)
                .subscribeWith(new DisposableSingleObserver<Response>() {
                    @Override
                    public void onSuccess(Response response) {
                        progressView.setVisibility(View.GONE);
                        // Same rule as in sendNoKiss: any 2xx, or any 4xx except 423, counts as
                        // accepted.
                        boolean success = response.isSuccessful()
                                || (response.code() >= HttpURLConnection.HTTP_BAD_REQUEST
                                && response.code() < HttpURLConnection.HTTP_INTERNAL_ERROR
                                && response.code() != 423);
                        if (success) {
                            refreshTokenView();
                            if (reload) {
                                clearCardsAndReload();
                            }
                        } else {
                            if (response.code() == 423) {
                                showEmptyView();
                            } else {
                                showServerErrorInActivity();
                                undoLastSwipe();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        progressView.setVisibility(View.GONE);
                        showThrowableInActivity(throwable);
                        undoLastSwipe();
                    }
                });
        addSubscription(disposable);
        // After a kiss the undo control is hidden.
        setUndoVisible(false);
    }

    /**
     * The adapter is created on the first non-empty load and reused after that. The action buttons
     * appear only here, once cards exist.
     */
    private void showCardList(List list) {
        noKissView.setVisibility(View.VISIBLE);
        sendKissView.setVisibility(View.VISIBLE);
        if (adapter == null) {
            adapter = new RecommendationAdapter(list, this);
            cardStack.setAdapter(adapter);
        } else {
            adapter.setItems(list);
        }
        cardStack.setVisibility(View.VISIBLE);
    }

    @Override
    public void onUndoClicked() {
        showProgressDialog();
        Disposable disposable = App.getApi().undoIgnore().subscribeWith(new DisposableSingleObserver<Response>() {
            @Override
            public void onSuccess(Response response) {
                dismissProgress();
                // A successful response with a body gives back the recommendation to restore at
                // the current top position. A 406 means the user has no tokens left for the undo.
                if (response.isSuccessful() && response.body() != null) {
                    Recommendation recommendation = (Recommendation) response.body();
                    int currentPosition = layoutManager.getTopPosition();
                    adapter.replaceFirst(currentPosition, recommendation);
                } else if (response.code() == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
                    showMessage(R.string.global_no_tokens);
                } else {
                    showServerErrorInActivity();
                }
            }

            @Override
            public void onError(Throwable throwable) {
                dismissProgress();
                showThrowableInActivity(throwable);
            }
        });
        addSubscription(disposable);
    }

    @Override
    public void onUserClicked(User user) {
        Intent intent = new Intent(getContext(), UserActivity.class);
        intent.putExtra("userId", user.getId());
        startActivity(intent);
    }

    @Override
    public void onRetry() {
        loadRecommendations();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_kiss_time, container, false);
        cardStack = rootView.findViewById(R.id.kiss_time_card_stack);
        progressView = rootView.findViewById(R.id.kiss_time_progress);
        emptyView = rootView.findViewById(R.id.kiss_time_empty);
        bindTopMargin(rootView.findViewById(R.id.kiss_time_title));

        noKissView = rootView.findViewById(R.id.kiss_time_no_kiss);
        sendKissView = rootView.findViewById(R.id.kiss_time_send_kiss);
        // The library reports a swipe after the top position has moved forward. First the buttons
        // are updated for the new top card, then the swiped card is sent to the server.
        layoutManager = new CardStackLayoutManager(requireContext(), new CardStackListener() {
            @Override
            public void onCardRewound() {

            }

            @Override
            public void onCardSwiped(Direction direction) {
                final int top = layoutManager.getTopPosition();
                Object item = adapter.getItem(top);
                if (item != null) {
                    // A question on top changes the button labels to no/yes and removes the kiss
                    // icon. A recommendation on top restores the kiss labels and icon.
                    if (item instanceof Question) {
                        noKissView.setText(R.string.kiss_time_quiz_no);
                        sendKissView.setText(R.string.kiss_time_quiz_yes);
                        sendKissView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_red_right, 0);
                    } else {
                        noKissView.setText(R.string.kiss_time_no_kiss);
                        sendKissView.setText(R.string.kiss_time_send_kiss);
                        sendKissView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_kiss, 0, R.drawable.ic_arrow_red_right, 0);
                        // Both pie charts on the new top card start their animation. Any exception
                        // while finding or animating them is caught, so the swipe is still sent
                        // below.
                        try {
                            ((PieChart) layoutManager.getTopView().findViewById(R.id.kiss_card_match_chart)).animateProgress();
                            ((PieChart) layoutManager.getTopView().findViewById(R.id.kiss_card_astro_chart)).animateProgress();
                        } catch (Exception e) {
                        }
                    }
                }
                // The card that was just swiped away sits one position below the new top.
                final int previous = top - 1;
                item = adapter.getItem(previous);
                if (item != null) {
                    // True when the swiped card was the last one. For example, with 5 cards,
                    // swiping the fifth makes top 5, so the request also reloads the stack.
                    final boolean lastServed = top == adapter.getItemCount();
                    if (item instanceof Recommendation) {
                        Recommendation recommendation = (Recommendation) item;
                        // A recommendation without a user sends nothing, and only Left and Right
                        // swipes map to requests.
                        if (recommendation.getUser() != null) {
                            if (direction == Direction.Left) {
                                sendNoKiss(recommendation.getUser().getId(), lastServed);
                            } else if (direction == Direction.Right) {
                                sendKiss(recommendation.getUser().getId(), lastServed);
                            }
                        }
                    } else if (item instanceof Question) {
                        Question question = (Question) item;
                        if (direction == Direction.Left) {
                            submitQuestionAnswer(question, false, lastServed);
                        } else if (direction == Direction.Right) {
                            submitQuestionAnswer(question, true, lastServed);
                        }
                    }
                }
            }

            @Override
            public void onCardDragging(Direction direction, float ratio) {

            }

            @Override
            public void onCardCanceled() {

            }

            @Override
            public void onCardAppeared(View view, int position) {

            }

            @Override
            public void onCardDisappeared(View view, int position) {

            }
        });
        // The buttons give the same result as dragging a card left or right.
        noKissView.setOnClickListener(view -> swipeLeft());
        sendKissView.setOnClickListener(view -> swipeRight());

        // Cards under the top one get no offset and no scaling, so they sit directly behind it at
        // full size.
        layoutManager.setTranslationInterval(0f);
        layoutManager.setScaleInterval(1.0f);
        cardStack.setLayoutManager(layoutManager);

        // Both programmatic swipes take 600 ms with the same interpolator and differ only in
        // direction.
        leftSwipeOptions = new SwipeAnimationSetting.Builder()
                .setDirection(Direction.Left)
                .setDuration(600)
                .setInterpolator(new FastOutSlowInInterpolator())
                .build();

        rightSwipeOptions = new SwipeAnimationSetting.Builder()
                .setDirection(Direction.Right)
                .setDuration(600)
                .setInterpolator(new FastOutSlowInInterpolator())
                .build();


        // This starts the questions-then-recommendations chain. The token view refresh runs at
        // the same time, without waiting for it.
        loadQuestions();
        // The token count shows before any card has loaded.
        refreshTokenView();
        return rootView;
    }
}
