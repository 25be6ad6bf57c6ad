/*
 * Registers the "line" element type, delegating construction to LineNodeFactory with the creation
 * context's Android context and node JSON.
 */
package uz.smartscreen.tv.design;

import android.view.View;

final class LineElementBuilder implements DesignElementBuilder {
    @Override
    public String type() {
        return "line";
    }

    @Override
    public View build(DesignElementCreationContext context) {
        return LineNodeFactory.create(context.context, context.node);
    }
}
