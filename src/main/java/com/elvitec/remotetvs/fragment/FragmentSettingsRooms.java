/*
 * Shows the active rooms from the app preferences in a list and lets the user pick, delete or add
 * one. A picked room's id is written into the temporary device kept in preferences, so the choice
 * lives only in that stored object. After a delete the list is re-read from preferences, and
 * onResume re-reads it again so a room created on the add screen shows up on return. The edit icon
 * toggles the adapter's edit mode, and the home icon acts as back.
 */
package com.elvitec.remotetvs.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.connectsdk.samsung.struct.str_tv;
import com.elvitec.remotetvs.AppTv;
import com.elvitec.remotetvs.R;
import com.elvitec.remotetvs.adapter.AdapterMainSettingsRooms;
import com.elvitec.remotetvs.struct.str_room;

import java.util.List;

public class FragmentSettingsRooms extends Fragment {

    private AdapterMainSettingsRooms adapterMainSettingsRooms;
    /**
     * Temporary device read from preferences; it stays null until a room is checked, if
     * preferences held none.
     */
    private str_tv device;

    public static FragmentSettingsRooms newInstance() {
        Bundle args = new Bundle();
        FragmentSettingsRooms fragment = new FragmentSettingsRooms();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_rooms, container, false);
        device = ((AppTv) getActivity().getApplication()).getPreferences().getDeviceTmp();
        ImageView ivRoomHome = view.findViewById(R.id.ROOM_HOME);
        ImageView ivRoomEdit = view.findViewById(R.id.ROOM_EDIT);
        RecyclerView rvRoomList = view.findViewById(R.id.ROOM_LIST);

        rvRoomList.setLayoutManager(new LinearLayoutManager(getActivity()));
        List<str_room> rooms = ((AppTv) getActivity().getApplication()).getPreferences().getRoomsActive();
        // The initially checked room is the temporary device's room id, or 0 when there is no
        // temporary device yet.
        rvRoomList.setAdapter(adapterMainSettingsRooms = new AdapterMainSettingsRooms(getActivity(), rooms, device != null ? device.getRoomId() : 0) {
            @Override
            public void onRoomDelete(str_room room) {
                // Adapter callbacks can arrive after the fragment is detached, when getActivity()
                // returns null.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                ((AppTv) FragmentSettingsRooms.this.getActivity().getApplication()).getPreferences().removeRoom(room);
                // The list is reloaded from preferences rather than edited in place, so the
                // adapter shows exactly what was stored after removal.
                List<str_room> rooms = ((AppTv) FragmentSettingsRooms.this.getActivity().getApplication()).getPreferences().getRoomsActive();
                adapterMainSettingsRooms.updateList(rooms);
            }

            @Override
            public void onRoomCheck(str_room room) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // With no temporary device, a new str_tv is created so the chosen room id has an
                // object to be stored in.
                if (device == null) {
                    device = new str_tv(true, "");
                }
                device.setRoomId(room.getId());
                ((AppTv) FragmentSettingsRooms.this.getActivity().getApplication()).getPreferences().setDeviceTmp(device);
            }

            @Override
            public void onRoomAdd() {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                FragmentManager fm = getActivity().getSupportFragmentManager();
                // Added to the back stack so back returns here, where onResume refreshes the list;
                // commitAllowingStateLoss lets the commit go through even after state has been
                // saved.
                fm.beginTransaction().replace(R.id.MAIN_FRAME, FragmentSettingsRoomAdd.newInstance(), "f_main_settings_room_add").addToBackStack("f_main_settings_room_add").commitAllowingStateLoss();
            }
        });

        ivRoomEdit.setOnClickListener((view1) -> {
            adapterMainSettingsRooms.setEditMode(!adapterMainSettingsRooms.isEditMode());
        });

        ivRoomHome.setOnClickListener((view2) -> {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            getActivity().onBackPressed();
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on onCreateView having created the adapter, which the fragment lifecycle runs
        // before onResume.
        List<str_room> rooms = ((AppTv) FragmentSettingsRooms.this.getActivity().getApplication()).getPreferences().getRoomsActive();
        adapterMainSettingsRooms.updateList(rooms);
    }
}
