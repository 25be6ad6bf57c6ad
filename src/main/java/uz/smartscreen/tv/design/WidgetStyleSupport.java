/*
 * Turns JSON style and text descriptions into Android view settings: text colour, size, padding,
 * typeface, letter spacing, decorations, opacity, shadow and a drawn background. applyTextStyle
 * sets the text properties, then calls applyCommonNodeStyle, applyLayerTypeForStyle and
 * applyTextShadow in that order. applyStyleBackground builds a StyleFillDrawable from the fill,
 * stroke, strokeWidth and radius keys. At draw time the drawable asks GradientShaderFactory for a
 * shader and falls back to a solid colour parsed by the same factory. CornerRadii carries
 * per-corner radii, so equal corners use a rounded-rect call and mixed corners use a path.
 */
package uz.smartscreen.tv.design;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Static helpers only; the private constructor blocks instantiation.
 */
final class WidgetStyleSupport {
    private WidgetStyleSupport() {}

    /**
     * Background that paints a gradient or solid fill inside optional rounded corners, plus an
     * optional stroke; the shader is rebuilt on every draw from the current bounds, so it follows
     * resizing.
     */
    static final class StyleFillDrawable extends Drawable {
        private final String fillValue;
        private final CornerRadii radii;
        private final int strokeColor;
        private final float strokeWidth;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final Path path = new Path();
        /**
         * Last value given to setAlpha, kept so it can be reapplied after setColor resets the
         * paint's alpha in the solid-colour path.
         */
        private int alpha = 255;

        StyleFillDrawable(String fillValue, CornerRadii radii, int strokeColor, float strokeWidth) {
            this.fillValue = fillValue;
            // A null radii argument becomes NONE, so draw never has to check for null.
            this.radii = radii == null ? CornerRadii.NONE : radii;
            this.strokeColor = strokeColor;
            // Negative widths are clamped to zero, which turns off both the inset and the stroke.
            this.strokeWidth = Math.max(0f, strokeWidth);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(strokeColor);
            strokePaint.setStrokeWidth(this.strokeWidth);
        }

        @Override
        public void draw(Canvas canvas) {
            // The stroke is centred on the rect edge, so insetting by half its width keeps it
            // inside the bounds; a 4 px stroke on 100×50 bounds gives a rect from (2,2) to
            // (98,48).
            float inset = strokeWidth > 0 ? strokeWidth / 2f : 0f;
            rect.set(getBounds().left + inset, getBounds().top + inset, getBounds().right - inset, getBounds().bottom - inset);
            // A width or height of zero or less is passed as 1, so the factory never receives an
            // empty size; fractional sizes are truncated.
            Shader shader = GradientShaderFactory.buildShader(fillValue, rect.width() <= 0 ? 1 : (int) rect.width(), rect.height() <= 0 ? 1 : (int) rect.height());
            paint.setShader(shader);
            // No shader means the fill was not a gradient the factory could build, so it is parsed
            // as a plain colour, and an unparseable value becomes transparent.
            if (shader == null) {
                paint.setShader(null);
                paint.setColor(resolveColor(fillValue, Color.TRANSPARENT));
                // setColor replaces the paint's alpha, so the drawable's own alpha is applied again.
                paint.setAlpha(paint.getAlpha() * alpha / 255);
            }

            // Equal corners are drawn with drawRoundRect, or drawRect when the radius is zero,
            // without building a path; otherwise the shared path gives each corner its own radius.
            if (radii.isUniform()) {
                if (radii.topLeft > 0) {
                    canvas.drawRoundRect(rect, radii.topLeft, radii.topLeft, paint);
                } else {
                    canvas.drawRect(rect, paint);
                }
                drawStroke(canvas);
                return;
            }

            path.reset();
            path.addRoundRect(rect, radii.toDrawableRadii(), Path.Direction.CW);
            canvas.drawPath(path, paint);
            drawStroke(canvas);
        }

        private void drawStroke(Canvas canvas) {
            // Skipped when there is no width or the colour is fully transparent, which is what
            // applyStyleBackground passes when the style has no stroke.
            if (strokeWidth <= 0 || Color.alpha(strokeColor) == 0) {
                return;
            }
            if (radii.isUniform()) {
                if (radii.topLeft > 0) {
                    canvas.drawRoundRect(rect, radii.topLeft, radii.topLeft, strokePaint);
                } else {
                    canvas.drawRect(rect, strokePaint);
                }
                return;
            }
            path.reset();
            path.addRoundRect(rect, radii.toDrawableRadii(), Path.Direction.CW);
            canvas.drawPath(path, strokePaint);
        }

