/*
 * Registers the "text" node type and delegates view creation to TextNodeFactory.
 */
package uz.smartscreen.tv.design;

import android.view.View;

final class TextElementBuilder implements DesignElementBuilder {
    @Override
    public String type() {
        return "text";
    }

    @Override
    public View build(DesignElementCreationContext context) {
        return TextNodeFactory.createTextView(context.context, context.node, context.assetResolver);
    }
}
