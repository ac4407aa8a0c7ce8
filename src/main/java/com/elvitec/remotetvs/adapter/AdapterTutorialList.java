/*
 * A generic list of found items, each row built from list_tv_item. Subclasses supply the row title
 * through name and the tap handler through onAppOpen. updateList swaps in a new list and redraws
 * every row.
 */
package com.elvitec.remotetvs.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvitec.remotetvs.R;

import java.util.List;

/**
 * A list of what the wizard found, each row by its name; a tap hands the row on to onAppOpen.
 */
abstract class AdapterTutorialList<T> extends RecyclerView.Adapter<AdapterTutorialList<T>.ViewHolder> {

    private List<T> items;

    AdapterTutorialList(List<T> items) {
        this.items = items;
    }

    public void updateList(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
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

    /**
     * Gives the title shown for an item. Subclasses decide which field of the item to use.
     */
    abstract String name(T item);

    public abstract void onAppOpen(T item);

    class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;
        TextView title;

        private ViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.ITEM_LAYOUT);
            title = itemView.findViewById(R.id.ITEM_TITLE);
            // The check mark is hidden once, at creation. Rows here are never marked, so no bind
            // needs to show it.
            itemView.findViewById(R.id.ITEM_CHECK).setVisibility(View.GONE);
        }

        private void bind(final T item) {
            title.setText(name(item));
            // The lambda captures the item bound at this moment, and each rebind replaces the
            // listener with one for the new item.
            layout.setOnClickListener(v -> AdapterTutorialList.this.onAppOpen(item));
        }
    }
}
