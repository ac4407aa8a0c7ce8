/*
 * Builds the debug-log settings screen: a header with the app version and a logs title, and a list
 * whose rows turn logging on or off, share the newest log file, or delete every log file. The rows
 * come from AdapterMainSettingsDebug, and each tap reaches the anonymous onSettings override,
 * which branches on the row id. All three actions use the app's external files directory named
 * "log". Turning logging on or off relaunches the main activity, so this screen is replaced rather
 * than updated in place.
 */
package com.elvitec.remotetvs.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvitec.remotetvs.AppTv;
import com.elvitec.remotetvs.BuildConfig;
import com.elvitec.remotetvs.R;
import com.elvitec.remotetvs.activity.ActivityMain;
import com.elvitec.remotetvs.adapter.AdapterMainSettingsDebug;
import com.elvitec.remotetvs.service.ServiceApp;
import com.elvitec.remotetvs.struct.str_debug;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class FragmentSettingsDebug extends Fragment {
    /**
     * The screen takes no input, so the bundle attached here stays empty.
     */
    public static FragmentSettingsDebug newInstance() {
        Bundle          args = new Bundle();
        FragmentSettingsDebug fragment = new FragmentSettingsDebug();

        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Uses the general settings layout, and only its title is switched to the logs string
        // below.
        View                          view = inflater.inflate(R.layout.fragment_main_settings, container, false);
        ImageView                     button = view.findViewById(R.id.APP_HOME);
        TextView                      version = view.findViewById(R.id.SETTINGS_VERSION);
        TextView                      title = view.findViewById(R.id.APP_TITLE);
        RecyclerView                  list = view.findViewById(R.id.SETTINGS_LIST);

        version.setText(getString(R.string.settings_version, BuildConfig.VERSION_NAME));

        title.setText(R.string.settings_logs);

        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(new AdapterMainSettingsDebug(getActivity()) {
            @Override
            public void onSettings(str_debug item) {
                // Each action needs a live activity for its application, files directory or
                // context, so taps that arrive while it is gone or finishing are dropped.
                if (getActivity() == null || getActivity().isFinishing()) return;

                Intent intent;
                switch (item.getId()) {
                    // Flips the stored debug flag and only then sends cmd_logs to ServiceApp, so
                    // the flag already holds its new value when the intent goes out; ActivityMain
                    // is then relaunched with p_debug set.
                    case ID_ENABLE:
                        ((AppTv) getActivity().getApplication()).getPreferences().setDebug(!((AppTv) getActivity().getApplication()).getPreferences().getDebug());

                        intent = new Intent(FragmentSettingsDebug.this.getActivity(), ServiceApp.class);
                        intent.putExtra("cmd", "cmd_logs");
                        ContextCompat.startForegroundService(FragmentSettingsDebug.this.getActivity(), (intent));

                        startActivity(new Intent(getContext(), ActivityMain.class)
                                .setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                                .putExtra("p_debug", true)
                        );
                        // With no transition and the old activity finished, the relaunch looks
                        // like a redraw; without finish the old activity would stay under the new
                        // one.
                        getActivity().overridePendingTransition(0, 0);
                        getActivity().finish();
                        break;
                    case ID_SHARE:
                        File dir = getActivity().getExternalFilesDir("log");
                        File[] debugFiles;
                        File file;

                        // No external files directory means there is nothing to share, so a short
                        // empty message is shown.
                        if (dir == null) {
                            Toast.makeText(getActivity(), R.string.debug_empty, Toast.LENGTH_SHORT).show();
                            break;
                        }

                        debugFiles = dir.listFiles();
                        // listFiles gives null when the directory can't be listed and an empty
                        // array when it has no entries, and both count as no logs.
                        if (debugFiles == null || debugFiles.length == 0) {
                            Toast.makeText(getContext(), R.string.debug_empty, Toast.LENGTH_LONG).show();
                        } else {
                            Uri uri;

                            // Last modified file:
                            Arrays.sort(debugFiles, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
                            // After the newest-first sort, index 0 is the most recently modified
                            // file: of files changed at 100 ms and 250 ms, the 250 ms one is sent,
                            // and only that one.
                            file = debugFiles[0];

                            // The authority is the package name plus ".provider", which has to
                            // match a FileProvider the app declares, or getUriForFile fails.
                            uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", new File(file.getAbsolutePath()));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            // The receiving app gets access through the content URI and these
                            // grants, not through the file path.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            intent.putExtra(Intent.EXTRA_TEXT, "logs");
                            startActivity(Intent.createChooser(intent, "Send logs..."));
                        }
                        break;
                    // Deletes each entry of the log directory in turn, and a missing or unlistable
                    // directory goes straight to the done message.
                    case ID_CLEAR:
                        File         dir2 = getActivity().getExternalFilesDir("log");
                        File[]       debugFiles2;
                        if (dir2 != null) {
                            debugFiles2 = dir2.listFiles();

                            if (debugFiles2 != null) {
                                for (int i = 0; i < debugFiles2.length; i++) {
                                    debugFiles2[i].delete();
                                }
                            }
                        }
                        // The done message follows every clear request, whether or not any file
                        // was there.
                        Toast.makeText(getContext(), R.string.debug_done, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        });

        button.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            getActivity().onBackPressed();
        });

        return view;
    }
}
