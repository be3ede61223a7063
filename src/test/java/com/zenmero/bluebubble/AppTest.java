package com.zenmero.bluebubble;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BackendServer;

/** Each test gets a fresh server stand-in on this machine, with the app pointed at it, and a device in Auckland. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected BackendServer server;

    @Before
    public void startServer() {
        server = BackendServer.start(0);
        System.setProperty("bluebubble.server", server.baseUrl());
        Host.trackBackgroundWork();
        Host.device(-36.8485, 174.7633);
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("bluebubble.server");
    }
}
