/*
 * Tests the recommended-apps row against a local HttpServer started before each test: the list
 * request, the four icon downloads and the store page a tapped icon opens, what HttpGet answers
 * for a line, a status or a failed connection, and a list shorter than four apps. The icon base
 * URL reaches the app through the sentouin.iconBase system property or the MainActivity.iconBase
 * field, and stopServer puts the property back.
 */
package com.evtetec.sentouin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecommendedAppsTest {

    /**
     * The property's value before the test, put back in stopServer.
     */
    private final String closedBase = System.getProperty("sentouin.iconBase");
    private HttpServer server;
    private String base;

    /** A local icon server: icon.php lists four apps, every icon is a PNG, /first and /statusCode answer two lines. */
    @Before
    public void startServer() throws IOException {
        byte[] png = Files.readAllBytes(Path.of("stubs/iconserver/red.png"));
        // Port 0 lets the system pick a free port; base is built from the one bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The list joins name-package pairs with "--"; every path under /app_icon/icon/ gets
            // the same PNG; any other path gets 404.
            byte[] body = path.equals("/app_icon/icon.php") ? "a-com.x.a--b-com.x.b--c-com.x.c--d-com.x.d".getBytes()
                    : path.startsWith("/app_icon/icon/") ? png
                    : path.equals("/first") || path.equals("/statusCode") ? "first\nsecond".getBytes() : null;
            // A length of -1 tells HttpServer the 404 has no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.setProperty("sentouin.iconBase", closedBase);
    }

    @Test
    public void homeLoadsTheFourIconsAndATapOpensItsStorePage() throws Exception {
        // Set before the activity is built, so it fetches from this server.
        System.setProperty("sentouin.iconBase", base + "app_icon/");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(Idle.until(() -> Arrays.stream(home.icon).allMatch(icon -> icon.getDrawable() != null)));
        // The third slot holds com.x.c, third in the list, so its store page opens.
        home.findViewById(R.id.icon3).performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.x.c", store.getDataString());
    }

    @Test
    public void httpGetAnswersTheFirstLineOrTheStatusOrNull() throws Exception {
        // doInBackground is called directly on the test thread, without running the task.
        HttpGet get = new HttpGet(null);
        assertEquals("first", get.doInBackground(new URL(base + "first")));
        // Same two-line body, yet the statusCode path answers the status as text; the 404 path
        // answers its status too.
        assertEquals("200", get.doInBackground(new URL(base + "statusCode")));
        assertEquals("404", get.doInBackground(new URL(base + "missing")));

        int closedPort;
        // Binding and closing a socket yields a port nothing listens on, so the connection fails
        // and the answer is null.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertNull(get.doInBackground(new URL("http://127.0.0.1:" + closedPort + "/")));
    }

    @Test
    public void fewerThanFourAppsLoadTheOnesGiven() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.iconBase = base + "app_icon/";

        // Two pairs fill the first two slots and leave the other two null, and only those two
        // icons load.
        home.postExecute("a-com.x.a--b-com.x.b");
        assertArrayEquals(new String[]{"com.x.a", "com.x.b", null, null}, home.icon_url);
        assertTrue(Idle.until(() -> home.icon[0].getDrawable() != null && home.icon[1].getDrawable() != null));
        assertNull(home.icon[2].getDrawable());
    }
}
