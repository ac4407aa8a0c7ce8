/*
 * Builds the main remote-control screen. onViewCreated looks up the key buttons, app shortcuts and
 * the TV and source lists, and wires each button to ActivityMain.sendBtnCommand with one Command;
 * every handler casts the host, so the activity must be an ActivityMain. It also installs a
 * four-page ViewPager of child fragments. refreshTvs, refreshSources and refreshApps rebuild the
 * saved-TV rows, the fixed input rows and the visible app shortcuts, reading view fields that
 * exist only after onViewCreated. setViewpagerLock lets pages stop the pager from swiping.
 */
package com.elvitec.remotetvs.fragment;

import android.os.Bundle;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewConfigurationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.connectsdk.samsung.UtilsTv;
import com.connectsdk.samsung.old.Command;
import com.connectsdk.samsung.struct.str_tv;
import com.elvitec.remotetvs.R;
import com.elvitec.remotetvs.activity.ActivityMain;
import com.elvitec.remotetvs.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

public class FragmentMain extends Fragment {

    /**
     * Kept as fields because refreshApps changes their visibility after onViewCreated; they stay
     * null until then, so calling refreshApps earlier throws.
     */
    private ImageView ivAppNetflix, ivAppAmazon, ivAppDisney;
    /**
     * Filled and shown or hidden by refreshTvs and refreshSources; null until onViewCreated
     * assigns them.
     */
    public TextView tvTvs, tvSources;
    public LinearLayout llTvs, llSources;
    /**
     * Held so setViewpagerLock can reach the pager; it is null before onViewCreated, which that
     * method checks.
     */
    private ViewPager viewPager;

