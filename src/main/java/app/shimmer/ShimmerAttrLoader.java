/*
 * A ParamsBuilder whose kind picks the shimmer style: kind 1 clears alphaShimmer and also reads a
 * base and a highlight colour after the parent applies the shared attributes, while any other kind
 * sets alphaShimmer and uses only the parent's attributes.
 */
package app.shimmer;

import android.content.res.TypedArray;

import builder.ParamsBuilder;

public final class ShimmerAttrLoader extends ParamsBuilder {
    public final int kind;

    public ShimmerAttrLoader(int i) {
        super();
        this.kind = i;
        // alphaShimmer is set before any attributes are read, and applyAttributes here leaves it
        // unchanged.
        if (i == 1) {
            ((ShimmerParams) this.params).alphaShimmer = false;
        } else {
            ((ShimmerParams) this.params).alphaShimmer = true;
        }
    }

    @Override
    public final ParamsBuilder applyAttributes(TypedArray typedArray) {
        switch (this.kind) {
            case 1:
                super.applyAttributes(typedArray);
                // Index 2 feeds baseColor; a current 0x80FFFFFF and an attribute 0xFF112233 give
                // 0x80112233.
                if (typedArray.hasValue(2)) {
                    ShimmerParams shimmerParams = (ShimmerParams) this.params;
                    // Only the RGB part is taken; the existing alpha is kept
                    shimmerParams.baseColor = (typedArray.getColor(2, shimmerParams.baseColor) & 0xFFFFFF) | (shimmerParams.baseColor & (-16777216));
                }
                // The highlight colour at index 12 is taken whole, alpha included.
                if (typedArray.hasValue(12)) {
                    ShimmerParams shimmerParams2 = (ShimmerParams) this.params;
                    shimmerParams2.highlightColor = typedArray.getColor(12, shimmerParams2.highlightColor);
                }
                return this;
            default:
                return super.applyAttributes(typedArray);
        }
    }
}
