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
 * The TVs the wizard found, by name; a tap chooses one.
 */
public abstract class AdapterTutorialDevices extends RecyclerView.Adapter<AdapterTutorialDevices.ViewHolder> {

    private final Activity activity;
    private List<str_tv> items;

    public AdapterTutorialDevices(Activity activity, List<str_tv> items) {
        this.activity = activity;
        this.items = items;
    }

    public void updateList(List<str_tv> items) {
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

    public abstract void onAppOpen(str_tv tv);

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

        private void bind(final str_tv tv) {
            title.setText(tv.getName());
            check.setVisibility(View.GONE);
            layout.setOnClickListener(v -> AdapterTutorialDevices.this.onAppOpen(tv));
        }
    }
}
