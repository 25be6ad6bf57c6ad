/*
 * Turns a design node's "text" and "style" JSON into a styled text view. createTextView creates a
 * StyledTextView and then sets its content. applyTextStyle sets alignment, colour, size, padding,
 * typeface, spacing, decoration, opacity, a background drawable and a text shadow. StyledTextView
 * paints its background drawable itself, inside any externally set padding. It then draws the text
 * layout itself, widening that layout so a segment between line-break opportunities is never
 * split. Its padding is the sum of the JSON content padding and any padding set later from
 * outside.
 */
package uz.smartscreen.tv.design;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.icu.text.BreakIterator;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import org.json.JSONObject;

final class TextNodeFactory {
    private TextNodeFactory() {
    }

    /**
     * data must be non-null because it is dereferenced directly. A missing text block gives empty
     * content with default styling.
     */
    static View createTextView(Context context, JSONObject data, DesignAssetResolver assetResolver) {
        JSONObject text = data.optJSONObject("text");
        AppCompatTextView textView = createStyledTextView(context, text, data.optJSONObject("style"), assetResolver);
        textView.setText(text == null ? "" : text.optString("content", ""));
        return textView;
    }

    static AppCompatTextView createStyledTextView(Context context, @Nullable JSONObject text, @Nullable JSONObject style, DesignAssetResolver assetResolver) {
        AppCompatTextView textView = new StyledTextView(context);
        applyTextStyle(textView, text, style, assetResolver);
        return textView;
    }

