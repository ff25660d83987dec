/*
 * Draws an animated shimmer: a linear or radial gradient shader sized from ShimmerParams is moved
 * across the drawable each frame by progress from a ValueAnimator. onBoundsChange records the
 * size, rebuilds the shader and tries to start the animation, so params and valueAnimator must be
 * set before bounds are assigned for anything to appear. draw only positions the existing shader
 * and never rebuilds it.
 */
package app.shimmer;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import support.DiagnosticLog;

public final class ShimmerDrawable extends Drawable {
    public final AnimationUpdater callback = new AnimationUpdater(this, 0);
    public final Paint paint = new Paint();
    /**
     * A size-only copy of the bounds with origin 0,0, which draw uses instead of getBounds; it
     * changes only in onBoundsChange.
     */
    public final Rect bounds = new Rect();
    public final Matrix matrix = new Matrix();

    public ValueAnimator valueAnimator;
    public ShimmerParams params;

    public ShimmerDrawable() {
        this.paint.setAntiAlias(true);
    }

    public final void startAnimation() {
        ValueAnimator animator = this.valueAnimator;
        // A null or already-started animator is left alone, so repeated bounds changes never
        // restart the sweep.
        if (animator == null || animator.isStarted()) {
            return;
        }
        ShimmerParams params = this.params;
        // Starts only when autoStart is set and a Drawable callback is attached.
        if (params != null && params.autoStart && getCallback() != null) {
            this.valueAnimator.start();
        }
    }

    public final void updateShader() {
        Rect bounds = getBounds();
        int width = bounds.width();
        int height = bounds.height();
        // An empty side skips the build and keeps any earlier shader.
        if (width == 0 || height == 0) {
            return;
        }
        ShimmerParams params = this.params;
        if (params == null) {
            return;
        }
        int shaderWidth = params.fixedWidth;
        // A non-positive fixed size falls back to a ratio of the bounds, so width 300 with ratio
        // 0.5 gives 150.
        if (shaderWidth <= 0) {
            shaderWidth = Math.round(((float) width) * params.widthRatio);
        }
        int shaderHeight = params.fixedHeight;
        if (shaderHeight <= 0) {
            shaderHeight = Math.round(((float) height) * params.heightRatio);
        }

        Shader shader = null;
        int shape = params.shape;
        if (shape != 1) {
            boolean diagonal;
            int direction = params.direction;
            // Directions 1 and 3, which draw translates vertically, get a top-to-bottom gradient;
            // the others run left to right.
            diagonal = direction == 1 || direction == 3;
            float endX = diagonal ? 0f : shaderWidth;
            float endY = diagonal ? shaderHeight : 0f;
            shader = new LinearGradient(0f, 0f, endX, endY, this.params.colors, this.params.positions, Shader.TileMode.CLAMP);
        } else {
            // The radius is the larger side divided by sqrt 2, so 200x100 gives about 141.4.
            double radius = Math.max(shaderWidth, shaderHeight) / Math.sqrt(2.0d);
            shader = new RadialGradient(shaderWidth / 2f, shaderHeight / 2f, (float) radius, this.params.colors, this.params.positions, Shader.TileMode.CLAMP);
        }
        this.paint.setShader(shader);
    }

    // Moves the rotated gradient across the bounds by animation progress and direction
    @Override
    public final void draw(Canvas canvas) {
        // Nothing is drawn until updateShader has made a shader.
        if (this.params == null || this.paint.getShader() == null) {
            return;
        }
        float tilt = (float) Math.tan(Math.toRadians((double) this.params.tilt));
        Rect bounds = this.bounds;
        // Each travel distance adds the reach the tilt gives: width 100, height 50 and tilt 20
        // degrees give tan ≈ 0.364, so baseSize ≈ 86.4 and boundsWidth ≈ 118.2.
        float baseSize = bounds.height() + (bounds.width() * tilt);
        float boundsWidth = bounds.width() + (bounds.height() * tilt);
        float translateX = 0f;
        float translateY = 0f;
        float progress = 0f;
        if (this.valueAnimator != null) {
            progress = this.valueAnimator.getAnimatedFraction();
        }
        float easedProgress = progress;
        int direction = this.params.direction;
        // Directions 1 and 3 translate only on Y using baseSize, and 2 and all others only on X
        // using boundsWidth, with the sign order set per direction.
        if (direction != 1) {
            if (direction != 2) {
                if (direction != 3) {
                    translateX = DiagnosticLog.lerp(boundsWidth, -boundsWidth, easedProgress, -boundsWidth);
                } else {
                    translateY = DiagnosticLog.lerp(-baseSize, baseSize, easedProgress, baseSize);
                }
            } else {
                translateX = DiagnosticLog.lerp(-boundsWidth, boundsWidth, easedProgress, boundsWidth);
            }
        } else {
            translateY = DiagnosticLog.lerp(baseSize, -baseSize, easedProgress, -baseSize);
        }
        // The rotation is about the centre and the translation is applied after it, so the sweep
        // moves along screen axes, not the tilted ones.
        this.matrix.reset();
        this.matrix.setRotate((float) this.params.tilt, bounds.width() / 2f, bounds.height() / 2f);
        this.matrix.postTranslate(translateX, translateY);
        // The local matrix moves the shader, not the rectangle, so the whole bounds are filled
        // every frame.
        this.paint.getShader().setLocalMatrix(this.matrix);
        canvas.drawRect(bounds, this.paint);
    }

    @Override
    public final void setAlpha(int i) {
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public final int getOpacity() {
        ShimmerParams shimmerParams = this.params;
        // -3 and -1 are PixelFormat TRANSLUCENT and OPAQUE, so clipping or alpha shimmer marks the
        // drawable translucent.
        return (shimmerParams != null && (shimmerParams.clipToChildren || shimmerParams.alphaShimmer)) ? -3 : -1;
    }

    @Override
    public final void onBoundsChange(Rect rect) {
        super.onBoundsChange(rect);
        int width = rect.width();
        int height = rect.height();
        // Only the size is kept, with origin 0,0, so draw fills from the canvas origin.
        this.bounds.set(0, 0, width, height);
        // The shader is sized for the new bounds before the animation may start.
        updateShader();
        startAnimation();
    }
}
