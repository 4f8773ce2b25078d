/*
 * Starts stubs/server.py with python3 from the working directory as a child process. It reads the
 * first line the process prints as baseUrl and shares login, polling and restart helpers among the
 * online tests. Launching with port "0" leaves the choice of port to the script. restart reads the
 * port back from baseUrl and starts the script on it again, so the app's stored host still
 * matches. The script's stderr goes to the test's own stderr.
 */
package com.zalrarex.intellitickets;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Runs the stand-in ticketing server of stubs/ for one test, with the app's cookies forgotten. */
class StandInServer {

    private Process process;
    /**
     * Everything after the last ':' is taken as the port; a baseUrl ending in ":8123" gives
     * "8123".
     */
    String baseUrl;

    static StandInServer start() throws Exception {
        StandInServer server = new StandInServer();
        server.launch("0");
        // This runs after launch, so a launch failure throws before any state changes.
        Services.getInstance().setHttpToken(null);
        Services.getInstance().setHttpSession("");
        return server;
    }

    /** Connects the app as a user does: host, username and password kept, then logged in. */
    void login(Context context) {
        Services services = Services.getInstance();
        services.setHost(context, baseUrl);
        // The username and password are kept as a user would set them, before the login call.
        services.updateUsernameAndPassword(context, "taquilla", "entrada2026");
        assertTrue(services.login(context, "taquilla", "entrada2026").ok);
    }

    /** Waits up to 10 s for the app's requests in the background, running the main looper. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The loop runs at most 500 rounds of 20 ms, about 10 s. Each round runs the main looper,
        // so results posted there, such as the scanner's handleResult, get processed.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The test fails if the condition is still false when the limit is reached.
        assertTrue(condition.getAsBoolean());
    }

    private void launch(String port) throws Exception {
        process = new ProcessBuilder("python3", "stubs/server.py", "--port", port)
                .directory(new File(System.getProperty("user.dir")))
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
        // readLine blocks until the script prints its first line. It gives null if the process
        // ends without output.
        baseUrl = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (baseUrl == null) {
            throw new IllegalStateException("the stand-in server did not start");
        }
    }

    /** Starts it again on the same port, with its state as loaded at start. */
    void restart() throws Exception {
        stop();
        launch(baseUrl.substring(baseUrl.lastIndexOf(':') + 1));
    }

    void stop() throws Exception {
        process.destroy();
        // The wait is at most 10 s for the process to exit.
        process.waitFor(10, TimeUnit.SECONDS);
    }
}
