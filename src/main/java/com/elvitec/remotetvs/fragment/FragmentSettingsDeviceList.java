/*
 * Lists the saved TV entries and handles each row action. Opening an entry goes to
 * FragmentSettingsDeviceDetail, and deleting removes it from the saved list. Choosing one asks
 * ServiceApp to connect to it and returns home, and adding leads either to the premium screen or
 * to the tutorial. The list is read from preferences once, when the view is built; after a delete
 * the saved list is rewritten and passed to the adapter with updateList. The edit button switches
 * the adapter between normal and edit mode.
 */
package com.elvitec.remotetvs.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.connectsdk.samsung.struct.str_tv;
import com.elvitec.remotetvs.AppTv;
import com.elvitec.remotetvs.R;
import com.elvitec.remotetvs.activity.ActivityMain;
import com.elvitec.remotetvs.activity.ActivityTutorial;
import com.elvitec.remotetvs.adapter.AdapterMainSettingsDevices;
import com.elvitec.remotetvs.service.ServiceApp;

import java.util.List;

public class FragmentSettingsDeviceList extends Fragment {
    private AdapterMainSettingsDevices adapterMainSettingsDevices;
    private Handler                    handler = new Handler();

    /**
     * The screen takes no arguments, so the bundle stays empty.
     */
    public static FragmentSettingsDeviceList newInstance() {
        Bundle          args = new Bundle();
        FragmentSettingsDeviceList fragment = new FragmentSettingsDeviceList();

        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View                          view = inflater.inflate(R.layout.fragment_main_settings_devices, container, false);
        ImageView                     home = view.findViewById(R.id.DEVICES_HOME);
        ImageView                     edit = view.findViewById(R.id.DEVICES_EDIT);
        TextView                      editWord = view.findViewById(R.id.DEVICES_EDIT_WORD);
        RecyclerView                  list = view.findViewById(R.id.SETTINGS_LIST);

        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        List<str_tv> tmp = ((AppTv) getActivity().getApplication()).getPreferences().getDevices();
        // The adapter is stored in a field as it is created, so the delete callback and the edit
        // button can reach it.
        list.setAdapter(adapterMainSettingsDevices = new AdapterMainSettingsDevices(getActivity(), tmp) {
            @Override
            public void onDeviceOpen(str_tv item) {
                if (getActivity() == null || getActivity().isFinishing()) return;

                // Replacing MAIN_FRAME on the back stack lets the detail screen's back and done
                // return here; newInstance also puts the item into the temporary slot the detail
                // screen edits.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.MAIN_FRAME,
                                 FragmentSettingsDeviceDetail.newInstance(getActivity(), item),
                                 "f_main_settings_device_detail")
                        .addToBackStack("f_main_settings_device_detail")
                        .commitAllowingStateLoss();
            }

            @Override
            public void onDeviceDelete(str_tv item) {
                if (getActivity() == null || getActivity().isFinishing()) return;

                // Entries are matched by list id, not TV id, and only the first match is removed;
                // an id that isn't found leaves the list as it was, though it is still written
                // back.
                List<str_tv> tmp = ((AppTv) getActivity().getApplication()).getPreferences().getDevices();
                for (int i = 0; i < tmp.size(); i++) {
                    if (tmp.get(i).getDeviceListId() == item.getDeviceListId()) {
                        tmp.remove(i);
                        break;
                    }
                }
                ((AppTv) getActivity().getApplication()).getPreferences().setDevices(tmp);

                adapterMainSettingsDevices.updateList(tmp);
            }

            @Override
            public void onDeviceCurrent(str_tv item) {
                if (getActivity() == null || getActivity().isFinishing()) return;

                // The service is given the TV id with cmd_connect before the main activity
                // switches to its home screen.
                Intent intent = new Intent(FragmentSettingsDeviceList.this.getActivity(), ServiceApp.class);
                intent.putExtra("cmd", "cmd_connect");
                intent.putExtra("p_device", item.getId());
                ContextCompat.startForegroundService(FragmentSettingsDeviceList.this.getActivity(), (intent));

                ((ActivityMain) getActivity()).toHome();
            }

            @Override
            public void onDeviceAdd() {
                if (getActivity() == null || getActivity().isFinishing()) return;

                // Without premium only the first entry can be added: with 0 saved the tutorial
                // starts, while with 1 or more saved the premium screen opens instead.
                if (((AppTv) getActivity().getApplication()).getPreferences().getDevices().size() > 0 &&
                        !((AppTv) getActivity().getApplication()).getPreferences().getPremium()) {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.MAIN_FRAME,
                                     FragmentMainSettingsPremium.newInstance(),
                                     "f_main_settings_premium")
                            .addToBackStack("f_main_settings_premium")
                            .commitAllowingStateLoss();
                } else {
                    // Any current connection is dropped with cmd_disconnect before the tutorial
                    // activity starts.
                    Intent intent = new Intent(FragmentSettingsDeviceList.this.getActivity(), ServiceApp.class);
                    intent.putExtra("cmd", "cmd_disconnect");
                    ContextCompat.startForegroundService(FragmentSettingsDeviceList.this.getActivity(), (intent));

                    startActivity(new Intent(getActivity(), ActivityTutorial.class));
                }
            }
        });

        edit.setOnClickListener(v -> {
            // This only flips the adapter's mode and swaps the icon and its word between done and edit.
            adapterMainSettingsDevices.setEditMode(!adapterMainSettingsDevices.isEditMode());
            edit.setImageResource(adapterMainSettingsDevices.isEditMode() ? R.drawable.ic_device_done : R.drawable.ic_device_edit);
            editWord.setText(adapterMainSettingsDevices.isEditMode() ? R.string.done : R.string.edit);
        });

        home.setOnClickListener(v -> {
            // Back returns to whichever screen opened this list.
            if (getActivity() == null || getActivity().isFinishing()) return;
            getActivity().onBackPressed();
        });

        return view;
    }
}
