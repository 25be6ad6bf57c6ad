/*
 * Builds the view for a line node: a LineNodeView that draws one straight segment between
 * endpoints given as fractions of its content area. create merges stroke settings from the node's
 * line, shape and style objects into one spec, and setLineSpec turns that spec into paint width,
 * cap, colour, dash effect and endpoints. The style object itself supplies only opacity, layer
 * type and the optional shadow, which onDraw paints before the line.
 */
package uz.smartscreen.tv.design;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Shader;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

final class LineNodeFactory {

    private LineNodeFactory() {
    }

    static View create(Context context, JSONObject node) {
        JSONObject style = node.optJSONObject("style");
        JSONObject lineSpec = resolveLineSpec(node);
        LineNodeView line = new LineNodeView(context);
        line.setLineSpec(style, lineSpec);
        return line;
    }

    // Merges "line" with stroke properties from "shape" and "style" that it doesn't set itself.
    private static JSONObject resolveLineSpec(JSONObject node) {
        if (node == null) {
            return null;
        }

        JSONObject directLine = node.optJSONObject("line");
        JSONObject shape = node.optJSONObject("shape");
        JSONObject style = node.optJSONObject("style");
        // Returning null lets setLineSpec fall back to its defaults: a black round-capped solid
        // line of width 1 across the vertical middle.
        if (directLine == null && shape == null && style == null) {
            return null;
        }

        // A fresh object is filled so the node's own JSON is left unmodified. Line keys win, then
        // shape, then style; e.g. with no line.stroke, shape.stroke "#f00" and style.stroke
        // "#0f0", the merged stroke is "#f00".
        JSONObject merged = new JSONObject();
        if (directLine != null) {
            copyAll(merged, directLine);
        }
        // shape contributes only stroke colour and width; cap and dash settings come from line or,
        // failing that, from style.
        if (shape != null) {
            copyIfMissing(merged, shape, "stroke");
            copyIfMissing(merged, shape, "strokeWidth");
        }
        if (style != null) {
            copyIfMissing(merged, style, "stroke");
            copyIfMissing(merged, style, "strokeWidth");
            copyIfMissing(merged, style, "lineCap");
            copyIfMissing(merged, style, "dash");
            copyIfMissing(merged, style, "dashArray");
            copyIfMissing(merged, style, "dashOffset");
        }
        return merged;
    }

