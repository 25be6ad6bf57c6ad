/*
 * Builds a web-page element from a JSON node. A StyledFrameLayout paints the style's fill, shadow
 * and stroke and clips its content to rounded corners, while an inner FrameLayout hosts a WebView
 * configured from the "webFrame" object. Fit is recomputed whenever the host's bounds change and
 * three times after each page finishes loading (at once, after 150 ms and after 500 ms). Each fit
 * resizes the WebView to a content size, scales it from its top-left corner and centres it with
 * margins. A per-element FitState remembers the last transform applied, so repeated calls with the
 * same numbers do nothing. Teardown of the WebView is handed to the caller through the cleanups
 * list.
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
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class WebFrameNodeFactory {

    private WebFrameNodeFactory() {
    }

    static View create(
            Context context,
            JSONObject node,
            List<Runnable> cleanups
    ) {
        JSONObject webFrame = node.optJSONObject("webFrame");
        JSONObject style = node.optJSONObject("style");
        StyledFrameLayout wrapper = new StyledFrameLayout(context);
        wrapper.setStyle(style);

        // This separate host is the box the fit math measures against; the wrapper lays it out
        // inside its own padding.
        FrameLayout contentHost = new FrameLayout(context);
        wrapper.addView(
                contentHost,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );

        WebView webView = new WebView(context);
        webView.setBackgroundColor(Color.TRANSPARENT);
        contentHost.addView(
                webView,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );

        WebSettings settings = webView.getSettings();
        // Scripts and popups stay off unless the node sets "allowScripts" or "allowPopups" to
        // true. A missing webFrame object also leaves them off.
        settings.setJavaScriptEnabled(webFrame != null && webFrame.optBoolean("allowScripts", false));
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(webFrame != null && webFrame.optBoolean("allowPopups", false));
        settings.setJavaScriptCanOpenWindowsAutomatically(webFrame != null && webFrame.optBoolean("allowPopups", false));
        settings.setLoadsImagesAutomatically(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Wide viewport plus overview mode makes the page lay out at its own viewport width and
        // zoom out to the view. The fit logic then scales the whole view on top of that.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        String fitMode = webFrame == null ? "fill" : webFrame.optString("fit", "fill");
        FitState fitState = new FitState();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The page's content height can keep changing after load as late resources arrive.
                // Re-running the fit at 0, 150 and 500 ms picks up the later height, and FitState
                // turns runs with unchanged results into no-ops.
                contentHost.post(() -> applyWebFrameFit(contentHost, webView, webFrame, fitMode, fitState));
                contentHost.postDelayed(() -> applyWebFrameFit(contentHost, webView, webFrame, fitMode, fitState), 150L);
                contentHost.postDelayed(() -> applyWebFrameFit(contentHost, webView, webFrame, fitMode, fitState), 500L);
            }
        });

        contentHost.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Re-layouts with identical bounds are ignored. Resizing the WebView child inside
            // applyWebViewTransform does not move the host, so it does not loop back into this
            // listener.
            if (left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom) {
                return;
            }
            applyWebFrameFit(contentHost, webView, webFrame, fitMode, fitState);
        });

        if (webFrame != null) {
            String url = webFrame.optString("url", "");
            if (!url.trim().isEmpty()) {
                // The load is deferred to the WebView's message queue, so it runs after create has
                // returned. A missing or blank "url" loads nothing.
                webView.post(() -> webView.loadUrl(url));
            }
        }

        // The caller owns the cleanups list and must run it when the element is discarded.
        // Navigating to about:blank before destroy stops the page's scripts and media.
        cleanups.add(() -> {
            webView.stopLoading();
            webView.loadUrl("about:blank");
            webView.destroy();
        });
        return wrapper;
    }

    /**
     * Computes how the WebView sits inside the host. "fill" (also the default when the mode is
     * null) makes it exactly the host size at scale 1. "cover" uses the larger of the two axis
     * scales, and any other mode uses the smaller. Example: host 1000x500 with content 1000x1000
     * gives scaleX 1 and scaleY 0.5. Contain uses scale 0.5 with leftMargin
     * round((1000-500)/2)=250 and topMargin 0. Cover uses scale 1 with topMargin -250, cropping
     * the overflow.
     */
    private static void applyWebFrameFit(
            FrameLayout contentHost,
            WebView webView,
            JSONObject webFrame,
            String fitMode,
            FitState fitState
    ) {
        if (contentHost == null || webView == null) {
            return;
        }
        int hostWidth = contentHost.getWidth();
        int hostHeight = contentHost.getHeight();
        // Before the first layout the host has no size; the fit is skipped and a later layout
        // change or post retries it.
        if (hostWidth <= 0 || hostHeight <= 0) {
            return;
        }

        String normalizedMode = fitMode == null ? "fill" : fitMode.trim().toLowerCase(Locale.ROOT);
        if ("fill".equals(normalizedMode)) {
            applyWebViewTransform(webView, fitState, hostWidth, hostHeight, 0, 0, 1f, 1f);
            return;
        }

        int contentWidth = resolveWebContentWidth(webView, webFrame, hostWidth);
        int contentHeight = resolveWebContentHeight(webView, webFrame, hostHeight);
        // If either content dimension cannot be resolved, both fall back to the host size, which
        // yields scale 1.
        if (contentWidth <= 0 || contentHeight <= 0) {
            contentWidth = hostWidth;
            contentHeight = hostHeight;
        }

        float scaleX = hostWidth / (float) contentWidth;
        float scaleY = hostHeight / (float) contentHeight;
        float scale = "cover".equals(normalizedMode)
                ? Math.max(scaleX, scaleY)
                : Math.min(scaleX, scaleY);
        if (!Float.isFinite(scale) || scale <= 0f) {
            scale = 1f;
        }

        // Margins centre the scaled content, which is why the WebView's pivot must stay at 0,0. A
        // centre pivot would shift the scaled view away from these margins.
        int leftMargin = Math.round((hostWidth - contentWidth * scale) / 2f);
        int topMargin = Math.round((hostHeight - contentHeight * scale) / 2f);
        applyWebViewTransform(webView, fitState, contentWidth, contentHeight, leftMargin, topMargin, scale, scale);
    }

    /**
     * The WebView is added with FrameLayout params, so the existing object is normally reused and
     * mutated in place.
     */
    private static FrameLayout.LayoutParams ensureWebViewLayoutParams(WebView webView) {
        ViewGroup.LayoutParams existing = webView.getLayoutParams();
        if (existing instanceof FrameLayout.LayoutParams) {
            return (FrameLayout.LayoutParams) existing;
        }
        return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
    }

    private static void applyWebViewTransform(
            WebView webView,
            FitState fitState,
            int width,
            int height,
            int leftMargin,
            int topMargin,
            float scaleX,
            float scaleY
    ) {
        float safeScaleX = sanitizeScale(scaleX);
        float safeScaleY = sanitizeScale(scaleY);
        // Identical geometry to the last call returns before touching layout params or scale, so
        // no extra layout pass is triggered.
        if (fitState != null && fitState.matches(width, height, leftMargin, topMargin, safeScaleX, safeScaleY)) {
            return;
        }

        FrameLayout.LayoutParams params = ensureWebViewLayoutParams(webView);
        boolean layoutParamsChanged = params.width != width
                || params.height != height
                || params.leftMargin != leftMargin
                || params.topMargin != topMargin;
        // setLayoutParams requests a new layout, so it is only called when a size or margin
        // actually differs.
        if (layoutParamsChanged) {
            params.width = width;
            params.height = height;
            params.leftMargin = leftMargin;
            params.topMargin = topMargin;
            webView.setLayoutParams(params);
        }

        // The 0.001 tolerance matches the one in FitState.matches and avoids reapplying a scale
        // that only differs by float rounding.
        if (Math.abs(webView.getScaleX() - safeScaleX) > 0.001f) {
            webView.setScaleX(safeScaleX);
        }
        if (Math.abs(webView.getScaleY() - safeScaleY) > 0.001f) {
            webView.setScaleY(safeScaleY);
        }
        webView.setPivotX(0f);
        webView.setPivotY(0f);
        if (fitState != null) {
            fitState.update(width, height, leftMargin, topMargin, safeScaleX, safeScaleY);
        }
    }

    /**
     * Width comes only from the first positive value among "contentWidth", "viewportWidth",
     * "designWidth" and "width", otherwise the host width. So a page with no declared width is
     * scaled to exactly the host's width.
     */
    private static int resolveWebContentWidth(WebView webView, JSONObject webFrame, int fallbackWidth) {
        int explicitWidth = optPositiveInt(webFrame, "contentWidth", "viewportWidth", "designWidth", "width");
        if (explicitWidth > 0) {
            return explicitWidth;
        }
        return fallbackWidth;
    }

    private static int resolveWebContentHeight(WebView webView, JSONObject webFrame, int fallbackHeight) {
        int explicitHeight = optPositiveInt(webFrame, "contentHeight", "viewportHeight", "designHeight", "height");
        if (explicitHeight > 0) {
            return explicitHeight;
        }

        // getContentHeight is in CSS pixels. Multiplying by display density converts it to view
        // pixels; for example, 800 CSS px at density 1.5 gives 1200 px.
        int contentHeightCss = webView.getContentHeight();
        if (contentHeightCss > 0) {
            float density = webView.getResources().getDisplayMetrics().density;
            return Math.max(1, Math.round(contentHeightCss * density));
        }
        return fallbackHeight;
    }

    /**
     * Returns the first key whose value is positive, in argument order. Zero, negative or absent
     * values are skipped, and 0 means none was found.
     */
    private static int optPositiveInt(JSONObject webFrame, String... keys) {
        if (webFrame == null || keys == null) {
            return 0;
        }
        for (String key : keys) {
            int value = webFrame.optInt(key, 0);
            if (value > 0) {
                return value;
            }
        }
        return 0;
    }

    /**
     * NaN, infinity, zero and negatives become 1, so a bad division result never collapses or
     * flips the view.
     */
    private static float sanitizeScale(float value) {
        if (!Float.isFinite(value) || value <= 0f) {
            return 1f;
        }
        return value;
    }

    /**
     * Paints the element's own background and clips its content. onDraw fills, shadows and strokes
     * the rounded rect, then dispatchDraw reuses that same rect to clip the child. onLayout
     * stretches only the first child across the padded area, ignoring its layout params.
     */
    private static final class StyledFrameLayout extends FrameLayout {
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final Path clipPath = new Path();
        private JSONObject style;
        /**
         * Default fill when the style is absent or has no "fill" key is a near-black solid colour.
         */
        private String fillValue = "#111111";
        private int strokeColor = Color.TRANSPARENT;
        private float strokeWidth = 0f;
        private WidgetStyleSupport.CornerRadii cornerRadii = WidgetStyleSupport.CornerRadii.NONE;

        private StyledFrameLayout(Context context) {
            super(context);
            // Without this, onDraw would be skipped for a ViewGroup, leaving rect unset and the
            // clip in dispatchDraw empty.
            setWillNotDraw(false);
            strokePaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStyle(Paint.Style.FILL);
            shadowPaint.setStyle(Paint.Style.FILL);
        }

        private void setStyle(JSONObject style) {
            this.style = style;
            fillValue = style == null ? "#111111" : style.optString("fill", "#111111");
            strokeColor = WidgetStyleSupport.resolveColor(
                    style == null ? "transparent" : style.optString("stroke", "transparent"),
                    Color.TRANSPARENT
            );
            strokeWidth = (float) (style == null ? 0d : style.optDouble("strokeWidth", 0d));
            WidgetStyleSupport.CornerRadii parsedRadii = style == null ? null : WidgetStyleSupport.parseCornerRadii(style.opt("radius"));
            cornerRadii = parsedRadii == null ? WidgetStyleSupport.CornerRadii.NONE : parsedRadii;
            // The layer type is chosen from the style by WidgetStyleSupport before the new values
            // are drawn.
            WidgetStyleSupport.applyLayerTypeForStyle(this, style);
            setAlpha((float) (style == null ? 1d : style.optDouble("opacity", 1d)));
            invalidate();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            if (getChildCount() <= 0) {
                return;
            }
            View child = getChildAt(0);
            int contentLeft = getPaddingLeft();
            int contentTop = getPaddingTop();
            int contentRight = getWidth() - getPaddingRight();
            int contentBottom = getHeight() - getPaddingBottom();
            child.layout(contentLeft, contentTop, contentRight, contentBottom);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // draw() runs onDraw before dispatchDraw, so rect already holds this frame's bounds
            // when the clip path is built here.
            int checkpoint = canvas.save();
            if (hasRoundedCorners()) {
                clipPath.reset();
                clipPath.addRoundRect(rect, cornerRadii.toDrawableRadii(), Path.Direction.CW);
                canvas.clipPath(clipPath);
            }
            super.dispatchDraw(canvas);
            canvas.restoreToCount(checkpoint);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // The rect is inset by half the stroke width so a stroke centred on its edge stays
            // inside the view. For example, a stroke width of 4 on a 200 px wide view gives a rect
            // from 2 to 198, and the stroke covers 0 to 200.
            rect.set(
                    getPaddingLeft() + (strokeWidth / 2f),
                    getPaddingTop() + (strokeWidth / 2f),
                    getWidth() - getPaddingRight() - (strokeWidth / 2f),
                    getHeight() - getPaddingBottom() - (strokeWidth / 2f)
            );

            // A gradient fill string yields a shader. Otherwise the shader is cleared to null and
            // the string is resolved as a solid colour, falling back to transparent.
            Shader shader = GradientShaderFactory.buildShader(fillValue, getWidth(), getHeight());
            fillPaint.setShader(shader);
            if (shader == null) {
                fillPaint.setColor(WidgetStyleSupport.resolveColor(fillValue, Color.TRANSPARENT));
            }

            JSONObject shadow = style == null ? null : style.optJSONObject("shadow");
            // The shadow is drawn before the fill, so the fill covers the part that overlaps it.
            // It only appears when the shadow object has "enabled" set to true.
            if (shadow != null && shadow.optBoolean("enabled", false)) {
                drawShadow(canvas, shadow);
            }

            if (hasRoundedCorners()) {
                clipPath.reset();
                clipPath.addRoundRect(rect, cornerRadii.toDrawableRadii(), Path.Direction.CW);
                canvas.drawPath(clipPath, fillPaint);
            } else {
                canvas.drawRect(rect, fillPaint);
            }

            if (strokeWidth > 0f && strokeColor != Color.TRANSPARENT) {
                strokePaint.setColor(strokeColor);
                strokePaint.setStrokeWidth(strokeWidth);
                if (hasRoundedCorners()) {
                    clipPath.reset();
                    clipPath.addRoundRect(rect, cornerRadii.toDrawableRadii(), Path.Direction.CW);
                    canvas.drawPath(clipPath, strokePaint);
                } else {
                    canvas.drawRect(rect, strokePaint);
                }
            }
        }

        private void drawShadow(Canvas canvas, JSONObject shadow) {
            float blur = Math.max(0f, (float) shadow.optDouble("blur", 0d));
            float offsetX = (float) shadow.optDouble("x", 0d);
            float offsetY = (float) shadow.optDouble("y", 0d);
            int color = WidgetStyleSupport.resolveColor(shadow.optString("color", "rgba(0,0,0,0.35)"), Color.BLACK);
            // A fully transparent shadow colour draws nothing, so the blur filter is never set up
            // for it.
            if (Color.alpha(color) == 0) {
                return;
            }

            shadowPaint.setColor(color);
            shadowPaint.setMaskFilter(blur > 0f
                    ? new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL)
                    : null);

            // The shadow reuses the body's shape and radii, offset by x and y; any blur spreads it
            // beyond that outline.
            RectF shadowRect = new RectF(rect);
            shadowRect.offset(offsetX, offsetY);
            if (hasRoundedCorners()) {
                Path shadowPath = new Path();
                shadowPath.addRoundRect(shadowRect, cornerRadii.toDrawableRadii(), Path.Direction.CW);
                canvas.drawPath(shadowPath, shadowPaint);
            } else {
                canvas.drawRect(shadowRect, shadowPaint);
            }

            // The blur filter is cleared so the paint starts each shadow draw with no filter left
            // from the last one.
            shadowPaint.setMaskFilter(null);
        }

        /**
         * Any single positive corner switches the fill, stroke, shadow and clip to the rounded
         * path.
         */
        private boolean hasRoundedCorners() {
            return cornerRadii.topLeft > 0f
                    || cornerRadii.topRight > 0f
                    || cornerRadii.bottomRight > 0f
                    || cornerRadii.bottomLeft > 0f;
        }
    }

    /**
     * Holds the last geometry applied to one WebView. The sentinel values make the first matches
     * call fail: MIN_VALUE never equals a real size, and any comparison with NaN is false.
     */
    private static final class FitState {
        private int width = Integer.MIN_VALUE;
        private int height = Integer.MIN_VALUE;
        private int leftMargin = Integer.MIN_VALUE;
        private int topMargin = Integer.MIN_VALUE;
        private float scaleX = Float.NaN;
        private float scaleY = Float.NaN;

        private boolean matches(int width, int height, int leftMargin, int topMargin, float scaleX, float scaleY) {
            return this.width == width
                    && this.height == height
                    && this.leftMargin == leftMargin
                    && this.topMargin == topMargin
                    && Math.abs(this.scaleX - scaleX) < 0.001f
                    && Math.abs(this.scaleY - scaleY) < 0.001f;
        }

        private void update(int width, int height, int leftMargin, int topMargin, float scaleX, float scaleY) {
            this.width = width;
            this.height = height;
            this.leftMargin = leftMargin;
            this.topMargin = topMargin;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
        }
    }
}
