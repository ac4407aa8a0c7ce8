/*
 * Listens on the Wear OS data layer and reacts to three data-item paths sent by connected devices.
 * "/get_tv_list" starts a TvTask with mode 0 on a new thread when the stored TV list is non-empty;
 * "/get_premium" replies with a "/premium_status" item carrying the premium flag, the Tizen type
 * and a timestamp; "/send_tv_cmd" maps the "tv_cmd" string to a Command and forwards it through
 * AppLauncher. Incoming messages are only logged, and deleted data items are ignored.
 */
package com.elvitec.remotetvs.service;

import static com.connectsdk.samsung.old.Command.*;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.connectsdk.samsung.old.Command;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.elvitec.remotetvs.util.AppLauncher;
import com.elvitec.remotetvs.utils.Preferences;

import java.util.Date;
import java.util.Iterator;

public class DataLayerListenerService extends WearableListenerService {
    private static final String TAG = "DataLayerService";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "Created");
    }

    @Override
    public void onMessageReceived(@NonNull final MessageEvent messageEvent) {
        // The message path is only logged; no message path triggers any action here.
        super.onMessageReceived(messageEvent);
        Log.i(TAG, "onMessageReceived: path = " + messageEvent.getPath());
    }

    @Override
    public void onDataChanged(@NonNull final DataEventBuffer dataEvents) {
        super.onDataChanged(dataEvents);
        final Iterator<DataEvent> it = dataEvents.iterator();
        while (it.hasNext()) {
            final DataEvent event = it.next();
            // Only TYPE_CHANGED events are handled; TYPE_DELETED events are skipped.
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                // The path is compared exactly against each handled path in separate checks; since
                // the three paths differ, at most one branch runs per event.
                final String path = event.getDataItem().getUri().getPath();
                Log.i(TAG, "path: " + path);
                if ("/get_tv_list".equals(path)) {
                    final Context context = getApplicationContext();
                    final Preferences preferences = new Preferences(context);
                    // An empty TV list string (length 0) skips the task; otherwise the TvTask runs
                    // on its own new thread.
                    if (preferences.getTvList().length() != 0)
                        new Thread(new TvTask(preferences, context, 0)).start();
                }
                if ("/get_premium".equals(path)) {
                    final Context context = getApplicationContext();
                    final PutDataMapRequest dataMap = PutDataMapRequest.create("/premium_status");
                    // The premium flag and Tizen type are read straight from the "pref.dat"
                    // SharedPreferences file rather than through Preferences, so false and 0 are
                    // sent when those keys were never written.
                    dataMap.getDataMap().putBoolean("premium",
                            context.getSharedPreferences("pref.dat", Context.MODE_PRIVATE)
                                    .getBoolean("pref_premium_customise", false));
                    dataMap.getDataMap().putInt("tizenType",
                            context.getSharedPreferences("pref.dat", Context.MODE_PRIVATE)
                                    .getInt("pref_tizen", 0));
                    // The current time in milliseconds makes each reply differ from the previous
                    // one; the data layer reports an item to listeners only when its content
                    // changes, so an unchanged reply would not be delivered again.
                    dataMap.getDataMap().putLong("time", new Date().getTime());
                    final PutDataRequest response = dataMap.asPutDataRequest();
                    response.setUrgent(); // Fast sending data
                    // putDataItem returns a Task that is not awaited, so the send completes after
                    // this method returns and any failure goes unseen here.
                    Wearable.getDataClient(context).putDataItem(response);
                    Log.i("CommonWear", "Wear premium update");
                }
                if ("/send_tv_cmd".equals(path)) {
                    final DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                    final DataMap dataMap = dataMapItem.getDataMap();
                    // A missing "tv_cmd" key reads as "none".
                    final String cmd = dataMap.getString("tv_cmd", "none");
                    final Context context = getApplicationContext();
                    // Each candidate is compared in turn with no early exit, so if two commands
                    // shared one string the one listed last would win; a string that matches none
                    // leaves command null.
                    Command command = null;
                    if (APP_DISNEY.getCommand().equals(cmd)) command = APP_DISNEY;
                    if (APP_NETFLIX.getCommand().equals(cmd)) command = APP_NETFLIX;
                    if (APP_PRIME.getCommand().equals(cmd)) command = APP_PRIME;
                    if (APP_YOUTUBE.getCommand().equals(cmd)) command = APP_YOUTUBE;
                    if (KEY_0.getCommand().equals(cmd)) command = KEY_0;
                    if (KEY_1.getCommand().equals(cmd)) command = KEY_1;
                    if (KEY_2.getCommand().equals(cmd)) command = KEY_2;
                    if (KEY_3.getCommand().equals(cmd)) command = KEY_3;
                    if (KEY_4.getCommand().equals(cmd)) command = KEY_4;
                    if (KEY_5.getCommand().equals(cmd)) command = KEY_5;
                    if (KEY_6.getCommand().equals(cmd)) command = KEY_6;
                    if (KEY_7.getCommand().equals(cmd)) command = KEY_7;
                    if (KEY_8.getCommand().equals(cmd)) command = KEY_8;
                    if (KEY_9.getCommand().equals(cmd)) command = KEY_9;
                    if (KEY_POWEROFF.getCommand().equals(cmd)) command = KEY_POWEROFF;
                    if (KEY_POWER.getCommand().equals(cmd)) command = KEY_POWER;
                    if (KEY_MUTE.getCommand().equals(cmd)) command = KEY_MUTE;
                    if (KEY_RETURN.getCommand().equals(cmd)) command = KEY_RETURN;
                    if (KEY_HOME.getCommand().equals(cmd)) command = KEY_HOME;
                    if (KEY_VOLUP.getCommand().equals(cmd)) command = KEY_VOLUP;
                    if (KEY_VOLDOWN.getCommand().equals(cmd)) command = KEY_VOLDOWN;
                    if (KEY_CHUP.getCommand().equals(cmd)) command = KEY_CHUP;
                    if (KEY_CHDOWN.getCommand().equals(cmd)) command = KEY_CHDOWN;
                    if (KEY_UP.getCommand().equals(cmd)) command = KEY_UP;
                    if (KEY_DOWN.getCommand().equals(cmd)) command = KEY_DOWN;
                    if (KEY_LEFT.getCommand().equals(cmd)) command = KEY_LEFT;
                    if (KEY_RIGHT.getCommand().equals(cmd)) command = KEY_RIGHT;
                    if (KEY_ENTER.getCommand().equals(cmd)) command = KEY_ENTER;
                    if (KEY_MINUS.getCommand().equals(cmd)) command = KEY_MINUS;
                    if (KEY_SOURCE.getCommand().equals(cmd)) command = KEY_SOURCE;
                    if (KEY_MENU.getCommand().equals(cmd)) command = KEY_MENU;
                    if (KEY_BLUE.getCommand().equals(cmd)) command = KEY_BLUE;
                    if (KEY_RED.getCommand().equals(cmd)) command = KEY_RED;
                    if (KEY_YELLOW.getCommand().equals(cmd)) command = KEY_YELLOW;
                    if (KEY_GREEN.getCommand().equals(cmd)) command = KEY_GREEN;
                    if (KEY_REWIND.getCommand().equals(cmd)) command = KEY_REWIND;
                    if (KEY_PLAY.getCommand().equals(cmd)) command = KEY_PLAY;
                    if (KEY_PAUSE.getCommand().equals(cmd)) command = KEY_PAUSE;
                    if (KEY_FF.getCommand().equals(cmd)) command = KEY_FF;
                    if (KEY_STOP.getCommand().equals(cmd)) command = KEY_STOP;
                    if (KEY_GUIDE.getCommand().equals(cmd)) command = KEY_GUIDE;
                    if (KEY_EXIT.getCommand().equals(cmd)) command = KEY_EXIT;
                    if (KEY_INFO.getCommand().equals(cmd)) command = KEY_INFO;
                    if (KEY_CHANNEL_LIST.getCommand().equals(cmd)) command = KEY_CHANNEL_LIST;
                    // An unmatched command moves on to the next event with continue rather than
                    // returning, so later events in the same buffer are still handled.
                    if (command == null) continue;
                    // Only a matched Command is forwarded, using the application context rather
                    // than the service.
                    AppLauncher.sendWearCommand(context, command);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "Destroyed");
    }

}
