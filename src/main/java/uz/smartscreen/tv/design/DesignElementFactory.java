/*
 * Turns JSON design nodes into Android views for a screen layout: clocks, dates, scrolling text,
 * images, web frames, video containers, shapes and lines. createView reads the node's "type" and
 * hands a creation context to the element registry, whose builders call back into the
 * package-level create methods here. Shared helpers turn the node's "style" and "text" objects
 * (fill, stroke, radius, opacity, shadow, font) into Paint settings, custom drawables and
 * typefaces. Views with timers, animation or native resources each add a cleanup Runnable to the
 * caller's lifecycleCleanups list, and the caller must run those when the design is torn down.
 * Typefaces are shared across all views through one static LRU cache.
 */
package uz.smartscreen.tv.design;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

import uz.smartscreen.tv.view.RoundedClipFrameLayout;
import uz.smartscreen.tv.view.RoundedClipImageView;

public final class DesignElementFactory {
    private static final String TAG = "DesignElementFactory";
    /**
     * Holds at most 24 typefaces, keyed either by "path|weight|italic" for downloaded font files
     * or by the bundled asset path, so both kinds compete for the same slots.
     */
    private static final LruCache<String, Typeface> FONT_CACHE = new LruCache<>(24);
    /**
     * Built once per process and used for every createView call; it maps a node type string to the
     * builder that constructs that element.
     */
    private static final DesignElementRegistry ELEMENT_REGISTRY = DesignElementRegistry.defaultRegistry();

    private DesignElementFactory() {}

    /**
     * Packs all arguments into one DesignElementCreationContext and lets the registry's builder
     * for the node type produce the view. Cleanups added by that builder land in the caller's
     * list.
     */
    public static View createView(Context context,
                                  JSONObject node,
                                  RemoteImageLoader imageLoader,
                                  List<Runnable> lifecycleCleanups,
                                  String apiBaseUrl,
                                  DesignAssetResolver assetResolver,
                                  Supplier<ZonedDateTime> generatedAtProvider) throws JSONException {
        // A node with no "type" key is resolved with the empty string; what that yields is up to
        // the registry.
        String type = node.optString("type", "");
        return ELEMENT_REGISTRY.resolve(type).build(new DesignElementCreationContext(
                context,
                node,
                imageLoader,
                lifecycleCleanups,
                apiBaseUrl,
                assetResolver,
                generatedAtProvider
        ));
    }

    /**
     * Computes how far an enabled drop shadow reaches past each edge of the node, so the caller
     * can reserve space for it. A missing node, missing style or disabled shadow gives zero on all
     * sides.
     */
    public static NodeOutsets getNodeOutsets(JSONObject node) {
        if (node == null) {
            return NodeOutsets.NONE;
        }
        JSONObject style = node.optJSONObject("style");
        JSONObject shadow = style == null ? null : style.optJSONObject("shadow");
        if (shadow == null || !shadow.optBoolean("enabled", false)) {
            return NodeOutsets.NONE;
        }
        float blur = (float) shadow.optDouble("blur", 0);
        float shadowX = (float) shadow.optDouble("x", 0);
        float shadowY = (float) shadow.optDouble("y", 0);
        // Each side is blur minus the offset toward it, clamped at zero. Example: blur 10, x 4, y
        // -2 gives left 6, top 12, right 14, bottom 8.
        return new NodeOutsets(
                Math.max(0f, blur - shadowX),
                Math.max(0f, blur - shadowY),
                Math.max(0f, blur + shadowX),
                Math.max(0f, blur + shadowY)
        );
    }

    /**
     * Immutable per-side extents in the same units as the shadow's blur and offset values; NONE is
     * shared for the no-shadow case.
     */
    public static final class NodeOutsets {
        public static final NodeOutsets NONE = new NodeOutsets(0f, 0f, 0f, 0f);

        public final float left;
        public final float top;
        public final float right;
        public final float bottom;

        public NodeOutsets(float left, float top, float right, float bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    /**
     * Builds a text view that shows the current time and re-renders it from a main-thread Handler
     * for as long as the view is in use.
     */
    static View createClockView(Context context,
                                JSONObject node,
                                List<Runnable> lifecycleCleanups,
                                DesignAssetResolver assetResolver) {
        AppCompatTextView textView = new AppCompatTextView(context);
        JSONObject text = node.optJSONObject("text");
        JSONObject clock = node.optJSONObject("clock");
        applyTextStyle(textView, text, node.optJSONObject("style"), assetResolver);
        // Without a "clock" object the clock is 24-hour without seconds; with one, format24 still
        // defaults to true and showSeconds to false. Example: format24 false and showSeconds true
        // gives the pattern "hh:mm:ss a".
        boolean format24 = clock == null || clock.optBoolean("format24", true);
        boolean showSeconds = clock != null && clock.optBoolean("showSeconds", false);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(
                format24 ? (showSeconds ? "HH:mm:ss" : "HH:mm") : (showSeconds ? "hh:mm:ss a" : "hh:mm a"),
                Locale.getDefault()
        );
        // A dedicated Handler on the main looper, so the cleanup below can remove every pending
        // message without touching other posts.
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable ticker = new Runnable() {
            @Override
            public void run() {
                // The time is read in the device time zone. Without seconds the text refreshes
                // every 30 s, so a minute change can appear up to 30 s late.
                textView.setText(LocalTime.now().format(formatter));
                handler.postDelayed(this, showSeconds ? 1000 : 30000);
            }
        };
        // Runs once right away so the text is filled before the first delay, then keeps
        // rescheduling itself.
        ticker.run();
        // Without this cleanup the ticker would keep reposting itself and hold the view for the
        // life of the main looper.
        lifecycleCleanups.add(() -> handler.removeCallbacksAndMessages(null));
        return textView;
    }

    /**
     * Builds a text view that shows today's date in a configurable pattern and locale, refreshed
     * by a self-rescheduling main-thread ticker.
     */
    static View createDateView(Context context,
                               JSONObject node,
                               List<Runnable> lifecycleCleanups,
                               DesignAssetResolver assetResolver) {
        AppCompatTextView textView = new AppCompatTextView(context);
        JSONObject text = node.optJSONObject("text");
        JSONObject date = node.optJSONObject("date");
        applyTextStyle(textView, text, node.optJSONObject("style"), assetResolver);
        // The design format uses upper-case "DD" and "YYYY"; in DateTimeFormatter those mean
        // day-of-year and week-based year, so they are turned into "dd" and "yyyy". Example:
        // "DD.MM.YYYY" becomes "dd.MM.yyyy".
        String rawFormat = date == null ? "dd.MM.yyyy" : normalizeDateFormat(date.optString("format", "DD.MM.YYYY"));
        String locale = date == null ? "" : date.optString("locale", "");
        // A blank or missing locale falls back to the device default; anything else is read as a
        // BCP 47 tag, for example "ru" for Russian month names.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(
                rawFormat,
                locale == null || locale.trim().isEmpty() ? Locale.getDefault() : Locale.forLanguageTag(locale)
        );
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable ticker = new Runnable() {
            @Override
            public void run() {
                // The date is taken in the device time zone and rechecked every minute.
                textView.setText(LocalDate.now().format(formatter));
                handler.postDelayed(this, 60_000);
            }
        };
        ticker.run();
        lifecycleCleanups.add(() -> handler.removeCallbacksAndMessages(null));
        return textView;
    }

