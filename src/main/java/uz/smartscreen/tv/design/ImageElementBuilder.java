/*
 * Builds views for the "image" element type by passing the creation context's Android context,
 * node, image loader and asset resolver to ImageNodeFactory.
 */
package uz.smartscreen.tv.design;

import android.view.View;

final class ImageElementBuilder implements DesignElementBuilder {
    @Override
    public String type() {
        return "image";
    }

    @Override
    public View build(DesignElementCreationContext context) {
        return ImageNodeFactory.create(context.context, context.node, context.imageLoader, context.assetResolver);
    }
}