    /**
     * This works on any TextView: a StyledTextView gets content padding and a container
     * background, while other views get plain setPadding and setBackground. Text size and typeface
     * are set before letter spacing and line height because both read the current size or font
     * metrics.
     */
    static void applyTextStyle(TextView textView, @Nullable JSONObject text, @Nullable JSONObject style, DesignAssetResolver assetResolver) {
        textView.setGravity(resolveGravity(text == null ? "left" : text.optString("align", "left")));
        textView.setTextColor(resolveColor(text == null ? "#FFFFFF" : text.optString("color", "#FFFFFF"), Color.WHITE));
        // The font size is taken as raw pixels, defaulting to 16.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, text == null ? 16f : (float) text.optDouble("fontSize", 16));
        // paddingX and paddingY are rounded to whole pixels (7.5 becomes 8) and applied
        // symmetrically on both sides.
        int paddingX = px(text == null ? 0f : (float) text.optDouble("paddingX", 0));
        int paddingY = px(text == null ? 0f : (float) text.optDouble("paddingY", 0));
        if (textView instanceof StyledTextView) {
            ((StyledTextView) textView).setContentPadding(paddingX, paddingY, paddingX, paddingY);
        } else {
            textView.setPadding(paddingX, paddingY, paddingX, paddingY);
        }
        int fontWeight = text == null ? 400 : text.optInt("fontWeight", 400);
        textView.setTypeface(DesignElementFactory.resolveTextTypeface(textView.getContext(), text, assetResolver, fontWeight));
        // Unlimited lines let long text wrap instead of being cut to a line count.
        textView.setMaxLines(Integer.MAX_VALUE);
        textView.setLetterSpacing(WidgetStyleSupport.letterSpacingEm(text, textView.getTextSize()));
        // Drop the extra font ascent/descent padding.
        textView.setIncludeFontPadding(false);

        if (text != null) {
            // Only "uppercase" is recognised; any other textTransform value leaves the text as
            // written.
            if ("uppercase".equalsIgnoreCase(text.optString("textTransform", "none"))) {
                textView.setAllCaps(true);
            }
            double lineHeight = text.optDouble("lineHeight", 0d);
            if (lineHeight > 0d) {
                Paint.FontMetricsInt metrics = textView.getPaint().getFontMetricsInt();
                // lineHeight is a multiple of the font size, and the extra spacing is that target
                // minus the font's natural line height (ascent is negative). For example, size 20,
                // lineHeight 1.5 and descent-ascent 23 give 30 - 23 = 7 px extra. A target below
                // the natural height gives negative spacing, which tightens the lines.
                float lineSpacing = (float) (textView.getTextSize() * lineHeight) - (metrics.descent - metrics.ascent);
                textView.setLineSpacing(lineSpacing, 1f);
            }

            String decoration = text.optString("textDecoration", "none");
            // The decoration flag is OR-ed into the existing paint flags, and at most one
            // decoration is added.
            int flags = textView.getPaintFlags();
            if ("underline".equalsIgnoreCase(decoration)) {
                textView.setPaintFlags(flags | Paint.UNDERLINE_TEXT_FLAG);
            } else if ("line-through".equalsIgnoreCase(decoration)) {
                textView.setPaintFlags(flags | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }

        // Opacity applies to the whole view, so text, background and shadow fade together.
        textView.setAlpha(style == null ? 1f : (float) style.optDouble("opacity", 1d));
        applyTextBackground(textView, style);
        applyTextShadow(textView, style);
    }

    /**
     * The background is cleared when the style is absent or has nothing to draw. A radius alone
     * still produces a drawable, with a transparent fill.
     */
    private static void applyTextBackground(View textView, @Nullable JSONObject style) {
        if (style == null) {
            if (textView instanceof StyledTextView) {
                ((StyledTextView) textView).setContainerBackground(null);
            } else {
                textView.setBackground(null);
            }
            return;
        }

        String fill = style.optString("fill", null);
        String stroke = style.optString("stroke", null);
        float strokeWidth = (float) style.optDouble("strokeWidth", 0d);
        CornerRadii radii = parseCornerRadii(style.opt("radius"));
        boolean hasFill = fill != null && !fill.trim().isEmpty();
        // A stroke needs both a non-blank colour and a positive width.
        boolean hasStroke = stroke != null && !stroke.trim().isEmpty() && strokeWidth > 0f;

        // radii is null when the radius key is missing or is neither a number nor an object.
        if (!hasFill && !hasStroke && radii == null) {
            if (textView instanceof StyledTextView) {
                ((StyledTextView) textView).setContainerBackground(null);
            } else {
                textView.setBackground(null);
            }
            return;
        }

        TextBackgroundDrawable drawable = new TextBackgroundDrawable(
                hasFill ? fill : "transparent",
                radii == null ? CornerRadii.NONE : radii,
                hasStroke ? resolveColor(stroke, Color.TRANSPARENT) : Color.TRANSPARENT,
                hasStroke ? strokeWidth : 0f
        );
        if (textView instanceof StyledTextView) {
            ((StyledTextView) textView).setContainerBackground(drawable);
        } else {
            textView.setBackground(drawable);
        }
    }

    /**
     * When disabled, the shadow layer is reset to zero, so a reused view loses any earlier shadow.
     * Past this check, style and shadow are known to be non-null.
     */
    private static void applyTextShadow(TextView textView, @Nullable JSONObject style) {
        if (!hasShadow(style)) {
            textView.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT);
            return;
        }

        JSONObject shadow = style.optJSONObject("shadow");
        float blur = (float) shadow.optDouble("blur", 0d);
        float dx = (float) shadow.optDouble("x", 0d);
        float dy = (float) shadow.optDouble("y", 0d);
        int color = resolveColor(shadow.optString("color", "rgba(0,0,0,0.35)"), Color.BLACK);
        textView.setShadowLayer(blur, dx, dy, color);
    }

    private static boolean hasShadow(@Nullable JSONObject style) {
        JSONObject shadow = style == null ? null : style.optJSONObject("shadow");
        return shadow != null && shadow.optBoolean("enabled", false);
    }

    /**
     * Text is always centred vertically. Horizontal alignment comes from align, and unknown values
     * fall back to start.
     */
    private static int resolveGravity(String align) {
        if ("center".equalsIgnoreCase(align)) {
            return Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        }
        if ("right".equalsIgnoreCase(align)) {
            return Gravity.END | Gravity.CENTER_VERTICAL;
        }
        return Gravity.START | Gravity.CENTER_VERTICAL;
    }

    private static int resolveColor(@Nullable String value, @ColorInt int fallback) {
        return GradientShaderFactory.parseCssColor(value, fallback);
    }

    /**
     * Math.round rounds half up, so 2.5 becomes 3 and -2.5 becomes -2.
     */
    private static int px(float value) {
        return Math.round(value);
    }

    /**
     * A number sets all four corners. An object reads tl, tr, br and bl, with missing keys
     * defaulting to 0. Any other type, such as a string, yields null.
     */
    private static CornerRadii parseCornerRadii(@Nullable Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            float radius = ((Number) value).floatValue();
            return new CornerRadii(radius, radius, radius, radius);
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            return new CornerRadii(
                    (float) object.optDouble("tl", 0d),
                    (float) object.optDouble("tr", 0d),
                    (float) object.optDouble("br", 0d),
                    (float) object.optDouble("bl", 0d)
            );
        }
        return null;
    }

