/*
 * Loads images from a file: URI, a plain file path or a URL into ImageViews on background threads.
 * Decoded still bitmaps go into an in-memory LRU cache keyed by source and target size. loadInto
 * stamps the view with a fresh tag token, and the main-thread result is applied only if the view
 * still carries that token, so a later request for the same view wins. GIF and APNG with more than
 * one frame become animated drawables; everything else is decoded as a downsampled bitmap.
 * shutdown sets a flag checked at each stage, empties the cache, stops the executor and drops
 * pending posts.
 */
package uz.smartscreen.tv.design;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.github.penfeizhou.animation.FrameAnimationDrawable;
import com.github.penfeizhou.animation.apng.APNGDrawable;
import com.github.penfeizhou.animation.apng.decode.APNGParser;
import com.github.penfeizhou.animation.gif.GifDrawable;
import com.github.penfeizhou.animation.io.StreamReader;
import com.github.penfeizhou.animation.loader.StreamLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RemoteImageLoader {
    private static final String TAG = "RemoteImageLoader";

    /**
     * Runs on the main thread after a background load, but runs immediately on the calling thread
     * on a memory-cache hit.
     */
    public interface LoadCallback {
        void onLoaded();
        void onFailed();
    }

    /**
     * A cached pool creates threads as needed, so concurrent loads each run without queueing.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Capacity is counted in bytes through sizeOf rather than in entries.
     */
    private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(calculateCacheSizeBytes()) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value == null ? 0 : value.getByteCount();
        }
    };
    /**
     * Volatile so background tasks see a shutdown made on another thread.
     */
    private volatile boolean closed;

    public void loadInto(String url, ImageView target) {
        loadInto(url, target, null);
    }

    public void loadInto(String url, ImageView target, LoadCallback callback) {
        int[] targetSize = resolveTargetSize(target);
        loadInto(url, target, targetSize[0], targetSize[1], callback);
    }

    /**
     * After shutdown, the call returns without invoking the callback. A blank URL or a null target
     * posts onFailed instead.
     */
    public void loadInto(String url, ImageView target, int targetWidth, int targetHeight, LoadCallback callback) {
        if (closed) {
            return;
        }
        if (url == null || url.trim().isEmpty() || target == null) {
            Log.d(TAG, "loadInto skipped empty source or target");
            if (callback != null) {
                mainHandler.post(callback::onFailed);
            }
            return;
        }
        int normalizedWidth = Math.max(1, targetWidth);
        int normalizedHeight = Math.max(1, targetHeight);
        // A fresh object compared by identity; it replaces any other tag on the view, so the
        // view's tag belongs to this loader.
        Object token = new Object();
        target.setTag(token);
        // The key uses the trimmed URL and the clamped size, so the same image requested at two
        // sizes is decoded and cached twice.
        String cacheKey = buildCacheKey(url.trim(), normalizedWidth, normalizedHeight);
        Bitmap cachedBitmap = memoryCache.get(cacheKey);
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            Log.d(TAG, "memory-cache hit source=" + url + ", size=" + normalizedWidth + "x" + normalizedHeight);
            target.setImageBitmap(cachedBitmap);
            if (callback != null) {
                callback.onLoaded();
            }
            return;
        }

        Log.d(TAG, "loadInto source=" + url + ", target=" + normalizedWidth + "x" + normalizedHeight);
        WeakReference<ImageView> targetRef = new WeakReference<>(target);
        String source = url.trim();
        Resources resources = target.getResources();

        executor.execute(() -> {
            Drawable bitmap = loadImage(source, normalizedWidth, normalizedHeight, resources);
            // Only still bitmaps are cached; animated drawables are decoded again on every
            // request.
            if (bitmap instanceof BitmapDrawable && !closed) {
                memoryCache.put(cacheKey, ((BitmapDrawable) bitmap).getBitmap());
            }
            mainHandler.post(() -> {
                if (closed) {
                    return;
                }
                ImageView current = targetRef.get();
                // The result is dropped, with no callback, when the view has been collected or
                // re-tagged by a newer load.
                if (current == null || current.getTag() != token) {
                    return;
                }
                if (bitmap == null) {
                    if (callback != null) {
                        callback.onFailed();
                    }
                    return;
                }
                current.setImageDrawable(bitmap);
                if (callback != null) {
                    callback.onLoaded();
                }
            });
        });
    }

    /**
     * Tries a file: URI path, then an existing local path, then a URL download with 10-second
     * connect and read timeouts. A path that is not a file and not a valid URL throws inside the
     * try, so every failure ends as null and onFailed.
     */
    private Drawable loadImage(String source, int targetWidth, int targetHeight, Resources resources) {
        if (source.startsWith("file:")) {
            Uri fileUri = Uri.parse(source);
            String filePath = fileUri.getPath();
            if (filePath != null && !filePath.trim().isEmpty()) {
                Log.d(TAG, "decode local uri path=" + filePath);
                return decodeFile(filePath, targetWidth, targetHeight, resources);
            }
        }
        File directFile = new File(source);
        if (directFile.exists()) {
            Log.d(TAG, "decode local file path=" + directFile.getAbsolutePath());
            return decodeFile(directFile.getAbsolutePath(), targetWidth, targetHeight, resources);
        }
        HttpURLConnection connection = null;
        try {
            Log.d(TAG, "download remote image url=" + source);
            connection = (HttpURLConnection) new URL(source).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoInput(true);
            try (InputStream inputStream = connection.getInputStream()) {
                return decodeBytes(readBytes(inputStream), targetWidth, targetHeight, resources);
            }
        } catch (Exception exception) {
            Log.d(TAG, "loadImage failed url=" + source + ", error=" + exception.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Cannot be undone; running tasks are interrupted, and later loadInto calls return silently.
     */
    public void shutdown() {
        closed = true;
        memoryCache.evictAll();
        executor.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Uses the measured size first, then positive layout-param values, which excludes match_parent
     * and wrap_content, then the display size. Example: an unmeasured view with width match_parent
     * and height 300 resolves to display width x 300.
     */
    private static int[] resolveTargetSize(ImageView target) {
        int width = target.getWidth();
        int height = target.getHeight();
        if (width > 0 && height > 0) {
            return new int[]{width, height};
        }
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        if (lp != null) {
            if (width <= 0 && lp.width > 0) {
                width = lp.width;
            }
            if (height <= 0 && lp.height > 0) {
                height = lp.height;
            }
        }
        if (width <= 0) {
            width = target.getResources().getDisplayMetrics().widthPixels;
        }
        if (height <= 0) {
            height = target.getResources().getDisplayMetrics().heightPixels;
        }
        return new int[]{Math.max(1, width), Math.max(1, height)};
    }

    private static String buildCacheKey(String url, int targetWidth, int targetHeight) {
        return url + "|" + targetWidth + "x" + targetHeight;
    }

    /**
     * The bounds-only pass reads just the header to get the MIME type and dimensions. A GIF or
     * APNG that fails to read or has one frame falls back to the still-bitmap decode.
     */
    private static Drawable decodeFile(String filePath, int targetWidth, int targetHeight, Resources resources) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, bounds);
        boolean gif = "image/gif".equals(bounds.outMimeType);
        boolean animatedPng = "image/png".equals(bounds.outMimeType)
                && APNGParser.isAPNG(filePath);
        if (gif || animatedPng) {
            try (InputStream inputStream = new FileInputStream(filePath)) {
                Drawable animation = decodeAnimation(readBytes(inputStream), gif);
                if (animation != null) {
                    return animation;
                }
            } catch (IOException exception) {
                Log.w(TAG, "Could not read the animated image", exception);
            }
        }
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = calculateInSampleSize(bounds, targetWidth, targetHeight);
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap decoded = BitmapFactory.decodeFile(filePath, decodeOptions);
        return decoded == null ? null : new BitmapDrawable(resources, decoded);
    }

    /**
     * Reads to the end of the stream and holds the whole content in memory.
     */
    private static byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8 * 1024];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Same steps as decodeFile, working on downloaded bytes. An unrecognized format leaves
     * outMimeType null and goes straight to the still decode, which returns null if it also fails.
     */
    private static Drawable decodeBytes(byte[] bytes, int targetWidth, int targetHeight, Resources resources) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        boolean gif = "image/gif".equals(bounds.outMimeType);
        boolean animatedPng = "image/png".equals(bounds.outMimeType)
                && APNGParser.isAPNG(new StreamReader(new ByteArrayInputStream(bytes)));
        if (gif || animatedPng) {
            Drawable animation = decodeAnimation(bytes, gif);
            if (animation != null) {
                return animation;
            }
        }

        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = calculateInSampleSize(bounds, targetWidth, targetHeight);
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decodeOptions);
        if (decoded == null) {
            return null;
        }
        return new BitmapDrawable(resources, decoded);
    }


    /**
     * The loader opens a fresh stream over the same array whenever the library asks for one.
     * Autoplay is disabled, and only drawables with positive size and more than one frame are
     * returned.
     */
    private static Drawable decodeAnimation(byte[] bytes, boolean gif) {
        StreamLoader loader = new StreamLoader() {
            @Override
            protected InputStream getInputStream() {
                return new ByteArrayInputStream(bytes);
            }
        };
        FrameAnimationDrawable drawable = gif ? new GifDrawable(loader) : new APNGDrawable(loader);
        drawable.setAutoPlay(false);
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && drawable.getFrameSeqDecoder().getFrameCount() > 1) {
            return drawable;
        }
        return null;
    }

    /**
     * Doubles the sample size while either scaled dimension exceeds twice the request. Example:
     * 4000x3000 with target 1000x500 goes to 2 (2000x1500, height still over 1000), then 4
     * (1000x750), and stops there.
     */
    private static int calculateInSampleSize(BitmapFactory.Options bounds, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        int width = bounds.outWidth;
        int height = bounds.outHeight;
        if (width <= 0 || height <= 0 || reqWidth <= 0 || reqHeight <= 0) {
            return sampleSize;
        }
        while ((width / sampleSize) > reqWidth * 2 || (height / sampleSize) > reqHeight * 2) {
            sampleSize *= 2;
        }
        return Math.max(1, sampleSize);
    }

    /**
     * Uses one eighth of the maximum heap, with a floor of 8 MB, converted to bytes. Example: a
     * 256 MB heap gives 32 MB.
     */
    private static int calculateCacheSizeBytes() {
        int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024L);
        return Math.max(8 * 1024, maxMemoryKb / 8) * 1024;
    }
}
