/*
 * Maps the "polygon" element type to views built by PolygonNodeFactory from the creation context
 * and node.
 */
package uz.smartscreen.tv.design;

import android.view.View;

final class PolygonElementBuilder implements DesignElementBuilder {
    @Override
    public String type() {
        return "polygon";
    }

    @Override
    public View build(DesignElementCreationContext context) {
        return PolygonNodeFactory.create(context.context, context.node);
    }
}
