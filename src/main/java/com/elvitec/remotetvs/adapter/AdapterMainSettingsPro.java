/*
 * Shows purchasable product cards in a horizontal list keyed by product id strings. For the
 * premium product, bind fills in the artwork and text, then takes the price from ActivityMain's
 * SKU lookup and the owned state from preferences. Buy taps go to the abstract onProBuy. Each
 * card's margins depend on its position so that the two ends get wider gaps.
 */
package com.elvitec.remotetvs.adapter;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.elvitec.remotetvs.AppTv;
import com.elvitec.remotetvs.R;
import com.elvitec.remotetvs.activity.ActivityMain;
import com.elvitec.remotetvs.struct.str_purchase;

import java.util.List;

public abstract class AdapterMainSettingsPro extends RecyclerView.Adapter<AdapterMainSettingsPro.ViewHolder> {

    private Activity activity;
    private List<String> items;
    /**
     * Margin sizes in pixels, computed once from 16dp and 32dp.
     */
    private int dp32, dp16;

    public AdapterMainSettingsPro(final Activity activity, List<String> items) {
        this.activity = activity;
        this.items = items;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        this.dp16 = (int) ((AppTv) activity.getApplication()).getUtils().dipToPixels(16);
        this.dp32 = (int) ((AppTv) activity.getApplication()).getUtils().dipToPixels(32);
    }

    public void updateList(List<String> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each position's string is used directly as the product id.
        holder.bind(items.get(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_pro_item, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Receives the product id of the card whose buy button was tapped.
     */
    public abstract void onProBuy(String productId);

    class ViewHolder extends RecyclerView.ViewHolder {

        CardView card;
        ImageView cover;
        TextView title;
        TextView text;
        TextView price;
        TextView buy;

        private ViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.ITEM_CARD);
            cover = itemView.findViewById(R.id.ITEM_COVER);
            title = itemView.findViewById(R.id.ITEM_TITLE);
            text = itemView.findViewById(R.id.ITEM_TEXT);
            price = itemView.findViewById(R.id.ITEM_PRICE);
            buy = itemView.findViewById(R.id.ITEM_BUY);
        }

        private void bind(final String product) {
            // Only this product id fills the card's views; any other id is bound with margins
            // only.
            if (product.equals("com.elvitec.remotetvs_premium")) {
                cover.setImageResource(R.mipmap.ic_pro_yellow);
                title.setText(R.string.premium_yellow);
                text.setText(R.string.premium_yellow_text);
                // Requires the adapter's activity to be ActivityMain, because the price details
                // come from its SKU lookup.
                str_purchase sku = ((ActivityMain) activity).getSku("com.elvitec.remotetvs_premium");
                // With no SKU details yet the price is left blank, but buying is still offered.
                if (sku == null) {
                    price.setText("");
                    buy.setOnClickListener(v -> AdapterMainSettingsPro.this.onProBuy(product));
                } else {
                    // An owned premium shows the "current" label and its buy tap is removed;
                    // otherwise the SKU price and the buy action are shown.
                    if (((AppTv) activity.getApplication()).getPreferences().getPremium()) {
                        price.setText(R.string.premium_current);
                        buy.setOnClickListener(null);
                    } else {
                        price.setText(sku.getPrice());
                        buy.setOnClickListener(v -> AdapterMainSettingsPro.this.onProBuy(product));
                    }
                }
            }
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) card.getLayoutParams();
            // The first card gets a 32dp left margin and the last card a 32dp right margin, with
            // 16dp on inner sides and 32dp above and below. With a single card, position 0 is both
            // first and last, so both sides are 32dp.
            params.setMargins(getAdapterPosition() == 0 ? dp32 : dp16, dp32, getAdapterPosition() == getItemCount() - 1 ? dp32 : dp16, dp32);
        }
    }
}
