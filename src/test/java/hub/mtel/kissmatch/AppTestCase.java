/*
 * Base of the app's Robolectric tests. Before each test it starts a BackendServer, points App at
 * it, empties Realm, clears BillingClient's static owned list and installs a fresh WorkManager.
 * After each test it stops the server and resets Glide and every RxJava hook a test set. Helpers
 * keep tests synchronous: await spins the main looper until a condition holds, call turns an Api
 * Single into its value, and login builds a whole user through the Api before any screen opens.
 * http and form send raw requests as a second device would.
 */
package hub.mtel.kissmatch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.android.billingclient.api.BillingClient;
import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import db.SessionStore;
import hub.mtel.kissmatch.domain.AccessToken;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;
import io.realm.Realm;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import server.BackendServer;

/**
 * Each test gets the backend stand-in on 127.0.0.1 with a free port, the app pointed at it, and
 * an empty local database; the store stand-in holds no purchase.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * One client for every test, since OkHttp clients hold pools meant to be shared; being
     * private, only http uses it and the app's Api never does.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();

    protected BackendServer server;
    /**
     * Virtual clock for debounced input: a test installs it as RxJava's computation scheduler, and
     * its time moves only when the test advances it. RxJavaPlugins.reset in stopServer removes
     * that hook again.
     */
    protected final TestScheduler debounce = new TestScheduler();

    @Before
    public void startServer() {
        // Port 0 asks for any free port; port() reports the one taken, and the app is pointed at
        // exactly that.
        server = BackendServer.start(0);
        App.setServerAddress("127.0.0.1:" + server.port());
        // Wiping every table means no row written by an earlier test is seen; Realm only allows
        // writes inside a transaction.
        Realm.getDefaultInstance().executeTransaction(Realm::deleteAll);
        // owned is a static list, so purchases made in one test would otherwise still be there in
        // the next.
        ReflectionHelpers.<List<?>>getStaticField(BillingClient.class, "owned").clear();
        // Installed anew for each test because Robolectric gives each test a new application, to
        // which a WorkManager from the previous test would not belong.
        startWorkManager();
    }

    /**
     * What the manifest's InitializationProvider does on a device (Robolectric installs no
     * providers): a WorkManager for this test's app, its database in memory, work on its own threads.
     */
    private static void startWorkManager() {
        // The delegate replaces what WorkManager.getInstance returns, so app code asking for a
        // WorkManager gets this one.
        Configuration config = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(RuntimeEnvironment.getApplication(), config,
                new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
    }

    @After
    public void stopServer() {
        // Stops this test's server so nothing of it answers in the next test; Glide.tearDown drops
        // Glide's singleton and RxJavaPlugins.reset removes handlers such as the debounce clock.
        server.stop();
        Glide.tearDown();
        RxJavaPlugins.reset();
    }

    /** Runs the main looper until the condition holds: the Api answers from a background thread. */
    public static void await(BooleanSupplier condition) {
        // Ten seconds of wall-clock time, not looper time, because the answers come from real
        // background threads.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Each round first runs everything posted to the main looper, so callbacks handed over
            // by a background thread are done before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that comes true in the
            // last round still passes; the 10 ms sleep gives background threads time.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the next screen that the app starts; returns its intent. */
    public static Intent nextScreen() {
        Intent[] next = new Intent[1];
        // A lambda cannot assign a local variable, so the one-element array carries the intent
        // out; each getNextStartedActivity call takes one started intent off Robolectric's list
        // and gives null when there is none.
        await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Opens the screen of this intent as Android does: created, started and resumed. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            // The class is loaded by the intent's component name, so only an explicit intent
            // works; a missing class fails the test rather than throwing a checked exception.
            return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether a shown view under root shows this text: a snackbar, an error, a dialog's message. */
    public static boolean showsText(View root, String text) {
        // isShown is false when the view or any ancestor is hidden, so a hidden root ends the
        // search of its whole subtree.
        if (!root.isShown()) {
            return false;
        }
        // contentEquals compares the String with the view's CharSequence, so styled text matches
        // too, but only as the whole text: a view showing "Hi Bob" does not match "Bob".
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return true;
        }
        // Views that are not groups skip the loop through the instanceof test; children are
        // searched depth-first and the first hit ends the search.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (showsText(((ViewGroup) root).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a shown view of the activity's window (or of any window, for null) shows the text. */
    protected static boolean shows(Activity activity, String text) {
        // With null, every root view Android's window manager holds is searched, which covers
        // dialogs in their own windows; with an activity, only its decor view is.
        return (activity == null ? WindowManagerGlobal.getInstance().getWindowViews() : List.of(activity.getWindow().getDecorView()))
                .stream().anyMatch(root -> showsText(root, text));
    }

    protected static boolean shows(Activity activity, int textId) {
        // The activity turns the id into its string, so this overload needs a non-null activity,
        // unlike the one that takes text.
        return shows(activity, activity.getString(textId));
    }

    protected static String text(View root, int id) {
        // Throws ClassCastException if the view is not a TextView and NullPointerException if root
        // has no view with this id, which fails the test on the spot.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * This is setText, not typed keys, but the field's text watchers still fire as they do for
     * typing.
     */
    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The app starts and shows its tabs once it has the user. */
    protected static ActivityController<MainActivity> openMain() {
        SessionStore.setReferralAvailable(false); // its dialog would come up whenever the configuration answers
        // The controller, not the activity, is returned so the test can still drive the screen's
        // lifecycle.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> main.get().findViewById(R.id.navigation).isShown());
        return main;
    }

    /** Opens the app on the tab, as a notification's tap does. */
    protected static MainActivity openOnTab(int tabId) {
        SessionStore.setReferralAvailable(false);
        // Granted beforehand, as it must be on a device that showed a notification; unlike
        // openMain, this returns without waiting for the tabs.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return Robolectric.buildActivity(MainActivity.class, new Intent(App.getInstance(), MainActivity.class)
                .putExtra("tabId", tabId)).setup().get();
    }

    /** Subscribes to an Api call and runs the main looper until it answers; an error fails the test. */
    @SuppressWarnings("unchecked")
    public static <T> T call(Single<T> single) {
        // AtomicReference because the answer is set on whatever thread the Api delivers on while
        // the test thread reads it.
        AtomicReference<Object> result = new AtomicReference<>();
        // Success and error go to the same reference; RxJava 3 never emits null from a Single, so
        // null means no answer yet.
        single.subscribe(result::set, result::set);
        await(() -> result.get() != null);
        // An error arrives as a Throwable and is rethrown as an AssertionError, so the test fails
        // with the cause attached.
        if (result.get() instanceof Throwable e) {
            throw new AssertionError(e);
        }
        return (T) result.get();
    }

    /**
     * Creates a complete user through the server (registered female "name" interested in men,
     * born 1995-06-15 10:30 in Belgrade, with a profile photo, plus the given profile fields as
     * key, value pairs) and logs the app in as that user, as the login screen would.
     */
    public static AccessToken login(String email, String name, String... fields) {
        // The first token is saved before the register, profile and photo calls, so they run under
        // this login.
        SessionStore.saveLogin(call(App.getApi().loginWithProvider("google:" + email, "google", "read write")));
        call(App.getApi().registerUser("FEMALE", name, "MALE", null, null, "en"));
        // Map.of is immutable, so it is copied into a HashMap to let the fields overwrite a
        // default: passing "birthPlace", "2" replaces the default place.
        Map<String, String> profile = new HashMap<>(Map.of("birthDate", "1995-06-15", "birthTime", "10:30", "birthPlace", "1"));
        // fields are read as key, value pairs; with an odd count the last key reads past the array
        // and fails with ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            profile.put(fields[i], fields[i + 1]);
        }
        profile.values().remove(null); // a field given as null is left out
        call(App.getApi().updateProfile(profile));
        call(App.getApi().uploadProfileImage(MultipartBody.Part.createFormData("image", "me.jpg",
                RequestBody.create(MediaType.parse("image/jpeg"), jpeg()))));
        // Logging in again returns the answer the server now gives for the registered, complete
        // user, and that answer replaces the first token in the session.
        AccessToken token = call(App.getApi().loginWithProvider("google:" + email, "google", "read write"));
        SessionStore.saveLogin(token);
        return token;
    }

    /** A request to the backend stand-in as another device would send it; returns the answer's body. */
    protected String http(String method, String path, String token, RequestBody body) {
        // server.address() gives host and port, so path is written without a leading slash, as in
        // "api/messages"; GET needs a null body because OkHttp rejects one with a body.
        Request.Builder request = new Request.Builder().url("http://" + server.address() + "/" + path).method(method, body);
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        // The whole body is read even for error statuses, so a test sees the server's error text
        // rather than an exception; try-with-resources closes the response.
        try (Response response = HTTP.newCall(request.build()).execute()) {
            return response.body().string();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    protected static RequestBody form(String... keysAndValues) {
        FormBody.Builder form = new FormBody.Builder();
        // Pairs again: an odd number of arguments fails on the missing value, and no arguments
        // give an empty form.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.add(keysAndValues[i], keysAndValues[i + 1]);
        }
        return form.build();
    }

    /** A small real JPEG, as a camera or gallery gives. */
    protected static byte[] jpeg() {
        return jpeg(64);
    }

    protected static byte[] jpeg(int side) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The side by side RGB image is blank because nothing is drawn on it, and it is
            // encoded as JPEG in memory.
            ImageIO.write(new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB), "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** complete: login(email, name); otherwise only signed in with Google, as a new user. */
    protected AccessToken login(String email, String name, boolean complete) {
        // true runs the full static login with no extra fields; false stops after the provider
        // login, so the account has no registration, birth data or photo.
        if (complete) {
            return login(email, name);
        }
        AccessToken token = call(App.getApi().loginWithProvider("google:" + email, "google", "read write"));
        SessionStore.saveLogin(token);
        return token;
    }
}
