/*
 * Draws a filled pie slice that starts at the top and sweeps clockwise by currentValue percent of
 * a full circle. Values come from an XML fraction or from setProgress, which either animates from
 * 0 or applies the value at once. resetProgress empties the slice but keeps the target, so
 * animateProgress can replay it. The view measures itself as a square, and the drawing oval is
 * rebuilt on every size change.
 */
package hub.mtel.kissmatch.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import hub.mtel.kissmatch.R;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

public class PieChart extends View {

    private Paint paint;
    private RectF oval;
    private ValueAnimator animator;
    private float targetValue;
    private float currentValue;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(attrs, 0, 0);
    }

    private void initAttributes(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // In the layout editor the slice previews at 50 percent; at runtime it starts empty.
        float value = isInEditMode() ? 50f : 0f;
        currentValue = value;
        targetValue = value;

        int chartColor = ContextCompat.getColor(getContext(), R.color.chart_bg);

        if(attrs != null){
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PieChart);
            chartColor = a.getColor(
                    R.styleable.PieChart_pieColor,
                    chartColor
            );

            // A value of "25%" with base 100 yields 25, on the same 0–100 scale onDraw uses.
            currentValue = a.getFraction(R.styleable.PieChart_pieValue, 100, 100, targetValue);
            targetValue = currentValue;

            a.recycle();
        }

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(chartColor);
    }

    public void animateProgress(){
        if(animator != null && animator.isRunning()){
            animator.cancel();
        }

        // The duration scales at 9 ms per percent but never drops below 800 ms. For example, 50
        // gives 450, which is raised to 800, while 100 gives 900.
        int duration = Math.max((int)((900f * targetValue/100f)), 800);

        animator = ValueAnimator.ofFloat(
                0,
                targetValue
        );

        animator.setDuration(duration);

        animator.setInterpolator(new FastOutSlowInInterpolator());

        animator.addUpdateListener(animation -> {
            currentValue = (Float) animation.getAnimatedValue();

            invalidate();
        });

        animator.start();
    }

    /**
     * Only the drawn value is cleared; targetValue stays, so a later animateProgress refills to
     * the same value.
     */
    public void resetProgress(){
        currentValue = 0;

        invalidate();
    }

    public void setProgress(float value, boolean animate){
        this.targetValue = value;

        if(animate) {
            animateProgress();
        }else {
            currentValue = targetValue;
            invalidate();
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Canvas angles start at 3 o'clock and run clockwise, so 270 degrees is 12 o'clock. A
        // value of 25 gives a 90 degree sweep, a quarter circle.
        final float angle = 270f;
        float sweep = 360f * currentValue/100f;

        // oval is created in onSizeChanged, which runs before the first draw after layout.
        canvas.drawArc(oval, angle, sweep, true, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int defaultSize = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                62,
                getResources().getDisplayMetrics()
        );

        int size;

        // When both dimensions are exact the smaller one wins; for example, 200 by 150 px gives a
        // 150 px square. A single exact dimension is used for both sides, and with neither exact
        // the view is 62 dp square.
        if(widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            size = Math.min(widthSize, heightSize);
        } else if(widthMode == MeasureSpec.EXACTLY) {
            size = widthSize;
        } else if(heightMode == MeasureSpec.EXACTLY) {
            size = heightSize;
        } else {
            size = defaultSize;
        }

        //Call this method to set the measured dimensions of the view.
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only the width is used for both sides, since onMeasure makes the view square.
        oval = new RectF(0, 0, w, w);
    }

    public void setColor(int colorRes) {
        paint.setColor(ContextCompat.getColor(getContext(), colorRes));

        invalidate();
    }
}
