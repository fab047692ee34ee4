package sme.oelmann.oelmannservice;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The start command's host (README): runs the app under Robolectric with the stand-in module on its
 * port, the pages of -Dpages (separated by ";") given to it, and prints what the main screen shows
 * and every broadcast that the service sends to apps. Not a test: surefire runs it only by name.
 */
public class AppHost extends ModuleTestBase {

    @Test
    public void run() throws Exception {
        String pages = System.getProperty("pages", "");
        prefs.edit().putBoolean(app.getString(R.string.kMONITOR), true).commit();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        screen(main.get());

        // as the Active switch does; the host builds the service that startService asked for
        app.startService(new Intent(app, MainService.class));
        start(300, pages.isEmpty() ? new String[0] : pages.split(";"));

        int printed = 0;
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 10);
        while (System.currentTimeMillis() < end) {
            idle();
            List<String> sent = toApps();
            for (; printed < sent.size(); printed++) System.out.println("to apps: " + sent.get(printed));
            Thread.sleep(50);
        }
        main.pause().resume();
        screen(main.get());
    }

    private void screen(Activity a) {
        int[] views = {R.id.tvVersionDate_r, R.id.tvSMEdeviceID_r, R.id.tvState_r, R.id.tvModuleHW_r, R.id.tvModuleFW_r};
        StringBuilder sb = new StringBuilder("main screen:");
        for (int id : views) sb.append(" [").append(((TextView) a.findViewById(id)).getText()).append(']');
        System.out.println(sb);
    }
}
