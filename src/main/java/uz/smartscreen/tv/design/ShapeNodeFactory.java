/*
 * Builds a custom view that paints a filled rectangle, rounded rectangle or oval from a design
 * node's JSON. The create method merges the node's "shape" block with fallback keys from its
 * "style" block, then hands fill, stroke, stroke width, corner radii and the raw style to
 * ShapeNodeView. The view keeps these values and repaints on each onDraw: the optional shadow
 * first, then the fill (a gradient shader or a solid colour), then the stroke on top.
 */
package uz.smartscreen.tv.design;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Iterator;

import org.json.JSONObject;

final class ShapeNodeFactory {
    private ShapeNodeFactory() {
    }

    /**
     * When data has neither a shape nor a style block, the view gets a black fill, a transparent
     * stroke, zero stroke width and no radii. The style passed on is the node's own style block,
     * or null when data is null.
     */
    static View create(Context context, JSONObject data, boolean oval) {
        JSONObject style = data == null ? null : data.optJSONObject("style");
        JSONObject shape = resolveShapeSpec(data);
        ShapeNodeView view = new ShapeNodeView(context, oval);
        view.setShapeSpec(
                shape == null ? "#000000" : shape.optString("fill", "#000000"),
                shape == null ? "transparent" : shape.optString("stroke", "transparent"),
                shape == null ? 0f : (float) shape.optDouble("strokeWidth", 0d),
                shape == null ? null : WidgetStyleSupport.parseCornerRadii(shape.opt("radius")),
                style
        );
        return view;
    }

    /**
     * Keys from "shape" always win, and "style" only supplies fill, stroke, strokeWidth or radius
     * when shape lacks them. For example, shape {fill:"#f00"} and style {fill:"#0f0",
     * stroke:"#fff"} resolve to {fill:"#f00", stroke:"#fff"}. Null is returned only when both
     * blocks are absent.
     */
    @Nullable
    private static JSONObject resolveShapeSpec(@Nullable JSONObject data) {
        if (data == null) {
            return null;
        }
        JSONObject shape = data.optJSONObject("shape");
        JSONObject style = data.optJSONObject("style");
        if (shape == null && style == null) {
            return null;
        }

        JSONObject resolved = new JSONObject();
        if (shape != null) {
            copyAll(resolved, shape);
        }
        if (style != null) {
            copyIfMissing(resolved, style, "fill");
            copyIfMissing(resolved, style, "stroke");
            copyIfMissing(resolved, style, "strokeWidth");
            copyIfMissing(resolved, style, "radius");
        }
        return resolved;
    }

