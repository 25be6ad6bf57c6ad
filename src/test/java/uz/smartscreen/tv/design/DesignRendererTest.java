package uz.smartscreen.tv.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import uz.smartscreen.tv.ContentScreensTest;
import uz.smartscreen.tv.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DesignRendererTest {

    private static final String DESIGN = "{\"meta\":{\"width\":400,\"height\":300},\"nodes\":["
            + "{\"id\":\"photo\",\"type\":\"image\",\"frame\":{\"x\":10,\"y\":10,\"w\":100,\"h\":80},\"media\":{\"fileId\":\"Gone-1\"}},"
            + "{\"id\":\"label\",\"type\":\"text\",\"frame\":{\"x\":10,\"y\":120,\"w\":200,\"h\":40},\"text\":{\"content\":\"Hello\"}}]}";

    private static DesignAssetResolver missing(Set<String> ids) {
        return new DesignAssetResolver() {
            @Override
            public String resolveLocalPath(String fileId) {
                return null;
            }

            @Override
            public String resolveLocalUri(String fileId) {
                return null;
            }

            @Override
            public Set<String> missingFileIds() {
                return ids;
            }
        };
    }

    private static View findText(View view, String text) {
        return ContentScreensTest.find(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** Runs main-looper tasks one by one: a 0x0 host makes the renderer re-post itself forever. */
    private static void idleUntil(AtomicBoolean flag) throws InterruptedException {
        for (int i = 0; i < 300 && !flag.get(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(5L);
        }
    }

    @Test
    public void missingFileShowsPlaceholderOnceHostHasSize() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        FrameLayout host = new FrameLayout(activity);
        root.addView(host, new FrameLayout.LayoutParams(0, 0));
        DesignRenderer renderer = new DesignRenderer(activity, host, "http://127.0.0.1:9");
        AtomicBoolean rendered = new AtomicBoolean();

        renderer.render(DESIGN, missing(Collections.singleton("gone-1")), () -> rendered.set(true));
        idleUntil(rendered);
        assertFalse("onRendered ran before the host had a size", rendered.get());

        host.setLayoutParams(new FrameLayout.LayoutParams(800, 600));
        idleUntil(rendered);
        assertTrue(rendered.get());
        assertTrue(findText(host, activity.getString(R.string.prep_file_placeholder)) != null);
        assertTrue(findText(host, "Hello") != null);
    }

    @Test
    public void blankDesignDropsRenderStillPending() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout host = new FrameLayout(activity);
        activity.setContentView(host, new FrameLayout.LayoutParams(800, 600));
        DesignRenderer renderer = new DesignRenderer(activity, host, "http://127.0.0.1:9");

        renderer.render(DESIGN, missing(Collections.emptySet()));
        renderer.render("", null);
        idleUntil(new AtomicBoolean());
        assertEquals(0, host.getChildCount());
    }

    private static Bitmap draw(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void polygonRotationTurnsTheShape() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String node = "{\"type\":\"polygon\",\"shape\":{\"fill\":\"#FF0000\",\"sides\":3,\"rotation\":%d}}";
        Bitmap upright = draw(PolygonNodeFactory.create(activity, new JSONObject(String.format(node, 0))));
        Bitmap turned = draw(PolygonNodeFactory.create(activity, new JSONObject(String.format(node, 180))));
        int red = 0;
        int differing = 0;
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                red += upright.getPixel(x, y) == Color.RED ? 1 : 0;
                differing += upright.getPixel(x, y) != turned.getPixel(x, y) ? 1 : 0;
            }
        }
        assertTrue("no triangle drawn", red > 1000);
        assertTrue("rotation had no effect", differing > 1000);
    }

    @Test
    public void customDashReadsCommasAndFallsBackToSolid() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String node = "{\"type\":\"line\",\"line\":{\"strokeWidth\":4,\"lineCap\":\"butt\","
                + "\"dash\":\"custom\",\"dashArray\":\"%s\"}}";
        Bitmap dashed = draw(LineNodeFactory.create(activity, new JSONObject(String.format(node, "10, 10"))));
        Bitmap solid = draw(LineNodeFactory.create(activity, new JSONObject(String.format(node, "10 x"))));
        int dashedInk = 0;
        int solidInk = 0;
        for (int x = 0; x < 100; x++) {
            dashedInk += Color.alpha(dashed.getPixel(x, 50)) > 0 ? 1 : 0;
            solidInk += Color.alpha(solid.getPixel(x, 50)) > 0 ? 1 : 0;
        }
        assertTrue("no gaps in " + dashedInk, dashedInk > 30 && dashedInk < 70);
        assertEquals(100, solidInk);
    }

    @Test
    public void radialGradientReadsPositionThatStartsWithAt() {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setShader(GradientShaderFactory.buildShapeShader("radial-gradient(at 0% 0%, #FF0000, #0000FF)", 100, 100));
        new Canvas(bitmap).drawRect(0, 0, 100, 100, paint);
        int corner = bitmap.getPixel(1, 1);
        int far = bitmap.getPixel(98, 98);
        assertTrue(Color.red(corner) > 200 && Color.blue(corner) < 50);
        assertTrue(Color.blue(far) > 200);
    }
}
