package de.quatanor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.core.Preferences;
import standin.StandInServer;
import standin.Store;

/**
 * Shared test base: the stand-in server (stubs/server/standin) on a free port of this machine, started once and emptied
 * before each test, and
 * the app pointed at it before each test, as its hidden settings override does (d_access_alt, d_access_address).
 * <pre>
 * &#64;RunWith(RobolectricTestRunner.class)
 * public class SomeTest {
 *     &#64;Rule public final StandInRule standIn = new StandInRule();
 *     ...  standIn.loggedIn("Alice", "alice@example.org", "secret1"); standIn.launch(standIn.launcherIntent()); ...
 * </pre>
 * The app's threads talk to the server for real over loopback; {@link #await} runs the main looper meanwhile.
 */
public class StandInRule extends ExternalResource {
    public static final long TIMEOUT_MS = 30000;
    private static StandInServer server;
    private final List<ActivityController<?>> launched = new ArrayList<>();

    /** The server, started on the first call. */
    public static synchronized StandInServer server() {
        if (server == null) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server = new StandInServer(port);
            server.start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        }
        return server;
    }

    public Store store() {
        return server().store;
    }

    @Override
    protected void before() {
        // Each test starts on an empty server too (only the categories and rooms a new Store has, no update).
        Store store = server().store, fresh = new Store();
        synchronized (store) {
            for (Map<?, ?> map : List.of(store.users, store.jokes, store.comments, store.notifications, store.cuddles,
                    store.messages, store.readUpTo, store.online, store.lists, store.reports)) {
                map.clear();
            }
            store.categories.clear();
            store.categories.putAll(fresh.categories);
            store.rooms.clear();
            store.rooms.putAll(fresh.rooms);
            store.newestVersion = null;
            store.updateForced = false;
            store.updatePackage = null;
        }
        // Each test is a new start of the app: its static flags as a new process has them.
        MainActivity.foreground = false;
        MainActivity.paused = true;
        // Every device has an ANDROID_ID (the app sends it with each request); Robolectric's has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5eed0000c0ffee42");
        Preferences.putBoolean("d_access_alt", true);
        Preferences.putString("d_access_address", server().address());
        // FileProvider keeps the roots it read in a static cache; each test has other app folders.
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    protected void after() {
        // Activities left running would go on polling the server into the next test.
        for (ActivityController<?> controller : launched) {
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new account in the server's store (not yet logged in on this device). */
    public Store.User account(String name, String email, String password) {
        return store().register(name, email, password, false);
    }

    /** A new account, logged in on this device as LoginActivity leaves it: token stored (Base64), first start done. */
    public Store.User loggedIn(String name, String email, String password) {
        Store.User user = account(name, email, password);
        Preferences.putString("api_token", Base64.encodeToString(user.token.getBytes(), Base64.DEFAULT));
        Preferences.putBoolean("system_first_start", false);
        return user;
    }

    /** The intent the home screen's launcher sends. */
    public Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("the manifest names no launcher activity", intent);
        return intent;
    }

    /** Starts the activity an intent names as the system does (created, started, resumed, visible). */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent);
            launched.add(controller);
            controller.setup();
            shadowOf(Looper.getMainLooper()).idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Ends an activity as leaving the app does (paused, stopped, destroyed). */
    public void close(Activity activity) {
        for (ActivityController<?> controller : launched) {
            if (controller.get() == activity && !activity.isDestroyed()) controller.pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a request with the server held, leaves the app before it answers, then lets the answer reach the gone screen. */
    public void leaveWhileRequestRuns(Activity activity, String requestThreadClass, Runnable start) {
        synchronized (store()) {
            start.run();
            close(activity);
        }
        await("the answer after leaving", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getClass().getName().equals(requestThreadClass)));
        await("the main looper", () -> true);
    }

    /** Waits for the next activity the app starts and returns its intent (not yet launched). */
    public Intent nextStarted() {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        await("an activity to be started", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for the next activity the app starts, checks it is the expected one and launches it. */
    public <T extends Activity> T next(Class<T> expected) {
        Intent intent = nextStarted();
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + expected.getName() + " to start, got " + intent);
        }
        return launch(intent);
    }

    /** The dialog shown last, or null. */
    public Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for a dialog (the app's are MaterialDialogs) with this title to be showing. */
    public MaterialDialog awaitDialog(String title) {
        await("a dialog \"" + title + "\"", () -> dialog() instanceof MaterialDialog && dialog().isShowing()
                && title.contentEquals(((MaterialDialog) dialog()).getTitleView().getText()));
        return (MaterialDialog) dialog();
    }

    /** The texts a user sees in a window: each shown TextView's text (an empty field's hint in brackets). */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        if (!root.isShown()) return texts;
        if (root instanceof TextView) {
            TextView view = (TextView) root;
            boolean hidden = view.getTransformationMethod() instanceof PasswordTransformationMethod;
            if (view.getText().length() > 0) texts.add(hidden ? view.getText().toString().replaceAll(".", "\u2022") : view.getText().toString());
            else if (view.getHint() != null && view.getHint().length() > 0) texts.add("[" + view.getHint() + "]");
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) texts.addAll(visibleTexts(((ViewGroup) root).getChildAt(i)));
        }
        return texts;
    }

    /** Runs the main looper until the condition, read while the server holds still, holds; fails after {@link #TIMEOUT_MS}. */
    public void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (store()) { // the server changes the store on its own threads
                if (condition.getAsBoolean()) return;
            }
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
