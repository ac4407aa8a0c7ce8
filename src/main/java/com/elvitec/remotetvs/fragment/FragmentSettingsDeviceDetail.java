/*
 * Edits one TV entry: it shows the chosen TV's details, a three-column grid of discovered Samsung
 * TVs to pick from, and controls for room, default TV and saving. The entry is not read from the
 * arguments but from the preferences' temporary device slot, which each newInstance writes and
 * onCreateView reads back, so it is picked up again whenever the view is rebuilt, for instance on
 * returning from the room screen. Picking a TV replaces the entry while keeping its list id and
 * room, stores it in the slot and calls refreshUI. Done writes the entry into the saved device
 * list.
 */
package com.elvitec.remotetvs.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.connectsdk.samsung.UtilsTv;
import com.connectsdk.samsung.struct.str_tv;
import com.elvitec.remotetvs.AppTv;
import com.elvitec.remotetvs.R;
import com.elvitec.remotetvs.adapter.AdapterMainSettingsTv;
import com.elvitec.remotetvs.service.ServiceApp;
import com.elvitec.remotetvs.struct.str_room;

import java.util.List;

public class FragmentSettingsDeviceDetail extends Fragment {
    /**
     * Kept as fields because refreshUI fills these views after onCreateView has returned.
     */
    private LinearLayout         llDeviceInfo;
    private CardView             cvDevice;
    private TextView             tvSeries;
    private TextView             tvSeriesNo;
    private TextView             tvDefault;
    private TextView             tvModel;
    private TextView             tvMacAddress;
    private TextView             tvIpAddress;
    private TextView             tvModelName;
    private TextView             tvServiceName;
    private TextView             tvSwitchOn;
    /**
     * The entry being edited; while it is null the info block is hidden and the room, default and
     * done controls do nothing.
     */
    private str_tv device         = null;

