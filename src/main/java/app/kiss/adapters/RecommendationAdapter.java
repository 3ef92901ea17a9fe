/*
 * Feeds a card stack that mixes match recommendations with quiz questions, choosing the card
 * layout by item class. The list is held by reference and edited in place: replaceFirst swaps the
 * leading cards for one new recommendation, removeLeading drops leading cards, and setItems
 * replaces the list, each followed by a full refresh. Recommendation cards show the user's city,
 * name and avatar, kiss and astro match charts with percentages, and both users' signs. When
 * undoEnabled is set at bind time, they also show a collapsed undo panel. Avatar and undo taps go
 * to a weakly held listener.
 */
package app.kiss.adapters;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import app.tutorial.GlideHelper;

import com.bumptech.glide.Glide;
import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import db.SessionStore;

import hub.mtel.kissmatch.R;
import hub.mtel.kissmatch.domain.AstroSign;
import hub.mtel.kissmatch.domain.Configuration;
import hub.mtel.kissmatch.domain.Question;
import hub.mtel.kissmatch.domain.Recommendation;
import hub.mtel.kissmatch.domain.User;
import hub.mtel.kissmatch.widget.PieChart;

import java.lang.ref.WeakReference;
import java.util.List;

public class RecommendationAdapter extends RecyclerView.Adapter {

    private List items;
    /**
     * Read once from SessionStore at construction, so a later change of the user's sign does not
     * reach this adapter.
     */
    private final AstroSign selfSign;
    private final WeakReference listenerRef;
    /**
     * Read only during bind; setUndoEnabled does not refresh cards already shown.
     */
    private boolean undoEnabled = false;

    public RecommendationAdapter(List items, RecommendationListener listener) {
        this.items = items;
        listenerRef = new WeakReference(listener);
        selfSign = SessionStore.getAstroSign();
    }

    public Object getItem(int position) {
        // Out-of-range positions give null, which getItemViewType turns into type 1.
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }

