/*
 * A frame layout placed over the map that forwards touches to its Listener. Every event heading to
 * the children is reported through onInnerTouched without being taken from them. Events that no
 * child consumes reach onTouchEvent, which reports them and claims the gesture.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Lies over the map and reports the touches on it; the listener passes them on to the map.
 */
public class MapViewTouchableLayer extends FrameLayout {

    public interface Listener {
        void onMapTouched(MotionEvent event);

        /**
         * A touch the map may take, while user interaction with the map is enabled.
         */
        void onMapContainerTouched(MotionEvent event);

        /**
         * Any touch inside the layer, before it reaches the layer's children.
         */
        void onInnerTouched(MotionEvent event);
    }

    private Listener listener;
    private boolean mapUserInteractionEnabled;

    public MapViewTouchableLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setMapUserInteractionEnabled(boolean enabled) {
        mapUserInteractionEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (listener != null) {
            listener.onInnerTouched(event);
        }
        // Returning false means the layer never intercepts, so children still receive every event.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) {
            // Without a listener, the touch is declined and passes on to the views below.
            return false;
        }
        listener.onMapTouched(event);
        if (mapUserInteractionEnabled) {
            listener.onMapContainerTouched(event);
        }
        // Returning true consumes the down event, so the rest of that gesture's events also arrive
        // here.
        return true;
    }
}
