package s;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.bosphere.filelogger.FL;
import com.elvitec.remotetvs.activity.ActivityTutorial;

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

    private void broadcast(String command) {
        Intent intent = new Intent("action_tv");
        intent.setPackage(activity.getPackageName());
        intent.putExtra("command", command);
        activity.sendBroadcast(intent);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        FL.d("ActivityTutorial", "page " + position);
        if (position != 1) return;
        broadcast("find");
        if (!activity.getNotSupport().isEmpty()) broadcast("not_support");
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
