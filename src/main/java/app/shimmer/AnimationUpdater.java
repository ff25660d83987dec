/*
 * Sends each animator frame to one of three targets picked by kind: kind 0 redraws a
 * ShimmerDrawable, kind 1 passes the animated float to a bottom sheet's ShapeBackground, and any
 * other kind passes it to a TextInputLayout's D0.
 */
package app.shimmer;

import android.animation.ValueAnimator;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;

import shape.ShapeBackground;

public final class AnimationUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final Object target;
    public final int kind;

    public AnimationUpdater(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        switch (this.kind) {
            case 0:
                ((ShimmerDrawable) this.target).invalidateSelf();
                return;
            case 1:
                // Kinds 1 and above need an animator that produces Float values; any other value
                // type fails the cast.
                float value = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                ShapeBackground view = ((BottomSheetBehavior) this.target).i;
                // The bottom sheet's background may be absent, and then the frame is ignored.
                if (view != null) {
                    view.setFraction(value);
                    return;
                }
                return;
            default:
                ((TextInputLayout) this.target).D0.k(((Float) valueAnimator.getAnimatedValue()).floatValue());
                return;
        }
    }
}
