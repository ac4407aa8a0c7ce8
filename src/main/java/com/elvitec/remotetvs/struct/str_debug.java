/*
 * Gives each row of the log settings an id from ids. The row reads its title and icon resources
 * from that id's constant.
 */
package com.elvitec.remotetvs.struct;

import com.elvitec.remotetvs.R;

/**
 * A row of the log settings: what it does, its title and its icon.
 */
public class str_debug {

    public enum ids {
        ID_ENABLE(R.string.debug_enable, R.drawable.ic_settings_log),
        ID_SHARE(R.string.debug_share, R.drawable.ic_settings_share),
        ID_CLEAR(R.string.debug_clear, R.drawable.ic_settings_clear),
        /**
         * Holds 0 for both title and icon, so getTitle and getIcon return 0 for a divider row.
         * Android never gives 0 to a resource.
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

    public str_debug(ids id) {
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
