// Stand-in for Google Maps' com.google.android.gms.maps.model.Marker: kept in memory, drawn nowhere.
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng position;
    private String title;
    private String snippet;
    private final BitmapDescriptor icon;
    private final boolean flat;
    private final float anchorU;
    private final float anchorV;
    private float rotation;
    private boolean draggable;
    private boolean infoWindowShown;
    private boolean removed;

    /** Made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        flat = options.flat;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void showInfoWindow() {
        infoWindowShown = !removed;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /** Takes the marker off its map. */
    public void remove() {
        removed = true;
        infoWindowShown = false;
    }

    public boolean isRemoved() {
        return removed;
    }

    @Override
    public String toString() {
        return "Marker{position=" + position + ", title=" + title + ", snippet=" + snippet + ", icon=" + icon
                + ", flat=" + flat + ", anchor=" + anchorU + "/" + anchorV + ", rotation=" + rotation
                + ", draggable=" + draggable + "}";
    }
}
