/*
 * Creates the map view for a given context and attributes; each call returns a new MapViewBase.
 */
package ru.zenrenix.taxophone.view.view.map_factory.impl;

import android.content.Context;
import android.util.AttributeSet;

import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;

/**
 * Makes the map view; the map SDK is not part of this build, so it is the plain map.
 */
public class MapViewFactory {

    public MapViewBase create(Context context, AttributeSet attrs) {
        return new MapViewBase(context, attrs);
    }
}
