/*
 * Builds the container view for a video node, and no player. The background comes from the node's
 * "video" object or else the style's "fill", and the corners come from the style's "radius". The
 * radius is applied twice: once as rounded clipping on the RoundedClipFrameLayout and once as the
 * corner shape of the background drawable. Opacity is pinned to fully opaque, whatever the style
 * says.
 */
package uz.smartscreen.tv.design;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.util.List;

import org.json.JSONObject;

import uz.smartscreen.tv.view.RoundedClipFrameLayout;

final class VideoNodeFactory {

    private static final String TAG = "VideoNodeFactory";

    private VideoNodeFactory() {
    }

    /** Faqat video konteyneri (fon va burchaklar) yaratiladi. */
    static View create(
            Context context,
            JSONObject node,
            List<Runnable> cleanups,
            String apiBaseUrl,
            DesignAssetResolver assetResolver
    ) {
        RoundedClipFrameLayout container = new RoundedClipFrameLayout(context);

        JSONObject style = node.optJSONObject("style");
        JSONObject video = node.optJSONObject("video");

        applyVideoContainerBackground(container, style, video);
        applyVideoContainerCornerRadii(container, style);
        container.setAlpha(1f);

        // The video background is resolved again here only for the debug log below; the value
        // actually drawn is resolved in applyVideoContainerBackground.
        String videoBg = video == null
                ? null
                : WidgetStyleSupport.firstNonEmpty(video.optString("background", null), video.optString("backgroung", null));
        Log.d(TAG, "create bg=" + videoBg);

        return container;
    }

    private static void applyVideoContainerCornerRadii(RoundedClipFrameLayout container, JSONObject style) {
        WidgetStyleSupport.CornerRadii radii = style == null
                ? null
                : WidgetStyleSupport.parseCornerRadii(style.opt("radius"));
        // A missing style or an unparseable radius clears any clipping left over on the container,
        // so it is not left with stale corners.
        if (radii == null) {
            container.clearCornerRadii();
            return;
        }
        container.setCornerRadii(radii.topLeft, radii.topRight, radii.bottomRight, radii.bottomLeft);
    }

    private static void applyVideoContainerBackground(View container, JSONObject style, JSONObject video) {
        String videoBgRaw = video == null
                ? null
                : WidgetStyleSupport.firstNonEmpty(video.optString("background", null), video.optString("backgroung", null));
        // The video object's "background" (or "backgroung") wins over style "fill", because it is
        // passed first to firstNonEmpty.
        String backgroundValue = WidgetStyleSupport.firstNonEmpty(
                videoBgRaw,
                style == null ? null : style.optString("fill", null)
        );
        WidgetStyleSupport.CornerRadii cornerRadii = style == null
                ? null
                : WidgetStyleSupport.parseCornerRadii(style.opt("radius"));
        // A drawable is installed when there is a non-blank colour or a radius. For example, a
        // style with only a radius gets a "transparent" fill shaped by those radii. With neither,
        // the background is removed.
        if ((backgroundValue != null && !backgroundValue.trim().isEmpty()) || cornerRadii != null) {
            if (backgroundValue == null || backgroundValue.trim().isEmpty()) {
                backgroundValue = "transparent";
            }
            WidgetStyleSupport.CornerRadii radii = cornerRadii == null ? WidgetStyleSupport.CornerRadii.NONE : cornerRadii;
            container.setBackground(new WidgetStyleSupport.StyleFillDrawable(
                    backgroundValue,
                    radii,
                    0,
                    0f
            ));
        } else {
            container.setBackground(null);
        }
    }
}
