/*
 * Turns a JSON design document into Android views inside a host FrameLayout. render parses the
 * JSON on a single background thread and posts the result back to the host's thread. There,
 * renderInternal waits until the host has a size, builds a canvas of the design's size centred in
 * the host, applies the scene background from "meta", and adds a view for each visible node that
 * has a frame, in the sequence given by "order". Views of nodes with ids are kept so their text
 * can be updated later, and cleanup actions from the node factories run on clear. A generation
 * counter drops work left over from superseded requests.
 */
package uz.smartscreen.tv.design;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

import uz.smartscreen.tv.R;
import uz.smartscreen.tv.view.RoundedClipImageView;

public class DesignRenderer {

    private static final String TAG = "DesignRenderer";

    private final Context context;
    private final FrameLayout hostView;
    /**
     * Shared by the background image and by every node built through DesignElementFactory; it is
     * shut down only by destroy.
     */
    private final RemoteImageLoader imageLoader = new RemoteImageLoader();
    private final String apiBaseUrl;
    /**
     * Handed to DesignElementFactory for every node; the three-argument constructor supplies
     * ZonedDateTime::now.
     */
    private final Supplier<ZonedDateTime> designTime;
    /**
     * Cleanup actions from nodes that were added successfully; clear runs each of them once and
     * then drops the list.
     */
    private final List<Runnable> cleanups = new ArrayList<>();
    /**
     * A single thread, so parses run one at a time in the order the render calls were made.
     */
    private final ExecutorService renderExecutor = Executors.newSingleThreadExecutor();
    /**
     * Maps node id to its view for getRenderedNodeView and updateTextContent; if the same id is
     * added twice, the later view replaces the earlier one.
     */
    private final Map<String, View> renderedNodeViews = new HashMap<>();

    /**
     * Replaced on every non-empty render before parsing starts, and read later on the host thread
     * while the background and nodes are built.
     */
    private DesignAssetResolver assetResolver;
    /** Counts render requests, so a parse or post left from an earlier request draws nothing. */
    private int renderGeneration;

    public DesignRenderer(Context context, FrameLayout hostView, String apiBaseUrl) {
        this(context, hostView, apiBaseUrl, ZonedDateTime::now);
    }

    public DesignRenderer(Context context, FrameLayout hostView, String apiBaseUrl, Supplier<ZonedDateTime> designTime) {
        this.context = context;
        this.hostView = hostView;
        this.apiBaseUrl = apiBaseUrl;
        this.designTime = designTime;
    }

    public void render(String designJson, DesignAssetResolver assetResolver) {
        render(designJson, assetResolver, null);
    }

