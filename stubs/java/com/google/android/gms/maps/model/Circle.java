// Stand-in for the Google Maps SDK circle: its state, kept in the map's list until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

    private final String mId;
    private final List<Circle> mMap;
    /**
     * Center, radius and stroke width are fixed here, whereas the real circle has setters for
     * them.
     */
    private final LatLng mCenter;
    private final double mRadius;
    private final float mStrokeWidth;
    private int mFillColor;
    private int mStrokeColor;

    public Circle(String id, CircleOptions options, List<Circle> map) {
        mId = id;
        mMap = map;
        mCenter = options.getCenter();
        mRadius = options.getRadius();
        mStrokeWidth = options.getStrokeWidth();
        mFillColor = options.getFillColor();
        mStrokeColor = options.getStrokeColor();
    }

    public String getId() {
        return mId;
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public double getRadius() {
        return mRadius;
    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    public int getFillColor() {
        return mFillColor;
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public void setStrokeColor(int color) {
        mStrokeColor = color;
    }

    public void remove() {
        mMap.remove(this);
    }
}
