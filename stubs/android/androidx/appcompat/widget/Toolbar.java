/*
 * Stand-in for androidx.appcompat's Toolbar, which no registry reached here serves: the framework's
 * own Toolbar under the name the layout and MainActivity use.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Unlike the library's Toolbar, which extends ViewGroup, this is the framework's Toolbar.
 */
public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
