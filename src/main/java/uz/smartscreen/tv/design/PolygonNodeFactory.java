/*
 * Builds a custom View that draws a polygon described by a JSON design node. create merges the
 * node's "shape" object with fill, stroke and strokeWidth borrowed from "style" when the shape
 * lacks them, then hands the merged spec and the raw style to the view. setPolygonSpec parses
 * everything into fields once. onDraw rebuilds the path on every draw from the current size and
 * padding, using either normalized custom points (optionally with rounded corners) or a regular
 * polygon with the given side count. It then rotates the path and paints the optional shadow, the
 * fill and the stroke, in that order, while style also supplies opacity, shadow settings and layer
 * type.
 */
package uz.smartscreen.tv.design;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class PolygonNodeFactory {

    private PolygonNodeFactory() {
    }

    /**
     * A null node gives a null spec, so the view keeps the defaults from setPolygonSpec: fill
     * string "transparent", no stroke and a three-sided regular polygon.
     */
    static View create(Context context, JSONObject node) {
        JSONObject styleJson = node == null ? null : node.optJSONObject("style");
        JSONObject shapeSpec = resolveShapeSpec(node);
        PolygonNodeView view = new PolygonNodeView(context);
        view.setPolygonSpec(shapeSpec, styleJson);
        return view;
    }

    /**
     * Shape keys always win over style keys, and only fill, stroke and strokeWidth are borrowed
     * from style. Example: shape {sides:6} with style {fill:"#f00", opacity:0.5} yields {sides:6,
     * fill:"#f00"}, and opacity is read from style alone. A new object is built, so neither input
     * is modified.
     */
    private static JSONObject resolveShapeSpec(JSONObject node) {
        if (node == null) {
            return null;
        }
        JSONObject shape = node.optJSONObject("shape");
        JSONObject styleJson = node.optJSONObject("style");
        if (shape == null && styleJson == null) {
            return null;
        }
        JSONObject resolved = new JSONObject();
        if (shape != null) {
            copyAll(resolved, shape);
        }
        if (styleJson != null) {
            copyIfMissing(resolved, styleJson, "fill");
            copyIfMissing(resolved, styleJson, "stroke");
            copyIfMissing(resolved, styleJson, "strokeWidth");
        }
        return resolved;
    }

    /**
     * JSON null values are skipped so they do not occupy a key, which lets copyIfMissing later
     * fill that key from style; a failing put only drops that one key.
     */
    private static void copyAll(JSONObject target, JSONObject source) {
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
     * Never overwrites a key the target already has, and a JSON null in the source counts as
     * absent.
     */
    private static void copyIfMissing(JSONObject target, JSONObject source, String key) {
        if (target == null || source == null || key == null || target.has(key)) {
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
     * Paints, paths and the rect are allocated once and reused on each draw, so onDraw only resets
     * and refills them.
     */
    private static final class PolygonNodeView extends View {
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path polygonPath = new Path();
        private final Path rotatedPath = new Path();
        private final RectF contentRect = new RectF();

        /**
         * Kept as raw JSON because drawShadow reads the shadow settings at draw time rather than
         * caching them.
         */
        private JSONObject style;
        /**
         * Kept as a string because it may describe a gradient, which needs the drawn size to build
         * its shader; otherwise it is resolved as a plain color.
         */
        private String fillValue = "transparent";
        private int strokeColor = Color.TRANSPARENT;
        private float strokeWidth;
        private float rotationDeg;
        /**
         * Corner radius for any vertex that has no entry in vertexRadii.
         */
        private float defaultVertexRadius;
        /**
         * Values below 3 are drawn as a triangle; ignored whenever custom points are present.
         */
        private int sides;
        /**
         * Each entry is {x, y}, clamped to 0..1 and scaled to the content rect at draw time.
         */
        private final List<float[]> normalizedPoints = new ArrayList<>();
        private final List<Float> vertexRadii = new ArrayList<>();

        private PolygonNodeView(Context context) {
            super(context);
            fillPaint.setStyle(Paint.Style.FILL);
            strokePaint.setStyle(Paint.Style.STROKE);
            shadowPaint.setStyle(Paint.Style.FILL);
        }

        private void setPolygonSpec(JSONObject polygon, JSONObject styleJson) {
            style = styleJson;

            fillValue = polygon == null ? "transparent" : polygon.optString("fill", "transparent");
            String strokeValue = polygon == null ? null : polygon.optString("stroke", null);
            strokeWidth = polygon == null ? 0f : (float) polygon.optDouble("strokeWidth", 0d);
            // Stroke color is forced transparent when the stroke is missing, blank or has width 0
            // or less, and onDraw then skips the stroke pass.
            strokeColor = strokeValue == null
                    || strokeValue.trim().isEmpty()
                    || strokeWidth <= 0f
                    ? Color.TRANSPARENT
                    : WidgetStyleSupport.resolveColor(strokeValue, Color.TRANSPARENT);
            rotationDeg = polygon == null ? 0f : (float) polygon.optDouble("rotation", 0d);
            defaultVertexRadius = polygon == null ? 0f : (float) polygon.optDouble("radius", 0d);
            sides = polygon == null ? 0 : polygon.optInt("sides", 0);
            readPoints(polygon == null ? null : polygon.optJSONArray("points"));
            readVertexRadii(polygon == null ? null : polygon.optJSONArray("vertexRadii"));

            WidgetStyleSupport.applyLayerTypeForStyle(this, styleJson);
            // Opacity becomes the View alpha, so it fades the shadow, fill and stroke together.
            setAlpha(styleJson == null ? 1f : (float) styleJson.optDouble("opacity", 1d));
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float left = getPaddingLeft();
            float top = getPaddingTop();
            float right = getWidth() - getPaddingRight();
            float bottom = getHeight() - getPaddingBottom();
            // A content area with no width or height after padding draws nothing.
            if (right <= left || bottom <= top) {
                return;
            }

            // Insets by half the stroke width because the stroke is centered on the path. Example:
            // a 100x100 view with strokeWidth 4 draws inside 2..98, keeping the stroke within the
            // bounds before rotation.
            float inset = strokeWidth > 0f ? strokeWidth / 2f : 0f;
            contentRect.set(left + inset, top + inset, right - inset, bottom - inset);

            buildPolygonPath(contentRect, polygonPath);
            // The path stays empty when fewer than 3 custom points were given, and then nothing is
            // drawn even if sides is set.
            if (polygonPath.isEmpty()) {
                return;
            }

            // Rotation is about the content center, so rotated corners may reach past the content
            // rect, for example a square turned 45 degrees.
            rotatePathIfNeeded(polygonPath, rotatedPath, contentRect.centerX(), contentRect.centerY(), rotationDeg);

            // Shadow goes first so the fill and stroke paint over it.
            drawShadow(canvas, rotatedPath);

            // The shader is sized to the content rect, clamped to at least 1x1 pixel.
            Shader shader = GradientShaderFactory.buildShapeShader(
                    fillValue,
                    Math.max(1, Math.round(contentRect.width())),
                    Math.max(1, Math.round(contentRect.height())));
            // Setting a null shader also clears the previous one when the fill changes from a
            // gradient to a color.
            fillPaint.setShader(shader);
            if (shader == null) {
                fillPaint.setColor(WidgetStyleSupport.resolveColor(fillValue, Color.TRANSPARENT));
            }
            canvas.drawPath(rotatedPath, fillPaint);

            if (strokeWidth > 0f && Color.alpha(strokeColor) > 0) {
                strokePaint.setColor(strokeColor);
                strokePaint.setStrokeWidth(strokeWidth);
                canvas.drawPath(rotatedPath, strokePaint);
            }
        }

        /**
         * The shadow is the polygon itself, offset by x/y and blurred by blur, in a color that
         * falls back to the given rgba default; it is skipped unless enabled is true and the color
         * has alpha.
         */
        private void drawShadow(Canvas canvas, Path drawPath) {
            JSONObject shadow = style == null ? null : style.optJSONObject("shadow");
            if (shadow == null || !shadow.optBoolean("enabled", false)) {
                return;
            }

            int color = WidgetStyleSupport.resolveColor(shadow.optString("color", "rgba(0,0,0,0.35)"), Color.BLACK);
            if (Color.alpha(color) == 0) {
                return;
            }

            float blur = Math.max(0f, (float) shadow.optDouble("blur", 0d));
            // Reads "x" first, then "dx", then 0; y works the same way.
            float dx = (float) shadow.optDouble("x", shadow.optDouble("dx", 0d));
            float dy = (float) shadow.optDouble("y", shadow.optDouble("dy", 0d));

            shadowPaint.setColor(color);
            shadowPaint.setMaskFilter(blur > 0f
                    ? new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL)
                    : null);
            // Save and restore keep the translation from shifting the fill and stroke drawn
            // afterwards.
            int save = canvas.save();
            canvas.translate(dx, dy);
            canvas.drawPath(drawPath, shadowPaint);
            canvas.restoreToCount(save);
            // Clears the blur so the paint holds no mask filter between draws; it is set again on
            // each shadow pass.
            shadowPaint.setMaskFilter(null);
        }

        /**
         * Non-object entries are skipped and missing coordinates default to 0. Out-of-range values
         * are clamped, so {x:1.4, y:-0.2} becomes (1, 0) and every point stays inside the content
         * rect.
         */
        private void readPoints(JSONArray pointsJson) {
            normalizedPoints.clear();
            if (pointsJson == null) {
                return;
            }
            for (int i = 0; i < pointsJson.length(); i++) {
                JSONObject point = pointsJson.optJSONObject(i);
                if (point == null) {
                    continue;
                }
                float x = (float) point.optDouble("x", 0d);
                float y = (float) point.optDouble("y", 0d);
                normalizedPoints.add(new float[]{clamp01(x), clamp01(y)});
            }
        }

        /**
         * Places the regular polygon's vertices on the ellipse inscribed in the rect, starting at
         * the right middle and stepping clockwise on screen because y grows downward. Example:
         * sides 4 on a 100x100 rect at the origin gives (100,50), (50,100), (0,50), (50,0), a
         * diamond. A non-square rect stretches the shape.
         */
        private void buildPolygonPath(RectF rect, Path out) {
            out.reset();
            if (!normalizedPoints.isEmpty()) {
                buildRoundedCustomPolygonPath(rect, out);
                return;
            }

            int safeSides = Math.max(3, sides);
            float cx = rect.centerX();
            float cy = rect.centerY();
            float rx = rect.width() / 2f;
            float ry = rect.height() / 2f;

            for (int i = 0; i < safeSides; i++) {
                double angle = (2d * Math.PI * i) / safeSides;
                float x = cx + (float) (Math.cos(angle) * rx);
                float y = cy + (float) (Math.sin(angle) * ry);
                if (i == 0) {
                    out.moveTo(x, y);
                } else {
                    out.lineTo(x, y);
                }
            }
            out.close();
        }

        /**
         * Maps normalized points to pixels. When no vertex has a positive radius, the outline is
         * straight; otherwise each corner is replaced by a quadratic curve with the vertex as its
         * control point. The curve runs from a point radius along the incoming edge to a point
         * radius along the outgoing edge.
         */
        private void buildRoundedCustomPolygonPath(RectF rect, Path out) {
            int count = normalizedPoints.size();
            if (count < 3) {
                return;
            }

            float[] xs = new float[count];
            float[] ys = new float[count];
            for (int i = 0; i < count; i++) {
                float[] point = normalizedPoints.get(i);
                xs[i] = rect.left + (point[0] * rect.width());
                ys[i] = rect.top + (point[1] * rect.height());
            }

            boolean hasCornerRadius = false;
            for (int i = 0; i < count; i++) {
                if (resolveVertexRadius(i) > 0f) {
                    hasCornerRadius = true;
                    break;
                }
            }
            if (!hasCornerRadius) {
                out.moveTo(xs[0], ys[0]);
                for (int i = 1; i < count; i++) {
                    out.lineTo(xs[i], ys[i]);
                }
                out.close();
                return;
            }

            boolean started = false;
            float firstX = 0f;
            float firstY = 0f;

            for (int i = 0; i < count; i++) {
                int prevIndex = (i - 1 + count) % count;
                int nextIndex = (i + 1) % count;

                float currentX = xs[i];
                float currentY = ys[i];
                float prevX = xs[prevIndex];
                float prevY = ys[prevIndex];
                float nextX = xs[nextIndex];
                float nextY = ys[nextIndex];

                float prevDx = prevX - currentX;
                float prevDy = prevY - currentY;
                float nextDx = nextX - currentX;
                float nextDy = nextY - currentY;
                float prevLen = (float) Math.hypot(prevDx, prevDy);
                float nextLen = (float) Math.hypot(nextDx, nextDy);
                // A neighbor within 0.001 px gives a sharp corner, which avoids dividing by a
                // near-zero edge length.
                if (prevLen <= 0.001f || nextLen <= 0.001f) {
                    if (started) {
                        out.lineTo(currentX, currentY);
                    } else {
                        out.moveTo(currentX, currentY);
                        firstX = currentX;
                        firstY = currentY;
                        started = true;
                    }
                    continue;
                }

                // Radius is capped at half the shorter adjacent edge so neighboring corner curves
                // cannot overlap. Example: edges of 40 and 100 with radius 30 cap to 20.
                float radius = Math.min(
                        Math.max(0f, resolveVertexRadius(i)),
                        Math.min(prevLen / 2f, nextLen / 2f));
                if (radius <= 0.001f) {
                    if (started) {
                        out.lineTo(currentX, currentY);
                    } else {
                        out.moveTo(currentX, currentY);
                        firstX = currentX;
                        firstY = currentY;
                        started = true;
                    }
                    continue;
                }

                // Unit edge vectors scaled by radius. Example: current (0,0), previous (100,0),
                // next (0,50) and radius 10 give in (10,0) and out (0,10).
                float inX = currentX + (prevDx / prevLen) * radius;
                float inY = currentY + (prevDy / prevLen) * radius;
                float outX = currentX + (nextDx / nextLen) * radius;
                float outY = currentY + (nextDy / nextLen) * radius;

                if (!started) {
                    out.moveTo(inX, inY);
                    firstX = inX;
                    firstY = inY;
                    started = true;
                } else {
                    out.lineTo(inX, inY);
                }

                out.quadTo(currentX, currentY, outX, outY);
            }

            if (!started) {
                out.moveTo(xs[0], ys[0]);
                for (int i = 1; i < count; i++) {
                    out.lineTo(xs[i], ys[i]);
                }
                out.close();
                return;
            }

            // The path ends at the last corner's out point, so this line draws the final edge back
            // to where the outline started.
            out.lineTo(firstX, firstY);
            out.close();
        }

        /**
         * Always copies the source into out, so onDraw can draw out whether or not it is rotated.
         * Rotation is in degrees about the pivot, near-zero values are skipped, and positive
         * values turn clockwise on screen.
         */
        private void rotatePathIfNeeded(Path source, Path out, float pivotX, float pivotY, float rotation) {
            out.reset();
            out.addPath(source);
            if (Math.abs(rotation) < 0.001f) {
                return;
            }
            Matrix matrix = new Matrix();
            matrix.setRotate(rotation, pivotX, pivotY);
            out.transform(matrix);
        }

        private float clamp01(float value) {
            return Math.max(0f, Math.min(1f, value));
        }

        /**
         * Stores one value per array index, in the same order as the points; non-numeric entries
         * become 0.
         */
        private void readVertexRadii(JSONArray radiiJson) {
            vertexRadii.clear();
            if (radiiJson == null) {
                return;
            }
            for (int i = 0; i < radiiJson.length(); i++) {
                vertexRadii.add((float) radiiJson.optDouble(i, 0d));
            }
        }

        /**
         * An explicit entry overrides the default even when it is 0, so that vertex stays sharp;
         * indexes past the list use defaultVertexRadius, and negative values are clamped to 0.
         */
        private float resolveVertexRadius(int index) {
            if (index >= 0 && index < vertexRadii.size()) {
                return Math.max(0f, vertexRadii.get(index));
            }
            return Math.max(0f, defaultVertexRadius);
        }

    }
}
