/*
 * Builds the view for an image node: a StyledImageContainer that paints the node's style (shadow,
 * fill, stroke, rounded corners, opacity) around a RoundedClipImageView child that fills it.
 * create applies the style first, then passes the resolver's local URI and the media's URL fields,
 * in that order, to firstNonEmpty and hands the chosen source to the remote loader with the frame
 * size as target. When media or a source is absent, or loading fails, the image is cleared and
 * shown black; a successful load clears that black background. The container draws its decorations
 * in onDraw and clips the image to the same content rect in dispatchDraw.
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
import android.graphics.drawable.Animatable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.json.JSONObject;

import uz.smartscreen.tv.view.RoundedClipImageView;

final class ImageNodeFactory {

    private ImageNodeFactory() {
    }

    /**
     * Returns the container, never the bare image; the image child is added before the media
     * check, so even a node without media shows a black box inside the container's shape.
     */
    static View create(
            Context context,
            JSONObject node,
            RemoteImageLoader remoteImageLoader,
            DesignAssetResolver assetResolver
    ) {
        JSONObject media = node.optJSONObject("media");
        JSONObject style = node.optJSONObject("style");
        StyledImageContainer container = new StyledImageContainer(context);
        container.applyStyle(style);

        RoundedClipImageView image = new RoundedClipImageView(context);
        // Scale type comes from media.fit, defaulting to "contain" both when the key is missing
        // and when there is no media object at all.
        image.setScaleType(WidgetStyleSupport.resolveImageScaleType(media == null ? "contain" : media.optString("fit", "contain")));
        // The image gets the same radii as the container so its own corners match the clip drawn
        // in dispatchDraw; with no style or no parsable radius it is reset to square corners.
        applyCornerRadii(image, style);

        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        imageParams.gravity = Gravity.CENTER;
        container.addView(image, imageParams);

        if (media == null) {
            applyBlackImageFallback(image);
            return container;
        }

        // Frame width and height, each at least 1, passed to the loader as the target size.
        int[] targetSize = resolveImageTargetSize(node);
        // A locally cached asset takes precedence over remote URLs.
        String resolvedImageSource = assetResolver == null
                ? null
                : assetResolver.resolveLocalUri(WidgetStyleSupport.firstNonEmpty(
                media.optString("fileId", null),
                node.optString("fileId", null)
        ));
        // Candidates in priority order: the resolved local asset, then remoteUrl, thumbUrl, url
        // and src; for the asset, the media's fileId is looked up before the node's own fileId.
        String remoteSource = WidgetStyleSupport.firstNonEmpty(
                resolvedImageSource,
                media.optString("remoteUrl", null),
                media.optString("thumbUrl", null),
                media.optString("url", null),
                media.optString("src", null)
        );
        // A whitespace-only source also takes the black fallback instead of reaching the loader.
        if (remoteSource == null || remoteSource.trim().isEmpty()) {
            applyBlackImageFallback(image);
        } else {
            remoteImageLoader.loadInto(remoteSource, image, targetSize[0], targetSize[1], new RemoteImageLoader.LoadCallback() {
                @Override
                public void onLoaded() {
                    // Removes the black background a fallback may have set, so transparent areas
                    // of the loaded image show the container's fill beneath.
                    image.setBackgroundColor(Color.TRANSPARENT);
                    if (image.getDrawable() instanceof Animatable) {
                        container.hideDefaultOutlineForAnimation();
                    }
                }

                @Override
                public void onFailed() {
                    applyBlackImageFallback(image);
                }
            });
        }
        return container;
    }

    /**
     * Reads frame.w and frame.h; a missing frame or key gives 0, which Math.max lifts to 1, so a
     * node without a frame yields {1, 1} and a frame of 320 by -4 yields {320, 1}.
     */
    private static int[] resolveImageTargetSize(JSONObject node) {
        JSONObject frame = node == null ? null : node.optJSONObject("frame");
        int width = frame == null ? 0 : frame.optInt("w", 0);
        int height = frame == null ? 0 : frame.optInt("h", 0);
        return new int[]{Math.max(1, width), Math.max(1, height)};
    }

    private static void applyCornerRadii(RoundedClipImageView image, JSONObject style) {
        WidgetStyleSupport.CornerRadii cornerRadii = style == null ? null : WidgetStyleSupport.parseCornerRadii(style.opt("radius"));
        if (cornerRadii == null) {
            image.clearCornerRadii();
            return;
        }
        image.setCornerRadii(
                cornerRadii.topLeft,
                cornerRadii.topRight,
                cornerRadii.bottomRight,
                cornerRadii.bottomLeft
        );
    }

    /**
     * Clearing the drawable first means a stale or partly loaded image never shows over the black
     * fill.
     */
    private static void applyBlackImageFallback(ImageView imageView) {
        imageView.setImageDrawable(null);
        imageView.setBackgroundColor(Color.BLACK);
    }

    /**
     * FrameLayout that paints its decorations under its children: onDraw draws shadow, fill and
     * stroke, then dispatchDraw clips the image to the same content rect. All geometry comes from
     * rect, recomputed from size, padding and stroke width on each pass.
     */
    private static final class StyledImageContainer extends FrameLayout {
        /**
         * Stroke colour that hideDefaultOutlineForAnimation treats as the default outline; only a
         * stroke of width exactly 1 in exactly this colour is removed.
         */
        private static final int DEFAULT_OUTLINE_COLOR = 0x33000000;
        private final Paint fillPaint;
        private final Paint strokePaint;
        private final Paint shadowPaint;
        private final Path clipPath;
        private final RectF rect;
        /**
         * Kept so drawShadow can read the shadow object at draw time; the other style fields are
         * parsed once in applyStyle.
         */
        private JSONObject style;
        private String fillValue;
        private WidgetStyleSupport.CornerRadii cornerRadii;
        private int strokeColor;
        private float strokeWidth;

        StyledImageContainer(Context context) {
            super(context);
            this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.clipPath = new Path();
            this.rect = new RectF();
            this.fillValue = "transparent";
            this.cornerRadii = WidgetStyleSupport.CornerRadii.NONE;
            this.strokeColor = Color.TRANSPARENT;
            this.strokeWidth = 0f;

            // Without setWillNotDraw(false) a ViewGroup skips onDraw, and the shadow, fill and
            // stroke would never appear.
            setWillNotDraw(false);
            setClipChildren(false);
            setClipToPadding(false);
            fillPaint.setStyle(Paint.Style.FILL);
            strokePaint.setStyle(Paint.Style.STROKE);
            shadowPaint.setStyle(Paint.Style.FILL);
        }

        void applyStyle(JSONObject style) {
            this.style = style;
            fillValue = style == null ? "transparent" : style.optString("fill", "transparent");
            cornerRadii = style == null ? WidgetStyleSupport.CornerRadii.NONE : WidgetStyleSupport.parseCornerRadii(style.opt("radius"));
            // A null result for an absent or unreadable radius becomes NONE, so hasRoundedCorners
            // and the draw methods need no null checks.
            if (cornerRadii == null) {
                cornerRadii = WidgetStyleSupport.CornerRadii.NONE;
            }

            String stroke = style == null ? null : style.optString("stroke", null);
            strokeWidth = style == null ? 0f : (float) style.optDouble("strokeWidth", 0d);
            // The stroke stays transparent unless both a non-blank colour and a positive width are
            // given, and drawStroke then draws nothing; a width given without a colour still
            // insets rect.
            strokeColor = stroke == null || stroke.trim().isEmpty() || strokeWidth <= 0f
                    ? Color.TRANSPARENT
                    : WidgetStyleSupport.resolveColor(stroke, Color.TRANSPARENT);
            // Opacity is set on the whole container, so it fades the image child together with the
            // fill and stroke.
            setAlpha(style == null ? 1f : (float) style.optDouble("opacity", 1d));
            // A software layer is used only when a shadow is enabled, so the BlurMaskFilter in
            // drawShadow can take effect; other containers use no layer.
            setLayerType(WidgetStyleSupport.isShadowEnabled(style) ? View.LAYER_TYPE_SOFTWARE : View.LAYER_TYPE_NONE, null);
            invalidate();
        }

        // Animated images drop the default 1px outline so it doesn't frame the animation.
        private void hideDefaultOutlineForAnimation() {
            if (strokeWidth == 1f && strokeColor == DEFAULT_OUTLINE_COLOR) {
                strokeWidth = 0f;
                invalidate();
            }
        }

        /**
         * Children are clipped to rect, rounded when any radius is positive, so the image's edges
         * follow the container's corners and stay half a stroke width inside the view edge. A
         * zero-size view skips clipping because rect would be empty or inverted.
         */
        @Override
        protected void dispatchDraw(Canvas canvas) {
            if (getWidth() <= 0 || getHeight() <= 0) {
                super.dispatchDraw(canvas);
                return;
            }
            updateContentRect();
            // save and restoreToCount limit the clip to the children, leaving the canvas unchanged
            // for anything drawn later.
            int saveCount = canvas.save();
            if (hasRoundedCorners()) {
                clipPath.reset();
                clipPath.addRoundRect(rect, cornerRadii.toDrawableRadii(), Path.Direction.CW);
                canvas.clipPath(clipPath);
            } else {
                canvas.clipRect(rect);
            }
            super.dispatchDraw(canvas);
            canvas.restoreToCount(saveCount);
        }

        /**
         * Runs before dispatchDraw, so shadow, fill and stroke lie under the image; drawing in
         * that order lets the fill cover the shadow's inner area and keeps the stroke above both.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (getWidth() <= 0 || getHeight() <= 0) {
                return;
            }

            updateContentRect();

            // Padding or a wide stroke can invert rect; e.g. width 6 with padding 2 on each side
            // and a 4px stroke gives left 2+2=4 and right 6-2-2=2, so nothing is drawn.
            if (rect.width() <= 0f || rect.height() <= 0f) {
                return;
            }

            drawShadow(canvas);
            drawBackground(canvas);
            drawStroke(canvas);
        }

        /**
         * Insets by half the stroke width because a stroke is centred on its path; with a 4px
         * stroke and a 100px wide view without padding, rect runs from 2 to 98 and the stroke's
         * outer edge lands on 0 and 100.
         */
        private void updateContentRect() {
            float inset = strokeWidth > 0f ? strokeWidth / 2f : 0f;
            rect.set(
                    getPaddingLeft() + inset,
                    getPaddingTop() + inset,
                    getWidth() - getPaddingRight() - inset,
                    getHeight() - getPaddingBottom() - inset
            );
        }

        /**
         * Draws a copy of the content shape offset by the shadow's x and y, blurred by blur with
         * negative values clamped to 0. Nothing is drawn unless shadow.enabled is true and the
         * resolved colour has non-zero alpha.
         */
        private void drawShadow(Canvas canvas) {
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

            shadowPaint.setColor(shadowColor);
            shadowPaint.setMaskFilter(blur > 0f
                    ? new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL)
                    : null);

            RectF shadowRect = new RectF(rect);
            shadowRect.offset(shadowX, shadowY);

            if (hasRoundedCorners()) {
                Path shadowPath = new Path();
                shadowPath.addRoundRect(shadowRect, cornerRadii.toDrawableRadii(), Path.Direction.CW);
                canvas.drawPath(shadowPath, shadowPaint);
            } else {
                canvas.drawRect(shadowRect, shadowPaint);
            }

            // Clears the filter so shadowPaint keeps no blur between frames; it is set afresh on
            // each call.
            shadowPaint.setMaskFilter(null);
        }

        /**
         * The fill is a shader when GradientShaderFactory returns one for fillValue at rect's
         * rounded size (at least 1 by 1), otherwise a solid colour defaulting to transparent.
         * Setting the shader first also clears a shader left from an earlier frame.
         */
        private void drawBackground(Canvas canvas) {
            Shader shader = GradientShaderFactory.buildShader(
                    fillValue,
                    Math.max(1, Math.round(rect.width())),
                    Math.max(1, Math.round(rect.height()))
            );
            fillPaint.setShader(shader);
            if (shader == null) {
                fillPaint.setColor(WidgetStyleSupport.resolveColor(fillValue, Color.TRANSPARENT));
            }

            if (hasRoundedCorners()) {
                Path path = new Path();
                path.addRoundRect(rect, cornerRadii.toDrawableRadii(), Path.Direction.CW);
                canvas.drawPath(path, fillPaint);
            } else {
                canvas.drawRect(rect, fillPaint);
            }
        }

        /**
         * Skipped when there is no width or the colour is fully transparent, which covers both a
         * missing stroke and a removed animation outline.
         */
        private void drawStroke(Canvas canvas) {
            if (strokeWidth <= 0f || Color.alpha(strokeColor) == 0) {
                return;
            }

            strokePaint.setColor(strokeColor);
            strokePaint.setStrokeWidth(strokeWidth);
            if (hasRoundedCorners()) {
                Path path = new Path();
                path.addRoundRect(rect, cornerRadii.toDrawableRadii(), Path.Direction.CW);
                canvas.drawPath(path, strokePaint);
            } else {
                canvas.drawRect(rect, strokePaint);
            }
        }

        /**
         * True when any corner radius is positive; with all radii at zero the plain clipRect and
         * drawRect calls are used instead of paths.
         */
        private boolean hasRoundedCorners() {
            return cornerRadii.topLeft > 0f
                    || cornerRadii.topRight > 0f
                    || cornerRadii.bottomRight > 0f
                    || cornerRadii.bottomLeft > 0f;
        }
    }
}
