/*
 * Gives Robolectric tests a shared setup for MainService. Each test writes its preferences first.
 * Then start runs ModulePort with scripted pages and builds the service from the intent the
 * application asked to start. The helpers read and drive the broadcasts between the service and
 * apps. The main looper runs only when idle is called, so send and await pump it. await also
 * sleeps between checks so that module answers arriving on other threads are seen. stopAll resets
 * shared static state (timers, the log switch, the default exception handler) so one test does not
 * carry over into the next.
 */
package sme.oelmann.oelmannservice;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import sme.oelmann.oelmannservice.helpers.LogHelper;
import sme.oelmann.oelmannservice.timers.Timers;

/** Starts MainService as the app does, with the stand-in module on its default port. */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleTestBase {
    protected Application app;
    protected SharedPreferences prefs;
    protected ModulePort module;
    protected ServiceController<MainService> service;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Runs the module with these pages, then builds the service that startService asked for, if any. */
    protected void start(long pageDelay, String... pages) throws Exception {
        module = new ModulePort(app.getString(R.string.default_port), pageDelay, pages);
        // getNextStartedService gives the intent queued by startService, and create followed by
        // startCommand with flags 0 and start id 1 brings the service to its running state.
        service = Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @After
    public void stopAll() throws Exception {
        // Calls destroy only while MainService.isRunning is true, so a service that has already
        // stopped is left alone.
        if (service != null && MainService.isRunning) service.destroy();
        if (module != null) module.close();
        Timers.stopTimer(Timers.TIMER_SIGNAL_MONITORING);
        Timers.stopTimer(Timers.TIMER_SUPPRESS_DUPLICATE);
        LogHelper.allow = false;
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** What the service has broadcast to apps so far. */
    protected List<String> toApps() {
        // Only broadcasts whose action is the service-to-apps tag are collected, and each message
        // is read from the extra stored under that same tag.
        String tag = app.getString(R.string.tag_service_to_apps);
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (tag.equals(intent.getAction())) sent.add(intent.getStringExtra(tag));
        }
        return sent;
    }

    /**
     * Counts messages, not occurrences: a message containing part twice still adds one.
     */
    protected int count(String part) {
        int n = 0;
        for (String s : toApps()) if (s.contains(part)) n++;
        return n;
    }

    protected void send(String command) {
        String tag = app.getString(R.string.tag_apps_to_service);
        app.sendBroadcast(new Intent(tag).putExtra(tag, command));
        idle();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void await(String what, Callable<Boolean> condition) throws Exception {
        // 300 rounds with a 50 ms sleep each wait roughly 15 seconds plus check time, then fail
        // with the module log and every message sent so far.
        for (int i = 0; i < 300; i++) {
            idle();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what + "; module log:\n" + module.log() + "\nto apps: " + toApps());
    }
}
