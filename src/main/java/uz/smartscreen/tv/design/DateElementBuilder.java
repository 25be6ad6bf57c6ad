/*
 * Serves the "widget.date" element type by handing the Android context, node, cleanup list, asset
 * resolver and time supplier to DateNodeFactory.
 */
package uz.smartscreen.tv.design;

import android.view.View;

final class DateElementBuilder implements DesignElementBuilder {
    @Override
    public String type() {
        return "widget.date";
    }

    @Override
    public View build(DesignElementCreationContext context) {
        return DateNodeFactory.create(
                context.context,
                context.node,
                context.cleanups,
                context.assetResolver,
                context.designTime
        );
    }
}
