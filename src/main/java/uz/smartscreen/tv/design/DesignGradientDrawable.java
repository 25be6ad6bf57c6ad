/*
 * Fills the whole bounds either with a shader built for the current bounds size or with a solid
 * parsed color, which defaults to transparent when parsing fails. The shader is rebuilt on every
 * draw, and the alpha is stored apart from the paint so the solid-color path can apply it again.
 */
package uz.smartscreen.tv.design;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Draws CSS-style strings (gradients or solid colors) using {@link GradientShaderFactory}.
 */
public class DesignGradientDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String fillValue;
    /**
     * Holds the alpha last given to setAlpha; 255 is opaque.
     */
    private int alpha = 255;

    public DesignGradientDrawable(String fillValue) {
        this.fillValue = fillValue;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        Shader shader = GradientShaderFactory.buildShader(fillValue, bounds.width(), bounds.height());
        // With a shader, the paint's alpha from setAlpha still modulates the fill, so nothing
        // needs to be reapplied.
        paint.setShader(shader);
        // On the solid path the final alpha is the color's alpha times the drawable's alpha over
        // 255. A color alpha of 128 with a drawable alpha of 128 gives 64 after integer division.
        if (shader == null) {
            paint.setColor(GradientShaderFactory.parseCssColor(fillValue, Color.TRANSPARENT));
            // setColor replaces the paint's alpha, so the drawable's own alpha is applied again.
            paint.setAlpha(paint.getAlpha() * alpha / 255);
        }
        canvas.drawRect(bounds, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        // The paint is updated at once so the shader path uses the new alpha.
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @SuppressWarnings("deprecation")
    @Override
    public int getOpacity() {
        // Reported as translucent for every fill, without looking at the color.
        return PixelFormat.TRANSLUCENT;
    }
}
