/*
 * Handles a shortcut intent that names a TV app in its p_app extra. Without an action it just
 * finishes. Non-premium users are sent to the splash screen with p_premium set. Two ids are
 * launched over DIAL by a fixed name. Any other id is looked up among the saved apps and launched
 * through AppLauncher, with a fallback id for two of them. The activity finishes itself after a
 * single pass.
 */
package com.elvitec.remotetvs.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.connectsdk.samsung.struct.str_app_data_item;
import com.elvitec.remotetvs.AppTv;
import com.elvitec.remotetvs.util.AppLauncher;

import java.util.List;

public class ActivityShortcutApp extends AppCompatActivity {

    /**
     * Scans the saved apps decoded from the stored JSON and launches the first one whose id equals
     * p_appId. It returns false if the activity is finishing or no entry matches, so callers can
     * try a fallback id.
     */
    public final boolean launchSavedApp(String p_appId) {
        if (isFinishing()) {
            return false;
        }
        String jsonSavedApps = ((AppTv) getApplication()).getPreferences().getSavedAppsKey();
        List<str_app_data_item> listSavedApps = ((AppTv) getApplication()).getPreferences().getSavedApps(jsonSavedApps);
        for (int i = 0; i < listSavedApps.size(); i++) {
            if (listSavedApps.get(i).getAppId().equals(p_appId)) {
                AppLauncher.launchApp(this, listSavedApps.get(i));
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = getIntent() != null ? getIntent().getAction() : null;
        if (null == action) {
            finish();
            return;
        }
        // Non-premium users get no launch at all; the splash screen is brought up with p_premium
        // so the main screen can react to it.
        if (!((AppTv) getApplication()).getPreferences().getPremium()) {
            Intent intent = new Intent(getApplicationContext(), ActivitySplash.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("p_premium", true);
            startActivity(intent);
            finish();
            return;
        }
        String p_app = getIntent().getStringExtra("p_app");
        // These two ids skip the saved-app list and go straight to AppLauncher.launchDial with a
        // fixed app name.
        if (p_app.equals("11101200001")) {
            Log.i("ActivityShortcutApp", "APP_NETFLIX DIAL");
            AppLauncher.launchDial(getApplicationContext(), "netflix");
            finish();
            return;
        }
        if (p_app.equals("3201512006785")) {
            Log.i("ActivityShortcutApp", "APP_PRIME DIAL");
            AppLauncher.launchDial(getApplicationContext(), "amazon");
            finish();
            return;
        }

        // If this id is not among the saved apps, the second DIAL id is tried from the saved list
        // instead. The next branch does the same with the first DIAL id.
        if (p_app.equals("3201910019365")) {
            if (!launchSavedApp(p_app)) {
                launchSavedApp("3201512006785");
            }
        } else {
            if (p_app.equals("3201907018807")) {
                if (!launchSavedApp(p_app)) {
                    launchSavedApp("11101200001");
                }
            } else {
                launchSavedApp(p_app);
            }
        }
        Log.i("ActivityShortcutApp", "DONE.");
        finish();
    }

}
