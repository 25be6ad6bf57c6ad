/*
 * Builds a single-line text view from a JSON design node and scrolls its text sideways across a
 * clipped area. The create method reads the text style, content, speed and direction, and
 * registers the view's stop so the caller can halt it. Inside the view, a frame callback started
 * on attach moves offsetX by speed times elapsed time and wraps it at the clip edges. The draw
 * step clips to the content area and paints an optional shadow pass and then the text. Size
 * changes, content changes and later setPadding calls recompute the text's width and baseline, and
 * most of them also reset the scroll start.
 */
package uz.smartscreen.tv.design;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

import org.json.JSONObject;

final class MarqueeNodeFactory {
    private MarqueeNodeFactory() {}

    static View create(
            Context context,
            JSONObject node,
            List<Runnable> cleanups,
            DesignAssetResolver assetResolver
    ) {
        JSONObject text = node.optJSONObject("text");
        JSONObject marquee = node.optJSONObject("marquee");
        final MarqueeNodeView view = new MarqueeNodeView(context);
        // Style goes first because setContent measures the text with textPaint, so the width and
        // baseline use the final font size and letter spacing.
        view.applyTextStyle(text, node.optJSONObject("style"), assetResolver);

        // Static content comes from the marquee object. In "variable" mode it is replaced by the
        // content config's "content" or "Content" field, falling back to "n/a" when both are
        // empty.
        String content = marquee == null ? "" : marquee.optString("content", "");
        JSONObject contentConfig = VariableTextBinding.getContentConfig(node);
        String mode = VariableTextBinding.getContentMode(contentConfig);
        if ("variable".equalsIgnoreCase(mode)) {
            content = WidgetStyleSupport.firstNonEmpty(
                    contentConfig.optString("content", null),
                    contentConfig.optString("Content", null),
                    "n/a"
            );
        }
        // The binding label compares object identity, so it reports "marquee" only when the
        // content config is the same JSONObject as the marquee block.
        Log.d("MarqueeNodeFactory", "create id=" + node.optString("id", "")
                + ", binding=" + (contentConfig == marquee ? "marquee" : "text")
                + ", contentMode=" + mode
                + ", contentLength=" + content.length()
                + ", marqueeFields=" + (marquee == null ? "none" : marquee.names()));
        view.setContent(content);
        // Defaults to 120 px/s when absent; the setter then clamps any value below 1, including
        // zero or negative speeds, up to 1.
        view.setSpeedPxPerSecond(marquee == null ? 120f : (float) marquee.optDouble("speed", 120.0));
        view.setDirection(marquee == null ? "left" : marquee.optString("direction", "left"));

        // The view's frame callback keeps re-posting itself while attached, so the owner runs this
        // cleanup to cancel it.
        cleanups.add(view::stop);
        return view;
    }

    /**
     * True only for a marquee view whose normalized text actually changed; other view types and
     * identical text return false.
     */
    static boolean updateContent(View view, String content) {
        return view instanceof MarqueeNodeView
                && ((MarqueeNodeView) view).setContent(content);
    }

    private static final class MarqueeNodeView extends FrameLayout {
        private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint shadowPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final Rect textBounds = new Rect();

        private String content = "";
        private float speedPxPerSecond = 120f;
        private float offsetX;
        private float contentWidth;
        private float textBaseline;
        private float contentPaddingX;
        private float contentPaddingY;
        private String direction = "left";
        private int shadowColor;
        private float shadowBlur;
        private float shadowDx;
        private float shadowDy;
        private int shadowInsetLeft;
        private int shadowInsetTop;
        private int shadowInsetRight;
        private int shadowInsetBottom;
        private Drawable backgroundDrawable;
        private boolean styleApplied;
        private long lastFrameTimeNanos;

