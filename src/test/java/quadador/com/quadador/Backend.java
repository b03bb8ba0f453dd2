package quadador.com.quadador;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import bolts.Task;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import quadador.com.quadador.dto.ApplicationDTO;
import quadador.com.quadador.dto.Post;
import quadador.com.quadador.dto.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: activities that are ended after each test, waiting on the app's background work,
 * and fresh accounts on the running Parse Server.
 */
public final class Backend {
    /** The controllers of the activities that the running test built, for endActivities. */
    private static final List<ActivityController<?>> built = new ArrayList<>();

    private Backend() {
    }

    public static <T extends Activity> ActivityController<T> build(Class<T> type) {
        return build(type, null);
    }

    /** Builds an activity as Robolectric.buildActivity does, and keeps its controller. */
    public static <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        built.add(controller);
        return controller;
    }

    /**
     * Ends each activity that the test built: close() runs pause, stop and destroy from the state
     * it is in. A load still running then delivers to no screen, so it cannot reach the next test.
     */
    public static void endActivities() {
        for (ActivityController<?> controller : built) controller.close();
        built.clear();
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    public static String fresh(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Points the app at a new, empty feed: a copy of its application under a fresh id. */
    public static void freshApp() {
        ApplicationDTO app = ApplicationDTO.sharedInstance;
        ApplicationDTO fresh = new ApplicationDTO(ParseObject.createWithoutData("Application", fresh("app")));
        fresh.appIdentifier = app.appIdentifier;
        fresh.name = app.name;
        fresh.profilePicUrl = app.profilePicUrl;
        ApplicationDTO.sharedInstance = fresh;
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

    /** Saves a post of the logged-in user through the app's own Post, published at the given second. */
    public static Post createPost(String message, long publishedAt) throws Exception {
        Post post = Post.createPost();
        post.message = message;
        post.publishedAt = (int) publishedAt;
        Task<Void> task = post.saveInBackground();
        task.waitForCompletion();
        assertNull(task.getError());
        return post;
    }

    /** The post as the app's loaders read it, author included. */
    public static Post load(String postId) throws Exception {
        return new Post(ParseQuery.getQuery("Post").include("author").get(postId));
    }

    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Ends the current session on the server, as an expiry would; the app still holds its token. */
    public static void revokeSession() throws Exception {
        HttpURLConnection logout = (HttpURLConnection) new URL("http://localhost:1337/parse/logout").openConnection();
        logout.setRequestMethod("POST");
        logout.setRequestProperty("X-Parse-Application-Id", "quadadorAppId");
        logout.setRequestProperty("X-Parse-Client-Key", "quadadorClientKey");
        logout.setRequestProperty("X-Parse-Session-Token", ParseUser.getCurrentUser().getSessionToken());
        assertEquals(200, logout.getResponseCode());
    }

    /** The message of the latest dialog, or "" while there is none. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    public static void logOut() {
        ParseUser.logOut();
    }
}
