/*
 * Shows the TV apps stored in preferences as a three-column grid, with a few app ids pinned to the
 * front. Tapping an app sends an open command to ServiceApp when premium is set, or otherwise
 * covers the grid with a blurred snapshot and a buy button that opens the premium settings screen.
 * Each resume asks ServiceApp for the app list; the service's "action_tv" broadcast with command
 * "apps" makes the receiver reload the list from preferences. The receiver is registered in
 * onCreateView and unregistered in onDestroyView, so it lives as long as the view does.
 */
package com.elvitec.remotetvs.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.connectsdk.samsung.struct.str_app_data_item;
import com.elvitec.remotetvs.AppTv;
import com.elvitec.remotetvs.R;
import com.elvitec.remotetvs.activity.ActivityMain;
import com.elvitec.remotetvs.adapter.AdapterMainApp;
import com.elvitec.remotetvs.service.ServiceApp;
import com.elvitec.remotetvs.utils.Utils;

import java.util.List;

public class FragmentMainApp extends Fragment {

    private CommandReceiver commandReceiver;
    private AdapterMainApp adapterMainApp;

    public static FragmentMainApp newInstance() {
        Bundle args = new Bundle();

        FragmentMainApp fragment = new FragmentMainApp();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_tv_app, container, false);

        RecyclerView mRecycler = view.findViewById(R.id.MAIN_TV_APP_RECYCLER);
        mRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 3));

        // sortApps reorders the list returned by preferences in place; the adapter is given that
        // same list object.
        final List<str_app_data_item> mApps = sortApps(((AppTv) getActivity().getApplication()).getPreferences().getApps());

        final FrameLayout fList = view.findViewById(R.id.MAIN_TV_APP_RECYCLER_BLUR);
        final RelativeLayout llPremium = view.findViewById(R.id.MAIN_TV_APP_PREMIUM);
        final ImageView ivBlur = view.findViewById(R.id.MAIN_TV_APP_PREMIUM_IMAGE);
        TextView buyButton = view.findViewById(R.id.MAIN_TV_APP_PREMIUM_BUY);

        adapterMainApp = new AdapterMainApp(mApps) {
            @Override
            public void onAppAdd() {
            }

            @Override
            public void onAppOpen(str_app_data_item item) {
                // open app or show premium view
                if (getActivity() == null || getActivity().isFinishing())
                    return;

                // Premium is read again on every tap, so a purchase takes effect without
                // rebuilding the view.
                if (!(((AppTv) getActivity().getApplication()).getPreferences().getPremium())) {

                    llPremium.setVisibility(View.VISIBLE);

                    // Snapshots the list container and blurs it with radius 22 so the overlay
                    // image looks like the grid it hides.
                    Bitmap bitmap = Utils.takeScreenShot(fList);
                    Bitmap fast = Utils.fastblur(bitmap, 22);

                    ivBlur.setImageBitmap(fast);

                } else {

                    Intent serviceIntent = new Intent(getActivity(), ServiceApp.class);
                    // ServiceApp picks its action from the "cmd" extra; the tapped item travels as
                    // "p_app".
                    serviceIntent.putExtra("cmd", "cmd_app_open");
                    serviceIntent.putExtra("p_app", item);

                    ContextCompat.startForegroundService(getActivity(), serviceIntent);

                    ((ActivityMain) getActivity()).haptic();
                }
            }
        };
        mRecycler.setAdapter(adapterMainApp);

        buyButton.setOnClickListener(v -> {
            if (getActivity() != null && !getActivity().isFinishing()) {

                ((ActivityMain) getActivity()).haptic();

                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.MAIN_FRAME, FragmentMainSettingsPremium.newInstance(), "f_main_settings_premium")
                        .addToBackStack("f_main_settings_premium")
                        .commitAllowingStateLoss();
            }
        });

        // A click listener makes the overlay clickable, so taps on it are consumed and never reach
        // the grid underneath.
        llPremium.setOnClickListener(v -> {
            // do nothing
        });

        //register receiver.
        commandReceiver = new CommandReceiver();
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(getActivity(), commandReceiver, new IntentFilter("action_tv"), ContextCompat.RECEIVER_NOT_EXPORTED);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Requests a fresh app list every time the fragment resumes; the result arrives later
        // through CommandReceiver.
        Intent serviceIntent = new Intent(getActivity(), ServiceApp.class);
        serviceIntent.putExtra("cmd", "cmd_apps_get");
        ContextCompat.startForegroundService(getActivity(), serviceIntent);
    }

    @Override
    public void onDestroyView() {
        // Exceptions are swallowed, for example when the receiver was already unregistered.
        try {
            if (getActivity() != null)
                getActivity().unregisterReceiver(commandReceiver);
        } catch (Exception ignore) {
        }

        super.onDestroyView();
    }

    /**
     * Moves each of four app ids to the front in turn, taking only the first match and skipping
     * ids not found. The id handled last ends up first, so the final head is "11101200001",
     * "3201807016597", "3201512006785", "3201901017640", with all other apps kept in their
     * original order. The given list is changed and returned.
     */
    private List<str_app_data_item> sortApps(List<str_app_data_item> list) {

        for (int a = 0; a < list.size(); a++)
            if (list.get(a).getAppId().equals("3201901017640")) {
                str_app_data_item item = list.get(a);
                list.remove(a);
                list.add(0, item);
                break;
            }
        for (int a = 0; a < list.size(); a++)
            if (list.get(a).getAppId().equals("3201512006785")) {
                str_app_data_item item = list.get(a);
                list.remove(a);
                list.add(0, item);
                break;
            }
        for (int a = 0; a < list.size(); a++)
            if (list.get(a).getAppId().equals("3201807016597")) {
                str_app_data_item item = list.get(a);
                list.remove(a);
                list.add(0, item);
                break;
            }
        for (int a = 0; a < list.size(); a++)
            if (list.get(a).getAppId().equals("11101200001")) {
                str_app_data_item item = list.get(a);
                list.remove(a);
                list.add(0, item);
                break;
            }

        return list;
    }

    public class CommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                String command = intent.getStringExtra("command");

                // A missing "command" extra makes the switch throw on null; that and any failure
                // when the fragment is detached are caught and ignored below.
                switch (command) {

                    case "apps":
                        // The broadcast carries no list; the apps are read again from preferences
                        // and re-sorted before the adapter is updated.
                        adapterMainApp.updateList(sortApps(((AppTv) getActivity().getApplication()).getPreferences().getApps()));
                        break;
                }
            } catch (Exception ignore) {
            }
        }
    }
}
