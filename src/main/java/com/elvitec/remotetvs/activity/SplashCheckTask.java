package com.elvitec.remotetvs.activity;

/**
 * One step of the splash: IDLE_TASK and FETCH_TASK start the ad flow, CHECK_TASK polls its state.
 */
public class SplashCheckTask implements Runnable {
    private final ActivitySplash activity;
    private final int id;

    public SplashCheckTask(ActivitySplash activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public void run() {
        if (activity.isFinishing()) return;
        switch (id) {
            case ActivitySplash.IDLE_TASK:
            case ActivitySplash.FETCH_TASK:
                activity.initAdFlow();
                break;
            case ActivitySplash.CHECK_TASK:
                activity.checkAdState();
                break;
        }
    }
}
