/*
 * Asks the TV at the given IP to hide its pairing PIN on a background thread and hands the string
 * reply to the subclass's onPostExecute. Creating a subclass instance starts the request
 * immediately.
 */
package com.elvitec.remotetvs.async;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.elvitec.remotetvs.utils.Api;

import java.lang.ref.WeakReference;

public abstract class AsyncHidePin {

    public AsyncHidePin(Activity activity, String ip) {
        // The task keeps a strong reference to this object until it finishes.
        new AsyncHidePin.Task(activity, ip, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public abstract void onPostExecute(String result);

    private static class Task extends AsyncTask<Void, Void, String> {
        private WeakReference<Context> activityReference;
        private AsyncHidePin parent;
        private String ip;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        Task(Context context, String ip, AsyncHidePin parent) {
            this.activityReference = new WeakReference<>(context);
            this.parent = parent;
            this.ip = ip;
        }

        @Override
        protected String doInBackground(Void... params) {

            // No try/catch, so an exception thrown by Api.hidePin reaches the executor and the
            // callback is never made.
            return Api.hidePin(ip);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            parent.onPostExecute(result);
        }
    }
}
