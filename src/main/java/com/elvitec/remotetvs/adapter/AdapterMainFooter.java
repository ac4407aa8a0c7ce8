/*
 * Shows a horizontal row of footer icons and passes each tap to the abstract onAppOpen. Icons are
 * tinted by item ID, and the timer icon uses the accent colour while sleep mode is on. The first
 * and last icons get wider outer margins than the others.
 */
package com.elvitec.remotetvs.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elvitec.remotetvs.AppTv;
import com.elvitec.remotetvs.R;
import com.elvitec.remotetvs.struct.str_main_footer;

import java.util.List;

public abstract class AdapterMainFooter extends RecyclerView.Adapter<AdapterMainFooter.ViewHolder> {

    private List<str_main_footer> items;
    private Activity activity;

    /**
     * Pixel sizes and colours are worked out once in the constructor; dp32 holds the pixel size of
     * 48 dp.
     */
    private int dp32, dp12, color, colorAccent;

    public AdapterMainFooter(Activity activity, List<str_main_footer> list) {
        this.activity = activity;
        this.items = list;
        dp32 = (int) ((AppTv) activity.getApplication()).getUtils().dipToPixels(48.0f);
        dp12 = (int) ((AppTv) activity.getApplication()).getUtils().dipToPixels(12.0f);
        color = ContextCompat.getColor(this.activity, R.color.main_footer_item_color);
        colorAccent = ContextCompat.getColor(this.activity, R.color.colorAccent);
    }

    /**
     * Always replaces the list and refreshes every row.
     */
    public void updateList(List<str_main_footer> list) {
        this.items = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (items == null) ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_main_item, parent, false);
        return new ViewHolder(view);
    }

    public abstract void onAppOpen(str_main_footer item);

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;

        private ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.ITEM_IMAGE);
        }

        private void bind(str_main_footer item) {
            icon.setImageResource(item.getIcon());
            icon.setOnClickListener(view -> onAppOpen(item));

            // The four IDs in the first group keep their icon's own colours; every other ID gets
            // the footer colour.
            switch (item.getId()) {
                case ID_NETFLIX:
                case ID_AMAZON:
                case ID_HAB:
                case ID_PREMIUM:
                    icon.setColorFilter(null);
                    break;
                case ID_TIMER:
                    // Sleep mode is read at bind time, so the timer tint changes only when the row
                    // is bound again, for example after updateList.
                    if (((AppTv) activity.getApplication()).getPreferences().getSleepMode()) {
                        icon.setColorFilter(colorAccent);
                    } else {
                        icon.setColorFilter(color);
                    }
                    break;
                default:
                    icon.setColorFilter(color);
                    break;
            }

            // Wider margins at the outer ends of the list
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) icon.getLayoutParams();
            // Example: with five items, position 0 gets a dp32 start and dp12 end margin, and
            // position 4 gets a dp12 start and dp32 end margin; a single item gets dp32 on both
            // sides.
            params.setMarginStart(getAdapterPosition() == 0 ? dp32 : dp12);

            // Fetches the same params object again; both margins are set on it in place.
            params = (LinearLayout.LayoutParams) icon.getLayoutParams();
            params.setMarginEnd(getAdapterPosition() == getItemCount() - 1 ? dp32 : dp12);
        }
    }
}