    /**
     * Holds a fixed fill, stroke and corner spec. The fill string is turned into a shader or
     * colour on each draw so a gradient matches the current bounds.
     */
    private static final class TextBackgroundDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String fillValue;
        private final CornerRadii radii;
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final Path path = new Path();
        private final int strokeColor;
        private final float strokeWidth;

        private TextBackgroundDrawable(String fillValue, CornerRadii radii, int strokeColor, float strokeWidth) {
            this.fillValue = fillValue;
            this.radii = radii == null ? CornerRadii.NONE : radii;
            this.strokeColor = strokeColor;
            this.strokeWidth = Math.max(0f, strokeWidth);
            this.strokePaint.setStyle(Paint.Style.STROKE);
            this.strokePaint.setColor(strokeColor);
            this.strokePaint.setStrokeWidth(this.strokeWidth);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            // The rect is inset by half the stroke width because the stroke straddles the path.
            // With width 4 and bounds 0..100 the rect is 2..98, and the stroke still ends at the
            // bounds.
            float inset = strokeWidth > 0f ? strokeWidth / 2f : 0f;
            rect.set(
                    getBounds().left + inset,
                    getBounds().top + inset,
                    getBounds().right - inset,
                    getBounds().bottom - inset
            );

            // Shader dimensions are truncated to ints and forced to at least 1.
            int drawWidth = rect.width() <= 0 ? 1 : (int) rect.width();
            int drawHeight = rect.height() <= 0 ? 1 : (int) rect.height();

            Shader shader = GradientShaderFactory.buildShader(fillValue, drawWidth, drawHeight);

            paint.setShader(shader);
            // Without a shader the paint falls back to a solid colour, transparent when the fill
            // cannot be resolved.
            if (shader == null) {
                paint.setShader(null);
                paint.setColor(resolveColor(fillValue, Color.TRANSPARENT));
            }

            // Uniform radii use drawRoundRect with the top-left value, or drawRect when that is
            // zero. Mixed radii need a Path with per-corner values.
            if (radii.isUniform()) {
                if (radii.topLeft > 0f) {
                    canvas.drawRoundRect(rect, radii.topLeft, radii.topLeft, paint);
                } else {
                    canvas.drawRect(rect, paint);
                }
                drawStroke(canvas);
            } else {
                path.reset();
                path.addRoundRect(rect, radii.toDrawableRadii(), Path.Direction.CW);
                canvas.drawPath(path, paint);
                drawStroke(canvas);
            }
        }

        /**
         * The stroke is skipped for a zero width or a fully transparent colour.
         */
        private void drawStroke(Canvas canvas) {
            if (strokeWidth <= 0f || Color.alpha(strokeColor) == 0) {
                return;
            }
            if (radii.isUniform()) {
                if (radii.topLeft > 0f) {
                    canvas.drawRoundRect(rect, radii.topLeft, radii.topLeft, strokePaint);
                } else {
                    canvas.drawRect(rect, strokePaint);
                }
            } else {
                path.reset();
                path.addRoundRect(rect, radii.toDrawableRadii(), Path.Direction.CW);
                canvas.drawPath(path, strokePaint);
            }
        }

