/*
 * An image view that clips everything it draws to a rounded rectangle with per-corner radii, and
 * that runs Animatable drawables only while the view is attached and visible. setCornerRadii fills
 * an eight-value radii array that draw turns into a clip path each frame. setImageDrawable, the
 * visibility callback and attach/detach each call updateAnimation to start or stop the current
 * drawable.
 */
package uz.smartscreen.tv.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundedClipImageView extends AppCompatImageView {

    private final Path clipPath = new Path();
    private final RectF rect = new RectF();
    private final float[] radii = new float[8];
    /**
     * True when any corner radius is above zero; otherwise draw skips clipping.
     */
    private boolean hasCustomRadii;

    public RoundedClipImageView(Context context) {
        super(context);
    }

    public RoundedClipImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedClipImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImageDrawable(android.graphics.drawable.Drawable drawable) {
        android.graphics.drawable.Drawable previous = getDrawable();
        // A replaced animatable is stopped so it does not keep running after leaving this view.
        if (drawable != previous && previous instanceof android.graphics.drawable.Animatable) {
            ((android.graphics.drawable.Animatable) previous).stop();
        }
        super.setImageDrawable(drawable);
        // Setting the same drawable again leaves its animation state alone.
        if (drawable != previous) {
            // A new drawable starts only if the view is attached, shown and in a visible window.
            updateAnimation(isAttachedToWindow() && isShown() && getWindowVisibility() == android.view.View.VISIBLE);
        }
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        // The aggregated flag already accounts for this view, its ancestors and its window.
        updateAnimation(isVisible);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation(isShown() && getWindowVisibility() == android.view.View.VISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The animation stops before the base detach runs.
        updateAnimation(false);
        super.onDetachedFromWindow();
    }

    private void updateAnimation(boolean active) {
        android.graphics.drawable.Drawable drawable = getDrawable();
        // Null or non-animatable drawables are ignored.
        if (!(drawable instanceof android.graphics.drawable.Animatable)) return;
        android.graphics.drawable.Animatable animatable = (android.graphics.drawable.Animatable) drawable;
        if (!active) {
            animatable.stop();
            return;
        }
        // Guarding on isRunning avoids calling start again on an animation already in progress.
        if (!animatable.isRunning()) {
            animatable.start();
        }
    }

    public void setCornerRadii(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        // Negative radii are clamped to zero, and values are stored as x/y pairs clockwise from
        // top-left.
        float tl = Math.max(0f, topLeft);
        float tr = Math.max(0f, topRight);
        float br = Math.max(0f, bottomRight);
        float bl = Math.max(0f, bottomLeft);
        radii[0] = tl;
        radii[1] = tl;
        radii[2] = tr;
        radii[3] = tr;
        radii[4] = br;
        radii[5] = br;
        radii[6] = bl;
        radii[7] = bl;
        hasCustomRadii = tl > 0 || tr > 0 || br > 0 || bl > 0;
        invalidate();
    }

    public void clearCornerRadii() {
        for (int i = 0; i < radii.length; i++) {
            radii[i] = 0f;
        }
        hasCustomRadii = false;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // With no radii or no size, the view draws unclipped.
        if (!hasCustomRadii || getWidth() <= 0 || getHeight() <= 0) {
            super.draw(canvas);
            return;
        }
        rect.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(rect, radii, Path.Direction.CW);
        // The clip wraps super.draw, so background, image and foreground are all rounded, and the
        // canvas is restored afterwards.
        int saved = canvas.save();
        canvas.clipPath(clipPath);
        super.draw(canvas);
        canvas.restoreToCount(saved);
    }
}