    /**
     * JSON null values are skipped, so a null in the shape block lets the style fallback fill that
     * key later. If put throws, the exception is swallowed and that key is dropped.
     */
    private static void copyAll(JSONObject target, @Nullable JSONObject source) {
        if (target == null || source == null) {
            return;
        }
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = source.opt(key);
            if (value == null || JSONObject.NULL.equals(value)) {
                continue;
            }
            try {
                target.put(key, value);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A key is copied only when the target lacks it and the source holds a non-null value, so the
     * first block to supply a key keeps it.
     */
    private static void copyIfMissing(JSONObject target, @Nullable JSONObject source, String key) {
        if (target == null || source == null || key == null) {
            return;
        }
        if (target.has(key) || !source.has(key)) {
            return;
        }
        Object value = source.opt(key);
        if (value == null || JSONObject.NULL.equals(value)) {
            return;
        }
        try {
            target.put(key, value);
        } catch (Exception ignored) {
        }
    }

    /**
     * The paints, rect and path are reused on every draw instead of being allocated per frame.
     */
    private static final class ShapeNodeView extends View {
        private final boolean oval;
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final Path path = new Path();
        private String fillValue;
        private int strokeColor;
        private float strokeWidthPx;
        private WidgetStyleSupport.CornerRadii cornerRadii = WidgetStyleSupport.CornerRadii.NONE;
        private JSONObject style;

        private ShapeNodeView(Context context, boolean oval) {
            super(context);
            this.oval = oval;
            strokePaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStyle(Paint.Style.FILL);
            shadowPaint.setStyle(Paint.Style.FILL);
        }

        /**
         * The stroke colour is resolved once here, while the fill stays a string because a
         * gradient shader depends on the view size at draw time. Style opacity, default 1, becomes
         * the view alpha, so it fades the shadow, fill and stroke together.
         */
        private void setShapeSpec(@Nullable String fill, @Nullable String stroke, float strokeWidth, WidgetStyleSupport.CornerRadii cornerRadii, JSONObject style) {
            this.fillValue = fill;
            this.strokeColor = WidgetStyleSupport.resolveColor(stroke, Color.TRANSPARENT);
            this.strokeWidthPx = strokeWidth;
            this.cornerRadii = cornerRadii == null ? WidgetStyleSupport.CornerRadii.NONE : cornerRadii;
            this.style = style;
            WidgetStyleSupport.applyLayerTypeForStyle(this, style);
            setAlpha(style == null ? 1f : (float) style.optDouble("opacity", 1d));
            invalidate();
        }

        @Override
        protected void onDraw(@NonNull Canvas canvas) {
            super.onDraw(canvas);
            float left = getPaddingLeft();
            float top = getPaddingTop();
            float right = getWidth() - getPaddingRight();
            float bottom = getHeight() - getPaddingBottom();
            // Nothing is drawn when the padding leaves no positive width or height.
            if (right <= left || bottom <= top) {
                return;
            }

            // The rect is inset by half the stroke width because strokes are centred on the edge.
            // With width 4 and bounds 0..100 the rect is 2..98, so the stroke covers 0..100.
            rect.set(left + (strokeWidthPx / 2f), top + (strokeWidthPx / 2f), right - (strokeWidthPx / 2f), bottom - (strokeWidthPx / 2f));
            // The shader is sized to the padded area, rounded and kept at least 1 px in each
            // direction.
            int drawWidth = Math.max(1, Math.round(right - left));
            int drawHeight = Math.max(1, Math.round(bottom - top));
            Shader shader = GradientShaderFactory.buildShapeShader(fillValue, drawWidth, drawHeight);

            fillPaint.setShader(shader);
            // A null shader also clears any earlier gradient, and the solid colour falls back to
            // transparent when the fill cannot be resolved.
            if (shader == null) fillPaint.setColor(WidgetStyleSupport.resolveColor(fillValue, Color.TRANSPARENT));

            JSONObject shadow = style == null ? null : style.optJSONObject("shadow");
            // The shadow is drawn before the fill so that it sits beneath the shape.
            if (shadow != null && shadow.optBoolean("enabled", false)) {
                drawShapeShadow(canvas, shadow);
            }
            if (oval) {
                canvas.drawOval(rect, fillPaint);
            } else {
                drawRectShape(canvas, fillPaint, rect);
            }

            // The stroke is drawn only for a positive width and a colour that is not exactly
            // Color.TRANSPARENT.
            if (strokeWidthPx > 0f && strokeColor != Color.TRANSPARENT) {
                strokePaint.setColor(strokeColor);
                strokePaint.setStrokeWidth(strokeWidthPx);
                if (oval) {
                    canvas.drawOval(rect, strokePaint);
                } else {
                    drawRectShape(canvas, strokePaint, rect);
                }
            }
        }

        private void drawShapeShadow(@NonNull Canvas canvas, @NonNull JSONObject shadow) {
            // A negative blur is clamped to 0. Zero blur draws a sharp shadow with no mask filter,
            // since BlurMaskFilter needs a positive radius.
            float blur = Math.max(0f, (float) shadow.optDouble("blur", 0d));
            float dx = (float) shadow.optDouble("x", 0d);
            float dy = (float) shadow.optDouble("y", 0d);
            int color = WidgetStyleSupport.resolveColor(shadow.optString("color", "rgba(0,0,0,0.35)"), Color.BLACK);
            // A fully transparent shadow colour skips all drawing.
            if (Color.alpha(color) == 0) {
                return;
            }

            shadowPaint.setColor(color);
            shadowPaint.setMaskFilter(blur > 0f ? new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL) : null);
            // The shadow reuses the shape geometry, offset by x and y, and copies the rect so the
            // fill rect stays unchanged.
            RectF shadowRect = new RectF(rect);
            shadowRect.offset(dx, dy);
            if (oval) {
                canvas.drawOval(shadowRect, shadowPaint);
            } else {
                drawRectShape(canvas, shadowPaint, shadowRect);
            }
            // The mask filter is removed once the shadow has been drawn.
            shadowPaint.setMaskFilter(null);
        }

        private void drawRectShape(Canvas canvas, Paint paint, RectF drawRect) {
            // The negated comparisons treat zero, negative and NaN radii alike as square corners.
            // A plain drawRect is used only when all four corners are square.
            if (!(cornerRadii.topLeft > 0f) && !(cornerRadii.topRight > 0f) && !(cornerRadii.bottomRight > 0f)
                    && !(cornerRadii.bottomLeft > 0f)) {
                canvas.drawRect(drawRect, paint);
                return;
            }
            path.reset();
            path.addRoundRect(drawRect, cornerRadii.toDrawableRadii(), Path.Direction.CW);
            canvas.drawPath(path, paint);
        }
    }
}
