/*
 * Captures a View as a bitmap and sends it as a PNG in a multipart POST with a bearer token. Each
 * request crosses three threads: capture starts on the view's UI thread, a PixelCopy result
 * arrives on a private HandlerThread, and PNG compression, the temporary cache file and the upload
 * run on a single-thread executor, so uploads run one at a time in submission order. A failed or
 * unavailable PixelCopy falls back to software drawing on the UI thread. Every UploadCallback
 * result is posted back to the view's UI thread, and shutdown() stops both background threads.
 */
package uz.smartscreen.tv;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.PixelCopy;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScreenshotUploader {

    private static final String TAG = "ScreenshotUploader";
    /**
     * Upper bound in pixels for the longer side of the captured bitmap; larger views are scaled
     * down to it, keeping their aspect ratio.
     */
    private static final int MAX_SCREENSHOT_DIMENSION = 1280;

    private final Context appContext;
    /**
     * One worker thread, so save-and-upload jobs run strictly one after another.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final HandlerThread pixelCopyThread;
    private final Handler pixelCopyHandler;

    public interface UploadCallback {
        void onSuccess();

        void onError(Exception e);
    }

    public ScreenshotUploader(Context context) {
        this.appContext = context.getApplicationContext();
        // The PixelCopy listener runs on this thread rather than the UI thread; a draw() fallback
        // it triggers is posted back to the UI thread.
        this.pixelCopyThread = new HandlerThread("screenshot-pixel-copy");
        this.pixelCopyThread.start();
        this.pixelCopyHandler = new Handler(pixelCopyThread.getLooper());
    }

    /**
     * Сделать скриншот корневого View и отправить на сервер.
     * Захват запускается на UI-потоке (PixelCopy или View.draw), а PNG-сохранение
     * и upload выполняются в фоне.
     */
    public void uploadScreenshot(View rootView,
                                 String url,
                                 String authToken,
                                 UploadCallback callback) {
        // Runs on the view's UI thread, where size and drawing may be read; a view still 0 in
        // either dimension at that point fails with an IOException.
        rootView.post(() -> {
            try {
                int width = rootView.getWidth();
                int height = rootView.getHeight();

                if (width <= 0 || height <= 0) {
                    throw new IOException("Main view has invalid size for screenshot");
                }

                float scale = computeScreenshotScale(width, height);
                // Example: a 1920x1080 view gives scale 1280/1920 ≈ 0.667 and a 1280x720 bitmap;
                // Math.max keeps each side at least 1 for very thin views.
                int bitmapWidth = Math.max(1, Math.round(width * scale));
                int bitmapHeight = Math.max(1, Math.round(height * scale));
                Log.d(TAG, "capture start source=" + width + "x" + height + ", bitmap=" + bitmapWidth + "x" + bitmapHeight);

                Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                captureBitmap(rootView, bitmap, scale, new CaptureCallback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "capture done, scheduling background save");
                        // Ownership of the bitmap passes to the executor here; saveAndUpload
                        // recycles it once the upload has finished.
                        executor.execute(() -> saveAndUpload(rootView, bitmap, url, authToken, callback));
                    }

                    @Override
                    public void onError(Exception e) {
                        // On this path the bitmap never reaches saveAndUpload, so it is freed
                        // here.
                        bitmap.recycle();
                        rootView.post(() -> callback.onError(e));
                    }
                });
            } catch (Exception e) {
                // Covers the size check and bitmap allocation; the callback still runs on the UI
                // thread.
                rootView.post(() -> callback.onError(e));
            }
        });
    }

    private void captureBitmap(View rootView, Bitmap bitmap, float scale, CaptureCallback callback) {
        // PixelCopy needs API 26 and an Activity window; without either, capture goes straight to
        // View.draw.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Activity activity = findActivity(rootView.getContext());
            if (activity != null && activity.getWindow() != null) {
                Rect rect = resolveViewRectInWindow(rootView);
                // PixelCopy scales the window region in rect to fill the bitmap, so the scale
                // factor is only needed by the draw() fallback.
                PixelCopy.request(activity.getWindow(), rect, bitmap, copyResult -> {
                    if (copyResult == PixelCopy.SUCCESS) {
                        Log.d(TAG, "capture PixelCopy success");
                        callback.onSuccess();
                    } else {
                        Log.w(TAG, "capture PixelCopy failed code=" + copyResult + ", fallback to draw()");
                        // Drawing must happen on the UI thread, so the fallback is posted there
                        // instead of running on the copy thread.
                        rootView.post(() -> fallbackCapture(rootView, bitmap, scale, callback));
                    }
                }, pixelCopyHandler);
                // Returning keeps the fallback from also running; completion arrives only through
                // the listener.
                return;
            }
            Log.w(TAG, "capture PixelCopy skipped: activity/window unavailable, fallback to draw()");
        }

        fallbackCapture(rootView, bitmap, scale, callback);
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found; returns null when the chain ends
     * in a context that is neither.
     */
    private Activity findActivity(Context context) {
        Context current = context;
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) {
                return (Activity) current;
            }
            current = ((ContextWrapper) current).getBaseContext();
        }
        return null;
    }

    /**
     * Builds the view's bounds in window coordinates, clamping a negative origin to 0 and each
     * side to at least 1 pixel so the rect is never empty; e.g. a 1920x1032 view at (0,48) gives
     * Rect(0,48,1920,1080).
     */
    private Rect resolveViewRectInWindow(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        int left = Math.max(0, location[0]);
        int top = Math.max(0, location[1]);
        int width = Math.max(1, view.getWidth());
        int height = Math.max(1, view.getHeight());
        return new Rect(
                left,
                top,
                Math.max(left + 1, left + width),
                Math.max(top + 1, top + height)
        );
    }

    private void fallbackCapture(View rootView, Bitmap bitmap, float scale, CaptureCallback callback) {
        try {
            Canvas canvas = new Canvas(bitmap);
            // Scaling the canvas by the same factor as the bitmap size makes the full-size view
            // tree fit the smaller bitmap.
            canvas.scale(scale, scale);
            rootView.draw(canvas);
            // View.draw on a bitmap-backed canvas does not render TextureView content, so those
            // frames are painted over afterwards.
            drawTextureViews(rootView, rootView, canvas);
            callback.onSuccess();
        } catch (Exception e) {
            // Failure goes through CaptureCallback.onError, which also recycles the bitmap.
            callback.onError(e);
        }
    }

    /**
     * Internal completion hook for capture; unlike UploadCallback, its methods run on whichever
     * thread finished the capture.
     */
    private interface CaptureCallback {
        void onSuccess();
        void onError(Exception e);
    }

    private void saveAndUpload(View rootView, Bitmap bitmap, String url, String authToken, UploadCallback callback) {
        // A random UUID keeps each capture's temporary file name distinct in the cache directory.
        File file = new File(appContext.getCacheDir(), "screenshot-" + UUID.randomUUID() + ".png");
        try {
            Log.d(TAG, "save start path=" + file.getAbsolutePath());
            try (OutputStream outputStream = new FileOutputStream(file)) {
                // The quality value has no effect for lossless PNG; a false return is turned into
                // an IOException.
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
                    throw new IOException("Failed to compress screenshot to PNG");
                }
            }

            Log.d(TAG, "save done path=" + file.getAbsolutePath() + ", bytes=" + file.length());
            // uploadFile reports its own outcome and does not throw, so the catch below only
            // covers file creation and compression.
            uploadFile(rootView, file, url, authToken, callback);
        } catch (Exception e) {
            rootView.post(() -> callback.onError(e));
        } finally {
            // Runs after the synchronous upload returns, so the bitmap and temp file stay valid
            // for the whole request.
            bitmap.recycle();
            if (file.exists() && !file.delete()) {
                Log.w(TAG, "Failed to delete temp screenshot: " + file.getAbsolutePath());
            }
        }
    }

    /**
     * Reads the whole PNG into memory; before API 26, where java.nio.file is not available, it
     * copies through an 8 KB buffer.
     */
    static byte[] readScreenshotBytes(File file) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Files.readAllBytes(file.toPath());
        }

        byte[] buffer = new byte[8192];
        try (InputStream inputStream = new FileInputStream(file);
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            return outputStream.toByteArray();
        }
    }

    private void uploadFile(View rootView, File screenshotFile, String url, String authToken, UploadCallback callback) {
        HttpURLConnection connection = null;
        // Frames the single multipart part; the body must not otherwise contain this string.
        String boundary = "----SmartViewBoundary" + System.currentTimeMillis();

        try {
            Log.d(TAG, "upload start url=" + url + ", file=" + screenshotFile.getAbsolutePath() + ", bytes=" + screenshotFile.length());
            URL requestUrl = new URL(url);
            connection = (HttpURLConnection) requestUrl.openConnection();
            connection.setRequestMethod("POST");
            // 15-second limits for opening the connection and for each read of the response.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + authToken);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setRequestProperty("Accept", "application/json, text/plain, */*");

            byte[] screenshotBytes = readScreenshotBytes(screenshotFile);
            // The body is one part named file: part headers go through the UTF-8 writer and the
            // PNG bytes go straight to the raw stream.
            try (OutputStream os = connection.getOutputStream();
                 OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
                writer.write("--" + boundary + "\r\n");
                writer.write("Content-Disposition: form-data; name=\"file\"; filename=\""
                        + screenshotFile.getName() + "\"\r\n");
                writer.write("Content-Type: image/png\r\n\r\n");
                // Flushing the writer before writing raw bytes keeps the part headers ahead of the
                // image; otherwise buffered text could land after the PNG.
                writer.flush();
                os.write(screenshotBytes);
                os.flush();
                writer.write("\r\n--" + boundary + "--\r\n");
                writer.flush();
            }

            int responseCode = connection.getResponseCode();
            // Non-2xx responses carry their body on the error stream, which may be null;
            // readStream turns null into an empty string.
            InputStream stream = responseCode >= 200 && responseCode < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            String responseBody = readStream(stream);
            Log.d(TAG, "upload-screenshot responseCode=" + responseCode + ", body=" + responseBody);

            // A 401 becomes an HttpRetryException whose responseCode() is 401, so onError can tell
            // it apart from the plain IOException used for other non-2xx codes.
            if (responseCode == 401) {
                throw new HttpRetryException("Unauthorized", 401);
            }
            if (responseCode >= 200 && responseCode < 300) {
                rootView.post(callback::onSuccess);
            } else {
                throw new IOException("HTTP " + responseCode + ": " + responseBody);
            }
        } catch (Exception e) {
            rootView.post(() -> callback.onError(e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns 1 when the longer side already fits; otherwise the ratio that brings it to exactly
     * MAX_SCREENSHOT_DIMENSION, e.g. 3840x2160 gives 1280/3840 ≈ 0.333.
     */
    private float computeScreenshotScale(int width, int height) {
        int largestSide = Math.max(width, height);
        if (largestSide <= MAX_SCREENSHOT_DIMENSION) {
            return 1f;
        }

        return MAX_SCREENSHOT_DIMENSION / (float) largestSide;
    }

    /**
     * Walks the whole tree below view, painting each visible, non-empty TextureView's current
     * frame at its on-screen offset from rootView; the canvas scale applies to both offset and
     * bitmap.
     */
    private void drawTextureViews(View rootView, View view, Canvas canvas) {
        if (view == null || rootView == null) {
            return;
        }

        if (view instanceof TextureView) {
            TextureView textureView = (TextureView) view;
            if (textureView.getWidth() <= 0 || textureView.getHeight() <= 0 || textureView.getVisibility() != View.VISIBLE) {
                return;
            }

            Bitmap bitmap = textureView.getBitmap();
            if (bitmap != null) {
                int[] rootLocation = new int[2];
                int[] viewLocation = new int[2];
                rootView.getLocationOnScreen(rootLocation);
                textureView.getLocationOnScreen(viewLocation);
                canvas.drawBitmap(bitmap, viewLocation[0] - rootLocation[0], viewLocation[1] - rootLocation[1], null);
                // getBitmap() returns a new bitmap on each call, so it is freed right after
                // drawing.
                bitmap.recycle();
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                drawTextureViews(rootView, viewGroup.getChildAt(i), canvas);
            }
        }
    }

    /**
     * Lines are appended without separators, so a multi-line body is logged and reported as one
     * joined string.
     */
    private String readStream(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        return builder.toString();
    }

    public void shutdown() {
        // shutdownNow drops queued save-and-upload tasks without running them, so their callbacks
        // never fire; quitSafely lets the copy thread finish messages already due before it stops.
        executor.shutdownNow();
        pixelCopyThread.quitSafely();
    }
}
