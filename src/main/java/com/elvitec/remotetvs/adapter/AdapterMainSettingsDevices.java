/*
 * Lists the saved TV devices as cards, followed by one extra "add device" tile at the end. Each
 * card shows the device's room name, device name, model series number in a series-specific color,
 * and a marker for the active device. An edit-mode flag switches card actions between choosing the
 * current device and opening or deleting devices; changing it rebinds every card. All actions go
 * to four abstract callbacks that a subclass implements.
 */
package com.elvitec.remotetvs.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.connectsdk.samsung.UtilsTv;
import com.connectsdk.samsung.struct.str_tv;
import com.elvitec.remotetvs.AppTv;
import com.elvitec.remotetvs.R;
import com.elvitec.remotetvs.struct.str_room;

import java.util.List;

public abstract class AdapterMainSettingsDevices extends RecyclerView.Adapter<AdapterMainSettingsDevices.ViewHolder>{

    private final Activity activity;
    private List<str_tv> items;
    /**
     * Read during bind, so setEditMode must be used to change it because that also refreshes every
     * card.
     */
    private boolean isEditMode;
    private final int TYPE_APP = 0;
    private final int TYPE_ADD = 1;

    public AdapterMainSettingsDevices(Activity activity, List<str_tv> items) {
        this.activity = activity;
        this.items = items;
        this.isEditMode = false;
    }

    public void setEditMode(boolean editMode) {
        this.isEditMode = editMode;
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return isEditMode;
    }

