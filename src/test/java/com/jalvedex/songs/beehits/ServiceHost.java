/*
 * Stands in for Android under Robolectric: listen registers a local receiver that appends matching
 * intents to a list, and runUntil starts every service the app requested and runs the main looper,
 * which delivers those broadcasts, until a condition holds. await joins the two. Call listen
 * before triggering the work, or earlier broadcasts are lost.
 */
package com.jalvedex.songs.beehits;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: starts each service that the app asks for and runs the
 * main looper, which delivers local broadcasts, until a condition holds.
 */
final class ServiceHost {
    private ServiceHost() {
    }

    /**
     * Collects the local broadcasts of these actions.
     */
    static List<Intent> listen(String... actions) {
        // Copy-on-write lets tests iterate the list while the receiver appends to it.
        final List<Intent> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Intents without categories still match; this also accepts ones carrying DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        received.add(intent);
                    }
                }, filter);
        return (received);
    }

    /**
     * Returns the first arrival when an action repeats, or null if none.
     */
    static Intent find(List<Intent> received, String action) {
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                return (intent);
            }
        }
        return (null);
    }

    static Intent await(final List<Intent> received, final String action) throws Exception {
        runUntil(() -> find(received, action) != null);
        return (find(received, action));
    }

    static void runUntil(BooleanSupplier condition) throws Exception {
        // The condition is tested before the deadline, so one already true returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Intent intent;
            // Drains the whole queue, since a service's onStartCommand may start further services.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication())
                    .getNextStartedService()) != null) {
                Class<? extends Service> service = Class.forName(
                        intent.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            }
            // Idling runs queued tasks, including pending local broadcasts, so receivers fire
            // here.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
