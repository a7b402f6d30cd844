/*
 * Drives AudioCacheService end to end under Robolectric, with Host standing in for the device. A
 * test starts services through Host.start, which feeds each intent to one controller per class.
 * Host.run then repeatedly advances the main looper, starts any service that the running services
 * asked for and checks the IntentService workers. It returns once no intent is waiting, no worker
 * is busy and the looper is idle. The recorder collects every AudioCache broadcast, and stopAll
 * destroys the services and unregisters the recorder.
 */
package com.garmetro.orgentunggal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 *  The start: runs AudioCacheService under Robolectric, downloads each URL of the system property
 *  "urls", saves the cache to example.cache, and prints each AudioCache broadcast and each item's
 *  final status and path.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample
{
    /**
     *  The part of a device that Robolectric lacks: it delivers each intent that a service starts
     *  to an instance of the service that the intent names, one instance a class, runs the main
     *  looper and waits for the workers' threads. It records each AudioCache broadcast.
     */
    static class Host
    {
        /**
         *  The AudioCache broadcasts, in the order they arrived.
         */
        final List<Intent> broadcasts = new ArrayList<>();
        private final Application application = RuntimeEnvironment.getApplication();
        /**
         * Keyed by class name, so every intent for a class reaches the same instance.
         */
        private final Map<String,ServiceController<? extends Service>> services = new HashMap<>();
        /**
         *  The last start id given to each worker that has not yet stopped itself with it.
         */
        private final Map<ServiceController<? extends Service>,Integer> working = new HashMap<>();
        /**
         * One counter shared by all services, so each start id is unique and only ever grows.
         */
        private int startId;
        private final BroadcastReceiver recorder;

        Host(final boolean print)
        {
            // Each FileDeleteTask runs as it is executed, so that nothing is left on a thread the
            // host does not wait for.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            IntentFilter filter = new IntentFilter();
            // The recorder catches only AudioCache broadcasts, not the loader's, saver's or
            // downloader's own.
            for (String action : new String[] {
                    "com.garmetro.orgentunggal.AudioCache.broadcast.ALREADY_IN_CACHE",
                    "com.garmetro.orgentunggal.AudioCache.broadcast.CANCELLED",
                    "com.garmetro.orgentunggal.AudioCache.broadcast.DELETED",
                    "com.garmetro.orgentunggal.AudioCache.broadcast.DOWNLOADED",
                    "com.garmetro.orgentunggal.AudioCache.broadcast.DOWNLOADING",
                    "com.garmetro.orgentunggal.AudioCache.broadcast.ERROR",
                    "com.garmetro.orgentunggal.AudioCache.broadcast.LOADED",
                    "com.garmetro.orgentunggal.AudioCache.broadcast.SAVED",
                    "com.garmetro.orgentunggal.AudioCache.broadcast.STATUS_CHANGE" })
                filter.addAction(action);
            // Every sender in these services adds CATEGORY_DEFAULT, so the filter must list it
            // too.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            recorder = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    broadcasts.add(intent);
                    if (print)
                        System.out.println(intent.getAction() + " " + intent.getExtras());
                }
            };
            LocalBroadcastManager.getInstance(application).registerReceiver(recorder, filter);
        }
        /**
         *  Delivers a start intent to the service that it names, created when it has no instance.
         */
        @SuppressWarnings("unchecked")
        <T extends Service> T start(Intent intent) throws ClassNotFoundException
        {
            // Relies on an explicit component, as setClass gives. An intent without one would fail
            // here.
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null)
            {
                controller = Robolectric.buildService((Class<? extends Service>)Class.forName(name)).create();
                services.put(name, controller);
            }
            // IntentService queues the intent for its worker thread, so the work is still pending
            // when this returns.
            controller.withIntent(intent).startCommand(0, ++startId);
            if (controller.get() instanceof IntentService)
                working.put(controller, startId);
            return (T)controller.get();
        }
        /**
         *  Stops a service, as stopService does.
         */
        void stop(Class<? extends Service> type)
        {
            // Removing the controller first means a later start builds a fresh instance.
            ServiceController<? extends Service> controller = services.remove(type.getName());
            if (controller != null)
                controller.destroy();
        }
        /**
         *  Stops every service and the recording of broadcasts, since LocalBroadcastManager
         *  outlives each test.
         */
        void stopAll()
        {
            for (ServiceController<? extends Service> controller : services.values())
                controller.destroy();
            services.clear();
            LocalBroadcastManager.getInstance(application).unregisterReceiver(recorder);
        }
        /**
         *  Runs until nothing is left to do.
         *  @return Returns false when the time limit passed first.
         */
        boolean run(Duration limit) throws Exception
        {
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            for (long waited = 0; waited < limit.toMillis(); waited += 10)
            {
                // The clock moves on as the threads' time passes.
                looper.idleFor(Duration.ofMillis(10));
                // Picks up an intent that a running service passed to startService, such as a
                // download the cache service hands on, and delivers it.
                Intent next = shadowOf(application).getNextStartedService();
                if (next != null)
                    start(next);
                else if (!isWorking() && looper.isIdle())
                    return true;
                else
                    Thread.sleep(10);
            }
            return false;
        }
        /**
         *  Destroys the workers that stopped themselves after their last intent, as a device does.
         *  @return Returns true while a worker is still at work.
         */
        private boolean isWorking()
        {
            boolean isWorking = false;
            for (ServiceController<? extends Service> controller : new ArrayList<>(working.keySet()))
            {
                // IntentService calls stopSelf with each intent's id once that intent is handled.
                // A worker is idle only when the id matches the last one given. For example, given
                // ids 3 and 5, a stop with 3 still leaves it working.
                if (shadowOf(controller.get()).getStopSelfId() != working.get(controller))
                    isWorking = true;
                else
                {
                    working.remove(controller);
                    // The two-argument remove destroys the controller only if it is still the one
                    // registered for its class, so a service already stopped is not destroyed
                    // twice.
                    if (services.remove(controller.get().getClass().getName(), controller))
                        controller.destroy();
                }
            }
            return isWorking;
        }
    }

    @Test
    public void run() throws Exception
    {
        Application application = RuntimeEnvironment.getApplication();
        Host host = new Host(true);
        AudioCacheService service = host.start(new Intent("com.garmetro.orgentunggal.AudioCache.action.START")
                .setClass(application, AudioCacheService.class));
        // With no "urls" property, split returns one empty string, so one DOWNLOAD with an empty
        // FROM_URI is still sent.
        String[] urls = System.getProperty("urls", "").split(",");
        for (String url : urls)
            host.start(new Intent("com.garmetro.orgentunggal.AudioCache.action.DOWNLOAD")
                    .setClass(application, AudioCacheService.class)
                    .putExtra("com.garmetro.orgentunggal.extra.FROM_URI", url));
        // The result is ignored, so a run that hits the limit still goes on to save and print.
        host.run(Duration.ofMinutes(5));
        host.start(new Intent("com.garmetro.orgentunggal.AudioCache.action.SAVE_CACHE")
                .setClass(application, AudioCacheService.class)
                .putExtra("com.garmetro.orgentunggal.extra.FILENAME", "example.cache"));
        host.run(Duration.ofMinutes(1));
        for (String url : urls)
        {
            // Uses the instance the first start returned, the same one every later
            // AudioCacheService intent reached.
            CacheItem item = service.getItem(url);
            System.out.println(url + ": " + item.getStatus() + " " + item.getPath());
        }
        host.stopAll();
    }
}
