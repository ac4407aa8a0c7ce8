/*
 * Asks the TV at the given IP to show a pairing PIN on a background thread and passes the string
 * reply to the subclass's onPostExecute. Constructing a subclass instance starts the request right
 * away.
 */
package com.elvitec.remotetvs.async;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.elvitec.remotetvs.utils.Api;

import java.lang.ref.WeakReference;

public abstract class AsyncRequestPin {

    public AsyncRequestPin(Activity activity, String ip) {
        // Passing this lets the task report back to the subclass on the main thread.
        new AsyncRequestPin.Task(activity, ip, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public abstract void onPostExecute(String result);

    private static class Task extends AsyncTask<Void, Void, String> {
        private WeakReference<Context> activityReference;
        private AsyncRequestPin parent;
        private String ip;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        Task(Context context, String ip, AsyncRequestPin parent) {
            this.activityReference = new WeakReference<>(context);
            this.parent = parent;
            this.ip = ip;
        }

        @Override
        protected String doInBackground(Void... params) {

            // An exception from Api.requestPin is not caught here, so in that case onPostExecute
            // is not called.
            return Api.requestPin(ip);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            parent.onPostExecute(result);
        }
    }
}
