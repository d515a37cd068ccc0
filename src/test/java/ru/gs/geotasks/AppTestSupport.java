/*
 * Shared harness for the Robolectric tests. It lazily starts one REST server, one daemon server
 * and one XMPP chat server per JVM, wires them to each other, and writes their address into the
 * app's changed-server preferences. Helpers create accounts and tokens on the server and drive
 * StartActivity through sign-in. waitFor polls the main looper until an intent or a screen text
 * appears. clearApp undoes a test in a fixed order: pause resumed screens, stop Rx threads, wait
 * for app threads, clear data, then drop LocalBroadcastManager's singleton.
 */
package ru.gs.geotasks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.os.Bundle;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;

import rx.schedulers.Schedulers;

import ru.gs.geotasks.rest.receive.JAuthTokenData;
import ru.gs.stubs.chat.ChatServer;
import ru.gs.stubs.daemon.DaemonServer;
import ru.gs.stubs.rest.RestServer;
import ru.gs.stubs.rest.Store;

/**
 * The app's servers for the tests: the REST replacement and the daemon replacement on this machine, started once
 * (the app's Retrofit 1 endpoint is fixed when its class loads), and the app's own server settings pointed at them.
 */
public final class AppTestSupport {

    /**
     * Static for the whole JVM, so the servers outlive every test and every application, and
     * accounts from earlier tests stay on them; the tests keep apart by using distinct emails.
     */
    private static RestServer rest;
    private static DaemonServer daemon;
    private static ChatServer chat;

    private AppTestSupport() {
    }

    /**
     * Synchronized so two callers cannot start the servers twice; the daemon starts first because
     * the REST server is told its host and port.
     */
    public static synchronized RestServer rest() throws IOException {
        if (rest == null) {
            daemon = DaemonServer.start();
            rest = new RestServer().start();
            rest.trustCertificate();
            rest.setDaemon(daemon.getHost(), daemon.getPort());
            // startChat reads rest.store, so it must run after rest is assigned.
            startChat();
        }
        return rest;
    }

    public static DaemonServer daemon() throws IOException {
        // Called only for its side effect of starting all three servers.
        rest();
        return daemon;
    }

    /** Points the app at the replacements, as ChangeServerActivity stores an address. */
    public static RestServer pointAppAtServers() throws IOException {
        // The lifecycle watcher is registered here because the sign-in paths shown pass through
        // this method before any screen is resumed.
        watchResumedActivities();
        RestServer server = rest();
        // commit() writes synchronously, unlike apply(), so server calls made right after already
        // see the new address.
        MyApp.getServerConfigPrefs().edit()
                .putString(BaseServerFactory.CHANGED_SERVER_URL_KEY, "https://" + server.getHost())
                .putString(BaseServerFactory.CHANGED_SERVER_PORT_KEY, String.valueOf(server.getPort()))
                .commit();
        return server;
    }

    /** A new account on the server, signed in: its token data as a sign-in screen hands it to StartActivity. */
    public static JAuthTokenData newAccount(String email) throws IOException {
        RestServer server = pointAppAtServers();
        // The fixed display name is the text the screen tests wait for in the users list.
        long userId = server.createAccount(email, "secret", "Test User");
        Store.Token token = server.issueToken(userId);
        return new JAuthTokenData(token.token, token.refreshToken, token.ttl);
    }

    /** The server's default monitoring mode in the user's circle, which the tracker's sender settings come from. */
    public static void seedDefaultMode(RestServer rest, long userId, long modeId) {
        // Built by concatenation: circleOf(userId) supplies the circle id and modeId the row id,
        // with default set true.
        rest.seed("monitoringModes", "{\"circleId\": " + rest.circleOf(userId) + ", \"id\": " + modeId + ", \"title\": \"Normal\","
                + " \"description\": \"d\", \"provider\": {\"type\": \"fused_api\", \"mode\": \"balanced_accuracy\"},"
                + " \"useActivityRecognition\": false, \"useGeoFence\": false, \"usePlacesForSleep\": false,"
                + " \"locationSendingInterval\": 60, \"maxAccuracyError\": 100, \"hardLevel\": 1.0, \"default\": true}");
    }