        /**
         * Frame loop: the first run after a reset only records the time. Later runs advance the
         * offset, and the text wraps once it has fully left the clip area. Example for "left":
         * clipLeft 10, clipRight 410, text width 300, speed 120 and a 16 ms frame move the text
         * 1.92 px; when offsetX reaches -290 or less it jumps to 410.
         */
        private final Runnable ticker = new Runnable() {
            @Override
            public void run() {
                // Returning without re-posting ends the loop after detach; onAttachedToWindow
                // starts a new one.
                if (!isAttachedToWindow()) {
                    return;
                }

                long now = System.nanoTime();
                if (lastFrameTimeNanos != 0L) {
                    float dt = (now - lastFrameTimeNanos) / 1_000_000_000f;
                    float delta = speedPxPerSecond * dt;
                    int clipLeft = getClipLeft();
                    int clipRight = getClipRight();
                    // Clamped to at least 1 so a clip area collapsed by large insets or padding
                    // still yields a valid wrap position.
                    float viewportWidth = Math.max(1f, clipRight - clipLeft);
                    if ("right".equalsIgnoreCase(direction)) {
                        offsetX += delta;
                        if (offsetX >= clipLeft + viewportWidth) {
                            offsetX = clipLeft - getContentRenderWidth();
                        }
                    } else {
                        offsetX -= delta;
                        if (offsetX <= clipLeft - getContentRenderWidth()) {
                            offsetX = clipLeft + viewportWidth;
                        }
                    }
                    invalidate();
                }

                lastFrameTimeNanos = now;
                // Re-posting itself makes the loop run on every animation frame until
                // removeCallbacks in stop.
                postOnAnimation(this);
            }
        };

        private MarqueeNodeView(Context context) {
            super(context);
            setClipChildren(true);
            setClipToPadding(true);
            // FrameLayout skips onDraw by default; without this the text and background would
            // never be painted.
            setWillNotDraw(false);
            textPaint.setSubpixelText(true);
            textPaint.setDither(true);
            shadowPaint.setSubpixelText(true);
            shadowPaint.setDither(true);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Uses the spec sizes whatever the measure mode is, so the view fills what the parent
            // offers; the suggested minimum is used only when a size is zero.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            if (width <= 0) {
                width = getSuggestedMinimumWidth();
            }
            if (height <= 0) {
                height = getSuggestedMinimumHeight();
            }
            setMeasuredDimension(Math.max(0, width), Math.max(0, height));
        }

        private void applyTextStyle(JSONObject text, JSONObject style, DesignAssetResolver assetResolver) {
            String color = text == null ? "#FFFFFF" : text.optString("color", "#FFFFFF");
            textPaint.setColor(WidgetStyleSupport.resolveColor(color, Color.WHITE));
            textPaint.setTextSize(text == null ? 16f : (float) text.optDouble("fontSize", 16.0));
            int fontWeight = text == null ? 400 : text.optInt("fontWeight", 400);
            textPaint.setTypeface(DesignElementFactory.resolveTextTypeface(getContext(), text, assetResolver, fontWeight));
            textPaint.setUnderlineText(false);
            textPaint.setStrikeThruText(false);
            textPaint.setLetterSpacing(WidgetStyleSupport.letterSpacingEm(text, textPaint.getTextSize()));

            // Copied after the font, size, typeface and spacing are set so shadow glyphs line up
            // with the text; color and blur are overridden below.
            shadowPaint.set(textPaint);

            // Text padding shrinks the clip area on both sides of each axis; see getClipLeft and
            // the other clip getters.
            contentPaddingX = text == null ? 0f : (float) text.optDouble("paddingX", 0.0);
            contentPaddingY = text == null ? 0f : (float) text.optDouble("paddingY", 0.0);

            if (text != null) {
                String decoration = text.optString("textDecoration", "none");
                if ("underline".equalsIgnoreCase(decoration)) {
                    textPaint.setUnderlineText(true);
                    shadowPaint.setUnderlineText(true);
                } else if ("line-through".equalsIgnoreCase(decoration)) {
                    textPaint.setStrikeThruText(true);
                    shadowPaint.setStrikeThruText(true);
                }
            }

            if (style != null) {
                JSONObject shadow = style.optJSONObject("shadow");
                if (shadow != null && shadow.optBoolean("enabled", false)) {
                    shadowBlur = (float) shadow.optDouble("blur", 0.0);
                    shadowDx = (float) shadow.optDouble("x", 0.0);
                    shadowDy = (float) shadow.optDouble("y", 0.0);
                    shadowColor = WidgetStyleSupport.resolveColor(shadow.optString("color", "rgba(0,0,0,0.35)"), 0xff000000);
                    textPaint.clearShadowLayer();
                    TextPaint shadowFillPaint = shadowPaint;
                    shadowFillPaint.setColor(shadowColor);
                    // Blur applies only with a positive radius; the shadow is drawn as a separate
                    // offset text pass in onDraw, not as a paint shadow layer.
                    shadowFillPaint.setMaskFilter(shadowBlur > 0f ? new BlurMaskFilter(shadowBlur, BlurMaskFilter.Blur.NORMAL) : null);
                } else {
                    shadowColor = 0;
                    shadowBlur = 0f;
                    shadowDx = 0f;
                    shadowDy = 0f;
                    textPaint.clearShadowLayer();
                    shadowPaint.setMaskFilter(null);
                }
            } else {
                shadowColor = 0;
                shadowBlur = 0f;
                shadowDx = 0f;
                shadowDy = 0f;
                shadowPaint.setMaskFilter(null);
            }

            backgroundDrawable = buildBackgroundDrawable(style);
            setAlpha(style == null ? 1f : (float) style.optDouble("opacity", 1.0));
            // The layer type follows the style's shadow setting, switching between a software
            // layer and no layer.
            setLayerType(WidgetStyleSupport.isShadowEnabled(style) ? LAYER_TYPE_SOFTWARE : LAYER_TYPE_NONE, null);
            // From here on, setPadding stores insets instead of changing real view padding.
            styleApplied = true;
        }

