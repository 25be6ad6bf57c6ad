/*
 * Builds a time label that updates itself. It styles a text view from the node's text and style
 * objects, formats the supplied design time, and reposts itself on the main looper at the next
 * second or minute boundary. A runnable added to the caller's cleanup list removes the pending
 * posts, so the caller must run its cleanups when it drops the view.
 */
package uz.smartscreen.tv.design;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import org.json.JSONObject;

final class ClockNodeFactory {
    private ClockNodeFactory() {
    }

    static View create(
            Context context,
            JSONObject node,
            List<Runnable> cleanups,
            DesignAssetResolver assetResolver,
            Supplier<ZonedDateTime> designTime
    ) {
        JSONObject textProps = node.optJSONObject("text");
        JSONObject clockProps = node.optJSONObject("clock");
        JSONObject styleProps = node.optJSONObject("style");
        AppCompatTextView labelView = TextNodeFactory.createStyledTextView(
                context,
                textProps,
                styleProps,
                assetResolver
        );
        // With no clock object the label is 24-hour without seconds; otherwise a missing format24
        // counts as true and a missing showSeconds as false.
        boolean format24 = clockProps == null || clockProps.optBoolean("format24", true);
        boolean showSeconds = clockProps != null && clockProps.optBoolean("showSeconds", false);
        String pattern = format24
                ? (showSeconds ? "HH:mm:ss" : "HH:mm")
                : (showSeconds ? "hh:mm:ss a" : "hh:mm a");
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern, Locale.getDefault());
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                ZonedDateTime now = designTime.get();
                labelView.setText(now.format(formatter));
                // The delay lands the next tick on the boundary. At 10:15:42.300 with seconds it
                // waits 1000 - 300 = 700 ms. Without seconds it waits 60000 - (42000 + 300) =
                // 17700 ms, which lands on 10:16:00.
                long delay = showSeconds
                        ? (1000L - now.getNano() / 1_000_000L)
                        : (60_000L - (now.getSecond() * 1000L + now.getNano() / 1_000_000L));
                handler.postDelayed(this, delay);
            }
        };
        // The first run fills in the text at once and starts the chain; each later run posts
        // itself again until the handler's callbacks are removed.
        tick.run();
        // The handler belongs to this one view, so clearing all its callbacks stops only this
        // clock's ticks.
        cleanups.add(() -> handler.removeCallbacksAndMessages(null));
        return labelView;
    }
}
