/*
 * Shares the newest file in the app's external log folder through the system chooser. Only the
 * listener built with id 3 acts, and only while the wizard is not finishing. If the folder is
 * missing or empty, a toast is shown instead.
 */
package com.elvitec.remotetvs.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.elvitec.remotetvs.R;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

import java.io.File;
import java.util.Arrays;

/**
 * The wizard's LOGS button (3): shares the newest log file, as the debug settings do.
 */
public class LogsButtonListener implements View.OnClickListener {
    private final ActivityTutorial activity;
    private final int id;

    public LogsButtonListener(ActivityTutorial activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public void onClick(View v) {
        if (id != 3 || activity.isFinishing()) return;
        File dir = activity.getExternalFilesDir("log");
        File[] debugFiles = dir == null ? null : dir.listFiles();
        if (debugFiles == null || debugFiles.length == 0) {
            Toast.makeText(activity, R.string.debug_empty, Toast.LENGTH_LONG).show();
            return;
        }
        // The files are sorted newest first, so index 0 is the most recently modified one.
        Arrays.sort(debugFiles, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
        // The authority must match a FileProvider declared as the package name plus ".provider",
        // and its paths must cover the log folder, or this call throws.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", debugFiles[0]);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Lets the receiving app read the content URI without any storage permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, "logs");
        activity.startActivity(Intent.createChooser(intent, "Send logs..."));
    }
}
