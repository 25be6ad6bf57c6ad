/*
 * Registers the "widget.marquee" element type, passing the context's Android context, node,
 * cleanups and asset resolver to MarqueeNodeFactory.
 */
package uz.smartscreen.tv.design;

import android.view.View;

final class MarqueeElementBuilder implements DesignElementBuilder {
    @Override
    public String type() {
        return "widget.marquee";
    }

    @Override
    public View build(DesignElementCreationContext context) {
        return MarqueeNodeFactory.create(context.context, context.node, context.cleanups, context.assetResolver);
    }
}
