package com.zenmero.bluebubble;

import org.junit.Test;

import standin.BackendServer;

/**
 * The start (README): the server stand-in on this machine, then MainActivity under Robolectric, the app's host, on a device
 * that grants what a user grants and stands in Auckland. Prints what the screen shows; asserts nothing.
 * Not one of the tests: run it with mvn test -Dtest=StartApp.
 */
public class StartApp extends AppTest {

    @Override
    public void startServer() {
        server = BackendServer.start(Integer.getInteger("bluebubble.port", 8089));
        System.setProperty("bluebubble.server", server.baseUrl());
        Host.trackBackgroundWork();
        Host.DeviceGeocoder.place("1", "Queen Street", "Auckland Central", "Auckland", -36.8437, 174.7672);
        Host.device(-36.8437, 174.7672);
    }

    @Test
    public void start() {
        MainActivity activity = Host.launch().get();
        System.out.println("=== Blue Bubble: the screen ===");
        System.out.print(Host.texts(activity.getWindow().getDecorView()));
    }
}
