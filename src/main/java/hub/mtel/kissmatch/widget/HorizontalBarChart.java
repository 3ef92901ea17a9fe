/*
 * Draws a horizontal bar: a full-size track, with a filled part on top whose width is currentValue
 * percent of the view width. Values use a 0–100 scale, taken from XML as a fraction or passed to
 * setProgress. setProgress stores only the target; the fill reaches it when animateProgress runs,
 * either after a delay, on a tap, or when called directly. Every animation runs from 0 to the
 * target over 600 ms.
 */
package hub.mtel.kissmatch.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.tutorial.UiUtils;

import hub.mtel.kissmatch.R;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

public class HorizontalBarChart extends View {

    private int width;
    private int height;
    private ValueAnimator animator;
    private Paint progressPaint;
    private Paint normalPaint;

    private float currentValue;
    private float targetValue;

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(attrs, 0, 0);
    }

    private void initAttributes(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // In the layout editor the bar previews half filled; at runtime it starts empty.
        float value = isInEditMode() ? 50f : 0f;
        currentValue = value;
        targetValue = value;

        // The theme's control colors are the defaults, and the bar's own XML color attributes
        // override them.
        int normalColor = UiUtils.resolveColor(getContext(), attrs, R.attr.colorControlNormal, defStyleAttr, defStyleRes);
        int highlightColor = UiUtils.resolveColor(getContext(), attrs, R.attr.colorControlActivated, defStyleAttr, defStyleRes);

        if(attrs != null){
            TypedArray a = getContext().obtainStyledAttributes(
                    attrs,
                    R.styleable.HorizontalBarChart
            );


            normalColor = a.getColor(
                    R.styleable.HorizontalBarChart_barNormalColor,
                    normalColor
            );

            highlightColor = a.getColor(R.styleable.HorizontalBarChart_barHighlightColor, highlightColor);

            // With base 100, a value of "75%" yields 75, matching the 0–100 scale onDraw uses.
            // Without the attribute the default is the initial target (0, or 50 in the editor).
            currentValue = a.getFraction(R.styleable.HorizontalBarChart_barValue, 100, 100, targetValue);
            targetValue = currentValue;

            a.recycle();
        }

        normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        normalPaint.setStyle(Paint.Style.FILL);
        normalPaint.setColor(normalColor);
        normalPaint.setPathEffect(new CornerPathEffect(25));

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setColor(highlightColor);
        progressPaint.setPathEffect(new CornerPathEffect(25));

        // Tapping the bar replays the fill animation.
        setOnClickListener(v -> animateProgress());
    }

    public void animateProgress(){
        // A running animator is cancelled first so two animators never write currentValue at the
        // same time.
        if(animator != null && animator.isRunning()){
            animator.cancel();
        }

        // The animation always starts from 0, so a replay empties the bar before refilling it.
        animator = ValueAnimator.ofFloat(
                0,
                targetValue
        );

        animator.setDuration(600);

        animator.setInterpolator(new FastOutSlowInInterpolator());

        animator.addUpdateListener(animation -> {
            currentValue = (Float) animation.getAnimatedValue();

            invalidate();
        });

        animator.start();
    }

    /**
     * With animate true, the animation is posted to start 500 ms later. Otherwise only the target
     * changes, and the drawn bar stays as it is until animateProgress runs.
     */
    public void setProgress(float value, boolean animate){
        this.targetValue = value;

        if(animate) {
            postDelayed(this::animateProgress, 500);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For example, a width of 400 px and a currentValue of 25 fill 100 px.
        float progressWidth = width * currentValue / 100f;

        canvas.drawRect(0, 0, width, height, normalPaint);

        canvas.drawRect(0, 0, progressWidth, height, progressPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height defaults to 12 dp unless the parent gives an exact height; width follows the
        // standard default-size rules.
        final int defaultHeight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                12,
                getResources().getDisplayMetrics()
        );

        int desiredHeight = defaultHeight;

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode == MeasureSpec.EXACTLY) {
            desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
        }

        setMeasuredDimension(
                getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                desiredHeight
        );
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // These sizes are cached for onDraw. Both are 0 before the first layout, so nothing
        // visible is drawn until then.
        width = w;
        height = h;
    }

    public void setColor(int colorRes) {
        progressPaint.setColor(ContextCompat.getColor(getContext(), colorRes));
        invalidate();
    }

    public void setNormalColor(int colorRes) {
        normalPaint.setColor(ContextCompat.getColor(getContext(), colorRes));
        invalidate();
    }
}
