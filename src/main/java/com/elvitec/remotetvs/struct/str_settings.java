/*
 * Wraps one constant of ids, so getTitle and getIcon read that constant's string and drawable.
 * Callers tell rows apart by getId, because several constants share the same title and icon.
 */
package com.elvitec.remotetvs.struct;

import com.elvitec.remotetvs.R;

/**
 * A row of the settings list: what it does, its title and its icon. The _PRO rows are the same
 * rows shown to a premium user.
 */
public class str_settings {

    public enum ids {
        ID_DEVICE_MANAGER(R.string.settings_devices, R.drawable.ic_settings_devices),
        /**
         * Has the same title and icon as ID_DEVICE_MANAGER. The two can be told apart only by
         * comparing the constant itself.
         */
        ID_DEVICE_MANAGER_PRO(R.string.settings_devices, R.drawable.ic_settings_devices),
        ID_THEME(R.string.settings_theme, R.drawable.ic_settings_theme),
        ID_THEME_PRO(R.string.settings_theme, R.drawable.ic_settings_theme),
        ID_THEME_AUTO(R.string.settings_theme_auto, R.drawable.ic_settings_theme),
        ID_THEME_AUTO_PRO(R.string.settings_theme_auto, R.drawable.ic_settings_theme),
        /**
         * Shares its title and icon with the device manager rows, so it looks the same as they do
         * in the list.
         */
        ID_CONNECT(R.string.settings_devices, R.drawable.ic_settings_devices),
        ID_HAPTIC(R.string.settings_haptic, R.drawable.ic_settings_haptic),
        ID_PREMIUM(R.string.premium_yellow, R.drawable.ic_settings_premium),
        ID_RATE_US(R.string.settings_rate_us, R.drawable.ic_settings_rate),
        ID_HELP(R.string.settings_help, R.drawable.ic_settings_help),
        ID_CONTACT_US(R.string.settings_contact_us, R.drawable.ic_settings_contact),
        ID_SHARE(R.string.settings_share_app, R.drawable.ic_settings_share),
        ID_TWITTER(R.string.settings_twitter, R.drawable.ic_settings_twitter),
        ID_SHARE_LOG(R.string.settings_logs, R.drawable.ic_settings_log),
        /**
         * Holds 0 for both title and icon, and Android never gives 0 to a resource.
         */
        ID_DIVIDER(0, 0);

        final int title;
        final int icon;

        ids(int title, int icon) {
            this.title = title;
            this.icon = icon;
        }
    }

    private final ids id;

    public str_settings(ids id) {
        this.id = id;
    }

    public ids getId() {
        return id;
    }

    public int getTitle() {
        return id.title;
    }

    public int getIcon() {
        return id.icon;
    }
}
