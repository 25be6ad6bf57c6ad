/*
 * Serves the "widget.clock" element type by handing the Android context, node, cleanup list, asset
 * resolver and time supplier to ClockNodeFactory.
 */
package uz.smartscreen.tv.design;

import android.view.View;

final class ClockElementBuilder implements DesignElementBuilder {
    @Override
    public String type() {
        return "widget.clock";
    }

    @Override
    public View build(DesignElementCreationContext context) {
        return ClockNodeFactory.create(
                context.context,
                context.node,
                context.cleanups,
                context.assetResolver,
                context.designTime
        );
    }
}