    /**
     * Opens the screen for an existing entry; placing the device in the temporary slot is what
     * makes onCreateView show it.
     */
    public static FragmentSettingsDeviceDetail newInstance(Activity activity, str_tv device) {
        Bundle          bundle = new Bundle();
        FragmentSettingsDeviceDetail fragment = new FragmentSettingsDeviceDetail();

        ((AppTv) activity.getApplication()).getPreferences().setDeviceTmp(device);
        bundle.putSerializable("device", device);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Opens the screen for a new entry by clearing the temporary slot, so the view starts with no
     * TV and the info block hidden.
     */
    public static FragmentSettingsDeviceDetail newInstance(Activity activity) {
        Bundle          bundle = new Bundle();
        FragmentSettingsDeviceDetail fragment = new FragmentSettingsDeviceDetail();

        ((AppTv) activity.getApplication()).getPreferences().setDeviceTmp(null);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View                          view = inflater.inflate(R.layout.fragment_main_settings_device_detail, container, false);
        RecyclerView                  list;

        device = ((AppTv) getActivity().getApplication()).getPreferences().getDeviceTmp();

        ImageView homeButton = view.findViewById(R.id.DEVICES_HOME);
        ImageView doneButton = view.findViewById(R.id.DEVICES_DONE);
        llDeviceInfo = view.findViewById(R.id.DEVICE_INFO);
        cvDevice = view.findViewById(R.id.DEVICE_CARD);
        tvSeries = view.findViewById(R.id.DEVICE_SERIES);
        tvSeriesNo = view.findViewById(R.id.ITEM_SERIES_NO);
        TextView tvRoom = view.findViewById(R.id.DEVICE_ROOM);
        tvDefault = view.findViewById(R.id.DEVICE_DEFAULT);
        tvModel = view.findViewById(R.id.DEVICE_MODEL);
        tvIpAddress = view.findViewById(R.id.DEVICE_IP_ADDRESS);
        tvMacAddress = view.findViewById(R.id.DEVICE_MAC_ADDRESS);
        tvModelName = view.findViewById(R.id.DEVICE_MODEL_NAME);
        tvServiceName = view.findViewById(R.id.DEVICE_SERVICE_NAME);
        tvSwitchOn = view.findViewById(R.id.DEVICE_SWITCH_ON);

        list = view.findViewById(R.id.DEVICE_DEVICE);
        list.setLayoutManager(new GridLayoutManager(getActivity(), 3));

        if (device != null) {
            llDeviceInfo.setVisibility(View.VISIBLE);
            cvDevice.setVisibility(View.VISIBLE);

            // Shows the name of the first room whose id equals the entry's room id; if none
            // matches, the room text keeps its layout value.
            List<str_room> rooms = ((AppTv) getActivity().getApplication()).getPreferences().getRooms();
            for (int i = 0; i < rooms.size(); i++) {
                if (rooms.get(i).getId() == device.getRoomId()) {
                    tvRoom.setText(rooms.get(i).getNameLocalize(getActivity()));
                    break;
                }
            }
        } else {
            llDeviceInfo.setVisibility(View.GONE);
            cvDevice.setVisibility(View.GONE);
        }

        // The grid gets the Samsung TVs that ServiceApp returns for the stored preferences, plus
        // the current entry's id, or null when there is none.
        list.setAdapter(new AdapterMainSettingsTv(getActivity(), ServiceApp.getSamsungDevices(((AppTv) getActivity().getApplication()).getPreferences()), device == null ? null : device.getId()) {
            @Override
            public void onDeviceCheck(str_tv item) {
                long listId;
                int roomId;

                if (getActivity() == null || getActivity().isFinishing()) return;

                // List id and room belong to the saved entry, not to the TV, so they carry over to
                // the picked item; a first pick gets 0 for both, and a list id of 0 later makes
                // done add rather than replace.
                listId = device == null ? 0 : device.getDeviceListId();
                roomId = device == null ? 0 : device.getRoomId();

                device = item;
                device.setDeviceListId(listId);
                device.setRoomId(roomId);

                ((AppTv) getActivity().getApplication()).getPreferences().setDeviceTmp(device);
                // With the item already in the slot a rebuilt view shows it too; refreshUI redraws
                // the labels now.
                refreshUI();
            }
        });

        tvRoom.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            // A room needs an entry to attach to, so nothing opens until a TV is picked.
            if (device == null) return;

            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.MAIN_FRAME,
                             FragmentSettingsRooms.newInstance(),
                             "f_main_settings_rooms")
                    .addToBackStack("f_main_settings_rooms")
                    .commitAllowingStateLoss();
        });

        tvDefault.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            if (device == null) return;

            ((AppTv) getActivity().getApplication()).getPreferences().setDefault(device.getId(), device.getIp(), device.getDevice().getWifiMac());
            // The icon follows the value read back from preferences, showing the default mark only
            // when it equals this entry's id.
            String id = ((AppTv) getActivity().getApplication()).getPreferences().getDefault();
            tvDefault.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, id.equals(device.getId()) ? R.mipmap.ic_default_on : 0, 0);
        });

        doneButton.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            if (device == null) return;

            List<str_tv> devices = ((AppTv) getActivity().getApplication()).getPreferences().getDevices();
            // A non-zero list id means the entry is already saved, and the first element with that
            // list id is overwritten. Otherwise the current millisecond time becomes its list id
            // and it is appended, so the list grows by one.
            if (device.getDeviceListId() != 0) {
                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i).getDeviceListId() != device.getDeviceListId()) continue;
                    devices.set(i, device);
                    break;
                }
            } else {
                device.setDeviceListId(System.currentTimeMillis());
                devices.add(device);
            }
            ((AppTv) getActivity().getApplication()).getPreferences().setDevices(devices);
            // Goes back only after the whole list has been written with setDevices.
            getActivity().onBackPressed();
        });

        homeButton.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            getActivity().onBackPressed();
        });

        // Fills the details at once for an entry already in the slot; with none, refreshUI returns
        // early and the block stays hidden.
        refreshUI();
        return view;
    }

    private void refreshUI() {
        if (getActivity() == null || getActivity().isFinishing()) return;
        if (device == null) return;

        // The series string picks the text color: "0" gets one color, "1" to "6" share another,
        // "7" and "8" a third, "9" a fourth, and any other value leaves both colors as they were.
        String series = UtilsTv.modelSeries(device.getDevice().getModelName());
        tvSeriesNo.setText(series);
        switch (series) {
            case "0":
                tvSeries.setTextColor(ContextCompat.getColor(getActivity(), R.color.tv_series_0));
                tvSeriesNo.setTextColor(ContextCompat.getColor(getActivity(), R.color.tv_series_0));
                break;
            case "1":
            case "2":
            case "3":
            case "4":
            case "5":
            case "6":
                tvSeries.setTextColor(ContextCompat.getColor(getActivity(), R.color.tv_series_6));
                tvSeriesNo.setTextColor(ContextCompat.getColor(getActivity(), R.color.tv_series_6));
                break;
            case "7":
            case "8":
                tvSeries.setTextColor(ContextCompat.getColor(getActivity(), R.color.tv_series_7));
                tvSeriesNo.setTextColor(ContextCompat.getColor(getActivity(), R.color.tv_series_7));
                break;
            case "9":
                tvSeries.setTextColor(ContextCompat.getColor(getActivity(), R.color.tv_series_9));
                tvSeriesNo.setTextColor(ContextCompat.getColor(getActivity(), R.color.tv_series_9));
                break;
        }

        // Shown here as well because a first pick in the grid reaches this method while the block
        // is still hidden.
        llDeviceInfo.setVisibility(View.VISIBLE);
        cvDevice.setVisibility(View.VISIBLE);

        tvModel.setText(device.getDevice().getModel());
        tvModelName.setText(device.getDevice().getModelName());
        tvMacAddress.setText(device.getDevice().getWifiMac());
        tvIpAddress.setText(device.getDevice().getIp());
        tvServiceName.setText(device.getDevice().getId());
        // Switch-on support reads yes only when the TV has a non-null, non-empty Wi-Fi MAC
        // address.
        tvSwitchOn.setText(device.getDevice().getWifiMac() != null && device.getDevice().getWifiMac().length() > 0 ?
                                   R.string.device_detail_support_switch_on_yes :
                                   R.string.device_detail_support_switch_on_no);

        String id = ((AppTv) getActivity().getApplication()).getPreferences().getDefault();
        tvDefault.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, id.equals(device.getId()) ? R.mipmap.ic_default_on : 0, 0);
    }
}
