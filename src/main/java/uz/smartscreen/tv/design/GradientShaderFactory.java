/*
 * Turns a CSS background string that starts with linear-gradient or radial-gradient into an
 * Android Shader fitted to a given width and height, and returns null for any other text or for a
 * gradient it cannot read. The text inside the parentheses is split on top-level commas. An
 * optional leading direction or shape part is separated from the color stops, and each stop's
 * color and optional percentage are parsed. Stop positions are then filled in so they run from 0
 * to 1 without decreasing. Linear gradients run along the CSS angle across the box. Radial
 * gradients are centered by an "at" position and scaled into an ellipse when the two radii differ.
 * The CSS color parser is also available inside the package with a caller-supplied fallback.
 */
package uz.smartscreen.tv.design;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class GradientShaderFactory {
    private GradientShaderFactory() {
    }

    @Nullable
    static Shader buildShader(@Nullable String backgroundCss, int width, int height) {
        return buildShader(backgroundCss, width, height, false);
    }

    @Nullable
    static Shader buildShapeShader(@Nullable String backgroundCss, int width, int height) {
        return buildShader(backgroundCss, width, height, true);
    }

    @Nullable
    private static Shader buildShader(
            @Nullable String backgroundCss,
            int width,
            int height,
            boolean svgShape
    ) {
        if (backgroundCss == null) {
            return null;
        }

        // Only surrounding whitespace is removed; the prefix check is case-sensitive, so
        // "Linear-Gradient(...)" yields null.
        String normalized = backgroundCss.trim();
        if (normalized.startsWith("linear-gradient")) {
            return buildLinearGradient(normalized, width, height, svgShape);
        }
        if (normalized.startsWith("radial-gradient")) {
            return buildRadialGradient(normalized, width, height);
        }
        return null;
    }

    /**
     * The fallback is returned for null, blank or unparseable text.
     */
    static int parseCssColor(@Nullable String raw, int fallback) {
        Integer parsed = parseCssColor(raw);
        return parsed == null ? fallback : parsed;
    }

    @Nullable
    private static Integer parseCssColor(@Nullable String raw) {
        if (raw == null) {
            return null;
        }

        String color = raw.trim();
        if (color.isEmpty()) {
            return null;
        }

        String lower = color.toLowerCase(Locale.ROOT);
        if ("transparent".equals(lower)) {
            return Color.TRANSPARENT;
        }

        if (lower.startsWith("rgba(") || lower.startsWith("rgb(") || lower.startsWith("argb(")) {
            int openIndex = color.indexOf('(');
            int closeIndex = color.lastIndexOf(')');
            if (openIndex > -1 && closeIndex > openIndex) {
                // Commas and the whitespace around them are split away, so "rgba(255, 0, 0, 0.5)"
                // gives 255, 0, 0 and 0.5, and the alpha becomes round(0.5 * 255) = 128.
                String[] parts = color.substring(openIndex + 1, closeIndex).split("\\s*,\\s*");
                try {
                    // argb puts alpha first; any other four-part form, including "rgb(" with four
                    // values, reads alpha last.
                    if (lower.startsWith("argb(") && parts.length == 4) {
                        int alpha = parseAlphaChannel(parts[0]);
                        int red = clampColorChannel((int) Math.round(Double.parseDouble(parts[1].trim())));
                        int green = clampColorChannel((int) Math.round(Double.parseDouble(parts[2].trim())));
                        int blue = clampColorChannel((int) Math.round(Double.parseDouble(parts[3].trim())));
                        return Color.argb(alpha, red, green, blue);
                    }
                    if (parts.length == 4) {
                        // Channels are rounded and clamped, so "300" becomes 255 and "-4" becomes
                        // 0.
                        int red = clampColorChannel((int) Math.round(Double.parseDouble(parts[0].trim())));
                        int green = clampColorChannel((int) Math.round(Double.parseDouble(parts[1].trim())));
                        int blue = clampColorChannel((int) Math.round(Double.parseDouble(parts[2].trim())));
                        int alpha = parseAlphaChannel(parts[3]);
                        return Color.argb(alpha, red, green, blue);
                    }
                    // Three values give an opaque color; any other count, or a non-number, falls
                    // through to the checks below, which then usually return null.
                    if (parts.length == 3) {
                        int red = clampColorChannel((int) Math.round(Double.parseDouble(parts[0].trim())));
                        int green = clampColorChannel((int) Math.round(Double.parseDouble(parts[1].trim())));
                        int blue = clampColorChannel((int) Math.round(Double.parseDouble(parts[2].trim())));
                        return Color.rgb(red, green, blue);
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }

        // A bare decimal is taken as a packed ARGB int. Parsing as long and casting lets
        // 4294901760 (0xFFFF0000) wrap to the negative int for opaque red. Text too long for a
        // long is caught.
        if (color.matches("-?\\d+")) {
            try {
                return (int) Long.parseLong(color);
            } catch (NumberFormatException ignored) {
            }
        }

        try {
            if (lower.startsWith("#")) {
                String normalizedHex = lower;
                // Short hex doubles each digit, so "#f0a" becomes "#ff00aa" and "#f0a8" becomes
                // "#ff00aa88".
                if (normalizedHex.length() == 4 || normalizedHex.length() == 5) {
                    StringBuilder expanded = new StringBuilder("#");
                    for (int i = 1; i < normalizedHex.length(); i++) {
                        char value = normalizedHex.charAt(i);
                        expanded.append(value).append(value);
                    }
                    normalizedHex = expanded.toString();
                }
                // CSS #RRGGBBAA -> Android #AARRGGBB
                if (normalizedHex.length() == 9) {
                    // For example, "#ff000080" becomes "#80ff0000": the trailing alpha pair moves
                    // to the front.
                    normalizedHex = "#" + normalizedHex.substring(7) + normalizedHex.substring(1, 7);
                }
                return Color.parseColor(normalizedHex);
            }
            // Non-hex text such as "red" goes to Color.parseColor; its IllegalArgumentException on
            // unknown input becomes null.
            return Color.parseColor(lower);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    @Nullable
    private static Shader buildLinearGradient(
            String gradient,
            int width,
            int height,
            boolean svgShape
    ) {
        List<String> parts = extractGradientParts(gradient);
        if (parts.size() < 2) {
            return null;
        }

        // CSS defaults to 180 degrees (top to bottom). When the first part is not a color, it is
        // read as the angle, and the stops start at index 1.
        int stopStartIndex = 0;
        float angle = 180f;
        if (!isColorStop(parts.get(0))) {
            angle = extractCssLinearAngle(parts.get(0));
            stopStartIndex = 1;
        }

        // Stops whose color cannot be parsed are dropped, so a gradient needs at least two
        // readable colors to produce a shader.
        List<GradientStop> stops = extractGradientStops(parts, stopStartIndex);
        if (stops.size() < 2) {
            return null;
        }

        float[] positions = resolveStopPositions(stops);
        int[] colors = extractStopColors(stops);
        double radians = Math.toRadians(angle);
        // CSS measures angles clockwise from straight up. With screen y growing downward, 0deg
        // gives direction (0, -1), 90deg gives (1, 0) and 180deg gives (0, 1).
        float directionX = (float) Math.sin(radians);
        float directionY = (float) -Math.cos(radians);

        // In the unit box, 90deg runs from (0, 0.5) to (1, 0.5), and the matrix then scales it to
        // (0, height/2) to (width, height/2).
        if (svgShape) {
            LinearGradient shader = new LinearGradient(
                    0.5f - directionX / 2f,
                    0.5f - directionY / 2f,
                    0.5f + directionX / 2f,
                    0.5f + directionY / 2f,
                    colors,
                    positions,
                    Shader.TileMode.CLAMP
            );
            Matrix matrix = new Matrix();
            matrix.setScale(width, height);
            shader.setLocalMatrix(matrix);
            return shader;
        }

        // halfExtent projects the box's half-size onto the direction, so the far corners sit on
        // the 0 and 1 lines. For 200x100 at 90deg it is 100, giving a line from (0, 50) to (200,
        // 50).
        float halfExtent = (Math.abs(directionX) * width) / 2f + (Math.abs(directionY) * height) / 2f;
        float centerX = width / 2f;
        float centerY = height / 2f;

        return new LinearGradient(
                centerX - directionX * halfExtent,
                centerY - directionY * halfExtent,
                centerX + directionX * halfExtent,
                centerY + directionY * halfExtent,
                colors,
                positions,
                Shader.TileMode.CLAMP
        );
    }

    @Nullable
    private static Shader buildRadialGradient(String gradient, int width, int height) {
        List<String> parts = extractGradientParts(gradient);
        if (parts.size() < 2) {
            return null;
        }

        // An empty descriptor means the first part is already a stop, so stops start at index 0;
        // otherwise they start at index 1.
        String descriptor = isColorStop(parts.get(0)) ? "" : parts.get(0).trim();
        List<GradientStop> stops = extractGradientStops(parts, descriptor.isEmpty() ? 0 : 1);
        if (stops.size() < 2) {
            return null;
        }

        float[] positions = resolveStopPositions(stops);
        int[] colors = extractStopColors(stops);
        float centerX = extractGradientCenterX(descriptor, width);
        float centerY = extractGradientCenterY(descriptor, height);
        float[] radii = extractRadialRadii(descriptor, width, height, centerX, centerY);
        // Both radii are kept at least 1 pixel so the RadialGradient always gets a positive
        // radius.
        float rx = Math.max(1f, radii[0]);
        float ry = Math.max(1f, radii[1]);
        float baseRadius = Math.max(rx, ry);

        RadialGradient shader = new RadialGradient(
                centerX,
                centerY,
                baseRadius,
                colors,
                positions,
                Shader.TileMode.CLAMP
        );
        // Elliptical gradients are drawn as a circle scaled around the center
        if (Math.abs(rx - ry) > 0.01f) {
            Matrix matrix = new Matrix();
            // For example, rx 100 and ry 50 give baseRadius 100 and a scale of (1, 0.5) about the
            // center, squashing the circle vertically into the ellipse.
            matrix.setScale(rx / baseRadius, ry / baseRadius, centerX, centerY);
            shader.setLocalMatrix(matrix);
        }
        return shader;
    }

    /**
     * Takes the text between the first '(' and the last ')' and splits it only on commas outside
     * nested parentheses, so "rgba(0,0,0,0.5)" stays one part. Missing or misordered parentheses
     * give an empty list.
     */
    private static List<String> extractGradientParts(String gradient) {
        int openIndex = gradient.indexOf('(');
        int closeIndex = gradient.lastIndexOf(')');
        if (openIndex < 0 || closeIndex <= openIndex) {
            return new ArrayList<>();
        }
        return splitTopLevelCommaSeparated(gradient.substring(openIndex + 1, closeIndex));
    }

    /**
     * Each stop's color is its leading token outside parentheses, and the rest of the part may
     * hold a percentage. Parts whose token is not a color are skipped silently.
     */
    private static List<GradientStop> extractGradientStops(List<String> parts, int startIndex) {
        List<GradientStop> stops = new ArrayList<>();
        for (int i = startIndex; i < parts.size(); i++) {
            String stopPart = parts.get(i).trim();
            String colorToken = extractLeadingColorToken(stopPart);
            if (colorToken == null) {
                continue;
            }
            Integer color = parseCssColor(colorToken);
            if (color == null) {
                continue;
            }
            stops.add(new GradientStop(color, extractStopPosition(stopPart, colorToken)));
        }
        return stops;
    }

    private static int[] extractStopColors(List<GradientStop> stops) {
        int[] colors = new int[stops.size()];
        for (int i = 0; i < stops.size(); i++) {
            colors[i] = stops.get(i).color;
        }
        return colors;
    }

    /**
     * Needs at least one stop, because the first and last entries are read directly; both callers
     * pass two or more. For stops with positions null, 30%, null and null, the ends become 0 and
     * 1, and the gap from index 1 to 3 is filled with 0.3 + 0.7 * 1/2 = 0.65, giving [0, 0.3,
     * 0.65, 1].
     */
    private static float[] resolveStopPositions(List<GradientStop> stops) {
        int size = stops.size();
        float[] positions = new float[size];
        boolean[] resolved = new boolean[size];

        for (int i = 0; i < size; i++) {
            // Explicit positions are clamped to 0..1 before interpolation.
            if (stops.get(i).position != null) {
                positions[i] = clamp01(stops.get(i).position);
                resolved[i] = true;
            }
        }

        if (!resolved[0]) {
            positions[0] = 0f;
            resolved[0] = true;
        }
        if (!resolved[size - 1]) {
            positions[size - 1] = 1f;
            resolved[size - 1] = true;
        }

        // Evenly distribute stops without an explicit position between their known neighbours
        int index = 0;
        // Each pass jumps from one resolved stop to the next resolved one, filling the unresolved
        // stops between them linearly.
        while (index < size - 1) {
            int nextKnown = index + 1;
            while (nextKnown < size && !resolved[nextKnown]) {
                nextKnown++;
            }
            if (nextKnown >= size) {
                nextKnown = size - 1;
            }

            float start = positions[index];
            float end = positions[nextKnown];
            int gap = nextKnown - index;
            if (gap > 1) {
                for (int fill = 1; fill < gap; fill++) {
                    positions[index + fill] = start + (end - start) * fill / gap;
                }
            }
            index = nextKnown;
        }

        // Positions must never decrease
        float maxPosition = 0f;
        // A running maximum lifts a stop that falls behind an earlier one, so [0.5, 0.2, 1]
        // becomes [0.5, 0.5, 1].
        for (int i = 0; i < size; i++) {
            maxPosition = Math.max(maxPosition, clamp01(positions[i]));
            positions[i] = maxPosition;
        }

        return positions;
    }

    /**
     * "Ndeg" is used as given, even when negative or above 360. "to ..." keywords are matched by
     * containment, so "to right top" equals "to top right" (45). Other units such as turn or rad,
     * and unknown text, fall back to 180.
     */
    private static float extractCssLinearAngle(@Nullable String raw) {
        if (raw == null) {
            return 180f;
        }

        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            return 180f;
        }

        if (normalized.endsWith("deg")) {
            try {
                return Float.parseFloat(normalized.substring(0, normalized.length() - 3).trim());
            } catch (NumberFormatException ignored) {
                return 180f;
            }
        }

        if (normalized.startsWith("to ")) {
            boolean top = normalized.contains("top");
            boolean bottom = normalized.contains("bottom");
            boolean left = normalized.contains("left");
            boolean right = normalized.contains("right");

            if (top && right) return 45f;
            if (bottom && right) return 135f;
            if (bottom && left) return 225f;
            if (top && left) return 315f;
            if (top) return 0f;
            if (right) return 90f;
            if (bottom) return 180f;
            if (left) return 270f;
        }

        return 180f;
    }

    /**
     * The center x comes from the first token after "at". For "circle at 30% 40%" in a 200x100 box
     * it is 60 and the matching y is 40. With no "at", the center is used.
     */
    private static float extractGradientCenterX(@Nullable String descriptor, int width) {
        String position = extractGradientPosition(descriptor);
        if (position == null) {
            return width / 2f;
        }
        String[] tokens = position.split("\\s+");
        if (tokens.length >= 1) {
            return extractPositionValue(tokens[0], width);
        }
        return width / 2f;
    }

    /**
     * Uses the second token after "at"; a single token such as "at left" leaves y at the vertical
     * center.
     */
    private static float extractGradientCenterY(@Nullable String descriptor, int height) {
        String position = extractGradientPosition(descriptor);
        if (position == null) {
            return height / 2f;
        }
        String[] tokens = position.split("\\s+");
        if (tokens.length >= 2) {
            return extractPositionValue(tokens[1], height);
        }
        return height / 2f;
    }

    @Nullable
    private static String extractGradientPosition(@Nullable String descriptor) {
        if (descriptor == null) {
            return null;
        }
        // The leading space lets a descriptor that starts with "at", such as "at 30% 40%", match.
        String normalized = " " + descriptor.toLowerCase(Locale.ROOT);
        int atIndex = normalized.indexOf(" at ");
        if (atIndex < 0) {
            return null;
        }
        // The index found in the padded lower-case copy is one past the original string's, so
        // the position starts 3 characters after it there.
        return descriptor.substring(atIndex + 3).trim();
    }

    /**
     * Only percentages and keywords are understood; lengths such as "20px" fall back to the
     * middle. Keywords are not checked per axis, so "top" used as an x value gives 0.
     */
    private static float extractPositionValue(String token, int size) {
        String normalized = token.trim().toLowerCase(Locale.ROOT);
        if (normalized.endsWith("%")) {
            try {
                float value = Float.parseFloat(normalized.substring(0, normalized.length() - 1).trim());
                return size * (value / 100f);
            } catch (NumberFormatException ignored) {
                return size / 2f;
            }
        }
        if ("left".equals(normalized) || "top".equals(normalized)) {
            return 0f;
        }
        if ("right".equals(normalized) || "bottom".equals(normalized)) {
            return size;
        }
        if ("center".equals(normalized)) {
            return size / 2f;
        }
        return size / 2f;
    }

    /**
     * Radii reach the farthest side. A circle uses the distance to the farthest corner: a centered
     * 200x100 box gives hypot(100, 50), about 111.8. An ellipse uses the farthest horizontal and
     * vertical edges, giving (100, 50).
     */
    private static float[] extractRadialRadii(
            @Nullable String descriptor,
            int width,
            int height,
            float centerX,
            float centerY
    ) {
        String normalized = descriptor == null ? "" : descriptor.toLowerCase(Locale.ROOT);
        // "circle" is matched anywhere in the descriptor, so any descriptor without it is drawn as
        // an ellipse.
        boolean circle = normalized.contains("circle");
        float maxDx = Math.max(centerX, width - centerX);
        float maxDy = Math.max(centerY, height - centerY);

        if (circle) {
            float radius = Math.max(1f, (float) Math.hypot(maxDx, maxDy));
            return new float[]{radius, radius};
        }

        return new float[]{Math.max(1f, maxDx), Math.max(1f, maxDy)};
    }

    /**
     * A part counts as a stop when its leading token parses as a color; "to right" and "45deg" do
     * not.
     */
    private static boolean isColorStop(@Nullable String raw) {
        if (raw == null) {
            return false;
        }
        return parseCssColor(extractLeadingColorToken(raw.trim())) != null;
    }

    /**
     * Scans to the first whitespace outside parentheses, so "rgba(0, 0, 0, 0.5) 40%" yields
     * "rgba(0, 0, 0, 0.5)". Text with no such whitespace is returned whole, trimmed.
     */
    @Nullable
    private static String extractLeadingColorToken(@Nullable String raw) {
        if (raw == null) {
            return null;
        }

        int depth = 0;
        for (int i = 0; i < raw.length(); i++) {
            char value = raw.charAt(i);
            if (value == '(') {
                depth++;
                continue;
            }
            if (value == ')' && depth > 0) {
                depth--;
                continue;
            }
            if (Character.isWhitespace(value) && depth == 0) {
                return raw.substring(0, i).trim();
            }
        }

        return raw.trim();
    }

    /**
     * Expects raw to begin with colorToken, as extractGradientStops ensures. The first token
     * ending in % wins and non-percent tokens are skipped, but a malformed percentage returns null
     * without checking later tokens. "red 150%" gives 1.
     */
    @Nullable
    private static Float extractStopPosition(@Nullable String raw, @Nullable String colorToken) {
        if (raw == null || colorToken == null || raw.length() <= colorToken.length()) {
            return null;
        }

        String tail = raw.substring(colorToken.length()).trim();
        if (tail.isEmpty()) {
            return null;
        }

        String[] tokens = tail.split("\\s+");
        for (String token : tokens) {
            String candidate = token.trim();
            if (!candidate.endsWith("%")) {
                continue;
            }
            try {
                float percent = Float.parseFloat(candidate.substring(0, candidate.length() - 1).trim());
                return clamp01(percent / 100f);
            } catch (NumberFormatException ignored) {
                return null;
            }
        }

        return null;
    }

    /**
     * Depth is updated before the comma test, so commas inside any parentheses stay in their part.
     * Empty parts between commas are kept, while an empty trailing part after a final comma is
     * dropped.
     */
    private static List<String> splitTopLevelCommaSeparated(String raw) {
        List<String> result = new ArrayList<>();
        if (raw == null || raw.isEmpty()) {
            return result;
        }

        StringBuilder current = new StringBuilder();
        int depth = 0;
        for (int i = 0; i < raw.length(); i++) {
            char value = raw.charAt(i);
            if (value == '(') {
                depth++;
            } else if (value == ')' && depth > 0) {
                depth--;
            }

            if (value == ',' && depth == 0) {
                result.add(current.toString());
                current.setLength(0);
                continue;
            }

            current.append(value);
        }

        if (current.length() > 0) {
            result.add(current.toString());
        }

        return result;
    }

    /**
     * A value up to 1 is a fraction of 255, and anything larger is a 0..255 byte. So "1" is fully
     * opaque, "0.2" gives 51 and "200" stays 200; a non-number throws NumberFormatException to the
     * caller.
     */
    private static int parseAlphaChannel(String raw) {
        double alpha = Double.parseDouble(raw.trim());
        if (alpha <= 1d) {
            return clampColorChannel((int) Math.round(alpha * 255d));
        }
        return clampColorChannel((int) Math.round(alpha));
    }

    private static int clampColorChannel(int value) {
        return Math.max(0, Math.min(255, value));
    }

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * A parsed stop: its ARGB color and an optional position already clamped to 0..1, where null
     * means the position is derived by resolveStopPositions.
     */
    private static final class GradientStop {
        private final int color;
        @Nullable
        private final Float position;

        private GradientStop(int color, @Nullable Float position) {
            this.color = color;
            this.position = position;
        }
    }
}
