package com.elvitec.remotetvs.activity;

import androidx.viewpager.widget.ViewPager;

import com.bosphere.filelogger.FL;
import com.elvitec.remotetvs.util.AppLauncher;

/**
 * Follows the wizard's pages. When the search page shows, it is told on action_tv what discovery
 * found before it showed: "find" (which also starts its no-TV timeout) and, if any device is no
 * supported TV, "not_support".
 */
public class TutorialPageListener implements ViewPager.OnPageChangeListener {
    private final ActivityTutorial activity;

    public TutorialPageListener(ActivityTutorial activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        FL.d("ActivityTutorial", "page " + position);
        if (position != 1) return;
        AppLauncher.broadcastTv(activity, "find");
        if (!activity.getNotSupport().isEmpty()) AppLauncher.broadcastTv(activity, "not_support");
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
