/*
 * Checks MainActivity as launched, built without extras: logged out it shows the signup form,
 * hides the add button and has no profile menu item; with a session it shows the feed, the add
 * button and a visible profile item. It also checks the fields of ApplicationDTO.sharedInstance.
 * There is no @Before, so each test sets its own session state, and tearDown logs out afterwards.
 */
package quadador.com.quadador;

import android.view.Menu;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quadador.com.quadador.activities.MainActivity;
import quadador.com.quadador.dto.ApplicationDTO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app starts as Android starts it, logged out or with a session. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        Backend.endActivities();
        Backend.logOut();
    }

    @Test
    public void loggedOutShowsSignupFormWithoutAddButtonOrMenu() {
        // Logged out explicitly, since no setUp does it.
        Backend.logOut();
        MainActivity activity = Backend.build(MainActivity.class).setup().get();

        assertNotNull(activity.findViewById(R.id.signup_submit));
        assertNull(activity.findViewById(R.id.recyclerView));
        assertEquals(View.GONE, activity.findViewById(R.id.main_add_btn).getVisibility());
        // The menu lacks the profile item entirely, not just hides it.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_profile));
    }

    @Test
    public void sessionShowsFeedWithAddButtonAndProfileMenu() throws Exception {
        Backend.signUp("Starter");
        MainActivity activity = Backend.build(MainActivity.class).setup().get();

        assertNotNull(activity.findViewById(R.id.recyclerView));
        assertNull(activity.findViewById(R.id.signup_submit));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_add_btn).getVisibility());
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_profile).isVisible());
    }

    @Test
    public void applicationJsonIsLoaded() {
        ApplicationDTO app = ApplicationDTO.sharedInstance;
        // Ids and names must match fixed values; only the picture URL is checked merely for being
        // non-empty.
        assertEquals("QuadadorApp1", app.getObjectId());
        assertEquals("QuadadorOwner1", app.ownerID);
        assertEquals("quadador", app.appIdentifier);
        assertEquals("Quadador", app.name);
        assertFalse(app.profilePicUrl.isEmpty());
    }
}
