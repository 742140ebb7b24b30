package com.valrorio.appviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.valrorio.appviewer.activities.MainActivity;
import com.valrorio.appviewer.events.NavigationEvent;
import com.valrorio.appviewer.models.Organization;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

/**
 * Runs the app as Android would, against the local server: the server starts once per class and
 * the app is pointed at it before the application is created.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = LocalServer.start(0, new File("stubs/server/data.json"));
        // Set in @BeforeClass, so it is in place before the application is created for the class's
        // first test.
        System.setProperty(WhitelabelPrefsManager.LOCAL_SERVER, server.getBaseUrl());
    }

    /** The local server's data, for a test to edit and serve on a server of its own. */
    public static JSONObject serverData() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json"))));
    }

    /** A server of the test's own on edited data (with the server's certificate); the test stops it. */
    public static LocalServer startServerWith(JSONObject data) throws Exception {
        Path dir = Files.createTempDirectory("server");
        // The certificate goes in the same directory as the data file.
        Files.copy(Paths.get("stubs/server/localserver.p12"), dir.resolve("localserver.p12"));
        Files.write(dir.resolve("data.json"), data.toString().getBytes());
        return LocalServer.start(0, dir.resolve("data.json").toFile());
    }

    @AfterClass
    public static void stopServer() {
        // Only the shared server is stopped here. Servers from startServerWith are the test's to
        // stop.
        server.stop();
    }

    /** Every device has an Android ID; Robolectric's has none until one is set. */
    @Before
    public void deviceId() {
        // The same fixed value for every test.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

        /** One process per test: the next test's application starts with a new bus and preferences. */
    @After
    public void endProcess() throws Exception {
        // Answers still on their way belong to this test: they arrive before its state goes.
        for (int i = 0; i < 20; i++) {
            // idle() runs what is queued, and the sleeps let OkHttp's threads post their replies:
            // 20 × 10 ms, about 200 ms in all.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Static state outlives a test in the same JVM, so each piece the app keeps is reset here.
        Meridian.getShared().setCustomHttpHeaders(null);
        MeridianApplication.clearRegisteredApps();
        MeridianApplication.setCurrentApp(null);
        // With its default instance null, EventBus.getDefault() builds a new bus.
        clearStatic(EventBus.class, "defaultInstance");
        clearStatic(WhitelabelPrefsManager.class, "instance");
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper until done is true, for about 10 s at most (the clock here is Robolectric's). */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            // 1000 rounds of 10 ms sleep make about 10 s of real time.
            if (i == 1000) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits for the app to start one of its activities and returns that intent. */
    public static Intent nextStartedActivity() throws InterruptedException {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes each intent it returns. Intents without a component are
        // consumed and skipped.
        idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && next[0].getComponent() != null);
        return next[0];
    }

    /** Opens a location the app's own way, signed in with its terms accepted, on the main screen. */
    public static MainActivity openMainScreen(String appId) throws Exception {
        // Sets the state that sign-in and consent would leave, then asks the app to open the
        // location through its event bus.
        MeridianApplication.setUserSession(new UserSession.UserSessionBuilder().withAccessToken("token").build());
        WhitelabelPrefsManager.getInstance().saveGdprAcceptance(Organization.fromJson(new JSONObject().put("id", "org1")));
        NavigationEvent.ofKey(EditorKey.forApp(appId)).post();
        return launch(nextStartedActivity());
    }

    /** Starts the activity that an intent the app started names, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
        // Uses the class named by the intent's component; an intent without one fails here.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // setup() runs create, start, postCreate, resume and visible, as when Android shows an
        // activity.
        return controller.setup().get();
    }
}
