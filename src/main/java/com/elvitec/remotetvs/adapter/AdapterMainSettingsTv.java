/*
 * Lists the TVs as rows built from list_tv_item, with the row whose id equals checkedId marked. A
 * tap stores that TV's id in checkedId, redraws every row so the check moves, and then passes the
 * TV to onDeviceCheck, which subclasses implement.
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

import com.connectsdk.samsung.struct.str_tv;
import com.elvitec.remotetvs.R;

import java.util.List;

/**
 * The TVs to choose from for a saved TV, the chosen one checked; a tap chooses another.
 */
public abstract class AdapterMainSettingsTv extends RecyclerView.Adapter<AdapterMainSettingsTv.ViewHolder> {

    private final Activity activity;
    private final List<str_tv> items;
    /**
     * Compared with str_tv.getId by equals. A null value, or one that matches no TV, marks no row.
     */
    private String checkedId;

    public AdapterMainSettingsTv(Activity activity, List<str_tv> items, String checkedId) {
        this.activity = activity;
        this.items = items;
        this.checkedId = checkedId;
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_tv_item, parent, false));
    }

    public abstract void onDeviceCheck(str_tv item);

    class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;
        TextView title;
        ImageView check;

        private ViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.ITEM_LAYOUT);
            title = itemView.findViewById(R.id.ITEM_TITLE);
            check = itemView.findViewById(R.id.ITEM_CHECK);
            // MAIN_ICON is hidden once, when the holder is created. No bind shows it again, so
            // recycled rows stay without it.
            itemView.findViewById(R.id.MAIN_ICON).setVisibility(View.GONE);
        }

        private void bind(final str_tv tv) {
            title.setText(tv.getName());
            // A TV with a null id is never marked, even when checkedId is null as well.
            check.setVisibility(tv.getId() != null && tv.getId().equals(checkedId) ? View.VISIBLE : View.GONE);
            layout.setOnClickListener(v -> {
                // The id is stored before notifyDataSetChanged so the redraw moves the check to
                // this row.
                checkedId = tv.getId();
                notifyDataSetChanged();
                AdapterMainSettingsTv.this.onDeviceCheck(tv);
            });
        }
    }
}
