package com.elvitec.remotetvs.async;

import android.content.Context;
import android.os.AsyncTask;

import com.connectsdk.samsung.struct.str_tv;
import com.elvitec.remotetvs.utils.Api;

/**
 * Calls Api.getSamsungTvInfo for ip on a pool thread and passes the TV, or str_tv(false, ip) when
 * nothing answered as a Samsung TV, to onPostExecute on the main thread.
 */
public abstract class AsyncGetSamsungTvInfo {

    public AsyncGetSamsungTvInfo(Context context, String ip) {
        new AsyncGetSamsungTvInfo.Task(ip, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public abstract void onPostExecute(str_tv tv);

    private static class Task extends AsyncTask<Void, Void, str_tv> {
        private final AsyncGetSamsungTvInfo parent;
        private final String ip;

        Task(String ip, AsyncGetSamsungTvInfo parent) {
            this.parent = parent;
            this.ip = ip;
        }

        @Override
        protected str_tv doInBackground(Void... params) {
            return Api.getSamsungTvInfo(ip);
        }

        @Override
        protected void onPostExecute(str_tv tv) {
            super.onPostExecute(tv);
            parent.onPostExecute(tv);
        }
    }
}
