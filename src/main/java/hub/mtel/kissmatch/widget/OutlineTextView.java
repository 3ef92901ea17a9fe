/*
 * Outlines text by drawing it twice: first filled in the view's normal text colors, then stroked
 * in strokeColor at strokeWidth on top. The stroke color and width come from XML attributes and
 * default to black and 1 dp.
 */
package hub.mtel.kissmatch.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import hub.mtel.kissmatch.R;

public class OutlineTextView extends AppCompatTextView {

    private int strokeColor;

    private float strokeWidth;

    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        final float defaultStrokeWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                1,
                getResources().getDisplayMetrics()
        );

        if(attrs != null){
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.OutlineTextView);
            strokeColor = a.getColor(R.styleable.OutlineTextView_outlineStrokeColor, Color.BLACK);
            strokeWidth = a.getDimension(R.styleable.OutlineTextView_outlineStrokeWidth, defaultStrokeWidth);
            a.recycle();
        }else {
            strokeColor = Color.BLACK;
            strokeWidth = defaultStrokeWidth;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final Paint paint = getPaint();
        // The shared paint is still set to STROKE from the previous frame's second pass, so it is
        // reset to FILL before the normal draw.
        paint.setStyle(Paint.Style.FILL);

        super.onDraw(canvas);

        // The text colors are saved because the stroke pass changes them, and they are restored
        // afterwards so a state list keeps following the view's state.
        final ColorStateList textColors = getTextColors();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);

        // Changing the text color switches the paint color for the stroke pass; the saved colors
        // are restored right after it.
        setTextColor(strokeColor);

        super.onDraw(canvas);

        setTextColor(textColors);
    }
}
