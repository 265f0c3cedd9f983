/*
 * Runs a scripted session against the started app and prints what each call causes. Preferences
 * from pref.NAME properties are set once after start-up; then each non-blank line of the calls
 * file goes through Bridge, the looper runs for three seconds, and the new answers, the latest new
 * toast and every started activity are printed.
 */
package tv.ifvod.www;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: mvn -q test -Dtest=Launch -Dcalls=FILE [-Dpref.NAME=VALUE ...]. Each line of FILE is
 * an action and a JSON array of its arguments.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws Exception {
        Bridge bridge = new Bridge();
        System.out.println("MainActivity started: " + bridge.webView.getUrl());
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("pref."))
                bridge.webView.getPreferences().set(name.substring(5), System.getProperty(name));
        }
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank())
                continue;
            // Splits at the first run of spaces, so getItem ["k"] gives getItem and ["k"]; a bare
            // action gets an empty array.
            String[] call = line.trim().split("\\s+", 2);
            System.out.println("> " + line.trim());
            // Counts are taken before the call, so only what this line causes is printed.
            int answered = bridge.answers.size(), toasts = ShadowToast.shownToastCount();
            bridge.call(call[0], call.length > 1 ? call[1] : "[]");
            // Background work (payment, the update check) answers within this time
            bridge.await(3000, () -> false);
            if (bridge.answers.size() == answered)
                System.out.println("  no answer");
            for (PluginResult answer : bridge.answers.subList(answered, bridge.answers.size()))
                System.out.println("  " + PluginResult.Status.values()[answer.getStatus()] + " " + answer.getMessage());
            // Only the latest toast is printed, even if the line raised several.
            if (ShadowToast.shownToastCount() > toasts)
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            // Draining the queue prints each started intent once.
            for (Intent started; (started = shadowOf(bridge.activity).getNextStartedActivity()) != null; )
                System.out.println("  started: " + started);
        }
    }
}
