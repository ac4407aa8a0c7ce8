/*
 * Builds and shows the app's main settings list as a RecyclerView of setting rows and thin divider
 * rows. generateList picks the rows from the premium flag, the Android version and the auto-theme
 * preference, then refreshes the list. Each row type gets its own layout and holder, and only
 * setting rows are bound. Row taps go to the abstract onSettings method, which a subclass must
 * implement. The haptic row's on/off icon is read from preferences each time the row is bound.
 */
package com.elvitec.remotetvs.adapter;

import android.app.Activity;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvitec.remotetvs.AppTv;
import com.elvitec.remotetvs.R;
import com.elvitec.remotetvs.struct.str_settings;

import java.util.ArrayList;
import java.util.List;

public abstract class AdapterMainSettings extends RecyclerView.Adapter<AdapterMainSettings.ViewHolder> {

    private final Activity activity;
    private final List<str_settings> items;
    private final int TYPE_ITEM = 0;
    private final int TYPE_DIVIDER = 1;
    /**
     * 24dp in pixels, worked out once in the constructor and used as extra top padding for the
     * first row and bottom padding for the last row.
     */
    private final int dp24;

    public AdapterMainSettings(Activity activity) {
        this.activity = activity;
        this.items = new ArrayList<>();
        this.dp24 = (int) ((AppTv) activity.getApplication()).getUtils().dipToPixels(24);
        generateList();
    }

    /**
     * Clears and rebuilds the whole row list, so it must be called again after the premium or
     * auto-theme preference changes. For example, a non-premium user on Android 10+ with auto
     * theme on gets 13 rows, and a premium user in that state gets 11, because the premium row and
     * its divider are left out.
     */
    public void generateList() {
        items.clear();
        // devices
        boolean premium = ((AppTv) activity.getApplication()).getPreferences().getPremium();
        items.add(new str_settings(premium ? str_settings.ids.ID_DEVICE_MANAGER_PRO : str_settings.ids.ID_DEVICE_MANAGER));
        // theme
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            items.add(new str_settings(premium ? str_settings.ids.ID_THEME_AUTO_PRO : str_settings.ids.ID_THEME_AUTO));
            if (!((AppTv) activity.getApplication()).getPreferences().getThemeAuto()) {
                items.add(new str_settings(premium ? str_settings.ids.ID_THEME_PRO : str_settings.ids.ID_THEME));
            }
        } else {
            items.add(new str_settings(premium ? str_settings.ids.ID_THEME_PRO : str_settings.ids.ID_THEME));
        }
        // separator
        items.add(new str_settings(str_settings.ids.ID_DIVIDER));
        // haptic
        items.add(new str_settings(str_settings.ids.ID_HAPTIC));
        // separator
        items.add(new str_settings(str_settings.ids.ID_DIVIDER));
        // premium
        if (!((AppTv) activity.getApplication()).getPreferences().getPremium()) {
            items.add(new str_settings(str_settings.ids.ID_PREMIUM));
            // separator
            items.add(new str_settings(str_settings.ids.ID_DIVIDER));
        }
        // rate, help, contact, share, twitter, log
        items.add(new str_settings(str_settings.ids.ID_RATE_US));
        items.add(new str_settings(str_settings.ids.ID_HELP));
        items.add(new str_settings(str_settings.ids.ID_CONTACT_US));
        items.add(new str_settings(str_settings.ids.ID_SHARE));
        items.add(new str_settings(str_settings.ids.ID_TWITTER));
        items.add(new str_settings(str_settings.ids.ID_SHARE_LOG));
        // One full refresh, because a rebuild can add or remove rows anywhere in the list.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes only from the row's id, so any ID_DIVIDER entry becomes a divider
        // row and every other id becomes a setting row.
        if (items.get(position).getId() == str_settings.ids.ID_DIVIDER) return TYPE_DIVIDER;
        return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Divider holders have nothing to fill in, so only setting rows are bound.
        if (getItemViewType(position) == TYPE_ITEM) ((ViewHolderItem) holder).bind(items.get(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        switch (viewType) {
            default: return null;
            case TYPE_DIVIDER:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_settings_divider, parent, false);
                return new ViewHolderDivider(v);
            case TYPE_ITEM:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_settings_item, parent, false);
                return new ViewHolderItem(v);
        }
    }

    /**
     * Called with the tapped row's descriptor; the subclass decides what each id does.
     */
    public abstract void onSettings(str_settings settings);

    class ViewHolderItem extends ViewHolder {

        LinearLayout layout;
        LinearLayout content;
        ImageView icon;
        TextView title;
        ImageView check;

        private ViewHolderItem(View itemView) {
            super(itemView);
            content = itemView.findViewById(R.id.ITEM_CONTENT);
            layout = itemView.findViewById(R.id.ITEM_LAYOUT);
            title = itemView.findViewById(R.id.ITEM_TITLE);
            icon = itemView.findViewById(R.id.ITEM_IMAGE);
            check = itemView.findViewById(R.id.ITEM_CHECK);
            // The check icon starts out visible; bind then hides it or sets its image according to
            // the row id.
            check.setVisibility(View.VISIBLE);
        }

        private void bind(final str_settings settings) {
            title.setText(settings.getTitle());
            icon.setImageResource(settings.getIcon());
            // Only the haptic row keeps a visible on/off icon; the other listed ids hide it.
            switch (settings.getId()) {
                case ID_THEME_AUTO:
                case ID_THEME_AUTO_PRO:
                case ID_THEME:
                case ID_THEME_PRO:
                case ID_DEVICE_MANAGER:
                case ID_DEVICE_MANAGER_PRO:
                case ID_CONNECT:
                case ID_PREMIUM:
                case ID_RATE_US:
                case ID_HELP:
                case ID_CONTACT_US:
                case ID_SHARE:
                case ID_TWITTER:
                case ID_SHARE_LOG:
                    check.setVisibility(View.GONE);
                    break;
                case ID_HAPTIC:
                    check.setVisibility(View.VISIBLE);
                    // The haptic state is read when the row is bound, so after a toggle the row
                    // needs to be bound again (for example via notifyDataSetChanged) to show the
                    // new icon.
                    if (((AppTv) activity.getApplication()).getPreferences().getHaptic())
                        check.setImageResource(R.drawable.ic_settings_on);
                    else
                        check.setImageResource(R.drawable.ic_settings_off);
                    break;
            }
            // Set again on every bind because holders are recycled; the lambda captures the row
            // being bound now.
            layout.setOnClickListener(v -> AdapterMainSettings.this.onSettings(settings));
            // In the 13-row example, the row at position 0 gets 24dp of top padding, the row at
            // position 12 gets 24dp of bottom padding, and the rows between get none.
            content.setPadding(0, getAdapterPosition() == 0 ? dp24 : 0, 0, getAdapterPosition() == getItemCount() - 1 ? dp24 : 0);
        }
    }

    class ViewHolderDivider extends ViewHolder {

        private ViewHolderDivider(View itemView) {
            super(itemView);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
