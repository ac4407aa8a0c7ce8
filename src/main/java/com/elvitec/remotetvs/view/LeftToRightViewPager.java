package com.elvitec.remotetvs.view;

import android.content.Context;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The wizard's pager for left-to-right languages. Its pages move only from code, not by swiping.
 */
public class LeftToRightViewPager extends ViewPager {

    public LeftToRightViewPager(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
