package com.elvitec.remotetvs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.connectsdk.samsung.struct.str_tv;
import com.elvitec.remotetvs.activity.ActivityMain;
import com.elvitec.remotetvs.utils.Preferences;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.gson.Gson;

import standin.TvStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android would under Robolectric: the manifest's content providers are created
 * before any activity, and each activity an activity starts is started in turn.
 */
public final class AppRun {

    private AppRun() {
    }

    /**
     * A TV as it answers GET :8001/api/v2/ (test data tv_info.json), with its address, name, model
     * and MAC replaced.
     */
    public static str_tv tv(String ip, String name, String modelName, String mac) throws Exception {
        String json;
        try (java.io.InputStream in = AppRun.class.getResourceAsStream("/tv_info.json")) {
            json = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
        json = json.replace("127.0.0.1", ip).replace("[TV] Living Room", name).replace("UE55RU7100", modelName)
                .replace("aa:bb:cc:dd:ee:01", mac).replace("000000000001", mac.replace(":", "").substring(0, 12));
        str_tv tv = new Gson().fromJson(json, str_tv.class);
        tv.setIp(true, ip);
        return tv;
    }

    /** Saves the TVs as the wizard does, the first one as the default. */
    public static Preferences save(str_tv... tvs) {
        Preferences preferences = new Preferences(RuntimeEnvironment.getApplication());
        preferences.setDevices(new java.util.ArrayList<>(java.util.Arrays.asList(tvs)));
        preferences.setDefault(tvs[0].getId(), tvs[0].getIp(), tvs[0].getDevice().getWifiMac());
        return preferences;
    }

    /** The main screen on the saved TVs, the first one the default, premium as given. */
    public static ActivityController<ActivityMain> main(boolean premium, str_tv... saved) throws Exception {
        providers();
        save(saved).setPremium(premium);
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        settle(300);
        return main;
    }

    /**
     * Starts the TV stand-in with that model and name (api false: it does not answer :8001), and
     * points discovery, Wake-on-LAN and the pairing server at this machine.
     */
    public static TvStandIn tvStandIn(String name, String model, boolean api) throws Exception {
        return tvStandIn(TvStandIn.HOST, name, model, api);
    }

    public static TvStandIn tvStandIn(String host, String name, String model, boolean api) throws Exception {
        thisMachine();
        TvStandIn.Config config = new TvStandIn.Config();
        config.name = name;
        config.model = model;
        config.api = api;
        config.host = host;
        return new TvStandIn(config).start();
    }

    /** Waits, running the main thread, until the condition holds or millis have passed. */
    public static boolean until(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 20) {
            if (condition.getAsBoolean()) return true;
            settle(20);
        }
        return condition.getAsBoolean();
    }

    /** The services started since the last call, as their start intents, in order. */
    public static java.util.List<Intent> startedServices() {
        java.util.List<Intent> list = new java.util.ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) list.add(i);
        return list;
    }

    /** Points discovery, Wake-on-LAN and the pairing server at this machine. */
    private static void thisMachine() {
        System.setProperty("ssdp.address", TvStandIn.HOST);
        System.setProperty("wol.broadcast", TvStandIn.HOST);
        System.setProperty("pairing.server", "http://" + TvStandIn.HOST + ":8090");
    }

    /**
     * The manifest's providers, which Robolectric does not create by itself; and the addresses the
     * app names pointed at this machine.
     */
    public static void providers() {
        thisMachine();
        Robolectric.setupContentProvider(InitializationProvider.class, "com.elvitec.remotetvs.androidx-startup");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.elvitec.remotetvs.firebaseinitprovider");
    }

    /**
     * Lets the main thread's clock and the real one run together for millis, so that delayed tasks
     * and what background threads post to the main thread both run.
     */
    public static void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 20) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Starts the activity that the given one asked for last, or returns null. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> follow(Class<T> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next != null && (next.getComponent() == null || !next.getComponent().getClassName().equals(type.getName()))) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next == null) return null;
        return Robolectric.buildActivity(type, next).setup();
    }

    /** What the screen shows: its texts and the names of its images, in view order. */
    public static String describe(Activity activity) {
        return activity.getClass().getSimpleName() + '\n' + describe(activity.getWindow().getDecorView());
    }

    public static String describe(View root) {
        StringBuilder out = new StringBuilder();
        describe(root, out, 1);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out, int depth) {
        if (view.getVisibility() != View.VISIBLE || (view.getWidth() > 0 && !view.getGlobalVisibleRect(new android.graphics.Rect()))) return;
        String line = null;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line = "\"" + ((TextView) view).getText() + "\"";
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            line = "[" + view.getContentDescription() + "]";
        }
        if (line != null) out.append("  ".repeat(depth)).append(line).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), out, depth + 1);
        }
    }

    /** Draws the activity's window into target/screenshots/name.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
