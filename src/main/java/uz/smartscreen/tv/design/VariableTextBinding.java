/*
 * Chooses the JSON block that holds a node's content settings and reads its content mode. A
 * marquee widget uses its "marquee" block only when that block declares a mode; otherwise the
 * "text" block is returned.
 */
package uz.smartscreen.tv.design;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public final class VariableTextBinding {
    private VariableTextBinding() {
    }

    @Nullable
    public static JSONObject getContentConfig(@Nullable JSONObject data) {
        if (data == null) {
            return null;
        }
        if ("widget.marquee".equals(data.optString("type", ""))) {
            JSONObject marquee = data.optJSONObject("marquee");
            if (marquee != null && getContentMode(marquee) != null) {
                return marquee;
            }
        }
        return data.optJSONObject("text");
    }

    @Nullable
    public static String getContentMode(@Nullable JSONObject textConfig) {
        if (textConfig == null) {
            return null;
        }
        // Both the "contentMode" and "ContentMode" spellings are accepted, with the lower-case key
        // passed first to firstNonEmpty.
        return WidgetStyleSupport.firstNonEmpty(textConfig.optString("contentMode", null), textConfig.optString("ContentMode", null));
    }
}