    private static void copyAll(JSONObject target, JSONObject source) {
        if (target == null || source == null) {
            return;
        }
        Iterator<String> iterator = source.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = source.opt(key);
            // JSON null values are skipped rather than copied, so an explicit null in line does
            // not block the shape or style fallback for that key.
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
     * Copies a key only when target lacks it and source holds a non-null value, which is what lets
     * earlier sources win.
     */
    private static void copyIfMissing(JSONObject target, JSONObject source, String key) {
        if (target == null || source == null || key == null) {
            return;
        }
        if (target.has(key)) {
            return;
        }
        if (!source.has(key)) {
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
     * Case-insensitive; any other value, including null or an unknown name, gives ROUND, the same
     * cap the view starts with.
     */
    private static Paint.Cap resolveCap(String lineCap) {
        if ("square".equalsIgnoreCase(lineCap)) {
            return Paint.Cap.SQUARE;
        }
        if ("butt".equalsIgnoreCase(lineCap)) {
            return Paint.Cap.BUTT;
        }
        return Paint.Cap.ROUND;
    }

    /**
     * Receives the merged line spec, not the raw style, so line.dash overrides style.dash. Preset
     * patterns alternate on and off lengths in drawing units with no phase; dashOffset is used
     * only for custom arrays.
     */
    private static PathEffect resolveDashEffect(JSONObject style) {
        if (style == null) {
            return null;
        }
        String dash = style.optString("dash", "solid");
        if ("solid".equalsIgnoreCase(dash)) {
            return null;
        }
        // With fewer than two values, "custom" matches none of the checks below and the line stays
        // solid. A non-numeric token also leaves the line solid.
        if ("custom".equalsIgnoreCase(dash)) {
            String dashArray = style.optString("dashArray", "");
            // For example, "10  5" and "10, 5" give {10, 5}.
            String[] parts = dashArray.trim().split("[\\s,]+");
            List<Float> values = new ArrayList<>();
            for (String part : parts) {
                if (part.trim().isEmpty()) {
                    continue;
                }
                try {
                    values.add(Float.parseFloat(part.trim()));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            // With two or more values the array is used as given; e.g. "8,4,2,4" gives intervals
            // {8, 4, 2, 4} with phase dashOffset.
            if (values.size() >= 2) {
                float[] intervals = new float[values.size()];
                for (int index = 0; index < values.size(); index++) {
                    intervals[index] = values.get(index);
                }
                float phase = (float) style.optDouble("dashOffset", 0d);
                return new DashPathEffect(intervals, phase);
            }
        }
        // dashed is 24 on and 12 off, dotted is 4 on and 12 off, and dashdot repeats a 24 dash and
        // a 4 dot, each followed by a 12 gap.
        if ("dashed".equalsIgnoreCase(dash)) {
            return new DashPathEffect(new float[]{24f, 12f}, 0f);
        }
        if ("dotted".equalsIgnoreCase(dash)) {
            return new DashPathEffect(new float[]{4f, 12f}, 0f);
        }
        if ("dashdot".equalsIgnoreCase(dash)) {
            return new DashPathEffect(new float[]{24f, 12f, 4f, 12f}, 0f);
        }
        return null;
    }

    /**
     * View that draws one line; paint state is set in setLineSpec, and only the shader and pixel
     * endpoints are worked out on each draw.
     */
    private static final class LineNodeView extends View {
        private final Paint paint;
        private final Paint shadowPaint;
        private JSONObject style;
        /**
         * Raw stroke string, kept because applyStrokeShader reads it again on each draw to build a
         * shader for the current size.
         */
        private String strokeValue;
        // Line endpoints as fractions of the content area.
        private float x1;
        private float y1;
        private float x2;
        private float y2;

        private LineNodeView(Context context) {
            super(context);
            this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.strokeValue = "#000000";
            // Defaults describe a horizontal line across the middle, kept when the spec is null.
            this.x1 = 0f;
            this.y1 = 0.5f;
            this.x2 = 1f;
            this.y2 = 0.5f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            shadowPaint.setStyle(Paint.Style.STROKE);
            shadowPaint.setStrokeCap(Paint.Cap.ROUND);
        }

        private void setLineSpec(JSONObject style, JSONObject line) {
            this.style = style;
            this.strokeValue = line == null ? "#000000" : line.optString("stroke", "#000000");
            paint.setColor(WidgetStyleSupport.resolveColor(strokeValue, Color.BLACK));
            float strokeWidth = line == null ? 1f : (float) line.optDouble("strokeWidth", 1d);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeCap(resolveCap(line == null ? "round" : line.optString("lineCap", "round")));
            paint.setPathEffect(resolveDashEffect(line));
            // shadowPaint copies width, cap and dash from paint so the shadow traces the same
            // dashed shape; only colour, shader and blur differ.
            shadowPaint.setStrokeWidth(strokeWidth);
            shadowPaint.setStrokeCap(paint.getStrokeCap());
            shadowPaint.setPathEffect(paint.getPathEffect());
            WidgetStyleSupport.applyLayerTypeForStyle(this, style);
            setAlpha(style == null ? 1f : (float) style.optDouble("opacity", 1d));
            // Endpoints are fractions, not pixels; a missing key keeps the default for that end,
            // so a spec with only x2 = 0.5 draws from the left edge to the centre at mid-height.
            if (line != null) {
                x1 = (float) line.optDouble("x1", 0d);
                y1 = (float) line.optDouble("y1", 0.5d);
                x2 = (float) line.optDouble("x2", 1d);
                y2 = (float) line.optDouble("y2", 0.5d);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float left = getPaddingLeft();
            float top = getPaddingTop();
            float right = getWidth() - getPaddingRight();
            float bottom = getHeight() - getPaddingBottom();
            // A view with no content area, for example before layout, draws nothing.
            if (right <= left || bottom <= top) {
                return;
            }

            float width = right - left;
            float height = bottom - top;
            // Fractions scale into the padded area: with a 200 by 10 view, no padding and the
            // default endpoints, the line runs from (0, 5) to (200, 5); values outside 0 to 1
            // place points outside the content area.
            float startX = left + (x1 * width);
            float startY = top + (y1 * height);
            float endX = left + (x2 * width);
            float endY = top + (y2 * height);

            applyStrokeShader(startX, startY, endX, endY);
            drawShadowIfNeeded(canvas, startX, startY, endX, endY);
            canvas.drawLine(startX, startY, endX, endY, paint);
        }

        /**
         * The shader is built for the whole view size, at least 1 by 1, not for the segment; when
         * none is returned the shader is cleared and the solid colour resolved again, defaulting
         * to black.
         */
        private void applyStrokeShader(float startX, float startY, float endX, float endY) {
            Shader shader = GradientShaderFactory.buildShader(
                    strokeValue,
                    Math.max(1, getWidth()),
                    Math.max(1, getHeight())
            );
            if (shader == null) {
                paint.setShader(null);
                paint.setColor(WidgetStyleSupport.resolveColor(strokeValue, Color.BLACK));
                return;
            }
            paint.setShader(shader);
        }

        /**
         * Called before the line is drawn so the line lies on top; shadow.enabled must be true and
         * the colour's alpha non-zero, and the same segment is shifted by the shadow's x and y.
         */
        private void drawShadowIfNeeded(Canvas canvas, float startX, float startY, float endX, float endY) {
            JSONObject shadow = style == null ? null : style.optJSONObject("shadow");
            if (shadow == null || !shadow.optBoolean("enabled", false)) {
                return;
            }

            int shadowColor = WidgetStyleSupport.resolveColor(shadow.optString("color", "rgba(0,0,0,0.35)"), Color.BLACK);
            if (Color.alpha(shadowColor) == 0) {
                return;
            }

            float blur = (float) Math.max(0d, shadow.optDouble("blur", 0d));
            float shadowX = (float) shadow.optDouble("x", 0d);
            float shadowY = (float) shadow.optDouble("y", 0d);

            // Cleared so the shadow stays a solid colour even when the line itself uses a shader.
            shadowPaint.setShader(null);
            shadowPaint.setColor(shadowColor);
            shadowPaint.setMaskFilter(blur > 0f
                    ? new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL)
                    : null);

            canvas.drawLine(
                    startX + shadowX,
                    startY + shadowY,
                    endX + shadowX,
                    endY + shadowY,
                    shadowPaint
            );
            // The blur filter is removed after drawing and rebuilt on the next call.
            shadowPaint.setMaskFilter(null);
        }
    }
}
