/*
 * Stand-in for the FileLogger library (com.bosphere.filelogger), which no registry serves here.
 * While enabled it appends each line to a file per hour in the configured folder
 * (getExternalFilesDir("log")), and drops the oldest files past the count and size limits.
 */
package com.bosphere.filelogger;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class FL {
    private static FLConfig config;
    private static volatile boolean enabled = true;

    public static synchronized void init(FLConfig flConfig) {
        config = flConfig;
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void d(String tag, String message) {
        log(tag, message);
    }

    public static void d(String tag, String format, Object... args) {
        log(tag, args == null || args.length == 0 ? format : String.format(format, args));
    }

    /**
     * config.minLevel is never read in this stub, so every d() call is logged; FileLogger drops
     * messages below the configured minimum level.
     */
    private static synchronized void log(String tag, String message) {
        if (!enabled || config == null) return;
        Log.d(tag, String.valueOf(message));
        if (!config.logToFile || config.dir == null) return;
        if (!config.dir.exists() && !config.dir.mkdirs()) return;
        Date now = new Date();
        File file = new File(config.dir, new SimpleDateFormat("yyyy-MM-dd_HH", Locale.US).format(now) + ".log");
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " D/" + tag + ": " + message + "\n");
        } catch (IOException e) {
            Log.w("FL", "write failed", e);
        }
        trim();
    }

    private static void trim() {
        File[] files = config.dir.listFiles();
        if (files == null) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        long total = 0;
        for (File f : files) total += f.length();
        int count = files.length;
        for (int i = 0; i < files.length - 1 && (count > config.maxFileCount || total > config.maxTotalSize); i++) {
            total -= files[i].length();
            count--;
            files[i].delete();
        }
    }
}
