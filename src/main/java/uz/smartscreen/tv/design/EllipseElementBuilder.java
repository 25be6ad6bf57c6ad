/*
 * Builds views for "ellipse" design nodes by calling ShapeNodeFactory.create with true as its
 * third argument.
 */
package uz.smartscreen.tv.design;

import android.view.View;

final class EllipseElementBuilder implements DesignElementBuilder {
    @Override
    public String type() {
        return "ellipse";
    }

    @Override
    public View build(DesignElementCreationContext nodeContext) {
        return ShapeNodeFactory.create(nodeContext.context, nodeContext.node, true);
    }
}