        return null;
    }

    /**
     * Accepts count 1..size only. Removes the first count elements and puts data at the front. For
     * example, 5 elements with count 3 leave 3: data plus the former elements 3 and 4. Undo is
     * also turned off for the following binds.
     */
    public void replaceFirst(final int count, final Recommendation data) {
        if (count <= 0 || count > items.size()) {
            return;
        }

        items.subList(0, count).clear();
        undoEnabled = false;
        items.add(0, data);
        notifyDataSetChanged();
    }

    /**
     * Needs count in 0..size, because subList throws for larger values, and it needs a modifiable
     * list; undoEnabled is left unchanged.
     */
    public void removeLeading(final int count) {
        items.subList(0, count).clear();
        notifyDataSetChanged();
    }

    /**
     * The given list is kept, not copied, so replaceFirst and removeLeading later modify the
     * caller's list.
     */
    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setUndoEnabled(boolean enabled) {
        undoEnabled = enabled;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int pos) {
        final Object item = getItem(pos);
        // Only Recommendation objects get type 0; questions and null both map to type 1.
        return item instanceof Recommendation ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        final Object item = getItem(position);
        // Dispatch follows the holder class created for the view type, so the cast matches the
        // item class for that position.
        if (vh instanceof RecommendationViewHolder) {
            ((RecommendationViewHolder) vh).bind((Recommendation) item, position);

        } else {
            ((QuestionViewHolder) vh).bindQuestion((Question) item);
        }
    }

    /**
     * The view type comes from getItemViewType: 0 inflates the recommendation card, anything else
     * the quiz card.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        if (viewType == 0) {
            return new RecommendationViewHolder(inflater.inflate(R.layout.item_kiss_card, viewGroup, false));
        }

        return new QuestionViewHolder(inflater.inflate(R.layout.item_kiss_card_quiz, viewGroup, false));
    }

    public interface RecommendationListener {
        void onUserClicked(final User user);
        void onUndoClicked();
    }

    static class QuestionViewHolder extends RecyclerView.ViewHolder {

        TextView quizText;

        QuestionViewHolder(View view) {
            super(view);

            quizText = view.findViewById(R.id.kiss_card_quiz_text);
        }

        void bindQuestion(final Question question) {
            quizText.setText(question.getText());
        }
    }

    class RecommendationViewHolder extends RecyclerView.ViewHolder  {
        private Recommendation recommendation;

        TextView cityText;
        TextView nameText;
        ImageView avatarImage;
        View kissInfo;
        ImageView kissImage;
        PieChart kissChart;
        PieChart astroChart;
        TextView kissPercent;
        TextView astroPercent;
        ImageView selfSignImage;
        ImageView otherSignImage;
        ViewGroup undoContainer;
        TextView undoTokens;
        View undoArrow;
        /**
         * Rounds only the top corners of the large avatar, by the kiss_item_radius dimension.
         */
        private final RoundedCornersTransformation avatarTransform;

        RecommendationViewHolder(View view) {
            super(view);

            cityText = view.findViewById(R.id.kiss_card_city_value);
            nameText = view.findViewById(R.id.kiss_card_name);
            avatarImage = view.findViewById(R.id.kiss_card_image);
            kissImage = view.findViewById(R.id.kiss_card_kiss_image);
            kissChart = view.findViewById(R.id.kiss_card_match_chart);
            astroChart = view.findViewById(R.id.kiss_card_astro_chart);
            kissPercent = view.findViewById(R.id.kiss_card_match_percent);
            astroPercent = view.findViewById(R.id.kiss_card_astro_percent);
            selfSignImage = view.findViewById(R.id.kiss_card_astro_self_image);
            otherSignImage = view.findViewById(R.id.kiss_card_astro_other_image);
            kissInfo = view.findViewById(R.id.kiss_card_kiss_info);
            undoContainer = view.findViewById(R.id.kiss_card_undo_ignore_container);
            undoTokens = view.findViewById(R.id.kiss_card_undo_ignore_tokens);
            undoArrow = view.findViewById(R.id.kiss_card_undo_ignore_arrow);

            final int radius = view.getContext().getResources().getDimensionPixelSize(R.dimen.kiss_item_radius);
            avatarTransform = new RoundedCornersTransformation(radius, 0, RoundedCornersTransformation.CornerType.TOP);

            avatarImage.setOnClickListener(v -> {

                // Uses the recommendation saved by the last bind, so the listener receives the
                // user of the card currently shown.
                if (listenerRef.get() != null) {
                    ((RecommendationListener) listenerRef.get()).onUserClicked(recommendation.getUser());
                }
            });
            kissInfo.setOnClickListener(v -> {
                final View contentView = LayoutInflater.from(v.getContext()).inflate(R.layout.popup_no_kiss_image, null, false);
                // The popup content is measured with unspecified size so its natural height is
                // known before showing. That height becomes the vertical offset passed to
                // showAtLocation with right gravity.
                contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

                PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                popupWindow.showAtLocation(v, Gravity.RIGHT, 0, contentView.getMeasuredHeight());
            });
            undoArrow.setOnClickListener(v -> {
                // The price text may still be empty if no configuration existed when the holder
                // was built, so it is filled in on the first arrow tap.
                if (undoTokens.getText().length() == 0) {
                    final Configuration configuration = SessionStore.getConfiguration();
                    if (configuration != null) {
                        undoTokens.setText(String.valueOf(configuration.getUndoIgnoredRelationshipPrice()));
                    }
                }

                // Zero translation means the panel is open. The arrow then collapses it to the
                // same offset bind uses, hides the price and disables the container so its click
                // cannot reach onUndoClicked. Otherwise it reopens and enables the panel.
                if (undoContainer.getTranslationX() == 0) {
                    final int width = undoContainer.getLayoutParams().width;
                    undoContainer.animate().translationX(width / 3f - width).setInterpolator(new FastOutSlowInInterpolator());
                    undoTokens.setVisibility(View.INVISIBLE);
                    undoContainer.setEnabled(false);

                } else {
                    undoContainer.animate().translationX(0).setInterpolator(new FastOutSlowInInterpolator());
                    undoTokens.setVisibility(View.VISIBLE);
                    undoContainer.setEnabled(true);
                }
            });
            undoContainer.setOnClickListener(v -> {
                if (listenerRef.get() != null) {
                    ((RecommendationListener) listenerRef.get()).onUndoClicked();
                }
            });

            // Filled once per holder; bind does not read the price again.
            final Configuration configuration = SessionStore.getConfiguration();
            if (configuration != null) {
                undoTokens.setText(String.valueOf(configuration.getUndoIgnoredRelationshipPrice()));
            }
        }

        void bind(final Recommendation recommendation, final int pos) {
            this.recommendation = recommendation;

            cityText.setText(recommendation.getUser().getFullCity());
            nameText.setText(recommendation.getUser().getName());

            // Only the front card, at position 0, passes true to setProgress; every other card
            // also gets resetProgress.
            final boolean isFirst = pos == 0;
            kissChart.setProgress(recommendation.getKissMatching(), isFirst);
            astroChart.setProgress(recommendation.getAstroMatching(), isFirst);
            if (!isFirst) {
                kissChart.resetProgress();
                astroChart.resetProgress();
            }

            GlideHelper.requestManagerFor(avatarImage.getContext())
                    .loadString(recommendation.getUser().getPrivateAvatarUrl())
                    .placeholder(R.drawable.ic_placeholder_large)
                    .transform(avatarTransform)
                    .into(avatarImage);

            // A positive kiss match shows the other user's public avatar, circle-cropped, and
            // hides the info button. Otherwise the info button stays visible and opens its popup
            // on tap.
            if (recommendation.getKissMatching() > 0) {
                GlideHelper.requestManagerFor(avatarImage.getContext())
                        .loadString(recommendation.getUser().getPublicAvatarUrl())
                        .placeholder(R.drawable.ic_placeholder_round)
                        .circleCrop()
                        .into(kissImage);

                kissInfo.setVisibility(View.GONE);

            } else {
                // Clearing first cancels any load started by an earlier bind of this holder, so it
                // cannot overwrite the placeholder.
                Glide.with(avatarImage.getContext()).clear(kissImage);

                kissImage.setImageResource(R.drawable.ic_placeholder_round);
                kissInfo.setVisibility(View.VISIBLE);
            }

            // Appends a percent sign to the raw value; for example, a kiss matching of 72 shows
            // 72%.
            kissPercent.setText(recommendation.getKissMatching() + "%");
            astroPercent.setText(recommendation.getAstroMatching() + "%");

            if (selfSign != null) {
                selfSignImage.setImageResource(selfSign.getDrawableRes());
            }
            // A missing sun sign hides the other sign image rather than leaving a recycled one
            // visible.
            if (recommendation.getUser() != null && recommendation.getUser().getAstrologicalSunSign() != null) {
                otherSignImage.setImageResource(recommendation.getUser().getAstrologicalSunSign().getDrawableRes());
                otherSignImage.setVisibility(View.VISIBLE);

            } else {
                otherSignImage.setVisibility(View.GONE);
            }

            if (undoEnabled) {
                undoContainer.setVisibility(View.VISIBLE);
                final int width = undoContainer.getLayoutParams().width;
                // The panel starts collapsed with a third of it showing: for a layout width of 300
                // px, the translation is 100 - 300 = -200. The width comes from the layout params,
                // so the panel needs a fixed width there.
                undoContainer.setTranslationX(width / 3f - width);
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
