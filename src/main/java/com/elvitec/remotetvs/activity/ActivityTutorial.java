/*
 * Setup wizard that pages through tutorial fragments while discovering TVs on the local network,
 * then saves the one chosen as default. onCreate applies the theme and orientation, configures
 * file logging and builds a ViewPager whose direction follows the locale. It then creates the TV
 * connection manager and starts a DiscoveryManager that reports to a DiscoveryEventListener.
 * Public fields hold the found devices. done stores the default TV through saveDevice and opens
 * ActivityMain unless p_tutorial was set. onResume warns about an active VPN in a dialog, and
 * onDestroy stops discovery and disconnects.
 */
package com.elvitec.remotetvs.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.text.TextUtilsCompat;
import androidx.viewpager.widget.ViewPager;

import com.bosphere.filelogger.FL;
import com.bosphere.filelogger.FLConfig;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryProvider;
import com.connectsdk.samsung.WebSocketSamsung;
import com.connectsdk.samsung.struct.str_tv;
import com.connectsdk.service.DeviceService;
import com.google.android.material.button.MaterialButton;
import com.elvitec.remotetvs.AppTv;
import com.elvitec.remotetvs.BuildConfig;
import com.elvitec.remotetvs.R;
import com.elvitec.remotetvs.adapter.TutorialPagerAdapter;
import com.elvitec.remotetvs.util.VpnDetector;
import com.elvitec.remotetvs.view.LeftToRightViewPager;
import com.elvitec.remotetvs.view.RightToLeftViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ActivityTutorial extends AppCompatActivity {

    public final Handler handler = new Handler();
    public ViewPager pager;
    /**
     * TVs collected during discovery; getSamsungDevices offers only the entries whose isSamsung()
     * is true.
     */
    public ArrayList<str_tv> samsungDevices;
    /**
     * Untyped lists created empty in onCreate; getNotSupport reads discoveredDevices as
     * ConnectableDevice entries.
     */
    public ArrayList discoveredDevices, probedAddresses, listThree;
    public TvConnectionManager connectionManager;
    public DiscoveryManager discoveryManager;
    /**
     * True when the wizard is started with p_tutorial; done then only finishes instead of opening
     * ActivityMain.
     */
    public boolean tutorialRequested;
    /**
     * Kept so onResume can tell whether the VPN warning is already up, and so onDestroy can
     * dismiss it.
     */
    private AlertDialog vpnDialog;

    /**
     * Filters into a new list, so changing the result leaves samsungDevices as it was.
     */
    public final ArrayList<str_tv> getSamsungDevices() {
        ArrayList<str_tv> devices = new ArrayList<>();
        for (int i = 0; i < samsungDevices.size(); i++) {
            if (samsungDevices.get(i).isSamsung()) {
                devices.add(samsungDevices.get(i));
            }
        }
        return devices;
    }

    /**
     * The devices found that answered as no Samsung TV.
     */
    @SuppressWarnings("unchecked")
    public final List<ConnectableDevice> getNotSupport() {
        // Returns a copy, so changes to the result leave discoveredDevices unchanged.
        return new ArrayList<ConnectableDevice>(discoveredDevices);
    }

    public final WebSocketSamsung getWebSocket() {
        // The connection manager is handed out through its WebSocketSamsung supertype.
        return connectionManager;
    }

    public final int getPage() {
        return pager.getCurrentItem();
    }

    public final void lastPage() {
        // Jumps with smooth scrolling to the adapter's final page, whose index is count - 1.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, true);
    }

    /**
     * Adds the TV to the saved TVs, or replaces the saved one with the same id.
     */
    public final void saveDevice(str_tv tv) {
        // A saved entry with the same id passes its list id and room id to the new object and is
        // then removed, so the new object takes its place at the end. Example: a TV saved with
        // list id 42 comes back with list id 42 as the last entry. With no match, the TV is simply
        // appended.
        List<str_tv> devices = ((AppTv) getApplication()).getPreferences().getDevices();
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getId().equals(tv.getId())) {
                tv.setDeviceListId(devices.get(i).getDeviceListId());
                tv.setRoomId(devices.get(i).getRoomId());
                devices.remove(i);
                break;
            }
        }
        // A list id of 0 marks an entry never saved, as the TV settings do.
        if (tv.getDeviceListId() == 0) tv.setDeviceListId(System.currentTimeMillis());
        devices.add(tv);
        ((AppTv) getApplication()).getPreferences().setDevices(devices);
    }

    /**
     * Ends the wizard: the TV chosen as default joins the saved TVs, and the main screen opens on
     * it unless the wizard was opened from the main screen.
     */
    public final void done() {
        // Only discovered TVs that pass getSamsungDevices and whose id equals the stored default
        // are saved. If none matches, the saved list stays as it was.
        String id = ((AppTv) getApplication()).getPreferences().getDefault();
        for (str_tv tv : getSamsungDevices()) {
            if (tv.getId().equals(id)) saveDevice(tv);
        }
        if (!tutorialRequested) {
            startActivity(new Intent(getApplicationContext(), ActivityMain.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        finish();
    }

    public final void nextPage() {
        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
    }

    @Override
    public final void onBackPressed() {
        // Back always closes the wizard, even from later pages, and never opens the main screen.
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Same night-mode mapping as the splash screen, applied before super.onCreate.
        int setting = ((AppTv) getApplication()).getPreferences().getNightModeSetting();
        switch (setting) {
            case 1:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case 2:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case 3:
                int sdk = Build.VERSION.SDK_INT;
                if (sdk == 24 || sdk == 25) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_TIME);
                }
                break;
            case 4:
                int sdk1 = Build.VERSION.SDK_INT;
                if (sdk1 == 24 || sdk1 == 25) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                }
                break;
        }
        boolean tablet = getResources().getBoolean(R.bool.is_tablet);
        if (!tablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        // File logging keeps at most 168 files (24 × 7) and 32 MiB (1024 × 1024 × 32) in total.
        // Whether anything is written depends on the debug preference set just below.
        FL.init(new FLConfig.Builder(getApplicationContext())
                .minLevel(1)
                .logToFile(true)
                .retentionPolicy(1)
                .maxFileCount(24 * 7)
                .maxTotalSize(1024 * 1024 * 32)
                .build());
        FL.setEnabled(((AppTv) getApplication()).getPreferences().getDebug());
        FL.d("--APP VERSION--", BuildConfig.VERSION_NAME, new Object[0]);
        this.tutorialRequested = getIntent().getBooleanExtra("p_tutorial", false);
        // The pager subclass is chosen by the layout direction of the default locale.
        if (TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
            this.pager = new RightToLeftViewPager(this);
        } else {
            this.pager = new LeftToRightViewPager(this);
        }
        this.pager.setId(R.id.pager);
        this.samsungDevices = new ArrayList<>();
        this.probedAddresses = new ArrayList<>();
        this.discoveredDevices = new ArrayList<>();
        this.listThree = new ArrayList<>();
        ((FrameLayout) findViewById(R.id.TUTORIAL_FRAME)).addView(pager, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        TutorialPagerAdapter pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new TutorialPageListener(this));
        // The debug preference is passed so the connection manager matches the logging setting.
        this.connectionManager = new TvConnectionManager(this, this, ((AppTv) getApplication()).getPreferences().getDebug());
        Button buttonLogs = findViewById(R.id.LOGS);
        // The logs button is shown only in debug mode; otherwise it takes no space at all.
        buttonLogs.setVisibility(((AppTv) getApplication()).getPreferences().getDebug() ? View.VISIBLE : View.GONE);
        buttonLogs.setOnClickListener(new LogsButtonListener(this, 3));
        this.samsungDevices.clear();
        this.discoveredDevices.clear();
        // DiscoveryManager is a shared instance; init runs only when none exists yet, so an
        // existing one is reused.
        if (!DiscoveryManager.isInstance()) {
            DiscoveryManager.init(getApplicationContext());
        }
        // Discovery is limited to DLNA and DIAL services, both found through the SSDP provider.
        // The classes are loaded by name, and a class that cannot be found is only printed and
        // skipped.
        Map<String, String> discoveryFilters = new HashMap<>();
        discoveryFilters.put("com.connectsdk.service.DLNAService", "com.connectsdk.discovery.provider.SSDPDiscoveryProvider");
        discoveryFilters.put("com.connectsdk.service.DIALService", "com.connectsdk.discovery.provider.SSDPDiscoveryProvider");
        for (Map.Entry<String, String> filterEntry : discoveryFilters.entrySet()) {
            String className = filterEntry.getKey();
            String defaultSSDPClass = filterEntry.getValue();
            try {
                DiscoveryManager.getInstance().registerDeviceService((Class<? extends DeviceService>) Class.forName(className), (Class<? extends DiscoveryProvider>) Class.forName(defaultSSDPClass));
            } catch (ClassNotFoundException cnfe) {
                cnfe.printStackTrace();
            }
        }
        this.discoveryManager = DiscoveryManager.getInstance();
        // The listener receives this activity, so discovery events can update the wizard's device
        // lists and pages.
        this.discoveryManager.addListener(new DiscoveryEventListener(this));
        this.discoveryManager.getAllDevices().clear();
        this.discoveryManager.start();
    }

    @Override
    public final void onDestroy() {
        // The shared discovery manager is stopped and destroyed before the TV connection is closed
        // and any VPN dialog is dismissed.
        DiscoveryManager.getInstance().stop();
        DiscoveryManager.destroy();
        this.connectionManager.disconnect();
        if (vpnDialog != null) vpnDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The dialog appears only while a VPN is active, the activity is not finishing,
        // "pref_vpn_skip" is unset and it is not already showing. Otherwise it is shown again on
        // every resume.
        if (!VpnDetector.isVpnActive() || isFinishing() || ((AppTv) getApplication()).getPreferences().context.getSharedPreferences("pref.dat", Context.MODE_PRIVATE).getBoolean("pref_vpn_skip", false)
                || (vpnDialog != null && vpnDialog.isShowing())) {
            return;
        }
        // Each resume that passes the checks inflates a new layout and replaces vpnDialog with a
        // new dialog.
        View view = getLayoutInflater().inflate(R.layout.dialog_vpn, null);
        RelativeLayout dialogDismiss = view.findViewById(R.id.DIALOG_DISMISS);
        LinearLayout dialogContent = view.findViewById(R.id.DIALOG_CONTENT);
        MaterialButton ok = view.findViewById(R.id.DIALOG_OK);
        MaterialButton cancel = view.findViewById(R.id.DIALOG_CANCEL);
        MaterialButton hide = view.findViewById(R.id.DIALOG_HIDE);
        // A full-screen black theme with a transparent window and status bar leaves the inflated
        // layout as the only visible part of the dialog.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Black_NoTitleBar);
        dialogBuilder.setTitle(null);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setView(view);
        AlertDialog dialog = vpnDialog = dialogBuilder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        dialog.getWindow().setStatusBarColor(getResources().getColor(android.R.color.transparent));
        dialog.show();
        // The OK and hide buttons share VpnDialogListener with ids 0 and 1, which also receive
        // this activity. Cancel and the outer area share DialogButtonListener with ids 2 and 3.
        ok.setOnClickListener(new VpnDialogListener(this, dialog, 0));
        hide.setOnClickListener(new VpnDialogListener(this, dialog, 1));
        cancel.setOnClickListener(new DialogButtonListener(dialog, 2));
        dialogContent.setOnClickListener(new NoOpClickListener(1));
        dialogDismiss.setOnClickListener(new DialogButtonListener(dialog, 3));
    }
}
