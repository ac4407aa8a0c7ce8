/*
 * Builds the settings screen: a vertical list whose rows come from the adapter and call back into
 * onSettings with an item id. Each id either flips a preference held by the application object,
 * pushes another fragment onto MAIN_FRAME with a back-stack entry, or opens an outside activity
 * such as the store page, a browser, a mail app or a share chooser. Theme changes take effect by
 * starting a fresh ActivityMain with the "p_settings" extra, suppressing the transition animation
 * and finishing the current activity, so the whole UI is rebuilt under the new theme. The
 * appearance dialog offers auto, light (1) and dark (2) and uses that same restart path.
 */
package com.elvitec.remotetvs.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ShareCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.connectsdk.samsung.struct.str_tv;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.elvitec.remotetvs.AppTv;
import com.elvitec.remotetvs.BuildConfig;
import com.elvitec.remotetvs.R;
import com.elvitec.remotetvs.activity.ActivityMain;
import com.elvitec.remotetvs.adapter.AdapterMainSettings;
import com.elvitec.remotetvs.struct.str_settings;
import com.elvitec.remotetvs.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class FragmentMainSettings extends Fragment {
    /**
     * Kept so the haptic branch can redraw the rows after changing the preference; it is assigned
     * inline where the adapter is set on the list.
     */
    private AdapterMainSettings adapterMainSettings;

    /**
     * The arguments bundle is empty, so the fragment takes no parameters and the system can
     * recreate it with its no-argument constructor.
     */
    public static FragmentMainSettings newInstance() {
        Bundle args = new Bundle();
        FragmentMainSettings fragment = new FragmentMainSettings();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_main_settings, container, false);
        ImageView home = view.findViewById(R.id.APP_HOME);
        TextView version = view.findViewById(R.id.SETTINGS_VERSION);
        RecyclerView settingsList = view.findViewById(R.id.SETTINGS_LIST);

        // The version comes from BuildConfig, as in the contact-us message below.
        version.setText(getString(R.string.settings_version, BuildConfig.VERSION_NAME));

        settingsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The anonymous subclass overrides onSettings, and the switch dispatches on the tapped
        // row's id. Normal and PRO variants of an id share one branch, so both rows behave the
        // same.
        settingsList.setAdapter(adapterMainSettings = new AdapterMainSettings(getActivity()) {
            @Override
            public void onSettings(str_settings item) {
                // Every branch uses getActivity(), so a tap that arrives after the fragment is
                // detached, or while the activity is being torn down, is dropped here.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    switch ( item.getId() ) {

                        //--------------//
                        // ID_THEME
                        //--------------//
                        case ID_THEME:
                        case ID_THEME_PRO:
                            // Theme rows do not change anything directly; they open the appearance
                            // dialog, which does the switching.
                            showAppearance();
                            break;

                        //------------------//
                        // ID_THEME_AUTO
                        //------------------//
                        case ID_THEME_AUTO:
                        case ID_THEME_AUTO_PRO:
                            ((AppTv) getActivity().getApplication()).getPreferences().setThemeAuto(!((AppTv) getActivity().getApplication()).getPreferences().getThemeAuto());
                            // The auto-theme flag has just been flipped. A new ActivityMain is
                            // started with the "p_settings" extra, and
                            // overridePendingTransition(0, 0) together with finish() swap the
                            // activities without animation, so the theme change appears in place.
                            startActivity(new Intent(getContext(), ActivityMain.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION).putExtra("p_settings", true));
                            getActivity().overridePendingTransition(0, 0);
                            getActivity().finish();
                            break;

                        //-------------//
                        // ID_HAPTIC
                        //-------------//
                        case ID_HAPTIC:
                            ((AppTv) getActivity().getApplication()).getPreferences().setHaptic(!((AppTv) getActivity().getApplication()).getPreferences().getHaptic());
                            // Haptic feedback needs no restart: the stored flag is flipped and
                            // every row is redrawn so the switch shows the new value.
                            adapterMainSettings.notifyDataSetChanged();
                            break;

                        //--------------------//
                        // ID_PREMIUM
                        //--------------------//
                        case ID_PREMIUM:
                            // Replaces whatever MAIN_FRAME holds and pushes a named back-stack
                            // entry, so Back or the home arrow returns here.
                            // commitAllowingStateLoss lets the commit run even after the activity
                            // state was saved, at the cost that the change may not be restored.
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.MAIN_FRAME, FragmentMainSettingsPremium.newInstance(), "f_main_settings_premium")
                                    .addToBackStack("f_main_settings_premium")
                                    .commitAllowingStateLoss();
                            break;

                        //--------------------//
                        // ID_DEVICE_MANAGER
                        //--------------------//
                        case ID_DEVICE_MANAGER:
                        case ID_DEVICE_MANAGER_PRO:
                            // Same replace-and-push pattern, this time for the saved-device list.
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.MAIN_FRAME, FragmentSettingsDeviceList.newInstance(), "f_main_settings_devices")
                                    .addToBackStack("f_main_settings_devices")
                                    .commitAllowingStateLoss();
                            break;

                        //-------------//
                        // ID_RATE_US
                        //-------------//
                        case ID_RATE_US:
                            try {
                                // Tries the store app's URI first; if no activity handles it, the
                                // ActivityNotFoundException leads to the web link instead. Both
                                // links are a string resource with the package name appended.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.playstore_link_app) + getActivity().getPackageName())));
                            } catch ( ActivityNotFoundException e ) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.playstore_link_web) + getActivity().getPackageName())));
                            }
                            break;

                        //----------//
                        // ID_HELP
                        //----------//
                        case ID_HELP:
                            try {
                                // Any failure to open the help page, such as having no browser, is
                                // swallowed, so the tap simply does nothing.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.remote-app.example/hc/en-us/categories/360000000769-Remote-for-Samsung")));
                            } catch ( Exception e ) { }
                            break;

                        //--------------//
                        // ID_CONTACT_US
                        //--------------//
                        case ID_CONTACT_US:
                            // Collects diagnostics for a support mail: app version, OS, phone
                            // model, the saved TV models and premium state.
                            boolean is_premium = ((AppTv) getActivity().getApplication()).getPreferences().getPremium();
                            String id_default = ((AppTv) getActivity().getApplication()).getPreferences().getDefault();
                            str_tv device_default = null;

                            StringBuilder device_default_string;
                            StringBuilder device_others_string = new StringBuilder();

                            List<str_tv> list = ((AppTv) getActivity().getApplication()).getPreferences().getDevices();
                            // Walks the saved TVs once. The TV whose id equals the default id
                            // becomes device_default (if several match, the last one wins), and
                            // every other model name is appended followed by ", ". For saved TVs A
                            // (default), B and C, the result is "B, C, ".
                            for ( int i = 0; i < list.size(); i++ )  {
                                if ( id_default.equals( list.get(i).getId() ) ) {
                                    device_default = list.get(i);
                                } else {
                                    device_others_string.append( list.get(i).getDevice().getModelName() ).append(", ");
                                }
                            }

                            if ( device_others_string.length() > 0 ) {
                                // Drops the trailing ", ", so "B, C, " (length 6) becomes
                                // substring(0, 4) = "B, C". It is trimmed only when non-empty, so
                                // length - 2 never goes negative.
                                device_others_string = new StringBuilder(device_others_string.substring(0, device_others_string.length() - 2));
                            }

                            // Holds the names of purchased features. Only "premium" can be added,
                            // so the footer reads either "Inside: YES [premium]" or "Inside: NO".
                            List<String> list_pro = new ArrayList<>();
                            if ( is_premium ) {
                                list_pro.add("premium");
                            }

                            StringBuilder message =  new StringBuilder();
                            // The leading blank lines leave room above the separator for the user
                            // to write their message.
                            message.append("\n\n\n----------\n");
                            message.append( getString(R.string.app_name) ).append(" ").append( BuildConfig.VERSION_NAME ).append(" (").append( BuildConfig.VERSION_CODE ).append(")\n");
                            message.append("OS: ").append("Android ").append( Build.VERSION.RELEASE ).append(" (api").append( Build.VERSION.SDK_INT ).append(")\n");
                            message.append("Device: ").append( Utils.getDeviceName() ).append("\n");
                            // The default-TV line appears only when a saved device matched the
                            // default id; otherwise it is omitted.
                            if ( device_default != null ) {
                                device_default_string = new StringBuilder();
                                device_default_string.append("Tv default: ").append( device_default.getDevice().getModelName() );
                                message.append( device_default_string ).append("\n");
                            }
                            if ( device_others_string.length() != 0 ) {
                                device_others_string.insert(0, "Tv others: ");
                                message.append( device_others_string ).append("\n");
                            }
                            if ( list_pro.size() > 0 ) {
                                message.append("Inside: ").append("YES ").append( list_pro.toString() );
                            } else {
                                message.append("Inside: ").append("NO");
                            }

                            // ACTION_SENDTO with bare "mailto:" data limits the handlers to mail
                            // apps. The recipient, subject and body travel as extras.
                            Intent email = new Intent(Intent.ACTION_SENDTO);
                            email.setData(Uri.parse("mailto:"));
                            email.putExtra(Intent.EXTRA_EMAIL, new String[]{ getString(R.string.support_email_address) });
                            email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_email_subject));
                            email.putExtra(Intent.EXTRA_TEXT, message.toString());

                            startActivity(Intent.createChooser(email, getString(R.string.settings_contact_us)));
                            break;

                        //---------//
                        // ID_TWITTER
                        //---------//
                        case ID_TWITTER:
                            try {
                                // Same pattern as the help link: a failure to open the page is
                                // ignored.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/remoteappdev?lang=en")));
                            } catch ( Exception e ) { }
                            break;

                        //----------//
                        // ID_SHARE
                        //----------//
                        case ID_SHARE:
                            // Points at the share icon by resource type and name inside this
                            // package. ShareCompat sends it as an image stream, with text that
                            // embeds the web store link.
                            Uri icon_uri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/mipmap/ic_app_share");
                            ShareCompat.IntentBuilder.from(getActivity())
                                .setChooserTitle(getString(R.string.settings_share_app))
                                .setType("image/*")
                                .setStream(icon_uri)
                                .setText(getString(R.string.settings_share_text, getString(R.string.playstore_link_web) + getActivity().getPackageName()))
                                .startChooser();
                            break;

                        //------------//
                        // ID_SHARE_LOG
                        //------------//
                        case ID_SHARE_LOG:
                            // Opens the debug screen on MAIN_FRAME with its own back-stack entry,
                            // like the other sub-screens.
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.MAIN_FRAME, FragmentSettingsDebug.newInstance(), "f_main_settings_debug")
                                    .addToBackStack("f_main_settings_debug")
                                    .commitAllowingStateLoss();
                            break;

                    }
                }
            }
        });

        // The home arrow behaves exactly like the system Back action.
        home.setOnClickListener(v -> {
            if ( getActivity() != null && !getActivity().isFinishing() ) {
                getActivity().onBackPressed();
            }
        });

        return view;
    }

    //-------------------
    // showAppearance
    //-------------------
    private void showAppearance() {
        // Both the dialog and its listeners use the activity, so nothing is built if it is gone or
        // finishing.
        if ( getActivity() != null && !getActivity().isFinishing() ) {

            final LayoutInflater inflater = getActivity().getLayoutInflater();
            // Inflated with a null parent because the dialog supplies the window; as a result, the
            // root's layout parameters from XML are not applied.
            final View view = inflater.inflate(R.layout.dialog_appearance, null);

            RelativeLayout dismiss = view.findViewById(R.id.DIALOG_DISMISS);
            LinearLayout content = view.findViewById(R.id.DIALOG_CONTENT);
            LinearLayout auto_area = view.findViewById(R.id.DIALOG_APPEARANCE_AUTO);
            LinearLayout light_area = view.findViewById(R.id.DIALOG_APPEARANCE_LIGHT);
            LinearLayout dark_area = view.findViewById(R.id.DIALOG_APPEARANCE_DARK);
            SwitchMaterial switch_auto = view.findViewById(R.id.DIALOG_APPEARANCE_SWITCH);

            // Below API 28 (Android P) the auto row is removed, so only light and dark are offered
            // there.
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.P ) {
                auto_area.setVisibility(View.GONE);
            }

            // With auto theme on, the switch is checked and the light and dark rows become
            // INVISIBLE, which keeps their space in the layout. With auto off, all three rows stay
            // shown.
            if ( ((AppTv) getActivity().getApplication()).getPreferences().getThemeAuto() ) {
                switch_auto.setChecked(true);
                light_area.setVisibility(View.INVISIBLE);
                dark_area.setVisibility(View.INVISIBLE);
            } else {
                switch_auto.setChecked(false);
            }

            // A full-screen, no-title theme combined with the transparent background set below
            // makes the inflated layout the entire visible dialog, including its own dismiss area.
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Black_NoTitleBar);
            alertDialogBuilder.setTitle(null);
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setView(view);

            final AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The window animation style is set before show() so that it applies to the entrance
            // too.
            alertDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
            // The status-bar calls exist only from API 21 (Lollipop), hence the version check; the
            // dialog draws behind a transparent status bar.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                alertDialog.getWindow().addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );
                alertDialog.getWindow().setStatusBarColor( getResources().getColor(android.R.color.transparent) );
            }
            alertDialog.show();

            // Toggles auto theme and restarts, like the list row. The dialog is dismissed before
            // the activity finishes, so its window is not left attached to a dying activity.
            auto_area.setOnClickListener(v -> {
                if ( getActivity() != null && !getActivity().isFinishing() ) {

                    ((AppTv) getActivity().getApplication()).getPreferences().setThemeAuto(!((AppTv) getActivity().getApplication()).getPreferences().getThemeAuto());
                    alertDialog.dismiss();
                    startActivity(new Intent(getContext(), ActivityMain.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION).putExtra("p_settings", true));
                    getActivity().overridePendingTransition(0, 0);
                    getActivity().finish();

                }
            });


            light_area.setOnClickListener(v -> {
                if ( getActivity() != null && !getActivity().isFinishing() ) {
                    // If auto is off and light (1) is already the theme, nothing would change, so
                    // the dialog just closes without a restart. setTheme does not touch the auto
                    // flag.
                    if (
                            ! ((AppTv) getActivity().getApplication()).getPreferences().getThemeAuto()
                            &&
                            ((AppTv) getActivity().getApplication()).getPreferences().getTheme() == 1
                    ) {
                        alertDialog.dismiss();
                        return;
                    }

                    ((AppTv) getActivity().getApplication()).getPreferences().setTheme( 1 );
                    alertDialog.dismiss();
                    startActivity(new Intent(getContext(), ActivityMain.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION).putExtra("p_settings", true));
                    getActivity().overridePendingTransition(0, 0);
                    getActivity().finish();
                }
            });

            dark_area.setOnClickListener(v -> {
                if ( getActivity() != null && !getActivity().isFinishing() ) {
                    // Same check for dark (2): choosing the theme already in use only closes the
                    // dialog.
                    if (
                            ! ((AppTv) getActivity().getApplication()).getPreferences().getThemeAuto()
                            &&
                            ((AppTv) getActivity().getApplication()).getPreferences().getTheme() == 2
                    ) {
                        alertDialog.dismiss();
                        return;
                    }

                    ((AppTv) getActivity().getApplication()).getPreferences().setTheme( 2 );
                    alertDialog.dismiss();
                    startActivity(new Intent(getContext(), ActivityMain.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION).putExtra("p_settings", true));
                    getActivity().overridePendingTransition(0, 0);
                    getActivity().finish();
                }
            });

            // swallow clicks on the content so they don't reach the dismiss area
            content.setOnClickListener(v -> { });
            // Taps on the surrounding area close the dialog. The empty listener on content stops
            // taps inside it from falling through to this area.
            dismiss.setOnClickListener(v -> alertDialog.dismiss());
        }
    }

}
