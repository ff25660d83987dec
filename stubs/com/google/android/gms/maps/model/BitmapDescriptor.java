/*
 * Stand-in for Google Maps' BitmapDescriptor: a marker image, either a bitmap or the default pin
 * tinted with a hue. Made by BitmapDescriptorFactory.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    /** The image, or null for the default pin. */
    final Bitmap bitmap;
    /** Hue of the default pin (0-360); unused when bitmap is set. */
    final float hue;

    BitmapDescriptor(Bitmap bitmap, float hue) {
        this.bitmap = bitmap;
        this.hue = hue;
    }
}
