/*
 * Shows a tutorial overlay that dims the whole window with a mask colour and cuts blurred, rounded
 * holes around chosen views, optionally inflating an extra layout whose anchor view is lined up
 * with a single target. A Builder collects the targets, key, delay, layout and touch settings.
 * build() then runs setUpViews, and show() adds the overlay to the activity's decor view and
 * reveals it after the delay. onSizeChanged records the size and drops the cached bitmap. onDraw
 * rebuilds the bitmap when it is missing and blits it. A tap on a target, or anywhere if
 * dismissOnTouch is set, fades the overlay out and releases it. Detaching after a dismiss
 * increments the key's shown count in TutorialManager.
 */
package app.tutorial;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import hub.mtel.kissmatch.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TutorialOverlay extends FrameLayout implements View.OnTouchListener {

    /**
     * Raw list of Target objects, drawn and hit-tested in insertion order.
     */
    private final List targets = new ArrayList<>();
    private final boolean interceptTouch;
    private Canvas canvas;
    private float blurRadius;
    private int height;
    private int width;
    private int layoutRes;
    private long fadeDuration;
    private long delay;
    private boolean dismissOnTouch;
    /**
     * Set only by dismiss(). onDetachedFromWindow reads it so that only overlays removed through a
     * dismiss count as shown.
     */
    private boolean dismissing;
    private Paint paint;
    private Bitmap bitmap;
    private int maskColour;
    /**
     * Stays false until the delayed runnable in show() runs, so onDraw paints nothing before the
     * overlay is revealed.
     */
    private boolean shouldRender;
    private String key;
    private boolean passClickToTarget;

    public TutorialOverlay(Context context) {
        super(context);
        dismissing = false;
        dismissOnTouch = false;
        shouldRender = false;
        passClickToTarget = true;
        // The alpha byte 0xcc makes the mask about 80% opaque, so the content under it stays
        // faintly visible.
        maskColour = 0xcc100044;
        interceptTouch = true;
        fadeDuration = 300;
        delay = 0;
        // -1 means no extra layout is inflated in setUpViews.
        layoutRes = -1;
    }

    private void addTarget(Target target) {
        targets.add(target);
    }

    /**
     * Must run after all targets are added, because anchor alignment only happens when exactly one
     * target exists; Builder.build() calls it for that reason.
     */
    private void setUpViews() {
        setId(R.id.tutorial_container);
        // FrameLayout skips onDraw by default, which would leave the mask unpainted.
        setWillNotDraw(false);

        blurRadius = UiUtils.dpToPx(getContext(), 20);
        paint = new Paint();
        paint.setColor(Color.WHITE);
        // CLEAR makes every shape drawn with this paint erase pixels in the mask bitmap, punching
        // holes, while the blur filter feathers their edges by 20dp.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
        this.setOnTouchListener(this);
        // Kept invisible until the delayed runnable in show() makes it visible and fades it in.
        this.setVisibility(View.INVISIBLE);

        if (layoutRes != -1) {
            // Because this overlay is passed as the root, the inflated views attach here and the
            // returned view is the overlay itself, so the anchor lookup searches its children.
            final View container = View.inflate(getContext(), layoutRes, this);
            final View anchor = container.findViewById(R.id.tutorial_anchor);
            // Margin-based alignment only makes sense for a single target and for RelativeLayout
            // params, whose rules are read below.
            if (anchor != null && targets.size() == 1) {
                if (anchor.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    // Align the anchor view with the single target once layout is known
                    container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            // Removed first so the alignment runs once; the requestLayout below
                            // would otherwise fire this listener again.
                            container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            RectF bounds = ((Target) targets.get(0)).getBounds();
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) anchor.getLayoutParams();
                            int[] rules = params.getRules();
                            // A right-aligned anchor gets a right margin so its right edge meets
                            // the target's. For example, width 1080 and bounds.right 900 give a
                            // margin of 180.
                            if (rules[RelativeLayout.ALIGN_PARENT_RIGHT] == RelativeLayout.TRUE) {
                                params.rightMargin = (int) (getWidth() - bounds.right);
                            } else {
                                // A left-aligned anchor starts at the target's left edge, e.g.
                                // bounds.left 120 gives leftMargin 120.
                                params.leftMargin = (int) bounds.left;
                            }
                            if (rules[RelativeLayout.ALIGN_PARENT_BOTTOM] == RelativeLayout.TRUE) {
                                // For example, height 1920 and bounds.bottom 1500 give
                                // bottomMargin 420.
                                params.bottomMargin = (int) (getHeight() - bounds.bottom);
                            } else {
                                params.topMargin = (int) bounds.top;
                            }
                            // The anchor takes the target's padded size, so the inflated layout
                            // can position content around the hole.
                            params.width = (int) bounds.width();
                            params.height = (int) bounds.height();
                            anchor.requestLayout();
                        }
                    });
                }
            }
        }
    }

    private void setDelay(long delay) {
        this.delay = delay;
    }

    private void setDismissOnTouch(boolean dismissOnTouch) {
        this.dismissOnTouch = dismissOnTouch;
    }

    private void setFadeDuration(long fadeDuration) {
        this.fadeDuration = fadeDuration;
    }

    private void setMaskColour(int maskColour) {
        this.maskColour = maskColour;
    }

    private void setShouldRender(boolean shouldRender) {
        this.shouldRender = shouldRender;
    }

    public void fadeIn() {
        // Any running fade is cancelled first so a fade-in cannot overlap a fade-out still in
        // progress.
        this.clearAnimation();
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(fadeDuration);
        this.startAnimation(fadeIn);
    }

    public void fadeOut() {
        this.clearAnimation();
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(fadeDuration);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The overlay is removed and freed only after it has fully faded out.
                release();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        this.startAnimation(fadeOut);
    }

    public void dismiss() {
        // Set before the fade so that the detach caused by release() is counted as a completed
        // showing.
        dismissing = true;
        this.fadeOut();
    }

    public void release() {
        // Removing the view from its parent triggers onDetachedFromWindow, which updates the shown
        // count.
        if (this.getParent() != null && this.getParent() instanceof ViewGroup) {
            ((ViewGroup) this.getParent()).removeView(this);
        }
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        paint = null;
        canvas = null;
        targets.clear();
    }

    /**
     * Adds the overlay straight away but reveals it only after the configured delay; the return
     * value is always true.
     */
    public boolean show(final Activity activity) {
        ViewGroup viewGroup = (ViewGroup) activity.getWindow().getDecorView();
        viewGroup.addView(this);

        // Posted to this view's queue, so even a delay of 0 runs on a later pass of the UI thread,
        // after the view is attached.
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                setShouldRender(true);
                TutorialOverlay.this.setVisibility(View.VISIBLE);
                TutorialOverlay.this.fadeIn();
            }
        }, delay);

        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (dismissing && key != null) {
            TutorialManager.getInstance().incrementShownCount(key);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // width and height come from onSizeChanged and are zero before the first layout, so
        // nothing is drawn until the size is known.
        if (shouldRender && width > 0 && height > 0) {
            // The mask is built once and reused for every frame until onSizeChanged clears the
            // bitmap.
            if (bitmap == null || this.canvas == null) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                try {
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                } catch (Throwable e) {
                    // Catching Throwable also covers OutOfMemoryError for a large bitmap, in which
                    // case this frame draws no mask.
                    return;
                }
                this.canvas = new Canvas(bitmap);
                // The bitmap is cleared and then filled with the mask colour; each target then
                // erases its own rounded area with the CLEAR paint.
                this.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                this.canvas.drawColor(maskColour);
                if (!targets.isEmpty()) {
                    for (int i = 0; i < targets.size(); i++) {
                        Target target = (Target) targets.get(i);
                        target.draw(this.canvas, paint);
                    }
                }
            }
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.width = w;
        this.height = h;
        // Nulling the bitmap forces the next onDraw to build a mask at the new size with fresh
        // target positions.
        bitmap = null;
        this.invalidate();
    }

    public boolean onTouch(View v, MotionEvent event) {
        for (int i = 0; i < targets.size(); i++) {
            Target target = (Target) targets.get(i);
            // The first target that contains the touch point dismisses the overlay.
            if (target.hitTest((int) event.getX(), (int) event.getY())) {
                dismiss();
                // With passClickToTarget true (the default) this returns false, leaving the touch
                // unconsumed by the listener so the view under the hole can get it.
                return !passClickToTarget;
            }
        }
        if (dismissOnTouch) {
            this.dismiss();
        }
        // All other touches are consumed so the dimmed content underneath cannot be used while the
        // overlay is shown.
        return true;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setDismissListener(DismissListener dismissListener) {

    }

    public void setLayoutRes(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public void setPassClickToTarget(boolean passClickToTarget) {
        this.passClickToTarget = passClickToTarget;
    }

    public interface DismissListener {

    }

    private interface Target {
        public RectF getBounds();

        public boolean hitTest(int touchX, int touchY);

        public void draw(Canvas canvas, Paint paint);
    }

    /**
     * Holds the view weakly so the overlay does not keep it alive; its bounds are read afresh on
     * each call.
     */
    private static class ViewTarget implements Target {

        private final WeakReference view;
        private int padding = 0;

        private ViewTarget(View view, int padding) {
            this.view = new WeakReference(view);
            this.padding = padding;
        }

        public void draw(Canvas canvas, Paint paint) {
            // The corner radii are half the view's unpadded size, giving a pill or oval shape; a
            // 200x80 view gets radii 100 and 40.
            canvas.drawRoundRect(this.getBounds(), ((View) this.view.get()).getWidth() / 2.0F, ((View) this.view.get()).getHeight() / 2.0F, paint);
        }

        public boolean hitTest(int touchX, int touchY) {
            RectF rect = this.getBounds();
            return rect.contains(touchX, touchY);
        }

        public RectF getBounds() {
            int[] location = new int[2];
            ((View) this.view.get()).getLocationInWindow(location);
            // Window-space bounds grown by the padding on every side; location (100,300), size
            // 200x80 and padding 10 give (90,290,310,390).
            return new RectF(location[0] - this.padding, location[1] - this.padding, location[0] + ((View) this.view.get()).getMeasuredWidth() + this.padding, location[1] + ((View) this.view.get()).getMeasuredHeight() + this.padding);
        }
    }

    /**
     * The key is fixed at construction. target, delay, dismissOnTouch and layoutRes must be called
     * before build() or show(), because build() runs setUpViews.
     */
    public static class Builder {
        final TutorialOverlay overlay;
        private final Activity activity;

        public Builder(Activity activity, String key) {
            this.activity = activity;
            this.overlay = new TutorialOverlay(activity);
            this.overlay.setKey(key);
        }

        public Builder target(View view, int padding) {
            overlay.addTarget(new ViewTarget(view, padding));
            return this;
        }

        public TutorialOverlay build() {
            overlay.setUpViews();
            return this.overlay;
        }

        public TutorialOverlay show() {
            // show() calls build(), so calling build() separately as well would run setUpViews
            // twice.
            this.build().show(activity);
            return overlay;
        }

        public Builder delay(int delayInMillis) {
            this.overlay.setDelay(delayInMillis);
            return this;
        }

        public Builder dismissOnTouch(boolean dismissOnTouch) {
            this.overlay.setDismissOnTouch(dismissOnTouch);
            return this;
        }

        public Builder layoutRes(int layoutRes) {
            this.overlay.setLayoutRes(layoutRes);
            return this;
        }
    }
}
