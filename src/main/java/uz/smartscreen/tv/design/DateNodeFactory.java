/*
 * Builds a date label that shows the local date of the supplied design time in a pattern and
 * locale set by the node, and refreshes it on the main looper at each minute boundary. A runnable
 * added to the caller's cleanup list removes the pending posts, so the caller must run it when it
 * drops the view.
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

final class DateNodeFactory {
    private DateNodeFactory() {
    }

    static View create(
            Context context,
            JSONObject node,
            List<Runnable> cleanups,
            DesignAssetResolver assetResolver,
            Supplier<ZonedDateTime> designTime
    ) {
        JSONObject textProps = node.optJSONObject("text");
        JSONObject dateProps = node.optJSONObject("date");
        JSONObject styleProps = node.optJSONObject("style");
        AppCompatTextView labelView = TextNodeFactory.createStyledTextView(
                context,
                textProps,
                styleProps,
                assetResolver
        );
        // Without a date object the pattern is dd.MM.yyyy; otherwise the node's format, default
        // DD.MM.YYYY, goes through normalizeDateFormat before DateTimeFormatter sees it.
        String pattern = dateProps == null
                ? "dd.MM.yyyy"
                : WidgetStyleSupport.normalizeDateFormat(dateProps.optString("format", "DD.MM.YYYY"));
        // A missing or blank locale uses the device default; any other value is parsed as a BCP 47
        // language tag.
        String localeTag = dateProps == null ? "" : dateProps.optString("locale", "");
        Locale locale = localeTag == null || localeTag.trim().isEmpty()
                ? Locale.getDefault()
                : Locale.forLanguageTag(localeTag);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern, locale);
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                ZonedDateTime now = designTime.get();
                labelView.setText(now.toLocalDate().format(formatter));
                // The label refreshes every minute instead of once a day, so a date change shows
                // within a minute. At 23:59:30.250 the delay is (60 - 30) * 1000 - 250 = 29750 ms.
                long delay = (60L - now.getSecond()) * 1000L - (now.getNano() / 1_000_000L);
                handler.postDelayed(this, delay);
            }
        };
        // Shows the date at once and starts the chain of minute ticks.
        tick.run();
        cleanups.add(() -> handler.removeCallbacksAndMessages(null));
        return labelView;
    }
}
