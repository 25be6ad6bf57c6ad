/*
 * Registers the "widget.webFrame" element type and delegates building to WebFrameNodeFactory,
 * which adds its own teardown to the cleanups list.
 */
package uz.smartscreen.tv.design;

import android.view.View;

final class WebFrameElementBuilder implements DesignElementBuilder {

    @Override
    public String type() {
        return "widget.webFrame";
    }

    @Override
    public View build(DesignElementCreationContext context) {
        return WebFrameNodeFactory.create(context.context, context.node, context.cleanups);
    }
}
