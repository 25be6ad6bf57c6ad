/*
 * Serves the "container" element type; ContainerNodeFactory needs only the Android context and the
 * node JSON.
 */
package uz.smartscreen.tv.design;

import android.view.View;

final class ContainerElementBuilder implements DesignElementBuilder {
    @Override
    public String type() {
        return "container";
    }

    @Override
    public View build(DesignElementCreationContext context) {
        return ContainerNodeFactory.create(context.context, context.node);
    }
}
