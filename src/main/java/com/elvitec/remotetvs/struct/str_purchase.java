package com.elvitec.remotetvs.struct;

/**
 * A product as the store lists it: its id, its price as shown, the price in micros and the
 * currency code.
 */
public class str_purchase {
    private final String productId;
    private final String price;
    private final long price_amount_micros;
    private final String price_currency_code;

    public str_purchase(String productId, String price, long priceAmountMicros, String currencyCode) {
        this.productId = productId;
        this.price = price;
        this.price_amount_micros = priceAmountMicros;
        this.price_currency_code = currencyCode;
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmount() {
        return price_amount_micros;
    }

    public String getPrice_currency_code() {
        return price_currency_code;
    }
}
