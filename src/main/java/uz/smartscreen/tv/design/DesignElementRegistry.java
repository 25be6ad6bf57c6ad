/*
 * Maps a node's type string to the builder that makes its view, with a fallback that makes a blank
 * view. defaultRegistry registers twelve builders, each keyed by its own type(). register is
 * private, so only that factory fills a registry.
 */
package uz.smartscreen.tv.design;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

final class DesignElementRegistry {
    private final Map<String, DesignElementBuilder> builders = new HashMap<>();
    private final DesignElementBuilder fallbackBuilder = new UnknownElementBuilder();

    static DesignElementRegistry defaultRegistry() {
        DesignElementRegistry registry = new DesignElementRegistry();
        registry.register(new TextElementBuilder());
        registry.register(new ClockElementBuilder());
        registry.register(new DateElementBuilder());
        registry.register(new MarqueeElementBuilder());
        registry.register(new ImageElementBuilder());
        registry.register(new WebFrameElementBuilder());
        registry.register(new VideoElementBuilder());
        registry.register(new ContainerElementBuilder());
        registry.register(new RectElementBuilder());
        registry.register(new EllipseElementBuilder());
        registry.register(new PolygonElementBuilder());
        registry.register(new LineElementBuilder());
        return registry;
    }

    private void register(DesignElementBuilder builder) {
        // A later builder with the same type key replaces an earlier one.
        builders.put(builder.type(), builder);
    }

    /**
     * Never returns null: an unknown or null type gets the fallback, so rendering goes on with an
     * empty placeholder view.
     */
    DesignElementBuilder resolve(String type) {
        DesignElementBuilder builder = builders.get(type);
        return builder != null ? builder : fallbackBuilder;
    }

    /**
     * Its type key is never registered; it is reached only as fallbackBuilder and returns an empty
     * View that draws nothing.
     */
    private static final class UnknownElementBuilder implements DesignElementBuilder {
        @Override
        public String type() {
            return "__unknown__";
        }

        @Override
        public View build(DesignElementCreationContext creation) {
            return new View(creation.context);
        }
    }
}
