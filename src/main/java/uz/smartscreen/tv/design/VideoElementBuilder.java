/*
 * Registers the "video" element type and builds its view by passing the creation context's
 * context, node, cleanups, API base URL and asset resolver to VideoNodeFactory.
 */
package uz.smartscreen.tv.design;

import android.view.View;

final class VideoElementBuilder implements DesignElementBuilder {

    @Override
    public String type() {
        return "video";
    }

    @Override
    public View build(DesignElementCreationContext context) {
        return VideoNodeFactory.create(
                context.context,
                context.node,
                context.cleanups,
                context.apiBaseUrl,
                context.assetResolver
        );
    }
}