        private boolean setContent(String content) {
            // drawText draws a single line, so line breaks become spaces. CRLF is replaced first
            // so it becomes one space, not two.
            String next = content == null ? "" : content.replace("\r\n", " ").replace("\n", " ").replace("\r", " ");
            if (this.content.equals(next)) {
                // Unchanged text skips re-measuring and redrawing. A change keeps the current
                // offset, so the new text continues from where the old one was.
                return false;
            }
            this.content = next;
            rebuildTextLayout();
            invalidate();
            return true;
        }

        private void setSpeedPxPerSecond(float speedPxPerSecond) {
            this.speedPxPerSecond = Math.max(1f, speedPxPerSecond);
        }

        private void setDirection(String direction) {
            this.direction = direction == null ? "left" : direction;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            restartAnimation();
        }

        @Override
        protected void onDetachedFromWindow() {
            // Cancels the callback before the base class finishes detaching.
            stop();
            super.onDetachedFromWindow();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // New bounds move the clip area, so the baseline is re-centered and scrolling starts
            // again from the entry edge.
            rebuildTextLayout();
            resetOffset();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The background is still drawn when there is no text to show.
            if (content.isEmpty() || contentWidth <= 0f) {
                drawContainerBackground(canvas);
                return;
            }
            drawContainerBackground(canvas);
            // Clipping to the content area keeps text that is sliding in or out from painting over
            // the padding and insets; restoreToCount undoes it.
            int save = canvas.save();
            canvas.clipRect(
                    getClipLeft(),
                    getClipTop(),
                    getClipRight(),
                    getClipBottom()
            );
            // The shadow pass goes first so the main text is drawn on top of it.
            if (shadowColor != 0) {
                canvas.drawText(content, offsetX + shadowDx, textBaseline + shadowDy, shadowPaint);
            }
            canvas.drawText(content, offsetX, textBaseline, textPaint);
            canvas.restoreToCount(save);
        }

        private void rebuildTextLayout() {
            contentWidth = textPaint.measureText(content);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            if (content.isEmpty() || contentWidth <= 0f) {
                textBaseline = 0f;
                return;
            }
            textPaint.getTextBounds(content, 0, content.length(), textBounds);
            int clipHeight = Math.max(0, getClipBottom() - getClipTop());
            // Vertically center the text inside the clip area
            textBaseline = getClipTop() + (clipHeight / 2f) - ((metrics.ascent + metrics.descent) / 2f);
        }