        @Override
        public void setAlpha(int alpha) {
            this.alpha = alpha;
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Always reported as translucent, because a fill may be transparent, partly
            // transparent or leave the rounded corners uncovered.
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Immutable per-corner radii in pixels, given clockwise from the top-left corner.
     */
    static final class CornerRadii {
        static final CornerRadii NONE = new CornerRadii(0f, 0f, 0f, 0f);
        final float topLeft;
        final float topRight;
        final float bottomRight;
        final float bottomLeft;

        CornerRadii(float topLeft, float topRight, float bottomRight, float bottomLeft) {
            this.topLeft = topLeft;
            this.topRight = topRight;
            this.bottomRight = bottomRight;
            this.bottomLeft = bottomLeft;
        }

        /**
         * Exact float equality; NONE counts as uniform, which sends draw down the plain drawRect
         * path.
         */
        boolean isUniform() {
            return topLeft == topRight && topRight == bottomRight && bottomRight == bottomLeft;
        }

        /**
         * Expands to the eight-value x/y array that Path.addRoundRect expects, using each radius
         * for both axes, so every corner is circular.
         */
        float[] toDrawableRadii() {
            return new float[]{
                    topLeft, topLeft,
                    topRight, topRight,
                    bottomRight, bottomRight,
                    bottomLeft, bottomLeft
            };
        }
    }

    /**
     * With null text the defaults are left alignment, white, 16 px, no padding and weight 400;
     * paddingX is applied to the left and right, and paddingY to the top and bottom.
     */
    static void applyTextStyle(TextView textView, JSONObject text, JSONObject style, DesignAssetResolver assetResolver) {
        textView.setGravity(resolveGravity(text == null ? "left" : text.optString("align", "left")));
        textView.setTextColor(resolveColor(text == null ? "#FFFFFF" : text.optString("color", "#FFFFFF"), Color.WHITE));
        // The size is set in raw pixels, so the user's font scale is not applied.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, text == null ? 16f : (float) text.optDouble("fontSize", 16));
        textView.setPadding(
                px(text == null ? 0f : (float) text.optDouble("paddingX", 0)),
                px(text == null ? 0f : (float) text.optDouble("paddingY", 0)),
                px(text == null ? 0f : (float) text.optDouble("paddingX", 0)),
                px(text == null ? 0f : (float) text.optDouble("paddingY", 0))
        );
        int weight = text == null ? 400 : text.optInt("fontWeight", 400);
        textView.setTypeface(DesignElementFactory.resolveTextTypeface(textView.getContext(), text, assetResolver, weight));
        textView.setMaxLines(Integer.MAX_VALUE);
        // Must come after setTextSize, because the pixel spacing is divided by the size that was
        // just set.
        textView.setLetterSpacing(letterSpacingEm(text, textView.getTextSize()));

        if (text != null) {
            String transform = text.optString("textTransform", "none");
            if ("uppercase".equalsIgnoreCase(transform)) {
                textView.setAllCaps(true);
            }
            double lineHeight = text.optDouble("lineHeight", 0);
            // lineHeight is a multiplier on the font's own line spacing, such as 1.5; zero or a
            // negative value keeps the default.
            if (lineHeight > 0) {
                textView.setLineSpacing(0f, (float) lineHeight);
            }
            String decoration = text.optString("textDecoration", "none");
            // The flags are ORed into the current ones, so a decoration already on the view is
            // never cleared here.
            int paintFlags = textView.getPaintFlags();
            if ("underline".equalsIgnoreCase(decoration)) {
                textView.setPaintFlags(paintFlags | Paint.UNDERLINE_TEXT_FLAG);
            } else if ("line-through".equalsIgnoreCase(decoration)) {
                textView.setPaintFlags(paintFlags | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }

        applyCommonNodeStyle(textView, style);
        applyLayerTypeForStyle(textView, style);
        applyTextShadow(textView, style);
    }

    static void applyCommonNodeStyle(View view, JSONObject style) {
        // A missing opacity, or a null style, gives a fully opaque view.
        view.setAlpha(style == null ? 1f : (float) style.optDouble("opacity", 1));
        applyStyleBackground(view, style);
    }

    static void applyLayerTypeForStyle(View view, JSONObject style) {
        // Views with an enabled shadow are drawn on a software layer; all other views get no
        // layer.
        view.setLayerType(isShadowEnabled(style) ? View.LAYER_TYPE_SOFTWARE : View.LAYER_TYPE_NONE, null);
    }

    static void applyStyleBackground(View view, JSONObject style) {
        if (style == null) {
            view.setBackground(null);
            return;
        }
        String fill = style.optString("fill", null);
        String stroke = style.optString("stroke", null);
        float strokeWidth = (float) style.optDouble("strokeWidth", 0);
        CornerRadii radii = parseCornerRadii(style.opt("radius"));

        boolean hasFill = fill != null && !fill.trim().isEmpty();
        // A stroke counts only when it has both a non-blank colour and a positive width.
        boolean hasStroke = stroke != null && !stroke.trim().isEmpty() && strokeWidth > 0;

        // A radius alone still installs a drawable with a transparent fill; when none of the three
        // is set, any existing background is removed.
        if (!hasFill && !hasStroke && radii == null) {
            view.setBackground(null);
            return;
        }

        view.setBackground(new StyleFillDrawable(
                hasFill ? fill : "transparent",
                radii == null ? CornerRadii.NONE : radii,
                hasStroke ? resolveColor(stroke, Color.TRANSPARENT) : Color.TRANSPARENT,
                hasStroke ? strokeWidth : 0f
        ));
        // Text views with a style background also drop the font's extra top and bottom padding.
        if (view instanceof TextView) {
            ((TextView) view).setIncludeFontPadding(false);
        }
    }

    static void applyTextShadow(TextView textView, JSONObject style) {
        if (!isShadowEnabled(style)) {
            // Clears any earlier shadow, so a reused view does not keep one once the style
            // disables it.
            textView.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT);
            return;
        }
        // Cannot be null here, because isShadowEnabled returned true only for an existing shadow
        // object.
        JSONObject shadow = style.optJSONObject("shadow");
        textView.setShadowLayer(
                (float) shadow.optDouble("blur", 0),
                (float) shadow.optDouble("x", 0),
                (float) shadow.optDouble("y", 0),
                resolveColor(shadow.optString("color", "rgba(0,0,0,0.35)"), Color.BLACK)
        );
    }

    static boolean isShadowEnabled(JSONObject style) {
        JSONObject shadow = style == null ? null : style.optJSONObject("shadow");
        return shadow != null && shadow.optBoolean("enabled", false);
    }

    /**
     * cover maps to centre-crop and fill to stretch; any other value, including null, maps to
     * fit-centre.
     */
    static ImageView.ScaleType resolveImageScaleType(String fit) {
        if ("cover".equalsIgnoreCase(fit)) {
            return ImageView.ScaleType.CENTER_CROP;
        }
        if ("fill".equalsIgnoreCase(fit)) {
            return ImageView.ScaleType.FIT_XY;
        }
        return ImageView.ScaleType.FIT_CENTER;
    }

    static float letterSpacingEm(JSONObject text, float fontSizePx) {
        if (text == null || fontSizePx <= 0f) {
            return 0f;
        }
        // letterSpacing arrives in pixels and TextView takes ems, so it is divided by the font
        // size; 2 px at 16 px gives 0.125 em.
        return (float) text.optDouble("letterSpacing", 0) / fontSizePx;
    }

    static String normalizeDateFormat(String pattern) {
        // Lowercases the day and year tokens to the letters Java date patterns use, so
        // "DD/MM/YYYY" becomes "dd/MM/yyyy".
        return pattern.replace("DD", "dd").replace("YYYY", "yyyy");
    }

    static int px(float value) {
        // Rounds to the nearest whole pixel, with halves going up; no density scaling is applied.
        return Math.round(value);
    }

    static int resolveColor(String value, int fallback) {
        return GradientShaderFactory.parseCssColor(value, fallback);
    }

    /**
     * Returns the first value that is not null or blank, trimmed, or null if there is none.
     */
    static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return null;
    }

    /**
     * A number gives four equal corners, and an object reads tl/tr/br/bl with missing keys as 0;
     * null or any other type returns null, which applyStyleBackground treats as no radius.
     */
    static CornerRadii parseCornerRadii(Object radiusValue) {
        if (radiusValue == null) {
            return null;
        }
        if (radiusValue instanceof Number) {
            float value = ((Number) radiusValue).floatValue();
            return new CornerRadii(value, value, value, value);
        }
        if (radiusValue instanceof JSONObject) {
            JSONObject json = (JSONObject) radiusValue;
            return new CornerRadii(
                    (float) json.optDouble("tl", 0),
                    (float) json.optDouble("tr", 0),
                    (float) json.optDouble("br", 0),
                    (float) json.optDouble("bl", 0)
            );
        }
        return null;
    }

    /**
     * Every result centres the text vertically; "right" uses END and the default uses START, so
     * both follow the layout direction.
     */
    static int resolveGravity(String align) {
        if ("center".equalsIgnoreCase(align)) {
            return Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        }
        if ("right".equalsIgnoreCase(align)) {
            return Gravity.END | Gravity.CENTER_VERTICAL;
        }
        return Gravity.START | Gravity.CENTER_VERTICAL;
    }
}
