/*
 * Tests Stats against a local HttpServer whose port comes from the stats.route_server property.
 * Each request is recorded as "METHOD URI BODY" in a queue that the tests poll, and every response
 * body is the current routes string. Before each test, reflection resets Stats' static fields to
 * what a new process would hold. Preferences stored under the package name keep the last check
 * time and the stored routes.
 */
package com.evbelix.quakelasermeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    private static final String ROUTE_SERVER = System.getProperty("stats.route_server");
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private String routes = "";
    private HttpServer server;
    private Context ctx;
    private SharedPreferences prefs;

    @Before
    public void startRouteServer() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        newProcess(false);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1",
                Integer.parseInt(ROUTE_SERVER.split(":")[1])), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                // The body is read in full before answering, so a GET is recorded with an empty
                // body and a trailing space, for example "GET /routes.txt ".
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                        + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] body = routes.getBytes(StandardCharsets.UTF_8);
            // A length of 0, used for an empty routes string, selects chunked encoding, which
            // closing the output stream then ends.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopRouteServer() {
        // Stopping with no delay frees the port for the next test's server.
        server.stop(0);
    }

    @Test
    public void eachStartPostsThePackageName() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("GET /routes.txt ", next());
        assertEquals("POST /u/stats.php code=com.evbelix.quakelasermeter", next());
        // In the second simulated process there is no new routes fetch, and the posted code
        // carries a "+1" suffix.
        newProcess(false);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("POST /u/stats.php code=com.evbelix.quakelasermeter+1", next());
    }

    @Test
    public void routesAreFetchedAgainAfterSevenDays() throws Exception {
        // A last check eight days old is past the seven-day limit, so reEx fetches routes again.
        prefs.edit().putLong("stats_last_check", System.currentTimeMillis() - 8 * DAY).commit();
        Stats.reEx(ctx, "code", "stats");
        assertEquals("GET /routes.txt ", next());
    }

    @Test
    public void onlyValidRoutesAreStored() throws Exception {
        // Of the four lines, only the two with a valid IPv4 address are kept: "not-an-ip" fails,
        // and 256 is out of octet range.
        routes = "127.0.0.1 3\nnot-an-ip 5\n127.0.0.256 1\n127.0.0.2 1\n";
        Stats.reEx(ctx, "code", "stats");
        assertEquals("GET /routes.txt ", next());
        // The routes are saved on another thread, so this polls every 100 ms, for at most 10 s,
        // until the check time has been written.
        for (int wait = 0; prefs.getLong("stats_last_check", 0) == 0 && wait < 100; wait++) {
            Thread.sleep(100);
        }
        assertEquals(2, prefs.getInt("stats_routes_amount", 0));
        assertEquals("127.0.0.1 3", prefs.getString("stats_available_routes_0", null));
        assertEquals("127.0.0.2 1", prefs.getString("stats_available_routes_1", null));
        // No further request arrives within a second of the routes fetch.
        assertNull(requests.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void aRouteIsPickedByWeightOrTheRouteServerWhenNoneIsStored() throws Exception {
        // With the route check marked completed and no routes stored, getRoutingIp falls back to
        // the route server string without fetching.
        newProcess(true);
        assertEquals(ROUTE_SERVER, Stats.getRoutingIp(ctx));
        prefs.edit().putInt("stats_routes_amount", 3).putString("stats_available_routes_0", "127.0.0.1 0")
                .putString("stats_available_routes_1", "127.0.0.2 4")
                .putString("stats_available_routes_2", "127.0.0.3 0").commit();
        newProcess(true);
        assertEquals("127.0.0.2", Stats.getRoutingIp(ctx));
    }

    private String next() throws InterruptedException {
        // Returns null if no request arrives within 10 seconds, which makes the assertEquals fail
        // instead of the test hanging.
        return requests.poll(10, TimeUnit.SECONDS);
    }

    /** Stats keeps its singleton and chosen route in static fields, which a new process starts without. */
    private static void newProcess(boolean routeCheckCompleted) throws Exception {
        set("statistic", null);
        set("CURRENT_ROUTE", "0.0.0.0");
        set("routeCheckCompleted", routeCheckCompleted);
    }

    private static void set(String name, Object value) throws Exception {
        Field field = Stats.class.getDeclaredField(name);
        // setAccessible reaches private fields, and passing null as the target works because every
        // field set here is static.
        field.setAccessible(true);
        field.set(null, value);
    }
}
