/*
 * Shows the rooms as rows built from list_tv_item, followed by one extra row for adding a room.
 * The adapter holds two pieces of state that every row reads: checkedId, which marks the checked
 * room, and isEditMode, which shows the delete buttons. A change to either redraws all rows.
 * Subclasses receive the delete, check and add taps through the three abstract methods.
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

import com.elvitec.remotetvs.R;
import com.elvitec.remotetvs.struct.str_room;

import java.util.List;

/**
 * The rooms, the TV's room checked, and a last row to add a room. A tap checks a room; in edit
 * mode each room shows a delete button instead.
 */
public abstract class AdapterMainSettingsRooms extends RecyclerView.Adapter<AdapterMainSettingsRooms.ViewHolder> {

    private final Activity activity;
    private List<str_room> items;
    /**
     * The id of the room that shows the check, compared with str_room.getId. A tap replaces it,
     * and a value that matches no room leaves every row unchecked.
     */
    private int checkedId;
    private boolean isEditMode;

    public AdapterMainSettingsRooms(Activity activity, List<str_room> items, int checkedId) {
        this.activity = activity;
        this.items = items;
        this.checkedId = checkedId;
    }

    public void updateList(List<str_room> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return isEditMode;
    }

    public void setEditMode(boolean editMode) {
        this.isEditMode = editMode;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The add row always counts as one extra row. Three rooms give 4 rows, and position 3 is
        // the add row.
        return items == null ? 1 : items.size() + 1;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Position items.size() is one past the last room, so it is the add row.
        if (position == items.size()) holder.bindAdd();
        else holder.bind(items.get(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_tv_item, parent, false));
    }

    public abstract void onRoomDelete(str_room room);

    public abstract void onRoomCheck(str_room room);

    public abstract void onRoomAdd();

    class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;
        TextView title;
        ImageView check;
        ImageView icon;
        TextView iconWord;

        private ViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.ITEM_LAYOUT);
            title = itemView.findViewById(R.id.ITEM_TITLE);
            check = itemView.findViewById(R.id.ITEM_CHECK);
            icon = itemView.findViewById(R.id.MAIN_ICON);
            iconWord = itemView.findViewById(R.id.MAIN_ICON_WORD);
            // The word stands under the delete key, so a tap on it deletes too.
            iconWord.setOnClickListener(v -> icon.performClick());
        }

        private void bind(final str_room room) {
            title.setText(room.getNameLocalize(activity));
            // Rows are recycled, so each visibility is set both ways on every bind. Otherwise a
            // view reused from the add row or from edit mode would keep its old state.
            check.setVisibility(room.getId() == checkedId ? View.VISIBLE : View.GONE);
            icon.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
            // The label under the icon copies the icon's visibility, so the two always appear and
            // disappear together.
            iconWord.setVisibility(icon.getVisibility());
            icon.setImageResource(R.mipmap.ic_device_remove);
            icon.setOnClickListener(v -> AdapterMainSettingsRooms.this.onRoomDelete(room));
            layout.setOnClickListener(v -> {
                // checkedId is set before the redraw so that the check moves to this row. The
                // subclass is told only after that.
                checkedId = room.getId();
                notifyDataSetChanged();
                AdapterMainSettingsRooms.this.onRoomCheck(room);
            });
        }

        private void bindAdd() {
            title.setText(R.string.room_add);
            // Everything a room row may have shown is hidden again, because this holder may have
            // been bound to a room before.
            check.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
            iconWord.setVisibility(View.GONE);
            layout.setOnClickListener(v -> AdapterMainSettingsRooms.this.onRoomAdd());
        }
    }
}
