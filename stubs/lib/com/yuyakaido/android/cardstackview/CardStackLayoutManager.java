// Stand-in for card-stack-view's com.yuyakaido.android.cardstackview.CardStackLayoutManager (no
// registry here serves the library): lays out the top card over the next one, each filling the
// view, and moves the top card away on swipe. Cards are swiped with CardStackView.swipe() only;
// this stand-in has no touch dragging and no swipe animation.
package com.yuyakaido.android.cardstackview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class CardStackLayoutManager extends RecyclerView.LayoutManager {

    private final Context context;
    private final CardStackListener listener;
    private SwipeAnimationSetting swipeAnimationSetting = new SwipeAnimationSetting.Builder().build();
    private float translationInterval = 8.0f;
    private float scaleInterval = 0.95f;
    private int topPosition;

    public CardStackLayoutManager(Context context, CardStackListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** The card under the top one is added first, so the top card is drawn over it. */
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int width = getWidth() - left - getPaddingRight();
        int height = getHeight() - top - getPaddingBottom();
        // Lays out at most two cards, the top one and the next, where the real manager shows three
        // by default.
        for (int position = Math.min(topPosition + 1, getItemCount() - 1); position >= topPosition; position--) {
            View view = recycler.getViewForPosition(position);
            addView(view);
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            layoutDecorated(view, left, top, left + width, top + height);
            boolean onTop = position == topPosition;
            view.setTranslationX(0);
            view.setTranslationY(onTop ? 0 : translationInterval * context.getResources().getDisplayMetrics().density);
            view.setScaleX(onTop ? 1.0f : scaleInterval);
            view.setScaleY(onTop ? 1.0f : scaleInterval);
        }
    }

    public int getTopPosition() {
        return topPosition;
    }

    void setTopPosition(int topPosition) {
        this.topPosition = topPosition;
        requestLayout();
    }

    public View getTopView() {
        return findViewByPosition(topPosition);
    }

    public void setSwipeAnimationSetting(SwipeAnimationSetting swipeAnimationSetting) {
        this.swipeAnimationSetting = swipeAnimationSetting;
    }

    /** In dp, the offset of the card under the top one. */
    public void setTranslationInterval(float translationInterval) {
        this.translationInterval = translationInterval;
    }

    /** The scale of the card under the top one. */
    public void setScaleInterval(float scaleInterval) {
        this.scaleInterval = scaleInterval;
    }

    /** Moves the top card out of the view, makes the next card the top one, then tells the listener. */
    void swipe() {
        if (topPosition >= getItemCount()) {
            return;
        }
        Direction direction = swipeAnimationSetting.getDirection();
        View swiped = getTopView();
        if (swiped != null) {
            listener.onCardDisappeared(swiped, topPosition);
            swiped.setTranslationX(direction == Direction.Left ? -getWidth() : getWidth());
        }
        setTopPosition(topPosition + 1);
        listener.onCardSwiped(direction);
        View top = getTopView();
        if (top != null) {
            listener.onCardAppeared(top, topPosition);
        }
    }
}
