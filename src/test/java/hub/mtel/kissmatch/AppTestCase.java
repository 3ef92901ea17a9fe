package hub.mtel.kissmatch;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import io.realm.Realm;
import server.BackendServer;

/**
 * Each test gets the backend stand-in on 127.0.0.1 with a free port, the app pointed at it, and
 * an empty local database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected BackendServer server;

    @Before
    public void startServer() {
        server = BackendServer.start(0);
        App.setServerAddress("127.0.0.1:" + server.port());
        Realm.getDefaultInstance().executeTransaction(Realm::deleteAll);
    }

    @After
    public void stopServer() {
        server.stop();
        Glide.tearDown();
    }

    /** Runs the main looper until the condition holds: the Api answers from a background thread. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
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
}
