/*
 * Shows the purchase screen as a horizontal list holding a single product id; its buy callback
 * forwards that id to ActivityMain.buy. If ActivityMain has no details for the product yet, the
 * list is redrawn once after one second, so details that arrived in the meantime can show. The
 * home arrow acts as Back.
 */
package com.elvitec.remotetvs.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvitec.remotetvs.R;
import com.elvitec.remotetvs.activity.ActivityMain;
import com.elvitec.remotetvs.adapter.AdapterMainSettingsPro;

import java.util.ArrayList;
import java.util.List;

public class FragmentMainSettingsPremium extends Fragment {
    /**
     * Created with the fragment on the main thread, so the delayed refresh runs on the UI thread,
     * where notifyDataSetChanged must be called.
     */
    private Handler handler = new Handler();

    public static FragmentMainSettingsPremium newInstance() {
        Bundle args = new Bundle();
        FragmentMainSettingsPremium fragment = new FragmentMainSettingsPremium();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_main_settings_premium, container, false);
        ImageView home = view.findViewById(R.id.PREMIUM_HOME);
        RecyclerView settingsList = view.findViewById(R.id.SETTINGS_LIST);

        settingsList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        List<String> list = new ArrayList<>();
        // The same literal id is used for the adapter list, the buy call and the getSku check, so
        // all three must stay in step.
        list.add("com.elvitec.remotetvs_premium");

        AdapterMainSettingsPro adapterMainSettingsPremium = new AdapterMainSettingsPro(getActivity(), list) {
            @Override
            public void onProBuy(String sku) {
                // The sku argument is not used; the fixed product id is always passed to buy.
                if ( getActivity() != null && !getActivity().isFinishing() ) {
                    ((ActivityMain) getActivity()).buy("com.elvitec.remotetvs_premium");
                }
            }
        };

        settingsList.setAdapter(adapterMainSettingsPremium);

        home.setOnClickListener(v -> {
            if ( getActivity() != null && !getActivity().isFinishing() ) {
                getActivity().onBackPressed();
            }
        });

        // product details not loaded yet: refresh the list a bit later
        if ( ((ActivityMain) getActivity()).getSku("com.elvitec.remotetvs_premium") == null ) {
            // Only a single retry: if the details are still missing after 1000 ms, no further
            // refresh is scheduled.
            handler.postDelayed(() -> {
                if ( getActivity() != null && !getActivity().isFinishing() ) {
                    adapterMainSettingsPremium.notifyDataSetChanged();
                }
            }, 1000L);
        }

        return view;
    }

}
