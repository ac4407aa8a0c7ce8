/*
 * Small helpers for the UI and the network. dipToPixels converts dp to pixels and is the only
 * method that needs the Context given to the constructor. The others are static: sending a
 * Wake-on-LAN packet, capturing a view into a bitmap, blurring it with two box-blur passes, and
 * building a readable device name from Build.
 */
package com.elvitec.remotetvs.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.stealthcopter.networktools.WakeOnLan;

public class Utils {

    private final Context context;

    public Utils(Context context) {
        this.context = context;
    }

    /**
     * Density-independent pixels to pixels on this screen.
     */
    public float dipToPixels(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Sends a Wake-on-LAN magic packet to the given address, through networktools' WakeOnLan; mac
     * is twelve hex digits without separators.
     */
    public static void wakeup(String broadcastIp, String mac) throws Exception {
        // The regex puts a colon after every pair of characters except the last, so "0a1b2c"
        // becomes "0a:1b:2c".
        WakeOnLan.sendWakeOnLan(broadcastIp, mac.replaceAll("(..)(?!$)", "$1:"));
    }

    /**
     * The view as drawn now, at its own size.
     */
    public static Bitmap takeScreenShot(View view) {
        // Width and height are at least 1 because createBitmap rejects zero sizes, as a view not
        // yet laid out would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * A blurred copy of the bitmap: each pixel becomes the mean of the square of the given radius
     * around it, applied across then down.
     */
    public static Bitmap fastblur(Bitmap source, int radius) {
        // Always works on a mutable copy, so source is left as it was; a radius below 1 returns
        // that copy unblurred.
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) return bitmap;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Horizontal pass: each row is a line of w pixels one apart, with rows w apart. The
        // vertical pass swaps them: each column is h pixels w apart, with columns one apart.
        boxBlur(pixels, w, h, radius, 1, w);
        boxBlur(pixels, h, w, radius, w, 1);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private static void boxBlur(int[] pixels, int length, int lines, int radius, int step, int lineStep) {
        // Results go to out first because each mean must read unblurred neighbours; writing in
        // place would feed already averaged values into the next window.
        int[] out = new int[length];
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the ends, so n shrinks there: radius 2 at i = 0
                // averages k = 0 to 2, so n = 3.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int p = pixels[base + k * step];
                    // The unsigned shift keeps alpha positive; a signed shift would make it
                    // negative for alpha above 127.
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
                // Integer division truncates each mean.
                out[i] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
            for (int i = 0; i < length; i++) pixels[base + i * step] = out[i];
        }
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // A model that already starts with the manufacturer is used alone, so the name is not
        // doubled.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) return s;
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            // Uppercases the first letter after the start or after whitespace; non-letters keep
            // the flag set, so "1plus one" becomes "1Plus One".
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
