// Stand-in for Pixplicity's MultiViewPager: a plain support ViewPager.
package com.pixplicity.multiviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class MultiViewPager extends ViewPager {
    public MultiViewPager(Context context) {
        super(context);
    }

    public MultiViewPager(Context context, AttributeSet attrs) {
        // The maxWidth, maxHeight and matchChildWidth attributes are not applied, unlike the
        // library's pager.
        super(context, attrs);
    }
}
