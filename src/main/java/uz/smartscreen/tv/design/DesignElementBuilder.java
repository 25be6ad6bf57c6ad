/*
 * One element type: type() gives its registry key, and build makes its view.
 */
package uz.smartscreen.tv.design;

import android.view.View;

import org.json.JSONException;

interface DesignElementBuilder {
    String type();

    View build(DesignElementCreationContext context) throws JSONException;
}
