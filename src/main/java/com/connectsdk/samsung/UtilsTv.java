package com.connectsdk.samsung;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a Samsung model code such as UE40C6000, UE40ES6800, UE48HU7500 or UE55RU7100: two letters,
 * the screen size, then the letter of the model year.
 */
public class UtilsTv {

    private static final Pattern MODEL = Pattern.compile("^[A-Z]{2}(\\d{2,3})([A-Z])([A-Z0-9]?)([A-Z]?)(\\d?)");

    /**
     * The year letter: "A" to "F" for 2008 to 2013 (a letter then digits, or E then a letter),
     * "H" and "J" for 2014 and 2015, the letter itself for later years. From 2021 the letters A to D
     * come back followed by a letter (UE55AU7100), and are returned with it ("AU"), so they never
     * read as the old years. An unknown name gives "".
     */
    public static String modelId(String modelName) {
        if (modelName == null) return "";
        Matcher m = MODEL.matcher(modelName.trim().toUpperCase());
        if (!m.find()) return "";
        String letter = m.group(2);
        String next = m.group(3);
        if ("ABCDF".contains(letter) && !next.isEmpty() && Character.isLetter(next.charAt(0))) {
            return letter + next;
        }
        return letter;
    }

    /**
     * The series digit that follows the year letter, e.g. "7" for UE55RU7100 or QE55Q7FN; "" when
     * there is none.
     */
    public static String modelSeries(String modelName) {
        if (modelName == null) return "";
        Matcher m = MODEL.matcher(modelName.trim().toUpperCase());
        if (!m.find()) return "";
        String next = m.group(3);
        if (!next.isEmpty() && Character.isDigit(next.charAt(0))) return next;
        return m.group(5);
    }
}
