package com.elvitec.remotetvs.async;

import android.os.AsyncTask;

import com.elvitec.remotetvs.utils.Api;

/**
 * Calls Api.openApp on a pool thread to launch an app on the TV at ip over HTTP, and passes
 * whether the TV accepted it to onPostExecute on the main thread.
 */
public abstract class AsyncOpenApp {

    public AsyncOpenApp(String ip, String appId, String name) {
        new AsyncOpenApp.Task(ip, appId, name, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public abstract void onPostExecute(Boolean result);

    private static class Task extends AsyncTask<Void, Void, Boolean> {
        private final AsyncOpenApp parent;
        private final String ip, appId, name;

        Task(String ip, String appId, String name, AsyncOpenApp parent) {
            this.parent = parent;
            this.ip = ip;
            this.appId = appId;
            this.name = name;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return Api.openApp(ip, appId, name);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            parent.onPostExecute(result);
        }
    }
}