    /**
     * Builds a single-line scrolling text view from the node's "text", "style" and "marquee"
     * objects; scrolling starts when the view is attached to a window.
     */
    static View createMarqueeView(Context context,
                                  JSONObject node,
                                  List<Runnable> lifecycleCleanups,
                                  DesignAssetResolver assetResolver) {
        JSONObject text = node.optJSONObject("text");
        JSONObject marquee = node.optJSONObject("marquee");
        MarqueeNodeView marqueeView = new MarqueeNodeView(context);
        // Style must come before setContent, because setContent rebuilds the text bitmap with the
        // current paint size, typeface and shadow.
        marqueeView.applyTextStyle(text, node.optJSONObject("style"), assetResolver);
        marqueeView.setContent(marquee == null ? "" : marquee.optString("content", ""));
        // Speed is in pixels per second, 120 by default; MarqueeNodeView clamps anything below 1
        // up to 1.
        marqueeView.setSpeedPxPerSecond(marquee == null ? 120f : (float) marquee.optDouble("speed", 120));
        marqueeView.setDirection(marquee == null ? "left" : marquee.optString("direction", "left"));
        // Stops the frame callback; the bitmap itself is recycled when the view is detached.
        lifecycleCleanups.add(marqueeView::stop);
        return marqueeView;
    }

    /**
     * Builds an image view that prefers a locally resolved file and falls back to remote URLs,
     * showing a black background while nothing is loaded or after a load fails.
     */
    static View createImageView(Context context, JSONObject node, RemoteImageLoader imageLoader, DesignAssetResolver assetResolver) {
        RoundedClipImageView imageView = new RoundedClipImageView(context);
        JSONObject media = node.optJSONObject("media");
        JSONObject style = node.optJSONObject("style");
        // "cover" crops to fill, "fill" stretches, and any other value, including the default
        // "contain", fits inside the bounds.
        String fit = media == null ? "contain" : media.optString("fit", "contain");
        imageView.setScaleType(resolveImageScaleType(fit));
        applyCommonNodeStyle(imageView, style);
        // With no media object there is nothing to load, so the view is left empty on black.
        if (media == null) {
            imageView.setImageDrawable(null);
            imageView.setBackgroundColor(Color.BLACK);
            return imageView;
        }
        // The media object's fileId wins over the node's own fileId; with no resolver or no id,
        // localUri is whatever the resolver returns for null or simply null.
        String localUri = assetResolver == null ? null : assetResolver.resolveLocalUri(firstNonEmpty(
                media.optString("fileId", null),
                node.optString("fileId", null)
        ));
        // The first non-blank candidate is used, in this order: local file, remoteUrl, thumbUrl,
        // url, src. The chosen value is trimmed.
        String src = firstNonEmpty(
                localUri,
                media.optString("remoteUrl", null),
                media.optString("thumbUrl", null),
                media.optString("url", null),
                media.optString("src", null)
        );
        if (src == null || src.trim().isEmpty()) {
            imageView.setImageDrawable(null);
            imageView.setBackgroundColor(Color.BLACK);
            return imageView;
        }
        imageLoader.loadInto(src, imageView, new RemoteImageLoader.LoadCallback() {
            @Override
            public void onLoaded() {
                // A successful load shows the style's own background again; a failed image keeps
                // showing black.
                applyStyleBackground(imageView, style);
            }

            @Override
            public void onFailed() {
                imageView.setImageDrawable(null);
                imageView.setBackgroundColor(Color.BLACK);
            }
        });
        return imageView;
    }