        private void resetOffset() {
            int clipLeft = getClipLeft();
            int clipRight = getClipRight();
            float viewportWidth = Math.max(1f, clipRight - clipLeft);
            if ("right".equalsIgnoreCase(direction)) {
                // Scrolling right starts with the text fully left of the clip area; scrolling left
                // starts at the clip's right edge.
                offsetX = clipLeft - getContentRenderWidth();
            } else {
                offsetX = clipLeft + viewportWidth;
            }
        }

        private float getContentRenderWidth() {
            return contentWidth;
        }

        private void restartAnimation() {
            // Stopping first prevents two callbacks being posted at once, and a zero timestamp
            // keeps the first tick from jumping by time spent detached.
            stop();
            rebuildTextLayout();
            resetOffset();
            lastFrameTimeNanos = 0L;
            postOnAnimation(ticker);
        }

        private void stop() {
            removeCallbacks(ticker);
            lastFrameTimeNanos = 0L;
        }

        // Once styled, padding is kept as shadow insets instead of real view padding
        @Override
        public void setPadding(int left, int top, int right, int bottom) {
            if (!styleApplied) {
                super.setPadding(left, top, right, bottom);
                return;
            }
            // Negative values become zero. The insets shrink the container that both the
            // background and the clip area are built from, so the layout and offset are rebuilt.
            shadowInsetLeft = Math.max(0, left);
            shadowInsetTop = Math.max(0, top);
            shadowInsetRight = Math.max(0, right);
            shadowInsetBottom = Math.max(0, bottom);
            rebuildTextLayout();
            resetOffset();
            invalidate();
        }

        private int getClipLeft() {
            // The clip area is the container shrunk by the converted text padding on each side.
            return getContainerLeft() + WidgetStyleSupport.px(contentPaddingX);
        }

        private int getClipTop() {
            return getContainerTop() + WidgetStyleSupport.px(contentPaddingY);
        }

        private int getClipRight() {
            return getContainerRight() - WidgetStyleSupport.px(contentPaddingX);
        }

        private int getClipBottom() {
            return getContainerBottom() - WidgetStyleSupport.px(contentPaddingY);
        }

        private int getContainerLeft() {
            // The container is the view bounds minus the stored insets; all of them are zero until
            // setPadding runs after styling.
            return shadowInsetLeft;
        }

        private int getContainerTop() {
            return shadowInsetTop;
        }

        private int getContainerRight() {
            return getWidth() - shadowInsetRight;
        }

        private int getContainerBottom() {
            return getHeight() - shadowInsetBottom;
        }

        private Drawable buildBackgroundDrawable(JSONObject style) {
            if (style == null) {
                return null;
            }
            String fill = style.optString("fill", null);
            String stroke = style.optString("stroke", null);
            float strokeWidth = (float) style.optDouble("strokeWidth", 0.0);
            WidgetStyleSupport.CornerRadii radii = WidgetStyleSupport.parseCornerRadii(style.opt("radius"));
            boolean hasFill = fill != null && !fill.trim().isEmpty();
            // A stroke counts only with a non-blank color and a positive width. When there is no
            // fill, no stroke and no radius, no background is drawn.
            boolean hasStroke = stroke != null && !stroke.trim().isEmpty() && strokeWidth > 0f;
            if (!hasFill && !hasStroke && radii == null) {
                return null;
            }
            return new WidgetStyleSupport.StyleFillDrawable(
                    hasFill ? fill : "transparent",
                    radii == null ? WidgetStyleSupport.CornerRadii.NONE : radii,
                    hasStroke ? WidgetStyleSupport.resolveColor(stroke, 0) : 0,
                    hasStroke ? strokeWidth : 0f
            );
        }

        private void drawContainerBackground(Canvas canvas) {
            if (backgroundDrawable == null) {
                return;
            }
            // The background covers the whole container, not the clip area, so the text padding
            // lies inside the painted background.
            backgroundDrawable.setBounds(
                    getContainerLeft(),
                    getContainerTop(),
                    getContainerRight(),
                    getContainerBottom()
            );
            backgroundDrawable.draw(canvas);
        }

    }
}
