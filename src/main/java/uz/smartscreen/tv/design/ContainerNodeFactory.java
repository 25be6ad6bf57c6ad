/*
 * Builds a view that paints a box with a fill, an optional stroke, optional rounded corners and an
 * optional offset shadow, taken from a node's style, container and shape objects. create first
 * merges those three objects into one style. applyStyle then reads the fill, stroke, radii and
 * opacity once, and onDraw paints the shadow, fill and stroke in that order. A fill string is
 * first tried as a shader from GradientShaderFactory and falls back to a solid color when no
 * shader is built.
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

import java.util.Iterator;

import org.json.JSONObject;

final class ContainerNodeFactory {
    private ContainerNodeFactory() {
    }

    static View create(Context context, JSONObject node) {
        ContainerNodeView view = new ContainerNodeView(context);
        view.applyStyle(resolveContainerStyle(node));
        return view;
    }

    /**
     * Style keys overwrite everything. Shape and container only fill gaps, and shape is copied
     * first, so shape beats container. Example: shape fill red, container fill blue and style fill
     * green gives green; with no style it gives red. Opacity and shadow come only from container
     * or style. Returns null when the node is null or has none of the three objects, and the view
     * then draws nothing visible.
     */
    private static JSONObject resolveContainerStyle(JSONObject node) {
        if (node == null) {
            return null;
        }
        JSONObject style = node.optJSONObject("style");
        JSONObject container = node.optJSONObject("container");
        JSONObject shape = node.optJSONObject("shape");
        if (style == null && container == null && shape == null) {
            return null;
        }

        JSONObject merged = new JSONObject();
        if (shape != null) {
            copyIfMissing(merged, shape, "fill");
            copyIfMissing(merged, shape, "stroke");
            copyIfMissing(merged, shape, "strokeWidth");
            copyIfMissing(merged, shape, "radius");
        }
        if (container != null) {
            copyIfMissing(merged, container, "fill");
            copyIfMissing(merged, container, "stroke");
            copyIfMissing(merged, container, "strokeWidth");
            copyIfMissing(merged, container, "radius");
            copyIfMissing(merged, container, "opacity");
            copyIfMissing(merged, container, "shadow");
        }
        if (style != null) {
            copyAll(merged, style);
        }
        return merged;
    }

    /**
     * Overwrites target keys with each present, non-null source value. A JSON null in style
     * therefore does not clear a value taken from shape or container. A failing put skips only
     * that key.
     */
    private static void copyAll(JSONObject target, JSONObject source) {
        if (target == null || source == null) return;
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
     * Copies the key only when the target lacks it and the source holds a non-null value; this is
     * what gives earlier sources precedence.
     */
    private static void copyIfMissing(JSONObject target, JSONObject source, String key) {
        if (target == null || source == null || key == null) return;
        if (target.has(key) || !source.has(key)) return;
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
     * Keeps the parsed style values in fields so that drawing does not parse them again. The
     * shadow object is the exception: it is re-read from the kept style on every draw.
     */
    private static final class ContainerNodeView extends View {
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * rect and path are reused across draws; only the shadow rectangle is created anew each
         * time.
         */
        private final RectF rect = new RectF();
        private final Path path = new Path();

        private JSONObject style;
        /**
         * These defaults draw nothing visible until applyStyle sets real values.
         */
        private String fillValue = "transparent";
        private int strokeColor = Color.TRANSPARENT;
        private float strokeWidth = 0f;
        private WidgetStyleSupport.CornerRadii cornerRadii = WidgetStyleSupport.CornerRadii.NONE;

        private ContainerNodeView(Context context) {
            super(context);
            fillPaint.setStyle(Paint.Style.FILL);
            strokePaint.setStyle(Paint.Style.STROKE);
            shadowPaint.setStyle(Paint.Style.FILL);
        }

        private void applyStyle(JSONObject style) {
            this.style = style;
            this.fillValue = style == null ? "transparent" : style.optString("fill", "transparent");
            String strokeValue = style == null ? null : style.optString("stroke", null);
            this.strokeWidth = style == null ? 0f : (float) style.optDouble("strokeWidth", 0d);
            // The stroke stays transparent when stroke is missing or blank or the width is not
            // positive, so a stroke color with no width is never drawn.
            this.strokeColor = strokeValue == null || strokeValue.trim().isEmpty() || strokeWidth <= 0f
                    ? Color.TRANSPARENT
                    : WidgetStyleSupport.resolveColor(strokeValue, Color.TRANSPARENT);
            WidgetStyleSupport.CornerRadii radii = style == null
                    ? null
                    : WidgetStyleSupport.parseCornerRadii(style.opt("radius"));
            this.cornerRadii = radii == null ? WidgetStyleSupport.CornerRadii.NONE : radii;
            WidgetStyleSupport.applyLayerTypeForStyle(this, style);
            // Opacity fades the whole view, so shadow, fill and stroke fade together; a missing
            // value means fully opaque.
            setAlpha(style == null ? 1f : (float) style.optDouble("opacity", 1d));
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float left = getPaddingLeft();
            float top = getPaddingTop();
            float right = getWidth() - getPaddingRight();
            float bottom = getHeight() - getPaddingBottom();
            // When padding leaves no positive area, nothing is drawn at all.
            if (right <= left || bottom <= top) {
                return;
            }

            // A stroke is centred on its edge, so the box is inset by half the width. With width 4
            // on a 100x50 view and no padding, the box runs from 2 to 98 by 2 to 48, and the
            // stroke's outer edge meets the view bounds.
            float inset = strokeWidth > 0f ? strokeWidth / 2f : 0f;
            rect.set(left + inset, top + inset, right - inset, bottom - inset);
            // The shadow is drawn first so that the fill covers the part that overlaps it.
            drawShadow(canvas);

            // Sizes are rounded and raised to at least 1, so a 0.4 px wide box is passed as width
            // 1 and never as 0.
            Shader shader = GradientShaderFactory.buildShader(
                    fillValue,
                    Math.max(1, Math.round(rect.width())),
                    Math.max(1, Math.round(rect.height()))
            );
            // The shader is set on every draw, even to null, so a shader from an earlier draw
            // cannot linger when the fill falls back to a solid color.
            fillPaint.setShader(shader);
            if (shader == null) {
                fillPaint.setColor(WidgetStyleSupport.resolveColor(fillValue, Color.TRANSPARENT));
            }
            drawPathOrRect(canvas, fillPaint, rect);

            // The stroke is drawn last, over the fill, and is skipped when its width is zero or
            // its color is fully transparent.
            if (strokeWidth > 0f && Color.alpha(strokeColor) > 0) {
                strokePaint.setColor(strokeColor);
                strokePaint.setStrokeWidth(strokeWidth);
                drawPathOrRect(canvas, strokePaint, rect);
            }
        }

        /**
         * Draws only when shadow.enabled is true and the color is not fully transparent. The
         * shadow is the inset box moved by x and y, and a blur below 0 is raised to 0. The mask
         * filter is cleared afterwards so the shared paint starts clean on the next draw.
         */
        private void drawShadow(Canvas canvas) {
            JSONObject shadow = style == null ? null : style.optJSONObject("shadow");
            if (shadow == null || !shadow.optBoolean("enabled", false)) {
                return;
            }
            int color = WidgetStyleSupport.resolveColor(shadow.optString("color", "rgba(0,0,0,0.35)"), Color.BLACK);
            if (Color.alpha(color) == 0) {
                return;
            }
            float blur = Math.max(0f, (float) shadow.optDouble("blur", 0d));
            float dx = (float) shadow.optDouble("x", 0d);
            float dy = (float) shadow.optDouble("y", 0d);
            RectF shadowRect = new RectF(rect);
            shadowRect.offset(dx, dy);
            shadowPaint.setColor(color);
            shadowPaint.setMaskFilter(blur > 0f ? new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL) : null);
            drawPathOrRect(canvas, shadowPaint, shadowRect);
            shadowPaint.setMaskFilter(null);
        }

        /**
         * Any positive corner radius switches to a rounded path; the shared path is reset first so
         * shapes from earlier calls don't pile up.
         */
        private void drawPathOrRect(Canvas canvas, Paint paint, RectF drawRect) {
            if (hasRoundedCorners()) {
                path.reset();
                path.addRoundRect(drawRect, cornerRadii.toDrawableRadii(), Path.Direction.CW);
                canvas.drawPath(path, paint);
            } else {
                canvas.drawRect(drawRect, paint);
            }
        }

        private boolean hasRoundedCorners() {
            return cornerRadii.topLeft > 0f
                    || cornerRadii.topRight > 0f
                    || cornerRadii.bottomRight > 0f
                    || cornerRadii.bottomLeft > 0f;
        }
    }
}
