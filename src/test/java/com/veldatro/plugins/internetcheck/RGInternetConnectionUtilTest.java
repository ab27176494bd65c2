/*
 * Runs the internet monitor against a local HTTP server and reads the statuses it sends to
 * InternetObject's OnInternetConnectionStatusChange. The server counts its requests, so after the
 * monitor stops the test can show that no further check or status follows. Waits are real sleeps
 * because the checks run on their own thread, named RGInternetCheckThread.
 */
package com.veldatro.plugins.internetcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;
import com.veldatro.plugins.UnityMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RGInternetConnectionUtilTest {

    private final AtomicInteger requests = new AtomicInteger();

    private HttpServer startServer() throws Exception {
        // Port 0 lets the system pick a free port, which config reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // Status 204 with length -1 sends headers and no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String config(HttpServer server) {
        return "{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/\",\"interval\":50}";
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 200 times, 50 ms apart (about 10 seconds), then fails if the condition still
        // does not hold.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    private static List<String> statuses() {
        return UnityMessages.sent("InternetObject", "OnInternetConnectionStatusChange");
    }

    @Test
    public void reportsEachChangeOfTheConfiguredServerUntilStopped() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Sets the activity that code reading UnityPlayer.currentActivity, such as
        // Util.isNetworkConnected(), will use.
        UnityPlayer.currentActivity = activity;
        HttpServer server = startServer();
        RGInternetConnectionUtil.initializeInternetMonitoring(activity, config(server), "InternetObject", "");
        assertEquals("true", UnityMessages.last("InternetObject", "OnInternetConnectionStatusChange"));

        RGInternetConnectionUtil.startMonitoringInternetConnection(activity);
        // The second start must not add a loop: exactly one thread of that name runs.
        RGInternetConnectionUtil.startMonitoringInternetConnection(activity);
        await(RGInternetConnectionUtil::isInternetAvailable);
        long loops = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("RGInternetCheckThread")).count();
        assertEquals(1, loops);

        server.stop(0);
        await(() -> !RGInternetConnectionUtil.isInternetAvailable());
        assertEquals("false", statuses().get(statuses().size() - 1));

        // A network change hands the config saved since to the running checks.
        HttpServer newServer = startServer();
        RGInternetConnectionUtil.initializeInternetMonitoring(activity, config(newServer), "InternetObject", "");
        RGInternetConnectionUtil.onNetworkChange(activity);
        await(RGInternetConnectionUtil::isInternetAvailable);

        RGInternetConnectionUtil.stopMonitoringInternetConnection();
        assertFalse(RGInternetConnectionUtil.isInternetMonitoringInProgress());
        // Lets a check already under way finish before the counts are taken.
        Thread.sleep(100);
        int requestsAtStop = requests.get();
        int statusesAtStop = statuses().size();
        Thread.sleep(300);
        assertEquals(requestsAtStop, requests.get());
        assertEquals(statusesAtStop, statuses().size());
        newServer.stop(0);
    }
}
