package com.elvitec.remotetvs.utils;

import android.os.Build;
import android.text.TextUtils;

public class Utils {

    /**
     * Prevents a doubled brand: manufacturer "Google" with model "Google Pixel" gives "Google
     * Pixel". The startsWith check is case-sensitive, and in the else branch the model keeps its
     * original case.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases the first letter after each whitespace run, e.g. "lg v60" becomes "Lg V60". Null
     * or empty input is returned unchanged.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) return s;
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }

}
