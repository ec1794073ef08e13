/*
 * Helpers shared by the Robolectric tests. The main looper runs only when a test drives it, so
 * these methods push its clock and also sleep in real time, which lets network and image threads
 * finish.
 */
package com.dalvavan.tv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import channelserver.ChannelServer;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the stub channel server and the app as Android's launcher does, and waits for the app's threads. */
final class AppRun {
    /**
     * Static, so one server on an OS-chosen port serves every test in the JVM.
     */
    static ChannelServer server;

    static ChannelServer server() throws IOException {
        if (server == null)
            server = new ChannelServer(0, ChannelServer.DATA);
        // Set on each call, so a test that pointed the property elsewhere is undone by the next
        // server() call.
        System.setProperty("tvchannels.server", server.address());
        return server;
    }

    static Context launcherContext() {
        return RuntimeEnvironment.getApplication();
    }

    static Intent launcher() {
        Context context = launcherContext();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    static ActivityController<MainActivity> controller() {
        return Robolectric.buildActivity(MainActivity.class, launcher());
    }

    static MainActivity start() throws IOException {
        server();
        // setup() takes the activity through create, start, resume and visible.
        return controller().setup().get();
    }

    /** The fragment of tab index, as the pager's adapter tags it. */
    static MainActivity.DummySectionFragment page(MainActivity activity, int index) {
        // Gives null if the pager has not added a page at that index yet.
        return (MainActivity.DummySectionFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Up to 200 rounds: each advances looper time 50 ms, checks done, then sleeps 50 ms of real
     * time, for about 10 s in all before fail().
     */
    static void waitFor(String what, BooleanSupplier done) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean())
                return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }
}