        /**
         * Alpha and colour filter are applied to the fill paint.
         */
        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        /**
         * Reported as translucent because the fill colour or gradient may carry alpha.
         */
        @Override
        public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Replaces TextView's own painting. It draws the container background and then its own copy of
     * the text layout, vertically centred within the padding.
     */
    private static final class StyledTextView extends AppCompatTextView {
        private Drawable containerBackground;
        private int contentPaddingLeft;
        private int contentPaddingTop;
        private int contentPaddingRight;
        private int contentPaddingBottom;
        private int shadowInsetLeft;
        private int shadowInsetTop;
        private int shadowInsetRight;
        private int shadowInsetBottom;
        private Layout measuredLayout;
        private Layout drawingLayout;
        /**
         * Set by the first setContentPadding call. Before that, setPadding behaves like a normal
         * TextView.
         */
        private boolean interceptExternalPadding;
        /**
         * Marks this class's own padding update so the setPadding override passes the values
         * through unchanged.
         */
        private boolean updatingPadding;

        private StyledTextView(Context context) {
            super(context);
        }

        /**
         * Negative values are clamped to 0. From this call on, any external setPadding call is
         * treated as an inset.
         */
        private void setContentPadding(int left, int top, int right, int bottom) {
            contentPaddingLeft = Math.max(0, left);
            contentPaddingTop = Math.max(0, top);
            contentPaddingRight = Math.max(0, right);
            contentPaddingBottom = Math.max(0, bottom);
            interceptExternalPadding = true;
            updateEffectivePadding();
        }

        private void setContainerBackground(@Nullable Drawable drawable) {
            containerBackground = drawable;
            invalidate();
        }

        @Override
        public void setPadding(int left, int top, int right, int bottom) {
            // Example: content padding 8 followed by setPadding(4,4,4,4) stores insets of 4 and
            // gives an effective padding of 12 on each side.
            if (updatingPadding || !interceptExternalPadding) {
                super.setPadding(left, top, right, bottom);
                return;
            }
            // External padding becomes an inset added on top of the content padding.
            shadowInsetLeft = Math.max(0, left);
            shadowInsetTop = Math.max(0, top);
            shadowInsetRight = Math.max(0, right);
            shadowInsetBottom = Math.max(0, bottom);
            updateEffectivePadding();
        }

        @Override
        protected void onDraw(@NonNull Canvas canvas) {
            // The background covers the view minus the insets but includes the content padding, so
            // the fill sits behind the padded text area. super.onDraw is not called, so the text
            // is painted only by the layout drawing below.
            if (containerBackground != null) {
                containerBackground.setBounds(
                        shadowInsetLeft,
                        shadowInsetTop,
                        getWidth() - shadowInsetRight,
                        getHeight() - shadowInsetBottom
                );
                containerBackground.draw(canvas);
            }

            Layout layout = getLayout();
            if (layout == null) {
                return;
            }
            // The widened layout is rebuilt only when TextView hands out a different layout
            // object, or after onTextChanged or onSizeChanged reset the cache.
            if (measuredLayout != layout) {
                drawingLayout = allowUnbreakableTextToOverflow(layout);
                measuredLayout = layout;
            }

            int verticalOffset = getCompoundPaddingTop();
            // The text is centred vertically inside the compound padding. Height 100, padding 10
            // top and bottom, and layout height 40 give 10 + (100 - 10 - 10 - 40) / 2 = 30.
            float textTop = verticalOffset
                    + ((getHeight() - verticalOffset - getCompoundPaddingBottom() - drawingLayout.getHeight()) / 2f);
            float textLeft = getCompoundPaddingLeft();
            // widthOverflow is positive when the layout was widened. Centred text shifts left by
            // half of it and right-aligned text by all of it, while left-aligned text overflows to
            // the right.
            int widthOverflow = drawingLayout.getWidth() - layout.getWidth();
            int horizontalGravity = Gravity.getAbsoluteGravity(getGravity(), getLayoutDirection())
                    & Gravity.HORIZONTAL_GRAVITY_MASK;
            if (horizontalGravity == Gravity.CENTER_HORIZONTAL) {
                textLeft -= widthOverflow / 2f;
            } else if (horizontalGravity == Gravity.RIGHT) {
                textLeft -= widthOverflow;
            }

            int saveCount = canvas.save();
            canvas.translate(textLeft, textTop);
            // The colour is set on each draw so state-dependent text colours take effect on the
            // layout's paint.
            drawingLayout.getPaint().setColor(getCurrentTextColor());
            drawingLayout.draw(canvas);
            canvas.restoreToCount(saveCount);
        }

