// Stand-in for the Turbolinks Android library's TurbolinksView: the layout container the
// session's WebView is put into on each visit.
package com.basecamp.turbolinks;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TurbolinksView extends FrameLayout {

    public TurbolinksView(Context context) {
        super(context);
    }

    public TurbolinksView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TurbolinksView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
