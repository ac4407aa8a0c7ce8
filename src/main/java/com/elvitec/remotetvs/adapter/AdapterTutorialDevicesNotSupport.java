package com.elvitec.remotetvs.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.connectsdk.device.ConnectableDevice;
import com.elvitec.remotetvs.R;

import java.util.List;

/**
 * The devices the wizard found that are no supported TV, by name.
 */
public abstract class AdapterTutorialDevicesNotSupport extends RecyclerView.Adapter<AdapterTutorialDevicesNotSupport.ViewHolder> {

    private final Activity activity;
    private List<ConnectableDevice> items;

    public AdapterTutorialDevicesNotSupport(Activity activity, List<ConnectableDevice> items) {
        this.activity = activity;
        this.items = items;
    }

    public void updateList(List<ConnectableDevice> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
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

    public abstract void onAppOpen(ConnectableDevice tv);

    class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;
        TextView title;
        ImageView check;

        private ViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.ITEM_LAYOUT);
            title = itemView.findViewById(R.id.ITEM_TITLE);
            check = itemView.findViewById(R.id.ITEM_CHECK);
        }

        private void bind(final ConnectableDevice tv) {
            title.setText(tv.getFriendlyName());
            check.setVisibility(View.GONE);
            layout.setOnClickListener(v -> AdapterTutorialDevicesNotSupport.this.onAppOpen(tv));
        }
    }
}
