package com.zalrarex.intellitickets;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** Runs the stand-in ticketing server of stubs/ for one test. */
class StandInServer {

    private Process process;
    String baseUrl;

    static StandInServer start() throws Exception {
        StandInServer server = new StandInServer();
        server.launch("0");
        return server;
    }

    private void launch(String port) throws Exception {
        process = new ProcessBuilder("python3", "stubs/server.py", "--port", port)
                .directory(new File(System.getProperty("user.dir")))
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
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
        process.waitFor(10, TimeUnit.SECONDS);
    }
}
