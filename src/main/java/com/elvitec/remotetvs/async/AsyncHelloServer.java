/*
 * Runs the multi-step pairing handshake with a TV on a background thread and reports 0 on success
 * or 1 on any exception to the subclass's onPostExecute. Building a subclass instance starts the
 * work at once. Each step feeds the next: the server hello gives the step-1 URL and data, the
 * step-1 reply gives the client hello and a request id, the server ack gives the step-2 URL, and
 * step 2 gives the client ack and session id. The session id and the key from the session call are
 * finally stored in Preferences under the second constructor argument.
 */
package com.elvitec.remotetvs.async;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import com.bosphere.filelogger.FL;
import com.google.gson.Gson;
import com.elvitec.remotetvs.struct.str_api_response_step_1;
import com.elvitec.remotetvs.struct.str_api_response_step_2;
import com.elvitec.remotetvs.struct.str_api_server_hello;
import com.elvitec.remotetvs.utils.Api;
import com.elvitec.remotetvs.utils.Preferences;

import java.lang.ref.WeakReference;

public abstract class AsyncHelloServer {

    /**
     * Passing this lets the task call back into the subclass; the callback runs on the main thread
     * once the background work ends.
     */
    public AsyncHelloServer(Activity activity, String from, String ip, String pin) {
        new AsyncHelloServer.Task(activity, from, ip, pin, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public abstract void onPostExecute(int result);

    private static class Task extends AsyncTask<Void, Void, Integer> {

        /**
         * Held weakly so the task does not keep an Activity alive; if it has been collected, get()
         * returns null and the resulting exception makes the task report 1.
         */
        private WeakReference<Context> activityReference;
        private AsyncHelloServer parent;
        private String ip;
        private String pin;
        /**
         * Key under which the token is saved, taken from the constructor's second argument.
         */
        private String id;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        Task(Context context, String id, String ip, String pin, AsyncHelloServer parent) {
            this.activityReference = new WeakReference<>(context);
            this.parent = parent;
            this.id = id;
            this.ip = ip;
            this.pin = pin;
        }

        @Override
        protected Integer doInBackground(Void... params) {

            try {

                Gson gson = new Gson();
                String API_ANDROID_ID = Settings.Secure.getString(
                        activityReference.get().getContentResolver(), Settings.Secure.ANDROID_ID);
                // Request id is the device ANDROID_ID followed by the current millisecond time,
                // for example "abc" and 1234 give "abc1234"; the same id is passed to every later
                // step.
                String requestId = API_ANDROID_ID + System.currentTimeMillis();

                FL.d("paring", "-------------------");
                FL.d("paring", "--start--");
                FL.d("paring", "-------------------");

                FL.d("pairingId", requestId);
                FL.d("paring", "-------------------");

                Api.pairing(requestId, ip);

                FL.d("paring", "-------------------");

                str_api_server_hello serverHelloResponse = Api.helloServer(requestId, pin);

                FL.d("paring", "-------------------");

                String API_stepOneUrl = serverHelloResponse.getUrl();
                // Fills both placeholders in the server-supplied URL; String.replace swaps every
                // occurrence, not just the first.
                API_stepOneUrl = (API_stepOneUrl.replace("{IpOfTv}", ip));
                API_stepOneUrl = (API_stepOneUrl.replace("{SameIdOfYourChoice}", requestId));

                FL.d("paring", "urlStep1: " + API_stepOneUrl);
                FL.d("paring", "-------------------");

                str_api_response_step_1 responseStep1 = Api.pairingStep1(API_stepOneUrl, serverHelloResponse.getData());

                FL.d("paring", "responseStep1: " + gson.toJson(responseStep1));
                FL.d("paring", "-------------------");

                Api.helloClient(requestId, responseStep1.getAuth_Data().getGeneratorClientHello());

                FL.d("paring", "-------------------");

                str_api_server_hello serverAckResponse = Api.ackServer(requestId);

                FL.d("paring", "-------------------");

                String API_stepTwoUrl = serverAckResponse.getUrl();
                API_stepTwoUrl = (API_stepTwoUrl.replace("{IpOfTv}", ip));
                API_stepTwoUrl = (API_stepTwoUrl.replace("{SameIdOfYourChoice}", requestId));

                FL.d("paring", "urlStep2: " + API_stepTwoUrl);
                FL.d("paring", "-------------------");

                // Step 2 sends the request id returned in step 1's auth data, not the locally
                // built requestId.
                str_api_response_step_2 responseStep2 = Api.pairingStep2(API_stepTwoUrl, responseStep1.getAuth_Data().getRequest_id(), serverAckResponse.getData());

                FL.d("paring", "-------------------");

                Api.ackClient(requestId, responseStep2.getAuth_Data().getClientAckMsg());

                FL.d("paring", "-------------------");

                str_api_server_hello sessionServerResponse = Api.session(requestId);

                FL.d("paring", "-------------------");

                Preferences pref = new Preferences(activityReference.get());
                FL.d("paring", "save to : " + id);
                // Only reached when every earlier step succeeded, so a partial pairing never
                // writes a token.
                pref.setToken(id, responseStep2.getAuth_Data().getSession_id(), sessionServerResponse.getKey());

                FL.d("paring", "--END--");

            } catch (Exception e) {
                FL.d("AsyncHelloServer", "-------------------");
                FL.d("AsyncHelloServer", e.getMessage());
                FL.d("AsyncHelloServer", "-------------------");
                return 1;
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            parent.onPostExecute(integer);
        }
    }
}
