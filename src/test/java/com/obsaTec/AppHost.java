/*
 * Stands in for the Android system in Robolectric tests. It keeps one ServiceController per
 * service class, creating a service on its first start and sending later starts to that same
 * instance until destroy. listen appends every matching local broadcast to broadcasts as the main
 * looper delivers it. runUntil keeps starting the intents the app queued through startService and
 * idling the main looper until a condition holds, failing after 10 s; await and last search
 * broadcasts from newest to oldest.
 */
package com.obsaTec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays Android's part for the tests: runs the services that the app starts, one instance a class
 * as Android keeps them, and collects the app's local broadcasts.
 */
final class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Raised for every start of any service, so each startCommand gets a new start id.
     */
    private int startId;

    /**
     * Collects every local broadcast with one of these actions.
     */
    AppHost listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AppHost.this.broadcasts.add(intent);
            }
        }, filter);
        return this;
    }

    /**
     * Starts the service that the intent names, creating it on its first start.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        Class<? extends Service> type;
        try {
            // The class comes from the intent's component name, so the intent must be explicit; an
            // unknown class fails the test.
            type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ServiceController<? extends Service> controller = this.services.get(type);
        if (controller == null) {
            // create runs once per class, until destroy removes the controller.
            controller = Robolectric.buildService(type, intent).create();
            this.services.put(type, controller);
        }
        controller.withIntent(intent).startCommand(0, ++this.startId);
        return (T) controller.get();
    }

    /**
     * Destroys the service of this class, as Android does once it has stopped itself; the next
     * start creates a new one.
     */
    void destroy(Class<? extends Service> type) {
        // Precondition: the class was started and has not been destroyed since.
        this.services.remove(type).destroy();
    }

    /**
     * Runs each intent that the app has started, and those they start in turn, until the
     * condition holds; the main looper delivers broadcasts while the services' threads work.
     */
    void runUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Intent started;
            // Drains the whole queue each round, so services that a started service starts in turn
            // also run.
            while ((started = shadowOf(this.app).getNextStartedService()) != null) {
                start(started);
            }
            // Idling runs what was posted to the main looper, which is where the broadcasts reach
            // the receiver.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep lets the services' worker threads move on between rounds.
            Thread.sleep(5);
        }
    }

    /**
     * Waits for a broadcast with the action and returns the latest one.
     */
    Intent await(String action) throws Exception {
        // Any matching broadcast counts, even one from before the call, so tests clear broadcasts
        // first when they need a new one.
        runUntil(() -> last(action) != null);
        return last(action);
    }

    Intent last(String action) {
        for (int i = this.broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(this.broadcasts.get(i).getAction())) {
                return this.broadcasts.get(i);
            }
        }
        return null;
    }
}
