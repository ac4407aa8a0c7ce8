/*
 * Serves a fixed set of pages, each made by FragmentTutorialPage.newInstance from its position.
 */
package com.elvitec.remotetvs.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.elvitec.remotetvs.fragment.FragmentTutorialPage;

/**
 * The wizard's four pages: welcome, search, accept on the TV, done.
 */
public class TutorialPagerAdapter extends FragmentStatePagerAdapter {

    public TutorialPagerAdapter(FragmentManager fm) {
        // Only the page on screen is resumed. The others stay at a lower lifecycle state.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        return FragmentTutorialPage.newInstance(position);
    }

    @Override
    public int getCount() {
        // Positions 0 to 3 are passed to newInstance.
        return 4;
    }
}