    /**
     * JSON parsing runs on a single background thread, and view work is posted back to hostView's
     * thread. onRendered runs only after a successful render, once the host has a size and the
     * scene is drawn, or at once for an empty design; it is skipped when parsing or rendering fails.
     */
    public void render(String designJson, DesignAssetResolver assetResolver, Runnable onRendered) {
        // Incremented before the empty check, so an empty request also cancels any parse or retry
        // still pending from an earlier call.
        int generation = ++renderGeneration;
        if (designJson == null || designJson.trim().isEmpty()) {
            Log.d(TAG, "render skipped empty design");
            // clear also hides the host, so an empty design leaves it GONE.
            clear();
            if (onRendered != null) {
                onRendered.run();
            }
            return;
        }

        Log.d(TAG, "render requested length=" + designJson.length());
        this.assetResolver = assetResolver;
        // The host is shown at once, but the previous scene stays in place until renderInternal
        // clears it on the host thread.
        hostView.setVisibility(View.VISIBLE);
        renderExecutor.execute(() -> {
            try {
                // The parsed root is captured by the posted lambda, so view building never touches
                // the raw string again.
                JSONObject root = new JSONObject(designJson);
                hostView.post(() -> {
                    // A newer render or empty request has run since this one began, so this result
                    // is thrown away.
                    if (generation != renderGeneration) {
                        return;
                    }
                    try {
                        Log.d(TAG, "render parsed successfully");
                        renderInternal(root, onRendered);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to render design", e);
                        clear();
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Failed to parse design", e);
                hostView.post(this::clear);
            }
        });
    }

    public void clear() {
        Log.d(TAG, "clear");
        for (Runnable cleanup : cleanups) {
            cleanup.run();
        }
        cleanups.clear();
        renderedNodeViews.clear();
        hostView.removeAllViews();
        hostView.setVisibility(View.GONE);
    }

    /**
     * Returns null for a null id, an unknown id, or any id before the first render or after clear.
     */
    public View getRenderedNodeView(String nodeId) {
        if (nodeId == null) {
            return null;
        }
        return renderedNodeViews.get(nodeId);
    }

    /**
     * Returns true only when the shown text actually changed; a null content becomes "n/a", so
     * calling twice with null returns false the second time. Views that are not TextViews go to
     * MarqueeNodeFactory.updateContent, and its answer is returned.
     */
    public boolean updateTextContent(String nodeId, String content) {
        View target = getRenderedNodeView(nodeId);
        String value = content != null ? content : "n/a";
        if (target instanceof TextView) {
            TextView textView = (TextView) target;
            if (value.contentEquals(textView.getText())) {
                return false;
            }
            textView.setText(value);
            return true;
        }
        return MarqueeNodeFactory.updateContent(target, value);
    }

    /**
     * Shuts down the parse executor, so render must not be called again after this.
     */
    public void destroy() {
        clear();
        imageLoader.shutdown();
        renderExecutor.shutdownNow();
    }

    private void renderInternal(JSONObject root, Runnable onRendered) throws Exception {
        // The old scene is removed before the size check, so while waiting for measurement the
        // host is visible but empty.
        clear();
        hostView.setVisibility(View.VISIBLE);
        int availableWidth = hostView.getWidth();
        int availableHeight = hostView.getHeight();
        // The host has not been laid out yet; the same root is posted again and retried on each
        // pass until a size appears, and the captured generation stops the retries once a newer
        // request arrives.
        if (availableWidth <= 0 || availableHeight <= 0) {
            Log.d(TAG, "renderInternal waiting for host measurement");
            int generation = renderGeneration;
            hostView.post(() -> {
                if (generation != renderGeneration) {
                    return;
                }
                try {
                    renderInternal(root, onRendered);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to render design after host measurement", e);
                    clear();
                }
            });
            return;
        }

        JSONObject meta = root.optJSONObject("meta");
        // Falls back to 1920x1080 when meta, a dimension, or a positive value is missing.
        int designWidth = meta != null ? meta.optInt("width", 1920) : 1920;
        int designHeight = meta != null ? meta.optInt("height", 1080) : 1080;
        if (designWidth <= 0) {
            designWidth = 1920;
        }
        if (designHeight <= 0) {
            designHeight = 1080;
        }
        designWidth = Math.max(1, designWidth);
        designHeight = Math.max(1, designHeight);
        int sceneWidth = designWidth;
        int sceneHeight = designHeight;
        // The scene keeps the design's pixel size with no scaling; for a 1280x720 host and a
        // 1920x1080 design the margins are -320 and -180, so the scene's centre lines up with the
        // host's and the edges overflow evenly.
        int leftMargin = (availableWidth - sceneWidth) / 2;
        int topMargin = (availableHeight - sceneHeight) / 2;
        Log.d(TAG, "renderInternal host=" + availableWidth + "x" + availableHeight + ", design=" + designWidth + "x" + designHeight + ", scene=" + sceneWidth + "x" + sceneHeight);

        FrameLayout canvas = new FrameLayout(context);
        FrameLayout.LayoutParams canvasParams = new FrameLayout.LayoutParams(sceneWidth, sceneHeight);
        canvasParams.leftMargin = leftMargin;
        canvasParams.topMargin = topMargin;
        canvas.setLayoutParams(canvasParams);
        // Turning off clipping lets node content drawn outside a child's bounds stay visible on
        // the canvas.
        canvas.setClipChildren(false);
        canvas.setClipToPadding(false);
        canvas.setBackgroundColor(Color.TRANSPARENT);
        // The background views are added before any node, so they draw beneath every node.
        applySceneBackground(canvas, meta, sceneWidth, sceneHeight);

        addOrderedNodes(canvas, root);
        hostView.addView(canvas);
        hostView.setVisibility(View.VISIBLE);
        Log.d(TAG, "renderInternal done childCount=" + canvas.getChildCount());
        // Runs on the host thread right after the canvas is attached.
        if (onRendered != null) {
            onRendered.run();
        }
    }

    private void applySceneBackground(FrameLayout canvas, JSONObject meta, int sceneWidth, int sceneHeight) {
        if (meta == null) {
            Log.d(TAG, "applySceneBackground skipped: no meta");
            return;
        }

        // "backgroundColor" takes precedence over "background"; the chosen value is trimmed.
        String backgroundColor = firstNonEmpty(
                meta.optString("backgroundColor", null),
                meta.optString("background", null)
        );
        boolean renderedGradient = false;
        if (backgroundColor != null) {
            // Gradient strings get a full-scene view as the canvas's first child; any other string
            // is parsed as a CSS colour, falling back to transparent.
            if (backgroundColor.startsWith("linear-gradient") || backgroundColor.startsWith("radial-gradient")) {
                Log.d(TAG, "applySceneBackground gradient background=" + backgroundColor);
                View gradientView = new View(context);
                gradientView.setLayoutParams(new FrameLayout.LayoutParams(sceneWidth, sceneHeight));
                gradientView.setBackground(new DesignGradientDrawable(backgroundColor));
                canvas.addView(gradientView);
                renderedGradient = true;
            } else {
                canvas.setBackgroundColor(GradientShaderFactory.parseCssColor(backgroundColor, Color.TRANSPARENT));
            }
        }

        JSONObject backgroundMedia = meta.optJSONObject("backgroundMedia");
        if (backgroundMedia != null) {
            // The file id is taken from backgroundMedia first and from meta's background image
            // keys otherwise, in the order listed.
            String fileId = firstNonEmpty(
                    backgroundMedia.optString("fileId", null),
                    backgroundMedia.optString("FileId", null),
                    meta.optString("backgroundImageFileId", null),
                    meta.optString("BackgroundImageFileId", null)
            );
            // A locally resolved copy is preferred over any remote address (see imageSource
            // below).
            String localUri = assetResolver != null ? assetResolver.resolveLocalUri(fileId) : null;
            String remoteUrl = firstNonEmpty(
                    backgroundMedia.optString("remoteUrl", null),
                    backgroundMedia.optString("thumbUrl", null),
                    backgroundMedia.optString("url", null),
                    backgroundMedia.optString("src", null)
            );
            String imageSource = firstNonEmpty(localUri, remoteUrl);
            // The image is skipped when its file id is in the missing set; a null file id is never
            // missing, so a remote address alone is still used.
            if (!isMissingFile(fileId) && imageSource != null) {
                Log.d(TAG, "applySceneBackground image source=" + imageSource);
                ImageView imageView = new RoundedClipImageView(context);

                String fit = backgroundMedia.optString("fit", "cover");
                // zoom defaults to 1 and the offsets to 0 pixels.
                float zoom = (float) backgroundMedia.optDouble("zoom", 1.0d);
                float offsetX = (float) backgroundMedia.optDouble("offsetX", 0.0d);
                float offsetY = (float) backgroundMedia.optDouble("offsetY", 0.0d);
                // No drawable is loaded yet at this point, so this call only sets the scale type
                // that best matches fit.
                applyBackgroundImageTransform(imageView, fit, zoom, offsetX, offsetY);

                imageView.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                ));
                canvas.addView(imageView);

                // Requests the image at scene size; on success the matrix is recomputed from the
                // real drawable, and on failure the view stays empty so the colour or gradient
                // shows through.
                imageLoader.loadInto(imageSource, imageView, sceneWidth, sceneHeight, new RemoteImageLoader.LoadCallback() {
                    @Override
                    public void onLoaded() {
                        applyBackgroundImageTransform(imageView, fit, zoom, offsetX, offsetY);
                    }

                    @Override
                    public void onFailed() {
                    }
                });

                // The drawable and the view size can arrive in either order, so the transform is
                // also reapplied after every layout change and on later posts.
                scheduleBackgroundTransform(imageView, fit, zoom, offsetX, offsetY);
            }
        }

        // With no colour string the canvas is forced transparent.
        if (backgroundColor == null && !renderedGradient) {
            canvas.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private void addOrderedNodes(FrameLayout canvas, JSONObject root) {
        JSONArray nodes = root.optJSONArray("nodes");
        if (nodes == null) {
            Log.d(TAG, "addOrderedNodes skipped: no nodes");
            return;
        }
        Log.d(TAG, "addOrderedNodes topLevelCount=" + nodes.length());

        // nodeMap finds a node by id for the "order" pass; flattenedNodes holds every node once,
        // parents before their children.
        Map<String, JSONObject> nodeMap = new HashMap<>();
        List<JSONObject> flattenedNodes = new ArrayList<>();
        collectNodesRecursive(nodes, nodeMap, flattenedNodes);
        Log.d(TAG, "addOrderedNodes flattenedCount=" + flattenedNodes.size());

        JSONArray order = root.optJSONArray("order");
        Set<String> rendered = new HashSet<>();
        // Ordered ids are added first, then every remaining node in tree order, including nodes
        // without ids; later views draw on top. For nodes a, b, c and order ["b"], the result is
        // b, a, c, so c is topmost.
        if (order != null && order.length() > 0) {
            for (int i = 0; i < order.length(); i++) {
                JSONObject node = nodeMap.get(order.optString(i, ""));
                if (node != null) {
                    addNode(canvas, node);
                    String id = node.optString("id", "");
                    if (id != null && !id.trim().isEmpty()) {
                        rendered.add(id);
                    }
                }
            }
            for (JSONObject node : flattenedNodes) {
                String id = node.optString("id", "");
                if (id == null || id.trim().isEmpty() || !rendered.contains(id)) {
                    addNode(canvas, node);
                }
            }
            return;
        }

        // With no or empty "order", nodes are drawn in tree order.
        for (JSONObject node : flattenedNodes) {
            addNode(canvas, node);
        }
    }

    private void collectNodesRecursive(JSONArray nodes, Map<String, JSONObject> nodeMap, List<JSONObject> flattenedNodes) {
        if (nodes == null) {
            return;
        }
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.optJSONObject(i);
            if (node == null) {
                continue;
            }
            // A parent is appended before its children, so a child view draws above its parent.
            appendNode(node, nodeMap, flattenedNodes);
            collectChildNodes(node, nodeMap, flattenedNodes);
        }
    }

    /**
     * Children may be an array under "children", an object keyed by name under "children", or an
     * array under "nodes"; all three forms are walked.
     */
    private void collectChildNodes(JSONObject node, Map<String, JSONObject> nodeMap, List<JSONObject> flattenedNodes) {
        JSONArray children = node.optJSONArray("children");
        if (children != null) {
            collectNodesRecursive(children, nodeMap, flattenedNodes);
        }

        JSONObject childMap = node.optJSONObject("children");
        if (childMap != null) {
            Iterator<String> keys = childMap.keys();
            while (keys.hasNext()) {
                JSONObject child = childMap.optJSONObject(keys.next());
                if (child == null) {
                    continue;
                }
                appendNode(child, nodeMap, flattenedNodes);
                collectChildNodes(child, nodeMap, flattenedNodes);
            }
        }

        JSONArray nestedNodes = node.optJSONArray("nodes");
        if (nestedNodes != null) {
            collectNodesRecursive(nestedNodes, nodeMap, flattenedNodes);
        }
    }

    /**
     * For a repeated id the map takes the later node but the list keeps only the first position,
     * so the ordered pass draws the later definition while the unordered pass draws the first.
     * Nodes without an id are always appended.
     */
    private void appendNode(JSONObject node, Map<String, JSONObject> nodeMap, List<JSONObject> flattenedNodes) {
        String id = node.optString("id", "");
        if (id != null && !id.trim().isEmpty()) {
            if (nodeMap.containsKey(id)) {
                nodeMap.put(id, node);
                return;
            }
            nodeMap.put(id, node);
        }
        flattenedNodes.add(node);
    }

    private void addNode(FrameLayout canvas, JSONObject node) {
        // Hidden nodes and nodes without a frame get no view and no entry in renderedNodeViews.
        if (node.optBoolean("hidden", false)) {
            Log.d(TAG, "addNode skipped hidden id=" + node.optString("id", ""));
            return;
        }
        JSONObject frame = node.optJSONObject("frame");
        if (frame == null) {
            Log.d(TAG, "addNode skipped no frame id=" + node.optString("id", ""));
            return;
        }
        Log.d(TAG, "addNode id=" + node.optString("id", "")
                + ", type=" + node.optString("type", "")
                + ", frame=" + frame.optInt("x", 0)
                + "," + frame.optInt("y", 0)
                + " " + frame.optInt("w", 0)
                + "x" + frame.optInt("h", 0));

        List<Runnable> nodeCleanups = new ArrayList<>();
        String nodeId = node.optString("id", "");
        View created = null;
        try {
            // The empty-set check avoids walking the node's JSON when nothing is missing; a node
            // that names a missing file gets a grey box with a centred label instead of its real
            // view.
            if (assetResolver != null
                    && !assetResolver.missingFileIds().isEmpty()
                    && referencesMissingFile(node)) {
                FrameLayout placeholder = new FrameLayout(context);
                placeholder.setBackgroundColor(0xFF444444);
                TextView label = new TextView(context);
                label.setText(R.string.prep_file_placeholder);
                label.setTextColor(0xFFFFFFFF);
                label.setGravity(Gravity.CENTER);
                placeholder.addView(label, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                ));
                created = placeholder;
            } else {
                // Cleanups go into a per-node list so they can be run right away if this node
                // fails below.
                created = DesignElementFactory.createView(context, node, imageLoader, nodeCleanups, apiBaseUrl, assetResolver, designTime);
            }
            int x = frame.optInt("x", 0);
            int y = frame.optInt("y", 0);
            // Width and height are at least 1 pixel.
            int w = Math.max(1, frame.optInt("w", 0));
            int h = Math.max(1, frame.optInt("h", 0));
            DesignElementFactory.NodeOutsets outsets = DesignElementFactory.getNodeOutsets(node);

            // Outsets enlarge the view around its frame while padding keeps the content on the
            // frame: x=100, w=200 and outsets of 10 left and right give width 220, leftMargin 90
            // and padding 10 on each side.
            int innerWidth = Math.max(1, Math.round(w + outsets.left + outsets.right));
            int innerHeight = Math.max(1, Math.round(h + outsets.top + outsets.bottom));

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(innerWidth, innerHeight);
            params.leftMargin = Math.round(x - outsets.left);
            params.topMargin = Math.round(y - outsets.top);

            if (outsets.left != 0f || outsets.top != 0f || outsets.right != 0f || outsets.bottom != 0f) {
                created.setPadding(
                        Math.round(outsets.left),
                        Math.round(outsets.top),
                        Math.round(outsets.right),
                        Math.round(outsets.bottom)
                );
            }

            canvas.addView(created, params);
            if (nodeId != null && !nodeId.trim().isEmpty()) {
                renderedNodeViews.put(nodeId, created);
            }
            // Cleanups join the renderer's list only after the view is attached, so clear never
            // runs actions of a node that failed.
            cleanups.addAll(nodeCleanups);
        } catch (Exception e) {
            Log.e(TAG, "Skipping failed node id=" + nodeId + ", type=" + node.optString("type", ""), e);
            if (created != null) {
                try {
                    if (created.getParent() == canvas) {
                        canvas.removeView(created);
                    }
                } catch (Exception cleanupError) {
                    Log.w(TAG, "Failed to detach skipped node id=" + nodeId, cleanupError);
                }
            }
            for (Runnable cleanup : nodeCleanups) {
                try {
                    cleanup.run();
                } catch (Exception cleanupError) {
                    Log.w(TAG, "Failed to clean up skipped node id=" + nodeId, cleanupError);
                }
            }
        }
    }

    /**
     * Matches only when the missing set holds the trimmed, lower-case form of the id.
     */
    private boolean isMissingFile(String fileId) {
        return fileId != null && assetResolver != null
                && assetResolver.missingFileIds().contains(fileId.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Walks every key except "children" and "nodes", since child nodes are checked when they are
     * added themselves; any string under a key ending in "fileid", in any case, is tested, for
     * example "imageFileId": " ABC " against a set entry "abc".
     */
    private boolean referencesMissingFile(Object value) {
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if ("children".equals(key) || "nodes".equals(key)) {
                    continue;
                }
                Object child = json.opt(key);
                if (key.toLowerCase(Locale.ROOT).endsWith("fileid")
                        && child instanceof String
                        && isMissingFile((String) child)) {
                    return true;
                }
                if (referencesMissingFile(child)) {
                    return true;
                }
            }
            return false;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                if (referencesMissingFile(array.opt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null or unknown fit is treated as "cover" and crops to fill the view.
     */
    private ImageView.ScaleType resolveScaleType(String fit) {
        if ("contain".equalsIgnoreCase(fit)) {
            return ImageView.ScaleType.FIT_CENTER;
        }
        if ("fill".equalsIgnoreCase(fit)) {
            return ImageView.ScaleType.FIT_XY;
        }
        return ImageView.ScaleType.CENTER_CROP;
    }

    /**
     * The layout listener stays attached for the view's lifetime; the delayed posts at 32 and 128
     * ms retry in case neither the load nor layout has triggered a final pass.
     */
    private void scheduleBackgroundTransform(ImageView imageView, String fit, float zoom, float offsetX, float offsetY) {
        imageView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                applyBackgroundImageTransform(imageView, fit, zoom, offsetX, offsetY));
        imageView.post(() -> applyBackgroundImageTransform(imageView, fit, zoom, offsetX, offsetY));
        imageView.postDelayed(() -> applyBackgroundImageTransform(imageView, fit, zoom, offsetX, offsetY), 32L);
        imageView.postDelayed(() -> applyBackgroundImageTransform(imageView, fit, zoom, offsetX, offsetY), 128L);
    }

    /**
     * For a 1920x1080 view and a 1000x1000 image, "cover" takes the larger ratio 1.92, giving
     * translateY (1080-1920)/2 = -420; "contain" takes 1.08, giving translateX (1920-1080)/2 =
     * 420. Offsets then shift the image in pixels.
     */
    private void applyBackgroundImageTransform(ImageView imageView, String fit, float zoom, float offsetX, float offsetY) {
        if (imageView == null) {
            return;
        }
        // A zero or negative zoom is treated as 1.
        float safeZoom = zoom > 0f ? zoom : 1f;
        Drawable drawable = imageView.getDrawable();
        int viewWidth = imageView.getWidth();
        int viewHeight = imageView.getHeight();
        // Without a drawable or a measured size the matrix can't be computed, so the plain scale
        // type is used until a later call.
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0) {
            imageView.setScaleType(resolveScaleType(fit));
            return;
        }

        // Intrinsic sizes are clamped to 1, as drawables without one report -1.
        int intrinsicWidth = Math.max(1, drawable.getIntrinsicWidth());
        int intrinsicHeight = Math.max(1, drawable.getIntrinsicHeight());
        float widthRatio = viewWidth / (float) intrinsicWidth;
        float heightRatio = viewHeight / (float) intrinsicHeight;
        String safeFit = fit == null ? "cover" : fit.trim().toLowerCase(Locale.ROOT);
        float scaleX;
        float scaleY;

        // "fill" stretches each axis on its own; "contain" and "cover" keep the aspect ratio with
        // one shared scale.
        if ("fill".equals(safeFit)) {
            scaleX = widthRatio * safeZoom;
            scaleY = heightRatio * safeZoom;
        } else {
            scaleX = ("contain".equals(safeFit) ? Math.min(widthRatio, heightRatio) : Math.max(widthRatio, heightRatio)) * safeZoom;
            scaleY = scaleX;
        }

        float translateX = ((viewWidth - intrinsicWidth * scaleX) / 2f) + offsetX;
        float translateY = ((viewHeight - intrinsicHeight * scaleY) / 2f) + offsetY;

        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY);
        matrix.postTranslate(translateX, translateY);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setImageMatrix(matrix);
    }

    /**
     * Returns the first value that isn't null or blank, trimmed, or null when there is none.
     */
    private String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return null;
    }
}
