/*
 * Replays a file of JSON lines against an AppHarness and prints what the app does as tagged text
 * lines. A line with a host key becomes one step on the simulated device; any other line is a
 * plugin call, and its result is printed as soon as it is returned, while a later answer is
 * printed when it arrives. Plugin events reach output through the listener handed to the harness.
 * After each non-blank line, report drains started activities and prints the notification when it
 * changed, keeping lastNotification between lines. A closing run of device turns lets background
 * work report before the last report.
 */
package com.daltabex.app;

import android.app.Notification;
import android.content.Intent;
import com.getcapacitor.JSObject;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app under Robolectric as the web app and the device would, from a file of
 * calls, one JSON object a line. Run it with {@code mvn -q test -Dtest=AppHost -Dcalls=FILE
 * [-Dshots=DIR]}; its name keeps it out of a plain {@code mvn test}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceWorkerController.class, ShadowMemoryMappedFileDataSource.class, ShadowParsedSigningInfo.class,
    ShadowCredentialManager.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    // Text and action titles of the notification last printed. It starts empty, so a report with
    // no notification prints nothing until one has appeared, because no notification also yields
    // empty text.
    private String lastNotification = "";

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        // With no calls file there is nothing to replay, so the run fails at once.
        if (calls == null) throw new IllegalArgumentException("give -Dcalls=FILE");
        // Screenshots go to target/shots unless -Dshots names another directory.
        File shots = new File(System.getProperty("shots", "target/shots"));
        // Events the harness passes to this listener are printed as they come, so they sit between
        // the RESULT lines in the order the app produced them.
        AppHarness harness = new AppHarness((plugin, event, data) -> {
            System.out.println("EVENT " + plugin + " " + event + " " + data);
            return Unit.INSTANCE;
        });
        // All lines are read up front, and blank ones are skipped, so the file may be spaced out.
        for (String line : Files.readAllLines(Path.of(calls))) {
            if (line.isBlank()) continue;
            JSObject o = new JSObject(line);
            if (o.has("host")) {
                host(harness, o, shots);
            } else {
                // The data object is rebuilt from its JSON text so the call gets a JSObject. A
                // line without data sends an empty object.
                JSObject data = o.has("data") ? new JSObject(o.getJSONObject("data").toString()) : new JSObject();
                String name = o.getString("plugin") + "." + o.getString("method");
                // The callback prints a later answer under the same plugin.method name. A null
                // immediate result prints nothing here and leaves the answer to that callback.
                JSObject result = harness.call(o.getString("plugin"), o.getString("method"), data, late -> {
                    System.out.println("RESULT " + name + " " + late);
                    return Unit.INSTANCE;
                });
                if (result != null) System.out.println("RESULT " + name + " " + result);
            }
            // Reporting after each line ties the ACTIVITY and NOTIFICATION lines to the call that
            // caused them.
            report(harness);
        }
        // Work the app still runs in the background (a resumed install) reports before the end.
        for (int i = 0; i < 100; i++) {
            // 100 rounds with a 10 ms sleep each give at least a second of real time, and each
            // round lets the harness run queued device work.
            harness.runDevice();
            Thread.sleep(10);
        }
        report(harness);
    }

    // Maps a host line's name to one device step or to static fields of ShadowCredentialManager,
    // which stay set for the rest of the file. An unknown name stops the run instead of being
    // skipped.
    private void host(AppHarness harness, JSObject o, File shots) throws Exception {
        switch (o.getString("host")) {
            case "grantOverlayPermission": harness.setOverlayPermission(true); break;
            case "denyOverlayPermission": harness.setOverlayPermission(false); break;
            case "grantNotifications": harness.grantNotifications(); break;
            case "pauseResume": harness.pauseResume(); break;
            case "allowInstalls": harness.allowInstalls(); break;
            case "updateSite": UpdateSiteServer.start(new File(o.getString("dir"))); break;
            case "wait": harness.passTime(o.getLong("ms")); break;
            case "click": harness.click(o.getString("description")); break;
            case "drag":
                // holdMs falls back to 0 when the line omits it, while dx and dy must be present.
                harness.drag(o.getString("description"), (float) o.getDouble("dx"), (float) o.getDouble("dy"), o.optLong("holdMs", 0));
                break;
            case "gravity": harness.gravity((float) o.getDouble("x"), (float) o.getDouble("y"), (float) o.getDouble("z")); break;
            case "notificationAction": harness.notificationAction(o.getString("title")); break;
            case "googleAccount":
                ShadowCredentialManager.account = o.getString("email");
                // onDevice falls back to true when the line leaves it out.
                ShadowCredentialManager.onDevice = o.optBoolean("onDevice", true);
                break;
            case "signInCancels": ShadowCredentialManager.cancels = true; break;
            case "shot":
                // Prints one SHOT line for each file the harness returns for this name.
                for (File f : harness.shot(shots, o.getString("name"))) System.out.println("SHOT " + f);
                break;
            default: throw new IllegalArgumentException("unknown host line " + o);
        }
    }

    // Prints each started activity not yet reported, then a NOTIFICATION line only if the text
    // differs from the one last printed.
    private void report(AppHarness harness) {
        Intent started;
        while ((started = harness.nextStartedActivity()) != null) {
            System.out.println("ACTIVITY " + started.getAction() + " " + started.getData());
        }
        Notification n = harness.notification();
        String text = "";
        if (n != null) {
            List<String> actions = new ArrayList<>();
            if (n.actions != null) for (Notification.Action a : n.actions) actions.add(String.valueOf(a.title));
            // The compared text is the content text followed by the list of action titles, so a
            // change in either prints a new line. For example, "Reading over other apps" with
            // actions Pause and Stop gives "Reading over other apps [Pause, Stop]".
            text = n.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + actions;
        }
        if (!text.equals(lastNotification)) {
            // A notification with null content text and no actions gives "null []". That differs
            // from the empty text, so it still prints.
            System.out.println(n == null ? "NOTIFICATION none" : "NOTIFICATION " + text);
            lastNotification = text;
        }
    }
}