    /** Signs the user in from the app's start, as a sign-in screen hands its token over; the main screen's intent. */
    public static Intent signIn(RestServer server, long userId) {
        // Each call issues a new token on the server.
        Store.Token token = server.issueToken(userId);
        Intent intent = StartActivity.getIntentForAuthorizedRightNow(MyApp.getInstance(),
                new JAuthTokenData(token.token, token.refreshToken, token.ttl));
        // Returns the intent StartActivity starts once its network work is done; callers build the
        // main screen from it.
        return nextStartedActivity(Robolectric.buildActivity(StartActivity.class, intent).setup().get());
    }

    /** What another client of the user posts to the server; the answer's JSON. */
    public static JsonObject post(RestServer server, long userId, String path, String json) throws IOException {
        // The token goes in the query string, and a new one is issued for every post.
        HttpURLConnection c = (HttpURLConnection) new URL(
                server.getUrl() + path + "?token=" + server.issueToken(userId).token).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the calling test here, before the body is read.
        org.junit.Assert.assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            // readAllBytes needs Java 9 or later on the test JVM.
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Runs the main looper until the activity has started another one, or fails after 20 s. */
    public static Intent nextStartedActivity(android.content.ContextWrapper activity) {
        // A one-element array lets the lambda pass out the intent it found, since captured locals
        // must be effectively final.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes what it returns, so the intent is kept the first time it
        // is seen.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The next intent started for this activity class, passing over others (the release notes the main screen opens). */
    public static Intent started(android.content.ContextWrapper from, Class<?> activity) {
        // Intents without a component, such as implicit ones, never match.
        return started(from, i -> i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName()));
    }

    public static Intent started(android.content.ContextWrapper from, Predicate<Intent> wanted) {
        Intent[] next = new Intent[1];
        waitFor(() -> {
            Intent i;
            // Each poll drains every intent queued so far; non-matching ones are discarded for
            // good, and when several match the last one is kept.
            while ((i = shadowOf(from).getNextStartedActivity()) != null) {
                if (wanted.test(i)) next[0] = i;
            }
            return next[0] != null;
        });
        return next[0];
    }

    /**
     * Uses wall-clock time because the servers and Rx work run on real threads; idling runs what
     * they posted to the main looper, and the 20 ms sleep gives them time between polls. The
     * condition is first checked after an idle, so work already posted is seen.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The AssertionError is reported by JUnit as a test failure.
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A finger's tap on the view at x, y. */
    public static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both events share one down time, with the up event 50 ms later.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling runs the click work the touch posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the view's texts (those shown, or all of them) are as wanted; answers them. */
    public static List<String> waitForTexts(View view, boolean onlyShown, Predicate<List<String>> wanted) {
        List<String> texts = new ArrayList<>();
        waitFor(() -> {
            // Cleared on each poll so the result is one snapshot of the tree, not texts piled up
            // from earlier passes.
            texts.clear();
            collectTexts(view, texts, onlyShown);
            return wanted.test(texts);
        });
        return texts;
    }

    /** The texts of the view's TextViews: those shown, or all of them. */
    public static void collectTexts(View view, List<String> texts, boolean onlyShown) {
        // With onlyShown true a TextView counts only if it and all its ancestors are visible and
        // it is attached, which is what isShown checks.
        if (view instanceof TextView && (view.isShown() || !onlyShown)) {
            texts.add(((TextView) view).getText().toString());
        }
        // The walk is depth first in child order, so the list follows the layout's order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts, onlyShown);
            }
        }
    }

    /**
     * Ends the app's Rx work still pending, as the app's process ending would: the chat screen's reconnect loop
     * (ChatModelImpl.connectToChat retries every 5 s for ever and refreshes the token each time) otherwise runs on
     * into later tests and saves their account again after MyApp.clearData(). Waits for the running tasks to end, so
     * that what they post lands on this test's main looper, which Robolectric empties after the test.
     */
    public static void endRxWork() {
        // shutdown stops RxJava's shared scheduler threads, and start afterwards gives later tests
        // fresh ones.
        Schedulers.shutdown();
        // Only computation-scheduler threads are waited for, up to 5 s.
        waitForThreads(t -> t.getKey().getName().startsWith("RxComputationScheduler"));
        Schedulers.start();
    }

    /** Waits up to 5 s until no thread that the test matches is alive. */
    private static void waitForThreads(Predicate<Map.Entry<Thread, StackTraceElement[]>> busy) {
        // Unlike waitFor this never fails: after 5 s it returns and the caller goes on.
        long end = System.currentTimeMillis() + 5000;
        // getAllStackTraces is a snapshot, so each pass takes a new one; the isAlive check drops
        // threads that ended meanwhile.
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().entrySet().stream()
                .anyMatch(t -> t.getKey().isAlive() && busy.test(t))) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The XMPP chat server, whose accounts are the REST server's users: the login is the uuid and a live token. */
    private static void startChat() throws IOException {
        Store store = rest.store;
        try {
            // A login passes only when the token resolves in the REST store to the same uuid; any
            // RuntimeException from authenticate, as for an unknown or removed token, turns into a
            // failed login.
            chat = ChatServer.start("chat.local", (uuid, token) -> {
                try {
                    return store.authenticate(token).uuid.equals(uuid);
                } catch (RuntimeException e) {
                    return false;
                }
            });
            chat.trustCertificate();
        } catch (Exception e) {
            // Any startup failure is rethrown as IOException, so rest() keeps its one throws
            // clause.
            throw new IOException(e);
        }
        // Registers the chat server's host, port and service name with the REST server.
        rest.setChat(chat.getHost(), chat.getPort(), chat.getService());
    }

    public static ChatServer chat() throws IOException {
        rest();
        return chat;
    }

    /**
     * Screens resumed and not yet paused or destroyed.
     */
    private static final Set<Activity> resumed = new HashSet<>();
    /**
     * The application the callbacks are on; Robolectric makes a new one per test, so a different
     * instance means registering again.
     */
    private static Application watched;

    /** Keeps the test's resumed screens, so that clearApp pauses them (UsersFragment's timer runs until its onPause). */
    private static void watchResumedActivities() {
        // Registering once per application keeps several helper calls in one test from adding
        // duplicate callbacks.
        if (watched == MyApp.getInstance()) {
            return;
        }
        watched = MyApp.getInstance();
        // Screens from an earlier test's application are dropped, so clearApp never pauses them.
        resumed.clear();
        watched.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { resumed.add(activity); }
            @Override public void onActivityPaused(Activity activity) { resumed.remove(activity); }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { resumed.remove(activity); }
        });
    }

    /**
     * Clears the app after a test as the app's process ending would: its resumed screens paused, its Rx work and its loaders' calls ended, its data
     * cleared, and the local broadcast manager, which outlives the test's application, dropped with the receivers
     * that the test's screens registered.
     */
    public static void clearApp() {
        // Iterates a copy because onActivityPaused removes each screen from the set during the
        // loop.
        for (Activity activity : new ArrayList<>(resumed)) {
            // Paused through Instrumentation so the activity's own onPause runs and stops its
            // timers.
            new Instrumentation().callActivityOnPause(activity);
        }
        // Rx work stops before the wait below, so no new app calls start while the running ones
        // are awaited.
        endRxWork();
        // the app's background calls (the screens' loaders, the start's and the tracking setup's threads) end first: one that ended
        // without the account got a 401, on which the app's error handlers refreshed or cleared the next test's account while it signed in
        waitForThreads(t -> t.getKey() != Thread.currentThread()
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith("ru.gs.") && !f.getClassName().startsWith("ru.gs.stubs.")));
        // Data is cleared only after those threads end, so none of them writes it back.
        MyApp.clearData();
        try {
            // Nulling the private static mInstance makes the next getInstance build a fresh
            // manager for the next application; a missing field fails the test.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
