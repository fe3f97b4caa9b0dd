/*
 * Base for Robolectric tests that need the server: it starts a new StubServer before each test and
 * stops it after. waitUntil runs the main looper while polling a condition, with a five-second
 * limit. requests returns the forms the server logged for one endpoint. held detects a server
 * thread blocked in a method named answer, for tests that lock server.backend() to hold replies
 * back.
 */
package com.valdaZa.goblockkingdomCAR;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.StubServer;

/**
 * Runs each test against a fresh stand-in server on the port of AppSettings.serverUrl.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // Starts a fresh server per test, so logged requests and stored data never carry over
        // between tests.
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds or five seconds pass; returns the condition. */
    public static boolean waitUntil(BooleanSupplier condition) {
        // The loop checks, idles the main looper, then sleeps 20 ms. A condition still false after
        // five seconds ends the loop rather than failing the test.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // A last idle and recheck, so a condition met by work on the final pass still counts.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** The forms the server got for one endpoint, oldest first. */
    protected List<Map<String, String>> requests(String tag) {
        List<Map<String, String>> forms = new ArrayList<>();
        // Server threads append to this log, so it is read under its own lock and copied into a
        // new list.
        synchronized (server.backend().requests) {
            for (Map.Entry<String, Map<String, String>> request : server.backend().requests) {
                if (request.getKey().equals(tag)) {
                    forms.add(request.getValue());
                }
            }
        }
        return forms;
    }

    /** While the test holds server.backend(): waits until a request waits for it there, its form read. */
    protected static boolean held() {
        // Scans every live thread for one that is BLOCKED with a method named answer on top of its
        // stack. That is a request waiting for the monitor the test holds. It gives up after
        // waitUntil's five seconds.
        return waitUntil(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getState() == Thread.State.BLOCKED
                && t.getValue().length > 0 && t.getValue()[0].getMethodName().equals("answer")));
    }
}