    public static FragmentMain newInstance() {
        // The bundle is empty, so getArguments is non-null but carries no values.
        Bundle args = new Bundle();
        FragmentMain fragment = new FragmentMain();
        fragment.setArguments(args);
        return fragment;
    }



    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }


    @Override
    public void onViewCreated( View view,  Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ScrollView svContent = view.findViewById(R.id.MAIN_CONTENT);
        // Focus goes to the scroll view so that the rotary-encoder listener set on it further down
        // receives scroll events.
        svContent.requestFocus();

        ImageView ivBack = view.findViewById(R.id.MAIN_BACK);
        ImageView ivHome = view.findViewById(R.id.MAIN_HOME);
        ImageView ivPower = view.findViewById(R.id.MAIN_POWER);
        ImageView ivVolDown = view.findViewById(R.id.MAIN_VOL_DOWN);
        ImageView ivVolUp = view.findViewById(R.id.MAIN_VOL_UP);
        ImageView ivMute = view.findViewById(R.id.MAIN_MUTE);
        ImageView ivPlay = view.findViewById(R.id.MAIN_PLAY);
        ImageView ivExit = view.findViewById(R.id.MAIN_EXIT);
        ImageView ivSettings = view.findViewById(R.id.MAIN_SETTINGS);
        ImageView ivUp = view.findViewById(R.id.MAIN_NAVIGATION_TOP);
        ImageView ivDown = view.findViewById(R.id.MAIN_NAVIGATION_BOTTOM);
        ImageView ivLeft = view.findViewById(R.id.MAIN_NAVIGATION_LEFT);
        ImageView ivRight = view.findViewById(R.id.MAIN_NAVIGATION_RIGHT);
        ImageView ivOk = view.findViewById(R.id.MAIN_NAVIGATION_OK);
        ivAppNetflix = view.findViewById(R.id.MAIN_NETFLIX);
        ivAppAmazon = view.findViewById(R.id.MAIN_AMAZON);
        ivAppDisney = view.findViewById(R.id.MAIN_DISNEY);
        ImageView ivChUp = view.findViewById(R.id.MAIN_CH_UP);
        ImageView ivChDown = view.findViewById(R.id.MAIN_CH_DOWN);
        ImageView ivSource = view.findViewById(R.id.MAIN_SOURCE);
        tvTvs = view.findViewById(R.id.MAIN_TVS_TITLE);
        llTvs = view.findViewById(R.id.MAIN_TVS);
        tvSources = view.findViewById(R.id.MAIN_SOURCES_TITLE);
        llSources = view.findViewById(R.id.MAIN_SOURCES);

        // The remote, media, apps and touchpad pages.
        viewPager = view.findViewById(R.id.MAIN_PAGER);
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed;
        // neighbouring pages are created but held at the started state.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                // Page order is remote (0), control (1), app (2), track (3); position 0 and any
                // value outside 1 to 3 fall through to the remote page.
                switch (position) {
                    case 1: return FragmentMainControl.newInstance();
                    case 2: return FragmentMainApp.newInstance();
                    case 3: return FragmentMainTrack.newInstance();
                    default: return FragmentMainRemote.newInstance();
                }
            }

            @Override
            public int getCount() {
                // Must match the switch; raising it without adding a case would repeat the remote
                // page at the new positions.
                return 4;
            }
        });

        // Replaces the activity's MAIN_FRAME with the settings fragment under the same tag and
        // back-stack name, so Back returns here; commitAllowingStateLoss avoids an exception when
        // the click lands after state is saved.
        view.findViewById(R.id.MAIN_APP_SETTINGS).setOnClickListener(v -> {
            if (getActivity() != null && ! getActivity().isFinishing()) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.MAIN_FRAME, FragmentMainSettings.newInstance(), "f_main_settings")
                        .addToBackStack("f_main_settings")
                        .commitAllowingStateLoss();
            }
        });

        // All four start hidden; refreshTvs then shows the TV list only when devices are saved,
        // while refreshSources always shows the sources.
        tvTvs.setVisibility(View.GONE);
        llTvs.setVisibility(View.GONE);
        tvSources.setVisibility(View.GONE);
        llSources.setVisibility(View.GONE);

        // Every handler checks that the activity is attached and not finishing before the cast,
        // since a click can arrive after detach, when getActivity returns null.
        ivBack.setOnClickListener(v -> {
            if (getActivity() != null && ! getActivity().isFinishing()) {
                ((ActivityMain) getActivity()).sendBtnCommand(Command.KEY_RETURN);
            }
        });

        // A long press on Back sends exit instead of return; returning true consumes it, so the
        // plain click listener does not also fire.
        ivBack.setOnLongClickListener(v -> {
            if (getActivity() != null && ! getActivity().isFinishing()) {
                ((ActivityMain) getActivity()).sendBtnCommand(Command.KEY_EXIT);
            }
            return true;
        });

        ivHome.setOnClickListener(v -> {
            if (getActivity() != null && ! getActivity().isFinishing()) {
                ((ActivityMain) getActivity()).sendBtnCommand(Command.KEY_HOME);
            }
        });

        ivPower.setOnClickListener(v -> {
            if (getActivity() != null && ! getActivity().isFinishing()) {
                ((ActivityMain) getActivity()).sendBtnCommand(Command.KEY_POWER);
            }
        });

        ivVolDown.setOnClickListener(v -> {
            if (getActivity() != null && ! getActivity().isFinishing()) {
                ((ActivityMain) getActivity()).sendBtnCommand(Command.KEY_VOLDOWN);
            }
        });

        ivVolUp.setOnClickListener(v -> {
            if (getActivity() != null && ! getActivity().isFinishing()) {
                ((ActivityMain) getActivity()).sendBtnCommand(Command.KEY_VOLUP);
            }
        });

        ivMute.setOnClickListener(v -> {
            if (getActivity() != null && ! getActivity().isFinishing()) {
                ((ActivityMain) getActivity()).sendBtnCommand(Command.KEY_MUTE);
            }
        });

        ivUp.setOnClickListener(v -> {
            if (getActivity() != null && ! getActivity().isFinishing()) {
                ((ActivityMain) getActivity()).sendBtnCommand(Command.KEY_UP);
            }
        });

        ivDown.setOnClickListener(v -> {
            if (getActivity() != null && ! getActivity().isFinishing()) {
                ((ActivityMain) getActivity()).sendBtnCommand(Command.KEY_DOWN);
            }
        });

        ivLeft.setOnClickListener(v -> {
            if (getActivity() != null && ! getActivity().isFinishing()) {
                ((ActivityMain) getActivity()).sendBtnCommand(Command.KEY_LEFT);
            }
        });

        ivRight.setOnClickListener(v -> {
            if (getActivity() != null && ! getActivity().isFinishing()) {
                ((ActivityMain) getActivity()).sendBtnCommand(Command.KEY_RIGHT);
            }
        });

        ivOk.setOnClickListener(v -> {
            if (getActivity() != null && ! getActivity().isFinishing()) {
                ((ActivityMain) getActivity()).sendBtnCommand(Command.KEY_ENTER);
            }
        });

        ivChUp.setOnClickListener(v -> {
            if (getActivity() != null && ! getActivity().isFinishing()) {
                ((ActivityMain) getActivity()).sendBtnCommand(Command.KEY_CHUP);
            }
        });

        ivChDown.setOnClickListener(v -> {
            if (getActivity() != null && ! getActivity().isFinishing()) {
                ((ActivityMain) getActivity()).sendBtnCommand(Command.KEY_CHDOWN);
            }
        });

        ivSource.setOnClickListener(v -> {
            if (getActivity() != null && ! getActivity().isFinishing()) {
                ((ActivityMain) getActivity()).sendBtnCommand(Command.KEY_SOURCE);
            }
        });

        ivPlay.setOnClickListener(v -> {
            if (getActivity() != null && ! getActivity().isFinishing()) {
                ((ActivityMain) getActivity()).sendBtnCommand(Command.KEY_PLAY);
            }
        });

        ivSettings.setOnClickListener(v -> {
            if (getActivity() != null && ! getActivity().isFinishing()) {
                ((ActivityMain) getActivity()).sendBtnCommand(Command.KEY_MENU);
            }
        });

        ivExit.setOnClickListener(v -> {
            if (getActivity() != null && ! getActivity().isFinishing()) {
                ((ActivityMain) getActivity()).sendBtnCommand(Command.KEY_EXIT);
            }
        });

        // The three app shortcuts launch apps through the same command path; refreshApps decides
        // which of them are visible.
        ivAppNetflix.setOnClickListener(v -> {
            if (getActivity() != null && ! getActivity().isFinishing()) {
                ((ActivityMain) getActivity()).sendBtnCommand(Command.APP_NETFLIX);
            }
        });

        ivAppAmazon.setOnClickListener(v -> {
            if (getActivity() != null && ! getActivity().isFinishing()) {
                ((ActivityMain) getActivity()).sendBtnCommand(Command.APP_PRIME);
            }
        });

        ivAppDisney.setOnClickListener(v -> {
            if (getActivity() != null && ! getActivity().isFinishing()) {
                ((ActivityMain) getActivity()).sendBtnCommand(Command.APP_DISNEY);
            }
        });

        // Called after the list fields are assigned, since both methods write into them.
        refreshTvs();
        refreshSources();

        // A rotary scroll moves the content by the negated axis value times the platform's scaled
        // vertical scroll factor, rounded to whole pixels; for example an axis value of 1.0 with a
        // factor of 64 calls scrollBy(0, -64). Other events return false so default handling
        // continues.
        svContent.setOnGenericMotionListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_SCROLL &&
                    event.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER)) {

                v.scrollBy(0,
                        Math.round(-event.getAxisValue(MotionEvent.AXIS_SCROLL)
                                * ViewConfigurationCompat.getScaledVerticalScrollFactor(
                                ViewConfiguration.get(getActivity()), getActivity())));
                return true;
            }
            return false;
        });

    }


    /**
     * While a page's key is held or its touchpad is in use, the pages do not swipe.
     */
    public void setViewpagerLock(boolean lock) {
        // The flag is set on the pager itself, so while true its own intercept step is skipped and
        // it cannot claim the gesture as a swipe; the framework clears the flag at each new
        // touch-down, so it has to be set again during every gesture.
        if (viewPager != null) viewPager.requestDisallowInterceptTouchEvent(lock);
    }

    /**
     * Picks shortcuts from UtilsTv.modelId of the device's model name, compared ignoring case: ids
     * A to F hide all three, H and J show Netflix and Amazon but not Disney, and any other id
     * shows all three. The image-view fields must already be set by onViewCreated.
     */
    public void refreshApps(str_tv device) {
        String model = UtilsTv.modelId(device.getDevice().getModelName());
        if (model.equalsIgnoreCase("A")
                || model.equalsIgnoreCase("B")
                || model.equalsIgnoreCase("C")
                || model.equalsIgnoreCase("D")
                || model.equalsIgnoreCase("E")
                || model.equalsIgnoreCase("F")) {
            ivAppNetflix.setVisibility(View.GONE);
            ivAppAmazon.setVisibility(View.GONE);
            ivAppDisney.setVisibility(View.GONE);
        } else if (model.equalsIgnoreCase("H")
                || model.equalsIgnoreCase("J")) {
            ivAppNetflix.setVisibility(View.VISIBLE);
            ivAppAmazon.setVisibility(View.VISIBLE);
            ivAppDisney.setVisibility(View.GONE);
        } else {
            ivAppNetflix.setVisibility(View.VISIBLE);
            ivAppAmazon.setVisibility(View.VISIBLE);
            ivAppDisney.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the saved-TV rows from Preferences and does nothing while the fragment is detached
     * or the activity is finishing. Old rows are removed first, so repeated calls do not stack
     * duplicates. The title and list show only when at least one device is saved, e.g. an empty
     * list hides both.
     */
    public void refreshTvs() {
        if (getActivity() != null && ! getActivity().isFinishing()) {
            Preferences prefs = new Preferences(getActivity());
            List<str_tv> tvList = prefs.getDevices();
            llTvs.removeAllViews();
            tvTvs.setVisibility(tvList.size() > 0 ? View.VISIBLE : View.GONE);
            llTvs.setVisibility(tvList.size() > 0 ? View.VISIBLE : View.GONE);
            for (int i = 0; i < tvList.size(); i++) {
                // Inflated with a null parent, so the row's own root layout params are dropped and
                // addView gives it the container's defaults.
                View view = getActivity().getLayoutInflater().inflate(R.layout.list_tv_item, null);
                LinearLayout llItem = view.findViewById(R.id.ITEM_LAYOUT);
                TextView tvTitle = view.findViewById(R.id.ITEM_TITLE);
                ImageView ivCheck = view.findViewById(R.id.ITEM_CHECK);

                ivCheck.setVisibility(View.GONE);
                // Only the row whose id equals the stored current id gets a visible check mark;
                // equals is called on getCurrent's result, so that value must be non-null.
                if (prefs.getCurrent().equals(tvList.get(i).getId())) {
                    ivCheck.setVisibility(View.VISIBLE);
                }

                tvTitle.setText(tvList.get(i).getDevice().getName());
                // The device id travels in the tag so the click listener can read which TV was
                // tapped and pass it to ActivityMain.findTv.
                llItem.setTag(tvList.get(i).getId());
                llItem.setOnClickListener(v -> {
                    String tvId = (String) v.getTag();
                    ((ActivityMain) getActivity()).findTv(tvId);
                });

                llTvs.addView(view);
            }
        }
    }

    /**
     * Rebuilds the input-source list with exactly two rows, HDMI then TV, and always shows it
     * while the activity is usable. Old rows are removed first, so repeated calls keep two rows
     * rather than adding more.
     */
    public void refreshSources() {
        if (getActivity() != null && ! getActivity().isFinishing()) {
            llSources.removeAllViews();
            tvSources.setVisibility(View.VISIBLE);
            llSources.setVisibility(View.VISIBLE);
            List<Command> radios = new ArrayList<>();
            radios.add(Command.KEY_HDMI);
            radios.add(Command.KEY_TV);

            for (int i = 0; i < radios.size(); i++) {
                View view = getActivity().getLayoutInflater().inflate(R.layout.list_tv_item, null);
                LinearLayout llItem = view.findViewById(R.id.ITEM_LAYOUT);
                TextView tvTitle = view.findViewById(R.id.ITEM_TITLE);
                ImageView ivCheck = view.findViewById(R.id.ITEM_CHECK);
                ImageView ivIcon = view.findViewById(R.id.MAIN_ICON);

                // Only KEY_HDMI gets the HDMI icon; every other entry, here KEY_TV, gets the TV
                // icon.
                if (radios.get(i) == Command.KEY_HDMI) {
                    ivIcon.setImageResource(R.drawable.ic_wear_input_hdmi);
                } else {
                    ivIcon.setImageResource(R.drawable.ic_wear_input_tv);
                }

                // Source rows never show a check mark, since no current input is tracked here.
                ivCheck.setVisibility(View.GONE);
                tvTitle.setText(radios.get(i).getWearTitle());
                // The Command itself is the tag, so the listener sends whichever input its row
                // holds without an index lookup.
                llItem.setTag(radios.get(i));
                llItem.setOnClickListener(v -> {
                    Command radio = (Command) v.getTag();
                    ((ActivityMain) getActivity()).sendBtnCommand(radio);
                });

                llSources.addView(view);
            }
        }
    }

}
