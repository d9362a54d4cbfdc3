// Stand-in for a Google Maps polygon (the map renderer is not served): its corners and colours,
// drawn by the map stand-in's plain view.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<LatLng> points;
    private int fillColor;
    private int strokeColor;
    private float strokeWidth;

    /**
     * Stroke starts zero wide and transparent; Maps defaults to black and 10 px.
     */
    public Polygon(PolygonOptions options) {
        this.points = new ArrayList<LatLng>(options.points);
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
    }
}
