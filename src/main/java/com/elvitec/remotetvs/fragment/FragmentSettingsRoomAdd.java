/*
 * Shows a name field, saves its text as a new room through the preferences' addRoom and then goes
 * back; the home button goes back without saving.
 */
package com.elvitec.remotetvs.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.elvitec.remotetvs.AppTv;
import com.elvitec.remotetvs.R;

public class FragmentSettingsRoomAdd extends Fragment {
    /**
     * No arguments are needed, so the bundle stays empty.
     */
    public static FragmentSettingsRoomAdd newInstance() {
        Bundle args = new Bundle();
        FragmentSettingsRoomAdd fragment = new FragmentSettingsRoomAdd();

        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View                view = inflater.inflate(R.layout.fragment_main_room_add, container, false);
        ImageView           home = view.findViewById(R.id.ROOM_HOME);
        EditText            name = view.findViewById(R.id.ROOM_NAME);
        TextView            save = view.findViewById(R.id.ROOM_SAVE);

        save.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;

            String text = name.getText().toString();
            // An empty field does nothing; only the length is checked, so a name made of spaces is
            // still saved.
            if (text.length() == 0) return;

            ((AppTv) getActivity().getApplication()).getPreferences().addRoom(text);

            // Closing comes after the add, so leaving through save always stores the name first.
            getActivity().onBackPressed();
        });

        home.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            getActivity().onBackPressed();
        });

        return view;
    }
}
