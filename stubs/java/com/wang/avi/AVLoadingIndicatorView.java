// Stand-in for AVLoadingIndicatorView (not served by any registry here): a plain view that shows
// while something loads; the layout gives its colour.
package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View {

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows it. */
    public void i() {
        setVisibility(VISIBLE);
    }

    /** Hides it. */
    public void f() {
        setVisibility(GONE);
    }
}
