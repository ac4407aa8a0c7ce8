/*
 * Builds one of four tutorial pages chosen by the "page" argument: an intro, a device search page,
 * a waiting page and a final page. Only the search page registers a receiver for "action_tv"
 * broadcasts; a "find" command opens or refreshes a dialog of found devices and restarts a
 * 20-second no-device timer, and "not_support" lists unsupported devices. Choosing a device
 * branches on its model id: some models connect and jump to the last page, H and J models go
 * through PIN pairing first, and the rest connect and go to the next page. One Handler drives the
 * radar animation, the timeout and the long-press poll. Holding the logo for over five seconds
 * turns on debug mode and restarts the app at the splash screen.
 */
package com.elvitec.remotetvs.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bosphere.filelogger.FL;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.samsung.UtilsTv;
import com.connectsdk.samsung.struct.str_tv;
import com.elvitec.remotetvs.AppTv;
import com.elvitec.remotetvs.R;
import com.elvitec.remotetvs.activity.ActivitySplash;
import com.elvitec.remotetvs.activity.ActivityTutorial;
import com.elvitec.remotetvs.adapter.AdapterTutorialDevices;
import com.elvitec.remotetvs.adapter.AdapterTutorialDevicesNotSupport;
import com.elvitec.remotetvs.async.AsyncHelloServer;
import com.elvitec.remotetvs.async.AsyncHidePin;
import com.elvitec.remotetvs.async.AsyncRequestPin;
import com.elvitec.remotetvs.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class FragmentTutorialPage extends Fragment {

    private final String TAG = "FragmentTutorialPage";

    /**
     * True while a finger is down on the logo; debugWaitEnable stops polling once it turns false.
     */
    private boolean press;
    /**
     * Time of the last ACTION_DOWN on the logo, used to measure how long it has been held.
     */
    private long startTime;
    /**
     * Single Handler for every delayed runnable here, bound to the looper of the thread that
     * creates the fragment.
     */
    private final Handler handler = new Handler();
    private Runnable runnablePress;
    private Runnable runnableTimeout;

    private CommandReceiver commandReceiver;
    private Runnable runnableRadar;
    /**
     * Current radar frame index, cycling 0 to 3.
     */
    private int nomRadar = 0;
    private ImageView ivRadar;

    private RecyclerView rvList;
    private AdapterTutorialDevices adapterTutorialDevices;
    /**
     * Device picker dialog; while non-null, showDialogDevices updates its list instead of building
     * a new dialog.
     */
    private AlertDialog alertDialog;

    private RecyclerView rvListNotSupport;
    private AdapterTutorialDevicesNotSupport adapterTutorialDevicesNotSupport;
    /**
     * Unsupported-device dialog; reset to null by its OK button so the next broadcast builds a new
     * one.
     */
    private AlertDialog alertDialogNoSupport;

    public FragmentTutorialPage() {
    }

    /**
     * The page index goes into the arguments so it survives recreation; onCreateView falls back to
     * page 0 when there are no arguments.
     */
    public static FragmentTutorialPage newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt("page", page);
        FragmentTutorialPage fragment = new FragmentTutorialPage();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial_page, container, false);
        int page = getArguments() == null ? 0 : getArguments().getInt("page");
        ImageView ivLogo = view.findViewById(R.id.TUTORIAL_LOGO);
        TextView tvTitle = view.findViewById(R.id.TUTORIAL_TEXT);
        TextView tvButton = view.findViewById(R.id.TUTORIAL_BTN);
        ivRadar = view.findViewById(R.id.TUTORIAL_RADAR);

        switch (page) {
            case 0: {
                ivRadar.setImageResource(R.mipmap.ic_tutorial_2_circle_3);
                ivLogo.setImageResource(R.mipmap.ic_tutorial_1);
                tvTitle.setText(R.string.tutorial_1_title);

                tvButton.setText(R.string.tutorial_1_next);
                tvButton.setOnClickListener((view1) -> {
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }

                    ((ActivityTutorial) getActivity()).nextPage();
                });
                break;
            }
            case 1: {
                ProgressBar pbLoading = view.findViewById(R.id.TUTORIAL_WAIT);
                pbLoading.setVisibility(View.VISIBLE);

                ivLogo.setImageResource(R.mipmap.ic_tutorial_2);
                tvTitle.setText(R.string.tutorial_2_title);

                tvButton.setText(R.string.tutorial_1_next);
                // The button is hidden on the search page; moving on happens only through a device
                // choice in the picker dialog.
                tvButton.setVisibility(View.GONE);
                tvButton.setOnClickListener((view2) -> {
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }

                    ((ActivityTutorial) getActivity()).nextPage();
                });

                commandReceiver = new CommandReceiver();
                // Registered only on page 1 and not exported, so only this app's broadcasts reach
                // it; onDestroyView unregisters it.
                ContextCompat.registerReceiver(getActivity(), commandReceiver, new IntentFilter("action_tv"), ContextCompat.RECEIVER_NOT_EXPORTED);

                // Called at once in case devices were already found before this page was created;
                // it does nothing if the list is empty.
                showDialogDevices();

                radarAnimation();
                break;
            }
            case 2: {
                ivLogo.setImageResource(R.mipmap.ic_tutorial_3);
                tvTitle.setText(R.string.tutorial_3_title);

                tvButton.setText(R.string.tutorial_4_done);
                // Hidden on this page as well, so advancing depends on the activity calling
                // nextPage or lastPage.
                tvButton.setVisibility(View.GONE);
                tvButton.setOnClickListener((view3) -> {
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }

                    ((ActivityTutorial) getActivity()).nextPage();
                });

                // Pages 1 and 2 animate the radar; pages 0 and 3 show a fixed radar frame.
                radarAnimation();
                break;
            }
            case 3: {
                ivRadar.setImageResource(R.mipmap.ic_tutorial_2_circle_3);
                ivLogo.setImageResource(R.mipmap.ic_tutorial_1);
                tvTitle.setText(R.string.tutorial_4_title);

                tvButton.setText(R.string.tutorial_4_done);
                tvButton.setOnClickListener((view4) -> {
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }

                    ((ActivityTutorial) getActivity()).done();
                });
                break;
            }
        }

        // Consumes every touch; ACTION_DOWN starts the hold timer and ACTION_UP clears press so
        // the next poll stops.
        ivLogo.setOnTouchListener((view2, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    press = true;
                    startTime = System.currentTimeMillis();
                    debugWaitEnable();
                    break;
                case MotionEvent.ACTION_UP:
                    press = false;
                    break;
            }
            return true;
        });

        return view;
    }

    /**
     * Polls every 500 ms while the logo is held and acts once more than 5000 ms have passed. For
     * example, polls at 0, 500, …, 5000 ms do nothing (5000 is not greater than 5000), so the one
     * at about 5500 ms sets debug, launches the splash with no animation and finishes this
     * activity.
     */
    private void debugWaitEnable() {
        if (getActivity() == null || getActivity().isFinishing() || !press) {
            return;
        }

        Log.i(TAG, "debugWaitEnable");
        long timeout = System.currentTimeMillis() - startTime;
        if (timeout > 5000) {
            ((AppTv) getActivity().getApplication()).getPreferences().setDebug(true);
            startActivity(new Intent(getContext(), ActivitySplash.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
            getActivity().overridePendingTransition(0, 0);
            getActivity().finish();
        } else {
            // Dropping the pending poll keeps a single polling chain, even if another ACTION_DOWN
            // arrives before it runs.
            if (runnablePress != null) {
                handler.removeCallbacks(runnablePress);
            }

            runnablePress = () -> debugWaitEnable();
            handler.postDelayed(runnablePress, 500);
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistering can throw, for example on pages that never registered a receiver; any
        // exception here is ignored.
        try {
            getActivity().unregisterReceiver(commandReceiver);
        } catch (Exception ignored) {
        }

        // These runnables reach the radar view and open dialogs, so they are removed once the view
        // is gone.
        if (runnableRadar != null) {
            handler.removeCallbacks(runnableRadar);
        }

        if (runnableTimeout != null) {
            handler.removeCallbacks(runnableTimeout);
        }

        // An open device dialog goes with the view; the next list builds a new one.
        if (alertDialog != null) alertDialog.dismiss();
        alertDialog = null;
        if (alertDialogNoSupport != null) alertDialogNoSupport.dismiss();
        alertDialogNoSupport = null;
        super.onDestroyView();
    }

    /**
     * Steps through the frames circle_3, circle_2, circle_1, circle_2 every 400 ms, a
     * back-and-forth pulse with a 1.6-second cycle.
     */
    private void radarAnimation() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        switch (nomRadar) {
            case 0: {
                ivRadar.setImageResource(R.mipmap.ic_tutorial_2_circle_3);
                break;
            }
            case 1: {
                ivRadar.setImageResource(R.mipmap.ic_tutorial_2_circle_2);
                break;
            }
            case 2: {
                ivRadar.setImageResource(R.mipmap.ic_tutorial_2_circle_1);
                break;
            }
            case 3: {
                ivRadar.setImageResource(R.mipmap.ic_tutorial_2_circle_2);
                break;
            }
        }

        // Wraps 3 back to 0 so the four frames repeat.
        nomRadar++;
        if (nomRadar > 3) {
            nomRadar = 0;
        }

        // Removing the pending frame keeps one animation chain, even if this is called again from
        // another path.
        if (runnableRadar != null) {
            handler.removeCallbacks(runnableRadar);
        }

        runnableRadar = () -> radarAnimation();
        handler.postDelayed(runnableRadar, 400);
    }

    /**
     * Reads the found devices from the activity and does nothing if there are none or the tutorial
     * is not on page 1. If the picker is open it only resizes and refreshes the list; otherwise it
     * builds the adapter and the dialog.
     */
    private void showDialogDevices() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        List<str_tv> tvs = ((ActivityTutorial) getActivity()).getSamsungDevices();
        if (tvs.size() == 0) {
            return;
        }

        //show only if screen 1
        if (((ActivityTutorial) getActivity()).getPage() != 1) {
            return;
        }

        if (alertDialog != null) {
            // The list is 48 dp per row for up to five rows, then fixed at 5.2 rows so a partial
            // row shows there is more to scroll. For example, 3 devices give 144 dp and 8 devices
            // give 249.6 dp, converted to pixels and truncated to an int.
            rvList.getLayoutParams().height = (int) (((AppTv) getActivity().getApplication()).getUtils().dipToPixels(48) * (tvs.size() <= 5 ? tvs.size() : 5.2));
            adapterTutorialDevices.updateList(tvs);
            return;
        }

        adapterTutorialDevices = new AdapterTutorialDevices(getActivity(), tvs) {
            @Override
            public void onAppOpen(str_tv tv) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // The dialog and adapter are cleared, so a later showDialogDevices, such as after
                // a cancelled PIN, builds a fresh picker.
                alertDialog.dismiss();
                alertDialog = null;
                FragmentTutorialPage.this.adapterTutorialDevices = null;

                // The model id comes from the model name. Models A to F are saved as default,
                // connected with an empty token and sent straight to the last page. H and J go to
                // PIN pairing. Any other model is saved, connected and moved to the next page.
                String modelId = UtilsTv.modelId(tv.getDevice().getModelName());
                if (modelId.equalsIgnoreCase("A")
                        || modelId.equalsIgnoreCase("B")
                        || modelId.equalsIgnoreCase("C")
                        || modelId.equalsIgnoreCase("D")
                        || modelId.equalsIgnoreCase("E")
                        || modelId.equalsIgnoreCase("F")
                ) {
                    ((ActivityTutorial) getActivity()).lastPage();
                    ((AppTv) getActivity().getApplication()).getPreferences().setDefault(tv.getId(), tv.getIp(), tv.getDevice().getWifiMac());
                    ((ActivityTutorial) getActivity()).getWebSocket().connect(tv, "", Utils.getDeviceName());
                    return;
                } else if (modelId.equalsIgnoreCase("H") || modelId.equalsIgnoreCase("J")) {
                    pairTVHJ(tv);
                    return;
                }

                ((AppTv) getActivity().getApplication()).getPreferences().setDefault(tv.getId(), tv.getIp(), tv.getDevice().getWifiMac());
                ((ActivityTutorial) getActivity()).getWebSocket().connect(tv, "", Utils.getDeviceName());
                ((ActivityTutorial) getActivity()).nextPage();
            }
        };

        View viewDialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_tutorial_devices, null);
        rvList = viewDialog.findViewById(R.id.DIALOG_RECYCLER);
        rvList.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvList.setAdapter(adapterTutorialDevices);
        rvList.getLayoutParams().height = (int) (((AppTv) getActivity().getApplication()).getUtils().dipToPixels(48) * (tvs.size() <= 5 ? tvs.size() : 5.2));

        // Not cancelable, so the user must pick a device or press cancel, which finishes the
        // activity and ends the tutorial.
        alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.main_tv_choose)
                .setView(viewDialog)
                .setCancelable(false)
                .setNegativeButton(R.string.main_dialog_text_cancel, (dialogInterface, i) -> {
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }

                    getActivity().finish();
                })
                .create()
        ;

        alertDialog.show();
    }

    /**
     * Works like showDialogDevices but for unsupported devices: it needs a non-empty list and page
     * 1, refreshes an open dialog, and its rows do nothing when tapped.
     */
    private void showDialogNoSupport() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        List<ConnectableDevice> devices = ((ActivityTutorial) getActivity()).getNotSupport();
        if (devices.size() == 0) {
            return;
        }

        //show only if screen 1
        if (((ActivityTutorial) getActivity()).getPage() != 1) {
            return;
        }

        if (alertDialogNoSupport != null) {
            rvListNotSupport.getLayoutParams().height = (int) (((AppTv) getActivity().getApplication()).getUtils().dipToPixels(48) * (devices.size() <= 5 ? devices.size() : 5.2));
            adapterTutorialDevicesNotSupport.updateList(devices);
            return;
        }

        adapterTutorialDevicesNotSupport = new AdapterTutorialDevicesNotSupport(getActivity(), devices) {
            @Override
            public void onAppOpen(ConnectableDevice device) {
            }
        };

        View viewDialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_tutorial_devices, null);
        rvListNotSupport = viewDialog.findViewById(R.id.DIALOG_RECYCLER);
        rvListNotSupport.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvListNotSupport.setAdapter(adapterTutorialDevicesNotSupport);
        rvListNotSupport.getLayoutParams().height = (int) (((AppTv) getActivity().getApplication()).getUtils().dipToPixels(48) * (devices.size() <= 5 ? devices.size() : 5.2));

        alertDialogNoSupport = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.tutorial_tv_dialog_compatible_title)
                .setView(viewDialog)
                .setCancelable(false)
                .setNegativeButton(R.string.tutorial_tv_dialog_compatible_ok, (dialogInterface, i) -> {
                    alertDialogNoSupport = null;
                })
                .create()
        ;

        alertDialogNoSupport.show();
    }

    /**
     * Each call restarts a 20-second timer, so with repeated "find" broadcasts it counts from the
     * latest one.
     */
    private void timeout() {
        if (runnableTimeout != null) {
            handler.removeCallbacks(runnableTimeout);
        }

        runnableTimeout = () -> {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            // The empty-result dialog appears only if still no supported device is known and the
            // tutorial is still on page 1 when the timer fires.
            if (((ActivityTutorial) getActivity()).getSamsungDevices().size() == 0 && ((ActivityTutorial) getActivity()).getPage() == 1) {
                FL.d("timeout:", "device not found");
                boolean premium = ((AppTv) getActivity().getApplication()).getPreferences().getPremium();
                List<String> purchases = new ArrayList<>();

                StringBuilder tv = new StringBuilder();
                String app = getString(R.string.app_name);
                String android = Build.VERSION.RELEASE;
                int api = Build.VERSION.SDK_INT;
                String phone = Utils.getDeviceName();

                if (premium) {
                    purchases.add("premium");
                }

                if (purchases.size() > 0) {
                    tv.append("YES ").append(purchases.toString());
                }

                new AlertDialog.Builder(getActivity())
                        .setCancelable(true)
                        .setTitle(R.string.tutorial_tv_dialog_empty_title)
                        .setMessage(getString(R.string.tutorial_tv_dialog_empty_message))
                        .setPositiveButton(R.string.tutorial_tv_dialog_compatible_ok, null)
                        .show();
            }
        };

        // 20 × 1000 ms = 20 seconds.
        handler.postDelayed(runnableTimeout, 20 * 1000);
    }

    /**
     * Pairs an H or J model with a PIN. An AsyncRequestPin is built for the TV's IP, and its
     * non-null result is shown as a toast. A digits-only PIN dialog follows. Sending an empty PIN
     * returns to the picker. A non-empty PIN goes to AsyncHelloServer, and a result of 0 means
     * success: the stored token key and session for that TV are used to connect, and the tutorial
     * jumps to the last page.
     */
    private void pairTVHJ(str_tv tv) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        FL.d("pairTVHJ", "--start--");
        FL.d("pairTVHJ", tv.toString());
        AsyncRequestPin asyncRequestPin = new AsyncRequestPin(getActivity(), tv.getIp()) {
            @Override
            public void onPostExecute(String result) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                if (result != null) {
                    Toast.makeText(getContext(), "AsyncRequestPin: " + result, Toast.LENGTH_LONG).show();
                }
            }
        };

        //pin code
        View viewDialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_main_message, null);
        EditText editText = viewDialog.findViewById(R.id.DIALOG_EDIT);

        editText.setHint(R.string.tutorial_dialog_pincode_hint);
        // Accepts digits only, with no sign and no decimal point.
        editText.setKeyListener(DigitsKeyListener.getInstance(false, false));

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.tutorial_dialog_pincode_title)
                .setView(viewDialog)
                .setCancelable(false)
                .setPositiveButton(R.string.main_dialog_text_send, (dialogInterface, i) -> {
                    String value = editText.getText().toString();

                    // The picker was cleared when this device was chosen, so this builds a new
                    // one.
                    if (value.length() == 0) {
                        showDialogDevices();
                        return;
                    }

                    AsyncHelloServer asyncHelloServer = new AsyncHelloServer(getActivity(), tv.getId(), tv.getIp(), value) {
                        @Override
                        public void onPostExecute(int result) {
                            if (getActivity() == null || getActivity().isFinishing()) {
                                return;
                            }

                            // Runs before the result check, so the PIN teardown happens on success
                            // and on failure.
                            hidePinCode(tv);

                            if (result != 0) {
                                return;
                            }

                            // These token values are read from preferences after a successful
                            // exchange, and the connection sends them joined as key + "<:>" +
                            // session.
                            String key = ((AppTv) getActivity().getApplication()).getPreferences().getTokenKey(tv.getId());
                            String session = ((AppTv) getActivity().getApplication()).getPreferences().getTokenSession(tv.getId());
                            ((AppTv) getActivity().getApplication()).getPreferences().setDefault(tv.getId(), tv.getIp(), tv.getDevice().getWifiMac());
                            ((ActivityTutorial) FragmentTutorialPage.this.getActivity()).getWebSocket().connect(tv, key + "<:>" + session, Utils.getDeviceName());
                            ((ActivityTutorial) getActivity()).lastPage();
                        }
                    };
                })
                .setNegativeButton(R.string.main_dialog_text_cancel, (dialogInterface, i) -> {
                    // On cancel the PIN teardown runs and the user goes back to choosing a device.
                    hidePinCode(tv);
                    showDialogDevices();
                })
                .show()
        ;
    }

    /**
     * Builds an AsyncHidePin for the TV's IP and shows its result as a toast once it finishes, if
     * the activity is still alive.
     */
    final void hidePinCode(str_tv tv) {
        AsyncHidePin asyncHidePin = new AsyncHidePin(getActivity(), tv.getIp()) {
            @Override
            public void onPostExecute(String result) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                Toast.makeText(getContext(), "AsyncRequestPin: " + result, Toast.LENGTH_LONG).show();
            }
        };
    }

    /**
     * Dispatches on the intent's "command" extra: "find" refreshes the picker and restarts the
     * timeout, and "not_support" shows the unsupported list. Other values are ignored, and a
     * missing extra makes the string switch throw, which the catch absorbs.
     */
    public class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String command = intent.getStringExtra("command");
                switch (command) {
                    case "find": {
                        Log.i("DEBUG", "TV_FIND");
                        showDialogDevices();
                        timeout();
                        break;
                    }

                    case "not_support": {
                        showDialogNoSupport();
                        break;
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }
}
