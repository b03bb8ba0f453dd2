/*
 * Robolectric tests that fill in and submit MainActivity's sign-up and log-in forms, using views
 * found by id. setUp logs out and builds the activity through Backend, so that tearDown can end
 * it. The helpers type into fields, click and then run the main looper, and poll through
 * Backend.waitFor for a dialog message or for the feed. Tests that need an existing account create
 * it aside with Backend.signUp and log out before they use the form.
 */
package quadador.com.quadador;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import quadador.com.quadador.activities.MainActivity;
import quadador.com.quadador.dto.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign up and log in from MainActivity, logged out, against the server. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() {
        // Logging out first means MainActivity starts on the auth forms even if an earlier test
        // left a session behind.
        Backend.logOut();
        // Built through Backend so endActivities can close it; setup() runs create through resume
        // and makes it visible.
        controller = Backend.build(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Activities end before the logout, so a load still running delivers to no screen.
        Backend.endActivities();
        Backend.logOut();
    }

    void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        // Idling the main looper runs whatever the click posted to the main thread before the test
        // inspects views.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    boolean enabled(int id) {
        return activity.findViewById(id).isEnabled();
    }

    String waitForErrorDialog() throws Exception {
        // Polls until the latest dialog has a non-empty message; it fails after 20 seconds.
        Backend.waitFor(() -> !Backend.dialogMessage().isEmpty());
        return Backend.dialogMessage();
    }

    void signUp(String name, String login) {
        type(R.id.signup_name, name);
        type(R.id.signup_login, login);
        type(R.id.signup_passwd, "secret");
        click(R.id.signup_submit);
    }

    void assertFeedShown() throws Exception {
        // The feed's list is absent while the forms show, as the failure tests assert, so its
        // appearance marks the switch; the add button and profile menu item then confirm the
        // logged-in screen.
        Backend.waitFor(() -> activity.findViewById(R.id.recyclerView) != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_add_btn).getVisibility());
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_profile));
    }

    @Test
    public void signUpCreatesAccountAndShowsFeed() throws Exception {
        // fresh appends 8 random hex characters, so each run signs up an unused login, e.g.
        // "signup1a2b3c4d".
        String login = Backend.fresh("signup");
        signUp("Signer", login);

        assertFeedShown();
        assertTrue(User.isLoggedIn());
        User user = User.currentUser();
        assertEquals("Signer", user.name);
        assertEquals("quadador", user.appId);
        // The assigned picture must be one of nine numbered pictures, 1 to 9.
        assertTrue(user.profilePicURL.matches("https://static\\.example/UserFoxPics/userFoxPic[1-9]\\.png"));
        assertEquals(login, com.parse.ParseUser.getCurrentUser().getUsername());
    }

    @Test
    public void takenLoginShowsServerErrorAndKeepsForm() throws Exception {
        // The login is taken by an account made aside, and its session is dropped so that the form
        // starts logged out.
        String login = Backend.signUp("First");
        Backend.logOut();

        signUp("Second", login);
        assertTrue(waitForErrorDialog().contains("Account already exists"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.signup_submit).getVisibility());
        // The button is back and the progress view gone, so the user can submit again.
        assertEquals(View.GONE, activity.findViewById(R.id.signup_progress).getVisibility());
        assertNull(activity.findViewById(R.id.recyclerView));
        assertFalse(User.isLoggedIn());
    }

    @Test
    public void submitButtonsNeedEveryField() {
        // Submit stays disabled until all three fields have text, and clearing any one of them
        // disables it again.
        assertFalse(enabled(R.id.signup_submit));
        type(R.id.signup_name, "N");
        type(R.id.signup_login, "L");
        assertFalse(enabled(R.id.signup_submit));
        type(R.id.signup_passwd, "P");
        assertTrue(enabled(R.id.signup_submit));
        type(R.id.signup_name, "");
        assertFalse(enabled(R.id.signup_submit));

        // The log-in form applies the same rule to its two fields.
        click(R.id.signup_login_link);
        assertFalse(enabled(R.id.login_submit));
        type(R.id.login_login, "L");
        assertFalse(enabled(R.id.login_submit));
        type(R.id.login_passwd, "P");
        assertTrue(enabled(R.id.login_submit));
    }

    @Test
    public void linksSwitchBetweenForms() {
        click(R.id.signup_login_link);
        assertNotNull(activity.findViewById(R.id.login_submit));
        // Only one form is in the view tree at a time; the other form's views are absent, not
        // hidden.
        assertNull(activity.findViewById(R.id.signup_submit));

        click(R.id.login_signup_link);
        assertNotNull(activity.findViewById(R.id.signup_submit));
        assertNull(activity.findViewById(R.id.login_submit));
    }

    /** Signs a new user up aside, then fills in the login form. */
    void fillLogIn(String name, String password) throws Exception {
        String login = Backend.signUp(name);
        Backend.logOut();
        click(R.id.signup_login_link);
        type(R.id.login_login, login);
        type(R.id.login_passwd, password);
    }

    void logIn(String name, String password) throws Exception {
        fillLogIn(name, password);
        click(R.id.login_submit);
    }

    @Test
    public void logInShowsFeed() throws Exception {
        logIn("Logger", "secret");

        assertFeedShown();
        assertEquals("Logger", User.currentUser().name);
    }

    @Test
    public void rotatedLoginFormIsShownOnceAndLogsIn() throws Exception {
        fillLogIn("Rotated", "secret");
        // After recreate() the container must hold exactly one child, so the restored form was not
        // added a second time on top of the kept one.
        activity = controller.recreate().get();
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.auth_fragment_container)).getChildCount());
        click(R.id.login_submit);
        assertFeedShown();
    }

    @Test
    public void loginFinishedWhileScreenWasGoneShowsFeed() throws Exception {
        fillLogIn("Away", "secret");
        // The click is made without idling the looper, so the log-in is still in flight when the
        // activity is paused, stopped and destroyed.
        activity.findViewById(R.id.login_submit).performClick();
        Bundle state = new Bundle();
        controller.pause().stop().saveInstanceState(state).destroy();
        // The session exists before the new activity starts from the saved state, which must then
        // show the feed rather than the form.
        Backend.waitFor(User::isLoggedIn);
        activity = Backend.build(MainActivity.class).setup(state).get();
        assertFeedShown();
    }

    @Test
    public void wrongPasswordShowsErrorAndKeepsForm() throws Exception {
        // fillLogIn creates the account with "secret", so "wrong" is rejected.
        logIn("Forgetful", "wrong");

        assertTrue(waitForErrorDialog().contains("Invalid username/password"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_submit).getVisibility());
        assertNull(activity.findViewById(R.id.recyclerView));
        assertFalse(User.isLoggedIn());
    }
}