    /**
     * Takes the given list as its own (without copying it) and redraws everything.
     */
    public void updateList(List<str_tv> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // One more slot than there are devices, for the add tile; a null list still shows just
        // that tile.
        return items != null ? 1 + items.size() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The add tile sits at index items.size(). For example, 3 devices fill positions 0–2 and
        // the tile is at 3. With a null list it is the only slot.
        return items == null || position == items.size() ? TYPE_ADD : TYPE_APP;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case TYPE_APP: ((ViewHolderItem) holder).bind(items.get(position)); break;
            case TYPE_ADD: ((ViewHolderAdd) holder).bind(); break;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        switch (viewType) {
            // Unknown view types fall through to the add-tile layout.
            default:
            case TYPE_ADD:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_device_add, parent, false);
                return new ViewHolderAdd(v);
            case TYPE_APP:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_device_item, parent, false);
                return new ViewHolderItem(v);
        }
    }

    /**
     * Tile tap: start adding a device.
     */
    public abstract void onDeviceAdd();
    /**
     * Card tap in edit mode.
     */
    public abstract void onDeviceOpen(str_tv tv);
    /**
     * Card tap outside edit mode: make this device the current one.
     */
    public abstract void onDeviceCurrent(str_tv tv);
    /**
     * Remove-icon tap in edit mode.
     */
    public abstract void onDeviceDelete(str_tv tv);

    class ViewHolderItem extends ViewHolder {

        CardView card;
        TextView series;
        TextView seriesNO;
        TextView title;
        TextView subtitle;
        ImageView connect;
        TextView connectWord;
        ImageView current;

        private ViewHolderItem(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.ITEM_CARD);
            series = itemView.findViewById(R.id.ITEM_SERIES);
            seriesNO = itemView.findViewById(R.id.ITEM_SERIES_NO);
            title = itemView.findViewById(R.id.ITEM_TITLE);
            subtitle = itemView.findViewById(R.id.ITEM_SUBTITLE);
            connect = itemView.findViewById(R.id.ITEM_CONNECT);
            connectWord = itemView.findViewById(R.id.ITEM_CONNECT_WORD);
            current = itemView.findViewById(R.id.ITEM_CURRENT);
        }

        private void bind(final str_tv tv) {
            // Room names are looked up on every bind, so renaming a room shows up on the next
            // refresh.
            List<str_room> rooms = ((AppTv) activity.getApplication()).getPreferences().getRooms();
            // The title is taken from the first room whose id matches the device's room id, and
            // stays empty when none does.
            title.setText(null);
            for (int i = 0; i < rooms.size(); i++) {
                if (rooms.get(i).getId() == tv.getRoomId()) {
                    title.setText(rooms.get(i).getNameLocalize(title.getContext()));
                    break;
                }
            }
            subtitle.setText(tv.getName());
            // The series string decides both the shown number and its color.
            String SERIES_NO = UtilsTv.modelSeries(tv.getDevice().getModelName());
            seriesNO.setText(SERIES_NO);
            // Series "1" to "6" share one color and "7" and "8" share another. Any value not
            // listed leaves both texts with the color they already had.
            switch (SERIES_NO) {
                case "0":
                    series.setTextColor(ContextCompat.getColor(seriesNO.getContext(), R.color.tv_series_0));
                    seriesNO.setTextColor(ContextCompat.getColor(seriesNO.getContext(), R.color.tv_series_0));
                    break;
                case "1":
                case "2":
                case "3":
                case "4":
                case "5":
                case "6":
                    series.setTextColor(ContextCompat.getColor(seriesNO.getContext(), R.color.tv_series_6));
                    seriesNO.setTextColor(ContextCompat.getColor(seriesNO.getContext(), R.color.tv_series_6));
                    break;
                case "7":
                case "8":
                    series.setTextColor(ContextCompat.getColor(seriesNO.getContext(), R.color.tv_series_7));
                    seriesNO.setTextColor(ContextCompat.getColor(seriesNO.getContext(), R.color.tv_series_7));
                    break;
                case "9":
                    series.setTextColor(ContextCompat.getColor(seriesNO.getContext(), R.color.tv_series_9));
                    seriesNO.setTextColor(ContextCompat.getColor(seriesNO.getContext(), R.color.tv_series_9));
                    break;
            }
            // Read from preferences on each bind, so the marker follows changes after a refresh.
            String current = ((AppTv) activity.getApplication()).getPreferences().getCurrent();
            String first = ((AppTv) activity.getApplication()).getPreferences().getDefault();
            // With no stored current device, the default device gets the marker instead. Both
            // comparisons ignore case, so ids "AB12" and "ab12" match.
            if ((current == null && first.equalsIgnoreCase(tv.getId())) || (current != null && current.equalsIgnoreCase(tv.getId()))) {
                this.current.setVisibility(View.VISIBLE);
            } else {
                this.current.setVisibility(View.INVISIBLE);
            }
            // Edit mode shows a remove icon with its label and routes card taps to open.
            if (AdapterMainSettingsDevices.this.isEditMode) {
                connect.setColorFilter(null);
                connect.setImageResource(R.mipmap.ic_device_remove);
                connectWord.setVisibility(View.VISIBLE);
                connect.setOnClickListener(v -> AdapterMainSettingsDevices.this.onDeviceDelete(tv));
                content.setOnClickListener(v -> AdapterMainSettingsDevices.this.onDeviceOpen(tv));
            } else {
                // This tint uses an exact, case-sensitive match against the current id only, with
                // no fallback to the default device.
                if (current != null && current.equals(tv.getId())) {
                    connect.setColorFilter(Color.parseColor("#62C2D0"));
                } else {
                    connect.setColorFilter(null);
                }
                connect.setImageResource(R.drawable.ic_device_connect);
                connectWord.setVisibility(View.GONE);
                // An empty listener replaces a delete handler left from an edit-mode bind of this
                // recycled holder.
                connect.setOnClickListener(v -> {});
                // Normal mode: tapping the card selects this device as current.
                content.setOnClickListener(v -> AdapterMainSettingsDevices.this.onDeviceCurrent(tv));
            }
        }
    }

    class ViewHolderAdd extends ViewHolder {

        FrameLayout card;

        private ViewHolderAdd(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.ITEM_CARD);
        }

        private void bind() {
            // The add tile only forwards taps; it shows no device data.
            card.setOnClickListener(v -> AdapterMainSettingsDevices.this.onDeviceAdd());
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Shared by both holders, but only device cards attach a click handler to it.
         */
        LinearLayout content;

        private ViewHolder(View itemView) {
            super(itemView);
            content = itemView.findViewById(R.id.ITEM_LAYOUT);
        }
    }
}
