package com.veldetix.game.qwls;

import static org.junit.Assert.assertNotNull;

import com.veldetix.stubs.Device;
import com.veldetix.stubs.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;

/** Each test runs against the game server stand-in on loopback, serving stubs/game. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    protected GameServer server;

    @Before
    public void startServer() throws IOException {
        server = new GameServer(GameServer.GAME);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the app as a user does and waits until the game is shown. */
    protected static ActivityController<MainActivity> startGame() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 20 && Device.webView(controller.get()) == null; i++) {
            Device.settle();
        }
        assertNotNull("the game is shown", Device.webView(controller.get()));
        return controller;
    }
}
