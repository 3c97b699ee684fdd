/*
 * Abstract frame layout base for views that rebuild their content on demand. Subclasses get the
 * two inflation constructors and must supply populateItems, which callers invoke whenever the
 * state behind the rows has changed.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A view that builds its rows from the app's state; populateItems rebuilds them.
 */
public abstract class BaseView extends FrameLayout {

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract void populateItems();
}