        // Widens the layout so that no single unbreakable segment is split across lines.
        private Layout allowUnbreakableTextToOverflow(Layout layout) {
            // Returns single-line layouts unchanged, since they have no line to split.
            if (layout.getLineCount() <= 1) {
                return layout;
            }

            CharSequence text = layout.getText();
            // The line-break iterator uses the view's text locale, and each span between two break
            // opportunities is measured as one unit.
            BreakIterator words = BreakIterator.getLineInstance(getTextLocale());
            words.setText(text.toString());

            int neededWidth = layout.getWidth();
            int start = words.first();
            for (int end = words.next(); end != BreakIterator.DONE; end = words.next()) {
                int trimmedEnd = end;
                // Trailing whitespace is excluded so spaces after a word do not widen the layout.
                while (trimmedEnd > start && Character.isWhitespace(text.charAt(trimmedEnd - 1))) {
                    trimmedEnd--;
                }
                // Example: with a layout width of 100, a segment measuring 137.2 px raises
                // neededWidth to 138.
                neededWidth = Math.max(
                        neededWidth,
                        (int) Math.ceil(Layout.getDesiredWidth(text, start, trimmedEnd, layout.getPaint()))
                );
                start = end;
            }

            // When no segment is wider than the current width, the original layout is reused.
            if (neededWidth == layout.getWidth()) {
                return layout;
            }

            // The rebuild keeps the paint, alignment and line spacing, takes the direction from
            // the view's layout direction, and disables include-pad to match
            // setIncludeFontPadding(false).
            return StaticLayout.Builder.obtain(text, 0, text.length(), layout.getPaint(), neededWidth)
                    .setAlignment(layout.getAlignment())
                    .setTextDirection(getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                            ? TextDirectionHeuristics.FIRSTSTRONG_RTL
                            : TextDirectionHeuristics.FIRSTSTRONG_LTR)
                    .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
                    .setIncludePad(false)
                    .build();
        }

        @Override
        protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
            super.onTextChanged(text, start, lengthBefore, lengthAfter);
            measuredLayout = null;
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            measuredLayout = null;
        }

        /**
         * Effective padding is the inset plus the content padding on each side. The flag is raised
         * around super.setPadding so the override passes the call through.
         */
        private void updateEffectivePadding() {
            updatingPadding = true;
            super.setPadding(
                    shadowInsetLeft + contentPaddingLeft,
                    shadowInsetTop + contentPaddingTop,
                    shadowInsetRight + contentPaddingRight,
                    shadowInsetBottom + contentPaddingBottom
            );
            updatingPadding = false;
            invalidate();
        }
    }

    /**
     * Corner radii are listed clockwise from the top left. NONE stands for square corners.
     */
    private static final class CornerRadii {
        private static final CornerRadii NONE = new CornerRadii(0f, 0f, 0f, 0f);

        private final float topLeft;
        private final float topRight;
        private final float bottomRight;
        private final float bottomLeft;

        private CornerRadii(float topLeft, float topRight, float bottomRight, float bottomLeft) {
            this.topLeft = topLeft;
            this.topRight = topRight;
            this.bottomRight = bottomRight;
            this.bottomLeft = bottomLeft;
        }

        /**
         * Uses exact float equality, so radii such as 4 and 4.0001 count as non-uniform.
         */
        private boolean isUniform() {
            return topLeft == topRight && topRight == bottomRight && bottomRight == bottomLeft;
        }

        /**
         * Returns eight values, an x,y pair per corner in the order top-left, top-right,
         * bottom-right, bottom-left, which is the layout Path.addRoundRect expects. Each corner is
         * circular.
         */
        private float[] toDrawableRadii() {
            return new float[]{topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft};
        }
    }
}
