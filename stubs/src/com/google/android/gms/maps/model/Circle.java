// Stand-in for Google Maps' com.google.android.gms.maps.model.Circle: kept in memory, drawn nowhere.
package com.google.android.gms.maps.model;

public final class Circle {

    private LatLng center;
    private double radius;
    private final int strokeColor;
    private final int fillColor;
    private final float strokeWidth;
    private boolean removed;

    /** Made by GoogleMap.addCircle. */
    public Circle(CircleOptions options) {
        center = options.center;
        radius = options.radius;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
        strokeWidth = options.strokeWidth;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void remove() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }

    @Override
    public String toString() {
        return "Circle{center=" + center + ", radius=" + radius + ", stroke=#" + Integer.toHexString(strokeColor)
                + "/" + strokeWidth + ", fill=#" + Integer.toHexString(fillColor) + "}";
    }
}
