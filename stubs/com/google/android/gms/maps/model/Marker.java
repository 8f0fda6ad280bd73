// Stand-in for Google Maps' Marker: keeps its position, icon, title, snippet and visibility.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public class Marker {
    private final GoogleMap map;
    private final BitmapDescriptor icon;
    private final LatLng position;
    private final String snippet;
    private String title;
    private boolean visible = true;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        icon = options.icon;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
    }

    public void remove() {
        map.removeMarker(this);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * The real Marker has no getter for its icon; this returns null when no icon was given.
     */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
