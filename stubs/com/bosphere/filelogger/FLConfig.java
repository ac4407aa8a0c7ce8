/*
 * Stand-in for the FileLogger library (com.bosphere.filelogger), which no registry serves here:
 * the settings that the app's calls give it. Written from the app's own calls.
 */
package com.bosphere.filelogger;

import android.content.Context;

import java.io.File;

public class FLConfig {
    final File dir;
    final int minLevel;
    final boolean logToFile;
    final int maxFileCount;
    final long maxTotalSize;

    private FLConfig(Builder builder) {
        this.dir = builder.context.getExternalFilesDir("log");
        this.minLevel = builder.minLevel;
        this.logToFile = builder.logToFile;
        this.maxFileCount = builder.maxFileCount;
        this.maxTotalSize = builder.maxTotalSize;
    }

    public static class Builder {
        private final Context context;
        private int minLevel;
        private boolean logToFile;
        private int maxFileCount = Integer.MAX_VALUE;
        private long maxTotalSize = Long.MAX_VALUE;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder minLevel(int level) {
            this.minLevel = level;
            return this;
        }

        public Builder logToFile(boolean logToFile) {
            this.logToFile = logToFile;
            return this;
        }

        /** 1 keeps files by count and total size. */
        public Builder retentionPolicy(int policy) {
            // The policy argument is ignored in this stub, and FL trims by both maxFileCount and
            // maxTotalSize; the FileLogger library uses the policy to choose how old files are
            // removed.
            return this;
        }

        public Builder maxFileCount(int count) {
            this.maxFileCount = count;
            return this;
        }

        public Builder maxTotalSize(long bytes) {
            this.maxTotalSize = bytes;
            return this;
        }

        public FLConfig build() {
            return new FLConfig(this);
        }
    }
}
