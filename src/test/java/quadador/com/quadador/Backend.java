package quadador.com.quadador;

import android.os.Looper;

import com.parse.ParseUser;

import bolts.Task;

import java.util.UUID;
import java.util.concurrent.Callable;

import quadador.com.quadador.dto.User;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: waiting on the app's background work, and fresh accounts on the running Parse
 * Server.
 */
public final class Backend {
    private Backend() {
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    public static String fresh(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Signs a new user up through the app's own User and returns its login; the session stays. */
    public static String signUp(String name) throws Exception {
        String login = fresh("user");
        Task<Void> task = User.signUpInBackground(login, name, "secret");
        task.waitForCompletion();
        assertNull(task.getError());
        assertTrue(User.isLoggedIn());
        return login;
    }

    public static void logOut() {
        ParseUser.logOut();
    }
}
