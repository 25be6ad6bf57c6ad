/*
 * Registers the "rect" element type and builds its view through ShapeNodeFactory, passing false as
 * the third argument.
 */
package uz.smartscreen.tv.design;

import android.view.View;

final class RectElementBuilder implements DesignElementBuilder {
    @Override
    public String type() {
        return "rect";
    }

    @Override
    public View build(DesignElementCreationContext creationContext) {
        return ShapeNodeFactory.create(creationContext.context, creationContext.node, false);
    }
}
