/*
 * A FrameLayout that can round its corners with a separate radius for each corner and fill itself
 * with a solid color. When any radius is set, dispatchDraw clips the fill and all children to a
 * rounded-rectangle path, and updateOutlineClipping installs a matching outline provider so the
 * view's outline is rounded too. With all radii at zero, the layout fills an unclipped rectangle
 * and restores the background-based outline. The radii array is shared by the drawing path and the
 * outline provider, and both read it fresh on each pass.
 */
package uz.smartscreen.tv.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

public class RoundedClipFrameLayout extends FrameLayout {

    /**
     * The path and rectangle are reused on every dispatchDraw, so no objects are allocated per
     * frame.
     */
    private final Path clipPath = new Path();
    private final RectF rect = new RectF();
    /**
     * Holds x and y radius pairs for top-left, top-right, bottom-right and bottom-left, the order
     * Path.addRoundRect expects.
     */
    private final float[] radii = new float[8];
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * True only when the last color given has nonzero alpha; a fully transparent color skips the
     * fill entirely.
     */
    private boolean hasCustomBackground;
    /**
     * True when any corner radius is above zero; it chooses between the plain and the clipped
     * drawing and outline modes.
     */
    private boolean hasCustomRadii;

    public RoundedClipFrameLayout(Context context) {
        super(context);
        init();
    }

    public RoundedClipFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedClipFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Clears the skip-draw flag so this layout's own drawing pass runs even when it has no
        // background.
        setWillNotDraw(false);
        backgroundPaint.setStyle(Paint.Style.FILL);
        // Transparent until setSolidBackgroundColor is called, so nothing is filled by default.
        backgroundPaint.setColor(Color.TRANSPARENT);
    }

    public void setCornerRadii(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        // Negative radii are clamped to zero; for example (-4, 8, 0, 0) stores 0,0,8,8,0,0,0,0.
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
        // If every radius is zero, the view behaves as if clearCornerRadii had been called.
        hasCustomRadii = tl > 0 || tr > 0 || br > 0 || bl > 0;
        updateOutlineClipping();
        invalidate();
    }

    public void clearCornerRadii() {
        for (int i = 0; i < radii.length; i++) {
            radii[i] = 0f;
        }
        hasCustomRadii = false;
        updateOutlineClipping();
        invalidate();
    }

    public void setSolidBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        // A color with zero alpha is still stored in the paint, but the flag stays false so no
        // fill is drawn.
        hasCustomBackground = Color.alpha(color) > 0;
        invalidate();
    }

    private void updateOutlineClipping() {
        // Without radii, outline clipping is turned off and the default background outline is
        // restored.
        if (!hasCustomRadii) {
            setClipToOutline(false);
            setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            invalidateOutline();
            return;
        }
        setClipToOutline(true);
        // The provider reads the radii array each time the outline is queried, so
        // invalidateOutline picks up later changes.
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                int w = view.getWidth();
                int h = view.getHeight();
                // At zero size the outline is left untouched.
                if (w <= 0 || h <= 0) return;

                // Each radius is capped at half the shorter side; a 200x100 view with an 80 px
                // radius gets 50.
                float maxRadius = Math.max(0f, Math.min(w, h) / 2f);
                float tl = Math.min(radii[0], maxRadius);
                float tr = Math.min(radii[2], maxRadius);
                float br = Math.min(radii[4], maxRadius);
                float bl = Math.min(radii[6], maxRadius);

                // Per-corner outlines need Outline.setPath (API 30); otherwise use the largest radius for all corners.
                boolean uniform = Math.abs(tl - tr) < 0.01f
                    && Math.abs(tr - br) < 0.01f
                    && Math.abs(br - bl) < 0.01f;
                // For example, clamped radii 20,0,0,0 below API 30 round all four corners by 20.
                if (uniform || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    outline.setRoundRect(0, 0, w, h, Math.max(Math.max(tl, tr), Math.max(br, bl)));
                    return;
                }

                // The path uses the clamped radii, not the raw stored values.
                Path path = new Path();
                path.addRoundRect(
                    new RectF(0, 0, w, h),
                    new float[]{tl, tl, tr, tr, br, br, bl, bl},
                    Path.Direction.CW
                );
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    outline.setPath(path);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    outline.setConvexPath(path);
                } else {
                    outline.setRoundRect(0, 0, w, h, Math.max(Math.max(tl, tr), Math.max(br, bl)));
                }
            }
        });
        invalidateOutline();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The custom outline depends on the width and height, so it is recomputed on resize.
        if (hasCustomRadii) invalidateOutline();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // With no size yet, children are drawn without fill or clipping.
        if (getWidth() <= 0 || getHeight() <= 0) {
            super.dispatchDraw(canvas);
            return;
        }
        if (!hasCustomRadii) {
            if (hasCustomBackground) {
                // The fill is drawn before the children so they appear on top of it.
                canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
            }
            super.dispatchDraw(canvas);
            return;
        }
        rect.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(rect, radii, Path.Direction.CW);
        // Saving and restoring confines the clip to this layout's content and children.
        int saved = canvas.save();
        canvas.clipPath(clipPath);
        if (hasCustomBackground) {
            canvas.drawRect(rect, backgroundPaint);
        }
        super.dispatchDraw(canvas);
        canvas.restoreToCount(saved);
    }
}
