/*
 * Paints a two-stroke focus ring inside a drawable's bounds, a light band on the outside and a
 * dark band just inside it, using one reused Paint and RectF. Stroke widths and the base inset
 * come from FocusRingPolicy at construction. setShape later picks a circle or rounded rectangle,
 * the radius source and an extra inset, then invalidates so the next draw uses them.
 */
package com.ixrolio.user;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Two-layer focus ring: a light outer stroke and a dark inner stroke.
 * Geometry lives in {@link FocusRingPolicy}; shape and extra inset are
 * supplied by the host of each concrete control.
 */
final class FocusRingDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float inset;
    private final float outer;
    private final float inner;
    private final int light;
    private final int dark;
    private int shape = FocusRingPolicy.SHAPE_ROUND_RECT;
    private float backgroundRadius = -1f;
    private float fallbackRadius;
    private float extraInset;
    private int alpha = 255;

    FocusRingDrawable(int light, int dark, float density) {
        this.light = light;
        this.dark = dark;
        inset = FocusRingPolicy.insetPx(density);
        outer = FocusRingPolicy.strokeOuterPx(density);
        inner = FocusRingPolicy.strokeInnerPx(density);
        paint.setStyle(Paint.Style.STROKE);
    }
    void setShape(int shape, float backgroundRadius,
                  float fallbackRadius, float extraInset) {
        this.shape = shape;
        this.backgroundRadius = backgroundRadius;
        this.fallbackRadius = fallbackRadius;
        this.extraInset = extraInset;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.width() <= 0 || bounds.height() <= 0) return;
        // Each stroke is placed by the distance of its centre line from the edge, so the two bands
        // touch without overlapping. At density 2 the inset is 3, the light band covers 3 to 7 px
        // in and the dark band 7 to 9 px.
        stroke(canvas, bounds, light, outer, inset + outer * 0.5f);
        stroke(canvas, bounds, dark, inner, inset + outer + inner * 0.5f);
    }

    private void stroke(Canvas canvas, Rect bounds, int color,
                        float width, float centerOffset) {
        paint.setColor(color);
        // The colour's own alpha is scaled by the drawable alpha, so a colour at 255 drawn after
        // setAlpha(128) comes out at 128.
        paint.setAlpha(Color.alpha(color) * alpha / 255);
        paint.setStrokeWidth(width);
        // The circle variant centres on the smaller side and ignores extraInset and both radii.
        if (shape == FocusRingPolicy.SHAPE_CIRCLE) {
            float diameter = Math.min(bounds.width(), bounds.height());
            float cx = bounds.exactCenterX(), cy = bounds.exactCenterY();
            float radius = Math.max(0f, diameter * 0.5f - centerOffset);
            rect.set(cx - radius, cy - radius, cx + radius, cy + radius);
            canvas.drawOval(rect, paint);
            return;
        }
        float totalInset = extraInset + centerOffset;
        rect.set(bounds.left + totalInset, bounds.top + totalInset,
                 bounds.right - totalInset, bounds.bottom - totalInset);
        if (rect.width() <= 0f || rect.height() <= 0f) {return;}
        // A negative backgroundRadius selects fallbackRadius. The radius is reduced by the
        // stroke's centre offset so both strokes stay concentric with the shape, then capped at
        // half the shorter side.
        float radius = FocusRingPolicy.fitRadiusPx(
                FocusRingPolicy.radiusPx(backgroundRadius,
                                         fallbackRadius, centerOffset),
                rect.width(), rect.height());
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    @Override public void setAlpha(int alpha) { this.alpha = alpha; invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }

    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
