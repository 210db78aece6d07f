/*
 * Runs the app's services the way the platform would. The constructor records matching local
 * broadcasts into heard; send and start run a service; settle then drains the main looper and
 * starts whatever service was queued. start ends in settle and settle calls start, so the two
 * recurse until no started service is left. The startId counter is shared by send and start, so
 * every delivered intent gets a new id.
 */
package com.valrelio.roro;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android, the app's host, under Robolectric for the example and the tests: it runs every
 * service that the app starts the way Android does, and keeps the local broadcasts it hears.
 */
public class Host {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver matched, in arrival order; heard(String) filters this list.
     */
    final List<Intent> heard = new ArrayList<>();
    /**
     * The last start id handed out; it is pre-incremented, so the first intent gets 1.
     */
    private int startId;

    static final String CACHE = "com.valrelio.roro.AudioCache.";
    static final String PLAYLISTS = Audioplayer_1604437484_ecaf12cd78_PlaylistManager.getActionPrefix();

    /**
     * Listens to every local broadcast of the audio cache and the playlist manager.
     */
    Host() {
        // An AsyncTask's background work runs on the thread that executes it; its result still
        // comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        IntentFilter filter = new IntentFilter();
        // Only actions under the AudioCache prefix are matched, e.g.
        // "com.valrelio.roro.AudioCache.broadcast.SAVED"; replies under other prefixes, such as
        // "com.valrelio.roro.AudioCacheLoader.broadcast.LOADED", are not kept.
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "ERROR", "DELETED", "SAVED", "LOADED", "CANCELLED"})
            filter.addAction(CACHE + "broadcast." + name);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PLAYLISTS + "broadcast." + name);
        // An IntentFilter matches only if every category of the intent is in the filter, and the
        // broadcasts built in these sources add CATEGORY_DEFAULT, so without this line none of
        // them would match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    /**
     * Creates the service, as the first start or bind does.
     */
    <T extends Service> T create(Class<T> type) {
        return Robolectric.setupService(type);
    }

    /**
     * Hands the intent to the service's onStartCommand, then settles.
     */
    void send(Service service, Intent intent) {
        // Unlike start, this calls onStartCommand on the existing instance, so state kept in the
        // service carries over between sends.
        service.onStartCommand(intent, 0, ++startId);
        settle();
    }

    /**
     * Starts the intent's service as Android does: a new instance is created and gets the intent;
     * an IntentService's worker runs it to its end, and the service is destroyed. Then settles.
     */
    void start(Intent intent) throws ClassNotFoundException {
        // The intent must name its component explicitly, and that class must be a Service on the
        // classpath, or this throws.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, ++startId);
        // A service that is not an IntentService is left created here and is never destroyed.
        if (controller.get() instanceof IntentService) {
            // Idling the worker's looper runs onHandleIntent for the queued intent; idling the
            // main looper then delivers the broadcasts it posted. Destroying only afterwards
            // matters because these services set their cancelled flag in onDestroy, which would
            // turn their result into CANCELLED.
            shadowOf(worker((IntentService) controller.get())).idle();
            shadowOf(Looper.getMainLooper()).idle();
            controller.destroy();
        }
        settle();
    }

    /**
     * The broadcasts heard with this action, in the order they came.
     */
    List<Intent> heard(String action) {
        List<Intent> found = new ArrayList<>();
        // Exact, case-sensitive comparison; an action never heard gives an empty list.
        for (Intent intent : heard)
            if (intent.getAction().equals(action))
                found.add(intent);
        return found;
    }

    /**
     * The thread on which an IntentService handles its intents.
     */
    static Looper worker(IntentService service) {
        // Reads IntentService's private field by reflection, so this depends on that field's name
        // in the framework Robolectric runs.
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    /**
     * Delivers what waits on the main looper and runs each service the app has started, until
     * nothing is left.
     */
    void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService consumes the intent it returns, so each started intent is run only
        // once.
        Intent next = shadowOf(app).getNextStartedService();
        if (next != null) {
            try {
                start(next);
            } catch (ClassNotFoundException e) {
                // A started class that cannot be found stops the run with an unchecked exception,
                // since settle declares none.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The span count that a ColumnGridLayoutManager (3 by default) gives a RecyclerView filling an
     * activity on a screen with these qualifiers.
     */
    static int spanCountOn(String qualifiers) {
        // Qualifiers apply to activities built after this call, so it must come first.
        RuntimeEnvironment.setQualifiers(qualifiers);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recycler.setLayoutManager(manager);
        activity.setContentView(recycler);
        // Lets the layout pass run, so getSpanCount reflects whatever the manager set while laying
        // out the RecyclerView.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }
}
