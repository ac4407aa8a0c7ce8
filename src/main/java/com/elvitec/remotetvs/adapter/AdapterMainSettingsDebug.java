/*
 * Shows the debug settings list with the same row and divider scheme as the main settings adapter.
 * generateList fills three fixed rows (enable, share, clear) and refreshes the view. Row taps go
 * to the abstract onSettings method. The enable row's on/off icon reflects the stored debug
 * preference at bind time.
 */
package com.elvitec.remotetvs.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvitec.remotetvs.AppTv;
import com.elvitec.remotetvs.R;
import com.elvitec.remotetvs.struct.str_debug;

import java.util.ArrayList;
import java.util.List;

public abstract class AdapterMainSettingsDebug extends RecyclerView.Adapter<AdapterMainSettingsDebug.ViewHolder> {

    private final Activity activity;
    private final List<str_debug> items;
    private final int TYPE_ITEM = 0;
    private final int TYPE_DIVIDER = 1;
    /**
     * 24dp in pixels, used as top padding on the first row and bottom padding on the last row.
     */
    private final int dp24;

    public AdapterMainSettingsDebug(Activity activity) {
        this.activity = activity;
        this.items = new ArrayList<>();
        this.dp24 = (int) ((AppTv) activity.getApplication()).getUtils().dipToPixels(24);
        generateList();
    }

    /**
     * Always produces the same three rows in the same order, so positions 0–2 are enable, share
     * and clear.
     */
    public void generateList() {
        items.clear();
        items.add(new str_debug(str_debug.ids.ID_ENABLE));
        items.add(new str_debug(str_debug.ids.ID_SHARE));
        items.add(new str_debug(str_debug.ids.ID_CLEAR));
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only an entry with the ID_DIVIDER id becomes a divider row; everything else uses the
        // setting-row layout.
        if (items.get(position).getId() == str_debug.ids.ID_DIVIDER) return TYPE_DIVIDER;
        return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Divider rows have nothing to bind.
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
     * Receives the tapped row's descriptor; the subclass maps its id to an action.
     */
    public abstract void onSettings(str_debug settings);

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
            check.setVisibility(View.VISIBLE);
        }

        private void bind(final str_debug debug) {
            title.setText(debug.getTitle());
            icon.setImageResource(debug.getIcon());
            switch (debug.getId()) {
                case ID_SHARE:
                case ID_CLEAR:
                    check.setVisibility(View.GONE);
                    break;
                case ID_ENABLE:
                    check.setVisibility(View.VISIBLE);
                    // The debug flag is read at bind time, so after toggling it the list must be
                    // refreshed before the icon changes.
                    if (((AppTv) activity.getApplication()).getPreferences().getDebug())
                        check.setImageResource(R.drawable.ic_settings_on);
                    else
                        check.setImageResource(R.drawable.ic_settings_off);
                    break;
            }
            // Reassigned on each bind so that a recycled holder reports the row it now shows.
            layout.setOnClickListener(v -> AdapterMainSettingsDebug.this.onSettings(debug));
            // With the three rows, enable (position 0) gets 24dp of top padding, clear (position
            // 2) gets 24dp of bottom padding, and share gets none.
            content.setPadding(0, getAdapterPosition() == 0 ? dp24 : 0, 0, getAdapterPosition() == getItemCount() - 1 ? dp24 : 0);
        }
    }

    class ViewHolderDivider extends ViewHolder {

        private ViewHolderDivider(View itemView) {
            super(itemView);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
