package com.elvitec.remotetvs.view;

import android.content.Context;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The wizard's pager for right-to-left languages: the pages run from right to left, and move only
 * from code, not by swiping.
 */
public class RightToLeftViewPager extends ViewPager {

    public RightToLeftViewPager(Context context) {
        super(context);
        setRotationY(180);
    }

    @Override
    public void addView(android.view.View child, int index, android.view.ViewGroup.LayoutParams params) {
        child.setRotationY(180);
        super.addView(child, index, params);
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
