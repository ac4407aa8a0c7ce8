package s;

import androidx.viewpager.widget.ViewPager;

import com.bosphere.filelogger.FL;
import com.elvitec.remotetvs.activity.ActivityTutorial;

/**
 * Logs the wizard's page as it changes.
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
        FL.d("ActivityTutorial", "page " + position + " of " + activity.pager.getAdapter().getCount());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
