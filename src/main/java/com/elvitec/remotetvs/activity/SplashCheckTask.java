package com.elvitec.remotetvs.activity;

/**
 * One step of the splash: ids 0 (idle) and 2 (fetch) start the ad flow, 3 (check) polls its state.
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
            case 0:
            case 2:
                activity.initAdFlow();
                break;
            case 3:
                activity.checkAdState();
                break;
        }
    }
}