    /**
     * Builds a styled container holding a WebView that loads the node's URL, with scripts and
     * popups off unless the webFrame object enables them.
     */
    static View createWebFrameView(Context context, JSONObject node, List<Runnable> lifecycleCleanups) {
        JSONObject webFrame = node.optJSONObject("webFrame");
        JSONObject style = node.optJSONObject("style");
        // StyledFrameLayout paints fill, stroke, shadow and rounded clipping, and lays its first
        // child out inside its padding.
        StyledFrameLayout container = new StyledFrameLayout(context);
        container.setStyle(style);

        FrameLayout contentFrame = new FrameLayout(context);
        container.addView(contentFrame, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // A transparent page background lets the container's fill show through pages that do not
        // paint their own.
        WebView webView = new WebView(context);
        webView.setBackgroundColor(Color.TRANSPARENT);
        contentFrame.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        WebSettings settings = webView.getSettings();
        // Both flags default to false when the webFrame object or the key is missing. allowPopups
        // controls both multiple-window support and script-opened windows.
        boolean allowScripts = webFrame != null && webFrame.optBoolean("allowScripts", false);
        settings.setJavaScriptEnabled(allowScripts);
        settings.setDomStorageEnabled(true);
        boolean allowPopups = webFrame != null && webFrame.optBoolean("allowPopups", false);
        settings.setSupportMultipleWindows(allowPopups);
        settings.setJavaScriptCanOpenWindowsAutomatically(allowPopups);
        settings.setLoadsImagesAutomatically(true);
        // Lets pages start media without a user gesture, since nobody interacts with the screen.
        settings.setMediaPlaybackRequiresUserGesture(false);
        if (webFrame != null) {
            String url = webFrame.optString("url", "");
            if (!url.trim().isEmpty()) {
                // Posting defers the load to the view's message queue, which runs after the view
                // is attached.
                webView.post(() -> webView.loadUrl(url));
            }
        }
        // Loading about:blank before destroy stops any page audio or scripts; the WebView cannot
        // be used after destroy.
        lifecycleCleanups.add(() -> {
            webView.stopLoading();
            webView.loadUrl("about:blank");
            webView.destroy();
        });
        return container;
    }

    /**
     * Builds a rounded-clip container for video and applies only its background and corner radii
     * from the node.
     */
    static View createVideoView(Context context,
                                JSONObject node,
                                List<Runnable> lifecycleCleanups,
                                String apiBaseUrl,
                                DesignAssetResolver assetResolver) {
        RoundedClipFrameLayout videoContainer = new RoundedClipFrameLayout(context);
        JSONObject style = node.optJSONObject("style");
        JSONObject video = node.optJSONObject("video");

        // Background goes on first; the corner radii then set the container's own clipping
        // outline.
        applyVideoContainerBackground(videoContainer, style, video);
        applyVideoContainerCornerRadii(videoContainer, style);
        // Opacity is fixed at fully opaque; the style's "opacity" is not read here.
        videoContainer.setAlpha(1f);
        Log.d(TAG, "createVideoView bg=" + (video == null ? null : firstNonEmpty(video.optString("background", null), video.optString("backgroung", null))));
        return videoContainer;
    }

    /**
     * A radius number or per-corner object sets the clip; any other value, or no style, removes
     * clipping.
     */
    private static void applyVideoContainerCornerRadii(RoundedClipFrameLayout videoContainer, JSONObject style) {
        if (videoContainer == null) {
            return;
        }
        CornerRadii radii = style == null ? null : parseCornerRadii(style.opt("radius"));
        if (radii == null) {
            videoContainer.clearCornerRadii();
            return;
        }
        // The order passed is top-left, top-right, bottom-right, bottom-left, matching the fields
        // of CornerRadii.
        videoContainer.setCornerRadii(radii.topLeft, radii.topRight, radii.bottomRight, radii.bottomLeft);
    }

    /**
     * The video object's "background" (or "backgroung") takes precedence over the style's "fill".
     */
    private static void applyVideoContainerBackground(View videoContainer, JSONObject style, JSONObject video) {
        String fill = firstNonEmpty(
                video == null ? null : firstNonEmpty(
                        video.optString("background", null),
                        video.optString("backgroung", null)
                ),
                style == null ? null : style.optString("fill", null)
        );
        CornerRadii radii = style == null ? null : parseCornerRadii(style.opt("radius"));
        // With neither a fill nor a radius the container has no background. With only a radius it
        // gets a transparent rounded drawable, and a fill without radius gets square corners.
        if ((fill == null || fill.trim().isEmpty()) && radii == null) {
            videoContainer.setBackground(null);
            return;
        }
        videoContainer.setBackground(new StyleFillDrawable(
                fill == null || fill.trim().isEmpty() ? "transparent" : fill,
                radii == null ? CornerRadii.NONE : radii,
                0,
                0
        ));
    }
    /**
     * Builds a rectangle or ellipse view from the node's "shape" object, with the whole style
     * object kept for opacity and shadow.
     */
    static View createShapeView(Context context, JSONObject node, boolean ellipse) {
        JSONObject shape = node.optJSONObject("shape");
        JSONObject style = node.optJSONObject("style");
        ShapeNodeView shapeNodeView = new ShapeNodeView(context, ellipse);
        // Without a shape object the shape is solid black with no stroke and square corners.
        shapeNodeView.setShapeSpec(
                shape == null ? "#000000" : shape.optString("fill", "#000000"),
                shape == null ? "transparent" : shape.optString("stroke", "transparent"),
                shape == null ? 0f : (float) shape.optDouble("strokeWidth", 0),
                shape == null ? 0f : (float) shape.optDouble("radius", 0),
                style
        );
        return shapeNodeView;
    }

    /**
     * Builds a view that draws one straight line between fractional points of its bounds, styled
     * by the node's style object.
     */
    static View createLineView(Context context, JSONObject node) {
        JSONObject style = node.optJSONObject("style");
        JSONObject line = node.optJSONObject("line");
        LineNodeView lineNodeView = new LineNodeView(context);
        lineNodeView.setLineSpec(style, line);
        return lineNodeView;
    }

    /**
     * Applies text color, size, padding, typeface and decoration from the "text" object, then
     * background, layer type and shadow from the "style" object. Missing text gives white 16 px
     * left-aligned text in the default typeface at weight 400.
     */
    private static void applyTextStyle(TextView textView, JSONObject text, JSONObject style, DesignAssetResolver assetResolver) {
        textView.setGravity(resolveGravity(text == null ? "left" : text.optString("align", "left")));
        textView.setTextColor(resolveColor(text == null ? "#FFFFFF" : text.optString("color", "#FFFFFF"), Color.WHITE));
        // fontSize is used as raw pixels, not scaled pixels, so it does not follow the device font
        // scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, text == null ? 16 : (float) text.optDouble("fontSize", 16));
        // paddingX is used for left and right, paddingY for top and bottom, each rounded to whole
        // pixels.
        textView.setPadding(
                px(text == null ? 0 : (float) text.optDouble("paddingX", 0)),
                px(text == null ? 0 : (float) text.optDouble("paddingY", 0)),
                px(text == null ? 0 : (float) text.optDouble("paddingX", 0)),
                px(text == null ? 0 : (float) text.optDouble("paddingY", 0))
        );
        int fontWeight = text == null ? 400 : text.optInt("fontWeight", 400);
        textView.setTypeface(resolveTextTypeface(textView.getContext(), text, assetResolver, fontWeight));
        textView.setMaxLines(Integer.MAX_VALUE);
        // The design's letterSpacing is divided by 100 because TextView spacing is in ems; for
        // example 5 becomes 0.05 em.
        textView.setLetterSpacing((text == null ? 0 : (float) text.optDouble("letterSpacing", 0)) / 100f);
        if (text != null) {
            String transform = text.optString("textTransform", "none");
            if ("uppercase".equalsIgnoreCase(transform)) {
                textView.setAllCaps(true);
            }
            // lineHeight is a multiplier on the normal line spacing; zero or a missing value keeps
            // the default.
            double lineHeight = text.optDouble("lineHeight", 0);
            if (lineHeight > 0) {
                textView.setLineSpacing(0, (float) lineHeight);
            }
            String decoration = text.optString("textDecoration", "none");
            // Flags are added to the current ones; only "underline" and "line-through" are
            // recognised.
            int paintFlags = textView.getPaintFlags();
            if ("underline".equalsIgnoreCase(decoration)) {
                textView.setPaintFlags(paintFlags | Paint.UNDERLINE_TEXT_FLAG);
            } else if ("line-through".equalsIgnoreCase(decoration)) {
                textView.setPaintFlags(paintFlags | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }
        // Background comes after the text settings because it can turn off font padding; the
        // software layer is set before the shadow that may need it.
        applyCommonNodeStyle(textView, style);
        applyLayerTypeForStyle(textView, style);
        applyTextShadow(textView, style);
    }

    /**
     * Sets opacity (default 1) and the styled background; shared by text and image views.
     */
    private static void applyCommonNodeStyle(View view, JSONObject style) {
        view.setAlpha(style == null ? 1f : (float) style.optDouble("opacity", 1));
        applyStyleBackground(view, style);
    }

    private static boolean isShadowEnabled(JSONObject style) {
        JSONObject shadow = style == null ? null : style.optJSONObject("shadow");
        return shadow != null && shadow.optBoolean("enabled", false);
    }

    /**
     * Views with an enabled shadow are drawn in a software layer, since Paint shadow layers and
     * blur mask filters on shapes are not drawn by hardware rendering on every Android version;
     * all others use the default layer.
     */
    private static void applyLayerTypeForStyle(View view, JSONObject style) {
        view.setLayerType(isShadowEnabled(style) ? View.LAYER_TYPE_SOFTWARE : View.LAYER_TYPE_NONE, null);
    }

    /**
     * Builds a StyleFillDrawable from the style's fill, stroke and radius. A null style clears the
     * background; a style with none of the three leaves any existing background untouched.
     */
    private static void applyStyleBackground(View view, JSONObject style) {
        if (style == null) {
            view.setBackground(null);
            return;
        }
        String fill = style.optString("fill", null);
        String stroke = style.optString("stroke", null);
        float strokeWidth = (float) style.optDouble("strokeWidth", 0);
        CornerRadii radii = parseCornerRadii(style.opt("radius"));
        boolean hasFill = fill != null && !fill.trim().isEmpty();
        // A stroke counts only with a non-blank color and a width above zero, so a color with
        // width 0 draws nothing.
        boolean hasStroke = stroke != null && !stroke.trim().isEmpty() && strokeWidth > 0f;
        if (!hasFill && !hasStroke && radii == null) {
            return;
        }
        view.setBackground(new StyleFillDrawable(
                hasFill ? fill : "transparent",
                radii == null ? CornerRadii.NONE : radii,
                hasStroke ? resolveColor(stroke, Color.TRANSPARENT) : Color.TRANSPARENT,
                hasStroke ? strokeWidth : 0f
        ));
        // When a custom background is set on text, font padding is removed so the text sits
        // tighter inside the drawn box.
        if (view instanceof TextView) {
            ((TextView) view).setIncludeFontPadding(false);
        }
    }

    /**
     * Adds a Paint shadow under the glyphs when the style's shadow is enabled; blur, x and y
     * default to 0 and the color to 35% black.
     */
    private static void applyTextShadow(TextView textView, JSONObject style) {
        JSONObject shadow = style == null ? null : style.optJSONObject("shadow");
        if (shadow == null || !shadow.optBoolean("enabled", false)) {
            return;
        }
        textView.setShadowLayer(
                (float) shadow.optDouble("blur", 0),
                (float) shadow.optDouble("x", 0),
                (float) shadow.optDouble("y", 0),
                resolveColor(shadow.optString("color", "rgba(0,0,0,0.35)"), Color.BLACK)
        );
    }

    /**
     * "center" centers on both axes; "right" and the left default are vertically centered and use
     * START or END, so they flip in right-to-left layouts.
     */
    private static int resolveGravity(String align) {
        if ("center".equalsIgnoreCase(align)) {
            return Gravity.CENTER;
        }
        if ("right".equalsIgnoreCase(align)) {
            return Gravity.END | Gravity.CENTER_VERTICAL;
        }
        return Gravity.START | Gravity.CENTER_VERTICAL;
    }

    private static ImageView.ScaleType resolveImageScaleType(String fit) {
        if ("cover".equalsIgnoreCase(fit)) {
            return ImageView.ScaleType.CENTER_CROP;
        }
        if ("fill".equalsIgnoreCase(fit)) {
            return ImageView.ScaleType.FIT_XY;
        }
        return ImageView.ScaleType.FIT_CENTER;
    }

    /**
     * Only the exact upper-case tokens are changed; every other pattern letter is passed to
     * DateTimeFormatter as written.
     */
    private static String normalizeDateFormat(String value) {
        return value
                .replace("DD", "dd")
                .replace("YYYY", "yyyy");
    }

    /**
     * Rounds half up, so 2.5 becomes 3 and 2.4 becomes 2.
     */
    private static int px(float value) {
        return Math.round(value);
    }

    /**
     * Accepts "rgba(r,g,b,a)" with alpha from 0 to 1, a plain decimal ARGB integer, or anything
     * Color.parseColor understands such as "#RRGGBB" or a color name; blank or unparseable input
     * returns the fallback.
     */
    private static int resolveColor(String value, int fallback) {
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        String normalized = value.trim();
        // Example: "rgba(0,0,0,0.35)" gives alpha round(0.35 × 255) = 89, so the color is argb(89,
        // 0, 0, 0). Channel values are truncated to int.
        if (normalized.startsWith("rgba")) {
            int start = normalized.indexOf('(');
            int end = normalized.lastIndexOf(')');
            String body = normalized.substring(start + 1, end);
            String[] parts = body.split(",");
            if (parts.length == 4) {
                int r = (int) Double.parseDouble(parts[0].trim());
                int g = (int) Double.parseDouble(parts[1].trim());
                int b = (int) Double.parseDouble(parts[2].trim());
                double alpha = Double.parseDouble(parts[3].trim());
                return Color.argb((int) Math.round(alpha * 255), r, g, b);
            }
        }
        // A signed integer string is read as a long and cut to 32 bits, so "-16777216" becomes
        // opaque black (0xFF000000).
        if (normalized.matches("-?\\d+")) {
            try {
                return (int) Long.parseLong(normalized);
            } catch (NumberFormatException ignored) {
            }
        }
        try {
            return Color.parseColor(normalized);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    /**
     * Returns the first argument that is non-null and not blank, trimmed; returns null when every
     * argument is null or blank. optString with a null default returns null for missing keys,
     * which is why it is paired with this.
     */
    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return null;
    }

    private static String resolveMediaUrl(String apiBaseUrl, String rawUrl) {
        if (rawUrl == null || rawUrl.trim().isEmpty()) {
            return null;
        }
        String value = rawUrl.trim();
        if (value.startsWith("http://") || value.startsWith("https://") || value.startsWith("file://")) {
            return value;
        }
        if (!value.startsWith("/")) {
            return value;
        }
        if (apiBaseUrl == null) {
            return null;
        }
        return apiBaseUrl + value;
    }

    /**
     * A JSON number gives the same radius on all four corners; an object gives "tl", "tr", "br",
     * "bl", each defaulting to 0. Any other type, such as a string, returns null, which callers
     * treat as no radius.
     */
    private static CornerRadii parseCornerRadii(Object radiusValue) {
        if (radiusValue == null) {
            return null;
        }
        if (radiusValue instanceof Number) {
            float value = ((Number) radiusValue).floatValue();
            return new CornerRadii(value, value, value, value);
        }
        if (radiusValue instanceof JSONObject) {
            JSONObject radius = (JSONObject) radiusValue;
            return new CornerRadii(
                    (float) radius.optDouble("tl", 0),
                    (float) radius.optDouble("tr", 0),
                    (float) radius.optDouble("br", 0),
                    (float) radius.optDouble("bl", 0)
            );
        }
        return null;
    }

    /**
     * Resolves the typeface in priority order: a downloaded font file found through the asset
     * resolver, the bundled substitutes for Arial and Georgia, a system family by name, and
     * finally the default typeface. A file that fails to load is logged and the lookup moves on to
     * the family name.
     */
    static Typeface resolveTextTypeface(Context context,
                                        JSONObject text,
                                        DesignAssetResolver assetResolver,
                                        int fontWeight) {
        boolean italic = text != null && "italic".equalsIgnoreCase(text.optString("fontStyle", "normal"));
        String fontFileId = extractFontFileId(text);
        if (assetResolver != null && fontFileId != null) {
            String fontPath = assetResolver.resolveLocalPath(fontFileId);
            if (fontPath != null && !fontPath.trim().isEmpty()) {
                // Weight and italic are part of the key because each combination produces a
                // different derived Typeface; for example "/fonts/x.ttf|700|false".
                String cacheKey = fontPath + "|" + fontWeight + "|" + italic;
                Typeface cached = FONT_CACHE.get(cacheKey);
                if (cached != null) {
                    return cached;
                }
                try {
                    Typeface loaded = createWeightedTypeface(Typeface.createFromFile(fontPath), fontWeight, italic);
                    FONT_CACHE.put(cacheKey, loaded);
                    Log.d(TAG, "resolveTextTypeface applied asset fontId=" + fontFileId + ", path=" + fontPath);
                    return loaded;
                } catch (Exception e) {
                    Log.e(TAG, "resolveTextTypeface failed to load asset fontId=" + fontFileId + ", path=" + fontPath, e);
                }
            } else {
                Log.d(TAG, "resolveTextTypeface no local path for fontId=" + fontFileId);
            }
        }
        // Both "fontFamily" and "FontFamily" are accepted, with the lower-case key tried first.
        String fontFamily = text == null ? null : firstNonEmpty(
                text.optString("fontFamily", null),
                text.optString("FontFamily", null)
        );
        if (fontFamily != null) {
            String bundledFamily = null;
            // These two names are mapped to bundled font files; both use a bold file from weight
            // 600 up.
            if ("Arial".equalsIgnoreCase(fontFamily)) {
                bundledFamily = "Arimo";
            } else if ("Georgia".equalsIgnoreCase(fontFamily)) {
                bundledFamily = "Gelasio";
            }
            if (bundledFamily != null) {
                return loadBundledTypeface(context, bundledFamily, fontWeight >= 600, italic);
            }
            // A GUID-like family name is an asset id that was not resolved above, so it cannot be
            // a system family; it falls back to the default typeface.
            if (isGuidLike(fontFamily)) {
                return Typeface.create(
                        Typeface.DEFAULT,
                        italic ? Typeface.ITALIC : (fontWeight >= 700 ? Typeface.BOLD : Typeface.NORMAL)
                );
            }
            return createWeightedTypeface(Typeface.create(fontFamily, Typeface.NORMAL), fontWeight, italic);
        }
        // With no family at all, italic takes priority over bold: an italic 700-weight request
        // gets plain ITALIC.
        return Typeface.create(
                Typeface.DEFAULT,
                italic ? Typeface.ITALIC : (fontWeight >= 700 ? Typeface.BOLD : Typeface.NORMAL)
        );
    }

    /**
     * Loads one of four bundled files per family from the app's assets, caching by asset path.
     * Example: family "Arimo", bold and italic gives "fonts/Arimo-BoldItalic.ttf".
     */
    private static Typeface loadBundledTypeface(Context context,
                                                String family,
                                                boolean bold,
                                                boolean italic) {
        String suffix;
        if (bold) {
            suffix = italic ? "BoldItalic" : "Bold";
        } else {
            suffix = italic ? "Italic" : "Regular";
        }
        String assetPath = "fonts/" + family + "-" + suffix + ".ttf";
        Typeface cached = FONT_CACHE.get(assetPath);
        if (cached != null) {
            return cached;
        }
        Typeface loaded = Typeface.createFromAsset(context.getAssets(), assetPath);
        FONT_CACHE.put(assetPath, loaded);
        return loaded;
    }

    /**
     * From Android 9 the exact numeric weight is applied to the base typeface; on older versions
     * only normal, bold or italic can be chosen.
     */
    private static Typeface createWeightedTypeface(Typeface baseTypeface, int fontWeight, boolean italic) {
        if (baseTypeface == null) {
            return Typeface.create(
                    Typeface.DEFAULT,
                    italic ? Typeface.ITALIC : (fontWeight >= 700 ? Typeface.BOLD : Typeface.NORMAL)
            );
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Typeface.create accepts weights from 1 to 1000; here they are clamped to 100–900, so
            // 950 becomes 900 and 50 becomes 100.
            int clampedWeight = Math.max(100, Math.min(fontWeight, 900));
            return Typeface.create(baseTypeface, clampedWeight, italic);
        }
        int style = italic ? Typeface.ITALIC : (fontWeight >= 700 ? Typeface.BOLD : Typeface.NORMAL);
        return Typeface.create(baseTypeface, style);
    }

    /**
     * Looks for a font asset id in this order: fontFileId, FontFileId, a GUID-like family on the
     * text object, then fileId, FileId and a GUID-like family inside a nested "font" object.
     */
    private static String extractFontFileId(JSONObject text) {
        if (text == null) {
            return null;
        }
        JSONObject font = text.optJSONObject("font");
        return firstNonEmpty(
                text.optString("fontFileId", null),
                text.optString("FontFileId", null),
                extractFontFamilyAssetId(text),
                font == null ? null : font.optString("fileId", null),
                font == null ? null : font.optString("FileId", null),
                font == null ? null : extractFontFamilyAssetId(font)
        );
    }

    /**
     * Returns the family name only when it looks like a GUID, so an ordinary name such as "Roboto"
     * is never taken for an asset id.
     */
    private static String extractFontFamilyAssetId(JSONObject json) {
        if (json == null) {
            return null;
        }
        String fontFamily = firstNonEmpty(
                json.optString("fontFamily", null),
                json.optString("FontFamily", null),
                json.optString("family", null),
                json.optString("Family", null)
        );
        if (fontFamily == null) {
            return null;
        }
        return isGuidLike(fontFamily) ? fontFamily : null;
    }

    /**
     * Matches the 8-4-4-4-12 hexadecimal form, case-insensitive, after trimming surrounding
     * spaces.
     */
    private static boolean isGuidLike(String value) {
        if (value == null) {
            return false;
        }
        return value.trim().matches("(?i)^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");
    }

    /**
     * "square" and "butt" map directly; any other value, including a missing one, gives round
     * caps.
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
     * Maps the style's "dash" value to a PathEffect; "solid", a missing style and unknown names
     * draw a continuous line. Example custom: dashArray "10, 5" with dashOffset 0 gives 10 px
     * dashes with 5 px gaps.
     */
    private static PathEffect resolveDashEffect(JSONObject style) {
        if (style == null) {
            return null;
        }
        String dashType = style.optString("dash", "solid");
        if ("solid".equalsIgnoreCase(dashType)) {
            return null;
        }
        if ("custom".equalsIgnoreCase(dashType)) {
            String raw = style.optString("dashArray", "").trim();
            if (!raw.isEmpty()) {
                // A custom dashArray is split on whitespace or commas and needs at least two
                // values. With fewer, "custom" falls through to every other check and returns
                // null, giving a solid line; a non-numeric value gives a solid line too.
                String[] chunks = raw.split("[\\s,]+");
                List<Float> values = new ArrayList<>();
                for (String chunk : chunks) {
                    if (chunk.trim().isEmpty()) {
                        continue;
                    }
                    try {
                        values.add(Float.parseFloat(chunk.trim()));
                    } catch (NumberFormatException e) {
                        return null;
                    }
                }
                if (values.size() >= 2) {
                    float[] dash = new float[values.size()];
                    for (int i = 0; i < values.size(); i++) {
                        dash[i] = values.get(i);
                    }
                    return new DashPathEffect(dash, (float) style.optDouble("dashOffset", 0));
                }
            }
        }
        // Preset patterns are in pixels: dashed is 24 on and 12 off, dotted 4 on and 12 off,
        // dashdot alternates both.
        if ("dashed".equalsIgnoreCase(dashType)) {
            return new DashPathEffect(new float[]{24f, 12f}, 0f);
        }
        if ("dotted".equalsIgnoreCase(dashType)) {
            return new DashPathEffect(new float[]{4f, 12f}, 0f);
        }
        if ("dashdot".equalsIgnoreCase(dashType)) {
            return new DashPathEffect(new float[]{24f, 12f, 4f, 12f}, 0f);
        }
        return null;
    }

    /**
     * Returns null when the fill is not a gradient; every caller then paints a flat color with
     * resolveColor instead.
     */
    private static Shader buildShader(String fillValue, int width, int height) {
        return GradientShaderFactory.buildShader(fillValue, width, height);
    }

    /**
     * A container that paints its own rounded, optionally shadowed and stroked background and
     * clips its children to the same rounded rectangle.
     */
    private static final class StyledFrameLayout extends FrameLayout {
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final Path clipPath = new Path();
        private JSONObject style;
        /**
         * Without a style, or a fill in it, the container is painted a near-black grey rather than
         * left transparent.
         */
        private String fillValue = "#111111";
        private int strokeColor = Color.TRANSPARENT;
        private float strokeWidth = 0f;
        private float radius = 0f;
        private float insetLeft = 0f;
        private float insetTop = 0f;
        private float insetRight = 0f;
        private float insetBottom = 0f;

        private StyledFrameLayout(Context context) {
            super(context);
            setWillNotDraw(false);
            strokePaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStyle(Paint.Style.FILL);
        }

        /**
         * Copies the style values into fields read on every draw; radius here must be a single
         * number. The layer type is set before invalidate so the next frame can draw the shadow.
         */
        private void setStyle(JSONObject style) {
            this.style = style;
            this.fillValue = style == null ? "#111111" : style.optString("fill", "#111111");
            this.strokeColor = resolveColor(style == null ? "transparent" : style.optString("stroke", "transparent"), Color.TRANSPARENT);
            this.strokeWidth = style == null ? 0 : (float) style.optDouble("strokeWidth", 0);
            this.radius = style == null ? 0 : (float) style.optDouble("radius", 0);
            applyLayerTypeForStyle(this, style);
            setAlpha(style == null ? 1f : (float) style.optDouble("opacity", 1));
            invalidate();
        }

        /**
         * Only the first child is laid out, filling the area inside the padding; children added
         * later are not positioned.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            if (getChildCount() > 0) {
                getChildAt(0).layout(
                        getPaddingLeft(),
                        getPaddingTop(),
                        getWidth() - getPaddingRight(),
                        getHeight() - getPaddingBottom()
                );
            }
        }

        /**
         * Children are drawn after onDraw, which has already set rect for this frame, so they are
         * clipped to the same rounded box as the fill. The canvas is restored so the clip does not
         * leak to siblings.
         */
        @Override
        protected void dispatchDraw(Canvas canvas) {
            int save = canvas.save();
            if (radius > 0f) {
                clipPath.reset();
                clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
                canvas.clipPath(clipPath);
            }
            super.dispatchDraw(canvas);
            canvas.restoreToCount(save);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The rect is inset by half the stroke width so the full stroke, centered on the edge,
            // stays inside the view.
            rect.set(
                    getPaddingLeft() + strokeWidth / 2f,
                    getPaddingTop() + strokeWidth / 2f,
                    getWidth() - getPaddingRight() - strokeWidth / 2f,
                    getHeight() - getPaddingBottom() - strokeWidth / 2f
            );
            // The gradient is sized to the whole view; setting a null shader clears any gradient
            // left from an earlier draw.
            Shader shader = buildShader(fillValue, getWidth(), getHeight());
            fillPaint.setShader(shader);
            if (shader == null) {
                fillPaint.setColor(resolveColor(fillValue, Color.TRANSPARENT));
            }
            // The shadow is attached to the fill paint, so it follows the rounded fill; it is
            // cleared again when disabled so a style change takes effect.
            JSONObject shadow = style == null ? null : style.optJSONObject("shadow");
            if (shadow != null && shadow.optBoolean("enabled", false)) {
                fillPaint.setShadowLayer(
                        (float) shadow.optDouble("blur", 0),
                        (float) shadow.optDouble("x", 0),
                        (float) shadow.optDouble("y", 0),
                        resolveColor(shadow.optString("color", "rgba(0,0,0,0.35)"), Color.BLACK)
                );
            } else {
                fillPaint.clearShadowLayer();
            }
            canvas.drawRoundRect(rect, radius, radius, fillPaint);
            // A stroke is drawn only when it has width and a non-zero color value (zero is fully
            // transparent).
            if (strokeWidth > 0f && strokeColor != 0) {
                strokePaint.setColor(strokeColor);
                strokePaint.setStrokeWidth(strokeWidth);
                canvas.drawRoundRect(rect, radius, radius, strokePaint);
            }
        }
    }

    /**
     * Plays one video URL on a TextureView through a MediaPlayer, muted and looping by default.
     * Playback starts when both a URL is set and the surface texture is available, whichever comes
     * last.
     */
    public static final class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {
        private boolean loop = true;
        private boolean muted = true;
        private boolean prepared;
        private String videoUrl;
        private MediaPlayer mediaPlayer;
        private Surface surface;
        private Runnable onPlaybackError;
        private Runnable onCompletion;

        public TextureVideoView(Context context) {
            super(context);
            setSurfaceTextureListener(this);
        }

        /**
         * If the surface already exists the player is rebuilt now; otherwise
         * onSurfaceTextureAvailable does it later with the stored settings.
         */
        public void setVideo(String url, boolean loop, boolean muted) {
            this.videoUrl = url;
            this.loop = loop;
            this.muted = muted;
            if (isAvailable()) {
                preparePlayer(getSurfaceTexture());
            }
        }

        public void setOnPlaybackError(Runnable onPlaybackError) {
            this.onPlaybackError = onPlaybackError;
        }

        public void setOnCompletion(Runnable onCompletion) {
            this.onCompletion = onCompletion;
        }

        /**
         * Always tears down the previous player first, then builds a new one that prepares
         * asynchronously and starts itself. An empty URL or missing texture leaves the view with
         * no player.
         */
        private void preparePlayer(SurfaceTexture texture) {
            releasePlayerOnly();
            if (videoUrl == null || videoUrl.trim().isEmpty() || texture == null) {
                return;
            }
            try {
                surface = new Surface(texture);
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(getContext(), Uri.parse(videoUrl));
                mediaPlayer.setSurface(surface);
                mediaPlayer.setLooping(loop);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Volume is set only after preparation, so a muted video never plays sound; start
                // comes right after.
                mediaPlayer.setOnPreparedListener(player -> {
                    prepared = true;
                    if (muted) {
                        player.setVolume(0f, 0f);
                    }
                    player.start();
                });
                mediaPlayer.setOnCompletionListener(player -> {
                    if (onCompletion != null) {
                        onCompletion.run();
                    }
                });
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener for it.
                mediaPlayer.setOnErrorListener((player, what, extra) -> {
                    if (onPlaybackError != null) {
                        onPlaybackError.run();
                    }
                    return true;
                });
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                if (onPlaybackError != null) {
                    onPlaybackError.run();
                }
                releasePlayerOnly();
            }
        }

        /**
         * Frees both the player and the Surface; call it when the view is discarded.
         */
        public void release() {
            releasePlayerOnly();
            if (surface != null) {
                surface.release();
                surface = null;
            }
        }

        /**
         * Frees only the MediaPlayer so a new one can be prepared on the same texture.
         */
        private void releasePlayerOnly() {
            prepared = false;
            if (mediaPlayer != null) {
                try {
                    // stop throws IllegalStateException in states such as idle or still preparing;
                    // that is ignored because reset and release follow anyway.
                    mediaPlayer.stop();
                } catch (IllegalStateException ignored) {
                }
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            preparePlayer(surface);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        /**
         * Returning true lets the TextureView release the SurfaceTexture itself once the player
         * has been released.
         */
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            release();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    }

    /**
     * Draws a single line whose end points are fractions of the view's width and height, so it
     * scales with the view.
     */
    private static final class LineNodeView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The default is a horizontal line across the vertical middle, from (0, 0.5) to (1, 0.5).
         */
        private float x1 = 0f;
        private float y1 = 0.5f;
        private float x2 = 1f;
        private float y2 = 0.5f;

        private LineNodeView(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        /**
         * Reads stroke color (default black), width (default 1 px), cap and dash from the style;
         * end points are replaced only when a line object is given, each coordinate defaulting as
         * above.
         */
        private void setLineSpec(JSONObject style, JSONObject line) {
            paint.setColor(resolveColor(style == null ? "#000000" : style.optString("stroke", "#000000"), Color.BLACK));
            paint.setStrokeWidth(style == null ? 1 : (float) style.optDouble("strokeWidth", 1));
            paint.setStrokeCap(resolveCap(style == null ? "round" : style.optString("lineCap", "round")));
            paint.setPathEffect(resolveDashEffect(style));
            applyLayerTypeForStyle(this, style);
            setAlpha(style == null ? 1f : (float) style.optDouble("opacity", 1));
            if (line != null) {
                this.x1 = (float) line.optDouble("x1", 0);
                this.y1 = (float) line.optDouble("y1", 0.5);
                this.x2 = (float) line.optDouble("x2", 1);
                this.y2 = (float) line.optDouble("y2", 0.5);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Example: in a 200 by 10 view, x1 0.1 and y1 0.5 put the start at (20, 5).
            canvas.drawLine(getWidth() * x1, getHeight() * y1, getWidth() * x2, getHeight() * y2, paint);
        }
    }

    /**
     * Scrolls one line of text horizontally by drawing a pre-rendered bitmap at a moving x offset;
     * text, shadow and bitmap are rebuilt together whenever content, style or size change.
     */
    private static final class MarqueeNodeView extends FrameLayout {
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private String content = "";
        private float contentWidth;
        private float speedPxPerSecond = 120f;
        private String direction = "left";
        private float offsetX;
        private Bitmap textBitmap;
        private float bitmapTop;
        private float shadowBlur;
        private float shadowDx;
        private float shadowDy;
        private int shadowColor = Color.TRANSPARENT;
        private long lastFrameTimeNanos;
        /**
         * Runs once per display frame while attached; detaching makes it stop without reposting.
         */
        private final Runnable ticker = new Runnable() {
            @Override
            public void run() {
                if (!isAttachedToWindow()) {
                    return;
                }
                long now = System.nanoTime();
                // The first frame after a start or stop only records the time, so a long pause
                // never produces a big jump.
                if (lastFrameTimeNanos != 0) {
                    float elapsedSeconds = (now - lastFrameTimeNanos) / 1_000_000_000f;
                    float delta = speedPxPerSecond * elapsedSeconds;
                    // Moving right, the text starts fully off the left edge and wraps back there
                    // once it passes the right edge; moving left it does the opposite. Example: at
                    // 120 px/s a 16.7 ms frame moves about 2 px.
                    if ("right".equalsIgnoreCase(direction)) {
                        offsetX += delta;
                        if (offsetX >= getWidth()) {
                            offsetX = -getContentRenderWidth();
                        }
                    } else {
                        offsetX -= delta;
                        if (offsetX <= -getContentRenderWidth()) {
                            offsetX = getWidth();
                        }
                    }
                    invalidate();
                }
                lastFrameTimeNanos = now;
                postOnAnimation(this);
            }
        };

        private MarqueeNodeView(Context context) {
            super(context);
            setClipChildren(true);
            setClipToPadding(true);
            setWillNotDraw(false);
        }

        /**
         * Sets the paint from the text object and keeps the shadow values in fields so
         * rebuildTextBitmap can bake the shadow into the bitmap. It does not rebuild the bitmap
         * itself.
         */
        private void applyTextStyle(JSONObject text, JSONObject style, DesignAssetResolver assetResolver) {
            textPaint.setColor(resolveColor(text == null ? "#FFFFFF" : text.optString("color", "#FFFFFF"), Color.WHITE));
            textPaint.setTextSize(text == null ? 16 : (float) text.optDouble("fontSize", 16));
            int fontWeight = text == null ? 400 : text.optInt("fontWeight", 400);
            textPaint.setTypeface(resolveTextTypeface(getContext(), text, assetResolver, fontWeight));
            JSONObject shadow = style == null ? null : style.optJSONObject("shadow");
            if (shadow != null && shadow.optBoolean("enabled", false)) {
                shadowBlur = (float) shadow.optDouble("blur", 0);
                shadowDx = (float) shadow.optDouble("x", 0);
                shadowDy = (float) shadow.optDouble("y", 0);
                shadowColor = resolveColor(shadow.optString("color", "rgba(0,0,0,0.35)"), Color.BLACK);
                textPaint.setShadowLayer(shadowBlur, shadowDx, shadowDy, shadowColor);
            } else {
                shadowBlur = 0f;
                shadowDx = 0f;
                shadowDy = 0f;
                shadowColor = Color.TRANSPARENT;
                textPaint.clearShadowLayer();
            }
            // The view's own background and opacity come from the style, like the other node
            // views.
            applyStyleBackground(this, style);
            setAlpha(style == null ? 1f : (float) style.optDouble("opacity", 1));
        }

        /**
         * Line breaks are turned into spaces so the text stays on one line.
         */
        private void setContent(String content) {
            this.content = content == null ? "" : content.replace("\n", " ");
            rebuildTextBitmap();
            invalidate();
        }

        private void setSpeedPxPerSecond(float speedPxPerSecond) {
            this.speedPxPerSecond = Math.max(1f, speedPxPerSecond);
        }

        private void setDirection(String direction) {
            this.direction = direction == null ? "left" : direction;
        }

        /**
         * Each attach rebuilds the bitmap, since detaching recycles it, and restarts from the
         * off-screen start position.
         */
        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            restartAnimation();
        }

        @Override
        protected void onDetachedFromWindow() {
            stop();
            recycleTextBitmap();
            super.onDetachedFromWindow();
        }

        /**
         * The bitmap's vertical position depends on the height, and the start offset depends on
         * the width, so both are redone on resize.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            rebuildTextBitmap();
            resetOffset();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (content.isEmpty() || textBitmap == null || textBitmap.isRecycled()) {
                return;
            }
            canvas.drawBitmap(textBitmap, offsetX, bitmapTop, null);
        }

        /**
         * Measures the text, then renders it once into an ARGB bitmap sized to the text plus room
         * for the shadow on every side; empty or zero-width content leaves no bitmap.
         */
        private void rebuildTextBitmap() {
            recycleTextBitmap();
            contentWidth = textPaint.measureText(content);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            if (content.isEmpty() || contentWidth <= 0f) {
                bitmapTop = 0f;
                return;
            }

            boolean hasShadow = shadowColor != Color.TRANSPARENT && (shadowBlur > 0f || shadowDx != 0f || shadowDy != 0f);
            // Example: blur 4, x 2, y 3 gives padding 4 + 3 = 7; a 200 px wide text then needs a
            // bitmap 214 px wide.
            float shadowPadding = hasShadow ? Math.max(1f, shadowBlur + Math.max(Math.abs(shadowDx), Math.abs(shadowDy))) : 0f;
            int bitmapWidth = Math.max(1, (int) Math.ceil(contentWidth + shadowPadding * 2f));
            int bitmapHeight = Math.max(1, (int) Math.ceil((metrics.descent - metrics.ascent) + shadowPadding * 2f));
            textBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

            Canvas bitmapCanvas = new Canvas(textBitmap);
            // Ascent is negative, so this puts the glyph tops exactly at the padding edge.
            float baseline = shadowPadding - metrics.ascent;
            if (hasShadow) {
                // The shadow is a solid copy of the text in the shadow color, moved by the offset;
                // blur only adds to the padding.
                Paint shadowPaint = new Paint(textPaint);
                shadowPaint.clearShadowLayer();
                shadowPaint.setColor(shadowColor);
                bitmapCanvas.drawText(content, shadowPadding + shadowDx, baseline + shadowDy, shadowPaint);
            }

            Paint fillPaint = new Paint(textPaint);
            fillPaint.clearShadowLayer();
            fillPaint.setColor(textPaint.getColor());
            bitmapCanvas.drawText(content, shadowPadding, baseline, fillPaint);
            // Centers the bitmap vertically in the view; before layout the height is 0, so
            // onSizeChanged recomputes it.
            bitmapTop = (getHeight() - bitmapHeight) / 2f;
        }

        /**
         * Places the text just outside the edge it enters from: right of the view for leftward
         * scroll, left of the view for rightward.
         */
        private void resetOffset() {
            offsetX = "right".equalsIgnoreCase(direction) ? -getContentRenderWidth() : getWidth();
        }

        private void restartAnimation() {
            stop();
            rebuildTextBitmap();
            resetOffset();
            lastFrameTimeNanos = 0;
            postOnAnimation(ticker);
        }

        private void stop() {
            removeCallbacks(ticker);
            lastFrameTimeNanos = 0;
        }

        /**
         * Uses the bitmap width, which includes shadow padding, so the text leaves the view fully
         * before wrapping; without a bitmap the measured text width is used.
         */
        private float getContentRenderWidth() {
            return textBitmap == null || textBitmap.isRecycled() ? contentWidth : textBitmap.getWidth();
        }

        private void recycleTextBitmap() {
            if (textBitmap != null && !textBitmap.isRecycled()) {
                textBitmap.recycle();
            }
            textBitmap = null;
        }
    }

    /**
     * Draws a filled rectangle (optionally rounded) or ellipse with an optional stroke and blurred
     * drop shadow inside the view's padding.
     */
    private static final class ShapeNodeView extends View {
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final boolean ellipse;
        private String fillValue;
        private int strokeColor;
        private float strokeWidthPx;
        private float radiusPx;
        private JSONObject style;

        private ShapeNodeView(Context context, boolean ellipse) {
            super(context);
            this.ellipse = ellipse;
            strokePaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStyle(Paint.Style.FILL);
            shadowPaint.setStyle(Paint.Style.FILL);
        }

        /**
         * Stroke width and radius are stored unscaled and drawn as pixels; the layer type follows
         * the shadow setting so the blur mask can render.
         */
        private void setShapeSpec(String fill, String stroke, float strokeWidthDp, float radiusDp, JSONObject style) {
            this.fillValue = fill;
            this.strokeColor = resolveColor(stroke, Color.TRANSPARENT);
            this.strokeWidthPx = strokeWidthDp;
            this.radiusPx = radiusDp;
            this.style = style;
            applyLayerTypeForStyle(this, style);
            setAlpha(style == null ? 1f : (float) style.optDouble("opacity", 1));
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float left = getPaddingLeft();
            float top = getPaddingTop();
            float right = getWidth() - getPaddingRight();
            float bottom = getHeight() - getPaddingBottom();
            // Nothing is drawn when padding leaves no positive area.
            if (right <= left || bottom <= top) {
                return;
            }

            // Inset by half the stroke so the stroke stays within the padded area.
            rect.set(left + strokeWidthPx / 2f, top + strokeWidthPx / 2f, right - strokeWidthPx / 2f, bottom - strokeWidthPx / 2f);

            int width = Math.max(1, Math.round(right - left));
            int height = Math.max(1, Math.round(bottom - top));
            // The gradient is sized to the padded area, at least 1 by 1.
            Shader shader = buildShader(fillValue, width, height);
            fillPaint.setShader(shader);
            if (shader == null) {
                fillPaint.setColor(resolveColor(fillValue, Color.TRANSPARENT));
            }

            // The shadow is drawn first so the fill and stroke cover it.
            JSONObject shadow = style == null ? null : style.optJSONObject("shadow");
            if (shadow != null && shadow.optBoolean("enabled", false)) {
                drawShapeShadow(canvas, shadow);
            }

            if (ellipse) {
                canvas.drawOval(rect, fillPaint);
            } else {
                canvas.drawRoundRect(rect, radiusPx, radiusPx, fillPaint);
            }
            if (strokeWidthPx > 0f && strokeColor != Color.TRANSPARENT) {
                strokePaint.setColor(strokeColor);
                strokePaint.setStrokeWidth(strokeWidthPx);
                if (ellipse) {
                    canvas.drawOval(rect, strokePaint);
                } else {
                    canvas.drawRoundRect(rect, radiusPx, radiusPx, strokePaint);
                }
            }
        }

        /**
         * Draws the same shape in the shadow color, moved by x and y and blurred by a mask filter;
         * a fully transparent color draws nothing. Negative blur is treated as 0.
         */
        private void drawShapeShadow(Canvas canvas, JSONObject shadow) {
            float blur = Math.max(0f, (float) shadow.optDouble("blur", 0));
            float shadowX = (float) shadow.optDouble("x", 0);
            float shadowY = (float) shadow.optDouble("y", 0);
            int shadowColor = resolveColor(shadow.optString("color", "rgba(0,0,0,0.35)"), Color.BLACK);
            if (Color.alpha(shadowColor) == 0) {
                return;
            }

            shadowPaint.setColor(shadowColor);
            shadowPaint.setMaskFilter(blur > 0f ? new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL) : null);
            RectF shadowRect = new RectF(rect);
            shadowRect.offset(shadowX, shadowY);
            if (ellipse) {
                canvas.drawOval(shadowRect, shadowPaint);
            } else {
                canvas.drawRoundRect(shadowRect, radiusPx, radiusPx, shadowPaint);
            }
            // The mask filter is cleared so it does not remain on the reused paint.
            shadowPaint.setMaskFilter(null);
        }
    }

    /**
     * Per-corner radii in pixels, listed clockwise from top-left; NONE means square corners.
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
         * True when all four corners match, which lets the drawable use a simple round rect
         * instead of a path.
         */
        private boolean isUniform() {
            return topLeft == topRight && topRight == bottomRight && bottomRight == bottomLeft;
        }

        /**
         * Gives each corner an equal x and y radius in the clockwise order that Path.addRoundRect
         * expects.
         */
        private float[] toDrawableRadii() {
            return new float[] {
                    topLeft, topLeft,
                    topRight, topRight,
                    bottomRight, bottomRight,
                    bottomLeft, bottomLeft
            };
        }
    }

    /**
     * Background drawable that fills its bounds with a flat color or gradient, rounded per corner,
     * with an optional inside stroke.
     */
    private static final class StyleFillDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final Path path = new Path();
        private final String fillValue;
        private final CornerRadii radii;
        private final int strokeColor;
        private final float strokeWidth;

        private StyleFillDrawable(String fillValue, CornerRadii radii, int strokeColor, float strokeWidth) {
            this.fillValue = fillValue;
            this.radii = radii == null ? CornerRadii.NONE : radii;
            this.strokeColor = strokeColor;
            this.strokeWidth = Math.max(0f, strokeWidth);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(strokeColor);
            strokePaint.setStrokeWidth(this.strokeWidth);
        }

        @Override
        public void draw(Canvas canvas) {
            // Insetting by half the stroke keeps the stroke inside the bounds, as in the views
            // above.
            float inset = strokeWidth > 0f ? strokeWidth / 2f : 0f;
            rect.set(
                    getBounds().left + inset,
                    getBounds().top + inset,
                    getBounds().right - inset,
                    getBounds().bottom - inset
            );
            // The gradient is built for the inset rectangle; a zero or negative size is raised to
            // 1 so the shader always has a valid size.
            Shader shader = buildShader(
                    fillValue,
                    rect.width() <= 0 ? 1 : (int) rect.width(),
                    rect.height() <= 0 ? 1 : (int) rect.height()
            );
            paint.setShader(shader);
            if (shader == null) {
                paint.setShader(null);
                paint.setColor(resolveColor(fillValue, Color.TRANSPARENT));
            }
            // With equal corners a radius of 0 draws a plain rectangle, anything larger a round
            // rect.
            if (radii.isUniform()) {
                if (radii.topLeft > 0f) {
                    canvas.drawRoundRect(rect, radii.topLeft, radii.topLeft, paint);
                } else {
                    canvas.drawRect(rect, paint);
                }
                drawStroke(canvas);
                return;
            }
            // Unequal corners need a path with separate radii per corner.
            path.reset();
            path.addRoundRect(rect, radii.toDrawableRadii(), Path.Direction.CW);
            canvas.drawPath(path, paint);
            drawStroke(canvas);
        }

        /**
         * Skipped when the stroke has no width or a fully transparent color.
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
                return;
            }
            path.reset();
            path.addRoundRect(rect, radii.toDrawableRadii(), Path.Direction.CW);
            canvas.drawPath(path, strokePaint);
        }

        /**
         * Alpha and color filter apply to the fill paint only; the stroke keeps its own color.
         */
        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
