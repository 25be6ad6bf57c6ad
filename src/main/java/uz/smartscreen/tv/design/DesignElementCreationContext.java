/*
 * Bundles every input a builder might need for one node into one object passed to build. The
 * fields are package-visible and final and are read directly, and each builder reads only what it
 * uses; the container builder, for one, reads just context and node.
 */
package uz.smartscreen.tv.design;

import android.content.Context;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONObject;

final class DesignElementCreationContext {
    final Context context;
    final JSONObject node;
    final RemoteImageLoader imageLoader;
    /**
     * The cleanup list is shared: builders add runnables that stop their timers, and the owner
     * must run them when the views are dropped.
     */
    final List<Runnable> cleanups;
    final String apiBaseUrl;
    final DesignAssetResolver assetResolver;
    final Supplier<ZonedDateTime> designTime;

    DesignElementCreationContext(
            Context context,
            JSONObject node,
            RemoteImageLoader imageLoader,
            List<Runnable> cleanups,
            String apiBaseUrl,
            DesignAssetResolver assetResolver,
            Supplier<ZonedDateTime> designTime
    ) {
        this.context = context;
        this.node = node;
        this.imageLoader = imageLoader;
        this.cleanups = cleanups;
        this.apiBaseUrl = apiBaseUrl;
        this.assetResolver = assetResolver;
        this.designTime = designTime;
    }
}
