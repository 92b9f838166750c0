// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker image: a drawable resource, a bitmap, or the default marker in a hue. */
public final class BitmapDescriptor {

    private final int resourceId;
    private final Bitmap bitmap;
    private final float hue;

    BitmapDescriptor(int resourceId, Bitmap bitmap, float hue) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
        this.hue = hue;
    }

    @Override
    public String toString() {
        if (bitmap != null) {
            return "BitmapDescriptor{bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + "}";
        }
        if (resourceId != 0) {
            return "BitmapDescriptor{resource 0x" + Integer.toHexString(resourceId) + "}";
        }
        return "BitmapDescriptor{default marker, hue " + hue + "}";
    }
}
