/*
 * Shows a list of TV apps as cards, each tinted with the dominant colour of its icon, and passes
 * card taps to the abstract onAppOpen. Icons come from bundled images for four fixed app IDs and
 * from a Base64 string on the item for all others. updateList replaces the list only when the rows
 * actually changed. A second view type, chosen for the position equal to the list size, inflates
 * an add card whose tap calls onAppAdd.
 */
package com.elvitec.remotetvs.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.RecyclerView;

import com.connectsdk.samsung.struct.str_app_data_item;
import com.elvitec.remotetvs.R;

import java.util.ArrayList;
import java.util.List;

public abstract class AdapterMainApp extends RecyclerView.Adapter<AdapterMainApp.ViewHolder> {
    private List<str_app_data_item> items;

    /**
     * View type values returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    private final int TYPE_APP = 0;
    private final int TYPE_ADD = 1;

    public AdapterMainApp(List<str_app_data_item> list) {
        this.items = list;
    }

    public void updateList(List<str_app_data_item> list) {
        // A null list on either side or a change in size always replaces the list and refreshes
        // everything.
        if (this.items == null || list == null || this.items.size() != list.size()) {
            this.items = list;
            notifyDataSetChanged();
        } else {
            List<String> curIcon = new ArrayList<>();
            List<String> newIcon = new ArrayList<>();

            // For equal sizes, each row is reduced to its app ID, name and icon string joined
            // together. Example: three rows where only the second name changes give unequal lists,
            // so the adapter refreshes.
            for (int i = 0; i < items.size(); i++) {
                curIcon.add(items.get(i).getAppId() + items.get(i).getName() + items.get(i).getBaseIcon());
                newIcon.add(list.get(i).getAppId() + list.get(i).getName() + list.get(i).getBaseIcon());
            }

            // Skip the refresh when every row keeps its app, name and icon
            if (curIcon.equals(newIcon)) return;

            this.items = list;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return (items == null) ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the position equal to items.size() gets the add type; every other position is an
        // app row.
        return (position == items.size()) ? TYPE_ADD : TYPE_APP;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The holder is cast to the subclass that onCreateViewHolder built for the same view type.
        switch (getItemViewType(position)) {
            case TYPE_ADD:
                ((ViewHolderAdd) holder).bind();
                break;
            case TYPE_APP:
                ((ViewHolderApp) holder).bind(items.get(position));
                break;
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each type inflates its own layout; both layouts share the IDs that the base ViewHolder
        // looks up.
        switch (viewType) {
            default:
                return null;
            case TYPE_ADD:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_app_add, parent, false);
                return new ViewHolderAdd(view);
            case TYPE_APP:
                View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_app_item, parent, false);
                return new ViewHolderApp(mView);
        }
    }

    /**
     * Adds the card and title to the icon inherited from ViewHolder.
     */
    class ViewHolderApp extends ViewHolder {
        TextView title;
        CardView card;

        private ViewHolderApp(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.ITEM_CARD);
            title = itemView.findViewById(R.id.ITEM_TITLE);
        }

        private void bind(str_app_data_item item) {
            // Four fixed app IDs use bundled icons instead of the item's own. Each decodes its
            // image, takes the dominant colour from a palette of at most 16 colours and falls back
            // to transparent when there is no dominant swatch.
            switch (item.getAppId()) {
                case "11101200001":
                    Bitmap bmNetflix = BitmapFactory.decodeResource(itemView.getContext().getResources(), R.mipmap.ic_app_netflix);
                    Palette.Builder bnNetflix = Palette.from(bmNetflix).maximumColorCount(16);
                    int vColorNetflix = bnNetflix.generate().getDominantColor(Color.TRANSPARENT);
                    card.setCardBackgroundColor(vColorNetflix);
                    icon.setImageBitmap(bmNetflix);
                    break;
                case "3201512006785":
                    Bitmap bmAmazon = BitmapFactory.decodeResource(itemView.getContext().getResources(), R.mipmap.ic_app_prime);
                    Palette.Builder bnAmazon = Palette.from(bmAmazon).maximumColorCount(16);
                    int vColorAmazon = bnAmazon.generate().getDominantColor(Color.TRANSPARENT);
                    card.setCardBackgroundColor(vColorAmazon);
                    icon.setImageBitmap(bmAmazon);
                    break;
                case "3201901017640":
                    Bitmap bmDisney = BitmapFactory.decodeResource(itemView.getContext().getResources(), R.mipmap.ic_app_disney);
                    Palette.Builder bnDisney = Palette.from(bmDisney).maximumColorCount(16);
                    int vColorDisney = bnDisney.generate().getDominantColor(Color.TRANSPARENT);
                    card.setCardBackgroundColor(vColorDisney);
                    icon.setImageBitmap(bmDisney);
                    break;
                case "3201807016597":
                    Bitmap bmApple = BitmapFactory.decodeResource(itemView.getContext().getResources(), R.mipmap.ic_app_appletv);
                    Palette.Builder bnApple = Palette.from(bmApple).maximumColorCount(16);
                    int vColorApple = bnApple.generate().getDominantColor(Color.TRANSPARENT);
                    card.setCardBackgroundColor(vColorApple);
                    icon.setImageBitmap(bmApple);
                    break;
                default:
                    // The item's icon string is decoded with Base64 flag 0; decodeByteArray
                    // returns null when the bytes are not an image.
                    String base64Icon = item.getBaseIcon();
                    Bitmap bmIcon = null;
                    if (base64Icon != null) {
                        // Data that is no Base64 or no image leaves the app without an icon.
                        try {
                            byte[] bIcon = Base64.decode(base64Icon, 0);
                            bmIcon = BitmapFactory.decodeByteArray(bIcon, 0, bIcon.length);
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                    if (bmIcon != null) {
                        Palette.Builder bnIcon = Palette.from(bmIcon).maximumColorCount(16);
                        int vColorIcon = bnIcon.generate().getDominantColor(Color.TRANSPARENT);

                        card.setCardBackgroundColor(vColorIcon);
                        icon.setImageBitmap(bmIcon);
                    } else {
                        // Without a usable bitmap the image view is cleared and the card colour is
                        // left as it was.
                        icon.setImageDrawable(null);
                    }
                    break;
            }
            title.setText(item.getName());
            // The listener captures this item; rebinding the recycled holder replaces it.
            card.setOnClickListener(view -> onAppOpen(item));
        }
    }

    class ViewHolderAdd extends ViewHolder {
        FrameLayout card;

        private ViewHolderAdd(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.ITEM_CARD);
        }

        /**
         * Only wires the tap; the add card has no data to bind.
         */
        private void bind() {
            card.setOnClickListener(view -> onAppAdd());
        }
    }

    /**
     * Base holder shared by both row types; it finds the layout and icon views by IDs that both
     * layouts contain.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout content;
        ImageView icon;

        private ViewHolder(View itemView) {
            super(itemView);
            content = itemView.findViewById(R.id.ITEM_LAYOUT);
            icon = itemView.findViewById(R.id.ITEM_IMAGE);
        }
    }

    /**
     * Called with the tapped row's item; subclasses decide how to open the app.
     */
    public abstract void onAppOpen(str_app_data_item item);

    /**
     * Called when the add card is tapped.
     */
    public abstract void onAppAdd();
}
