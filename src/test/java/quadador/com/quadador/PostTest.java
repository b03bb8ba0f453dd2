/*
 * Tests CreatePostActivity as reached from MainActivity's add button, for text posts and posts
 * with a gallery photo. Each test starts in setUp, which logs out, signs up a user, clicks add on
 * the feed and builds the editor from the intent that click recorded, so the editor gets the same
 * extras the app would give it. attachFromGallery drives the add-media dialog and feeds back a
 * Pictures.pick result, and the tests then poll with Backend.waitFor until uploads or saves
 * settle. savedPost reads the stored row back for the field checks, and tearDown ends activities
 * and logs out so the next test starts without a session.
 */
package quadador.com.quadador;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import quadador.com.quadador.activities.CreatePostActivity;
import quadador.com.quadador.activities.MainActivity;
import quadador.com.quadador.dto.ApplicationDTO;
import quadador.com.quadador.dto.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The post editor, opened from MainActivity, with and without a photo. */
@RunWith(RobolectricTestRunner.class)
public class PostTest {
    /**
     * Kept as a field because doneSavesTextPostAndCloses must pause, stop and destroy the editor
     * itself.
     */
    ActivityController<CreatePostActivity> controller;
    CreatePostActivity editor;
    /**
     * The name signUp returned; refusedUploadShowsErrorAndTapRetries uses it to log back in as
     * this user after logging out.
     */
    String login;

    @Before
    public void setUp() throws Exception {
        // Logs out before signing up, so the session the editor sees is only the one this setUp
        // creates.
        Backend.logOut();
        Backend.freshApp();
        login = Backend.signUp("Poster");
        MainActivity main = Backend.build(MainActivity.class).setup().get();
        main.findViewById(R.id.main_add_btn).performClick();
        // Robolectric records the started intent instead of launching it, so the next line builds
        // the editor from it by hand.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(CreatePostActivity.class.getName(), open.getComponent().getClassName());
        controller = Backend.build(CreatePostActivity.class, open).setup();
        editor = controller.get();
    }

    @After
    public void tearDown() {
        Backend.endActivities();
        Backend.logOut();
    }

    /**
     * Read again on each call, so assertions see the done item's enabled state at that moment.
     */
    MenuItem done() {
        return ((Toolbar) editor.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_done);
    }

    View preview() {
        return editor.findViewById(R.id.post_media_upload);
    }

    boolean visible(int id) {
        return editor.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Add-media, gallery, and the picked picture comes back. */
    void attachFromGallery() throws Exception {
        editor.findViewById(R.id.post_add_media).performClick();
        Pictures.choose(0);
        // Takes the recorded request, whose intent receiveResult below needs in order to route the
        // result back to that request.
        ShadowActivity.IntentForResult gallery = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // A 1440 by 960 picture; galleryPhotoIsUploadedAndSavedWithPost expects it stored as 720
        // by 480, half on each side.
        shadowOf(editor).receiveResult(gallery.intent, Activity.RESULT_OK, Pictures.pick(1440, 960));
    }

    void save() {
        ((Toolbar) editor.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_done, 0);
    }

    /**
     * Finds the post by its pointer to the shared application, and takes the first match, which
     * assumes the test saved at most one post for it.
     */
    ParseObject savedPost() throws Exception {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Post");
        query.whereEqualTo("app", ApplicationDTO.sharedInstance.asPointer());
        return query.getFirst();
    }

    @Test
    public void doneSavesTextPostAndCloses() throws Exception {
        ((EditText) editor.findViewById(R.id.post_message)).setText("Hello, feed");
        // Text appended after saving must not reach the stored message, and the done item must
        // already be disabled while the save runs.
        save();
        ((EditText) editor.findViewById(R.id.post_message)).append("!");
        assertFalse(done().isEnabled());
        Backend.waitFor(editor::isFinishing);
        // The finished editor is torn down; a fresh editor, even after recreate, must stay open,
        // so the earlier save's finish does not carry over.
        controller.pause().stop().destroy();
        ActivityController<CreatePostActivity> next = Backend.build(CreatePostActivity.class).setup().recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(next.get().isFinishing());

        ParseObject post = savedPost();
        assertEquals("Hello, feed", post.getString("message"));
        assertEquals(ParseUser.getCurrentUser().getObjectId(), post.getParseUser("author").getObjectId());
        assertEquals("quadador", post.getString("source"));
        assertFalse(post.getBoolean("hidden"));
        // The publish time must lie within 60 of Backend.now(), compared in the unit now()
        // returns.
        assertTrue(Math.abs(Backend.now() - post.getInt("publishedAt")) < 60);
        // A post without a photo stores no image URL at all.
        assertFalse(post.has("postImageUrl"));
    }

    @Test
    public void galleryPhotoIsUploadedAndSavedWithPost() throws Exception {
        // An empty editor has nothing to post, so done starts disabled.
        assertFalse(done().isEnabled());
        attachFromGallery();
        // While the upload runs, progress shows and both done and add-media are blocked, so a
        // second pick or an early save cannot start.
        assertTrue(visible(R.id.upload_progress));
        assertFalse(done().isEnabled());
        assertFalse(editor.findViewById(R.id.post_add_media).isEnabled());

        Backend.waitFor(() -> !visible(R.id.upload_progress));
        assertEquals(View.VISIBLE, preview().getVisibility());
        assertFalse(visible(R.id.upload_error));
        assertTrue(done().isEnabled());

        save();
        Backend.waitFor(editor::isFinishing);
        ParseObject post = savedPost();
        // 1440 by 960 from attachFromGallery is halved to 720 by 480.
        assertEquals(720, post.getInt("postImageWidth"));
        assertEquals(480, post.getInt("postImageHeight"));
        // The image URL must point at the local Parse server's file store.
        assertTrue(post.getString("postImageUrl").startsWith("http://localhost:1337/parse/files/"));
    }

    @Test
    public void refusedUploadShowsErrorAndTapRetries() throws Exception {
        // Without a user the upload is refused, which drives the editor into its error state.
        ParseUser.logOut();
        attachFromGallery();
        Backend.waitFor(() -> visible(R.id.upload_error));
        assertFalse(visible(R.id.upload_progress));

        User.loginInBackground(login, "secret").waitForCompletion();
        // After logging back in, tapping the preview in its error state starts the upload again.
        preview().performClick();
        assertTrue(visible(R.id.upload_progress));
        Backend.waitFor(() -> !visible(R.id.upload_progress));
        assertFalse(visible(R.id.upload_error));
    }

    @Test
    public void deleteRemovesPhotoAndDoneFollowsContent() throws Exception {
        ((EditText) editor.findViewById(R.id.post_message)).setText("x");
        // Done follows the text: any character enables it, clearing the field disables it again.
        assertTrue(done().isEnabled());
        ((EditText) editor.findViewById(R.id.post_message)).setText("");
        assertFalse(done().isEnabled());

        attachFromGallery();
        Backend.waitFor(() -> !visible(R.id.upload_progress));
        assertTrue(done().isEnabled());
        // Tapping an uploaded preview opens the list dialog, whose first item removes the photo;
        // with the message empty, done goes disabled once more.
        preview().performClick();
        Pictures.choose(0);
        assertEquals(View.GONE, preview().getVisibility());
        assertTrue(editor.findViewById(R.id.post_add_media).isEnabled());
        assertFalse(done().isEnabled());
    }

    @Test
    public void failedSaveShowsErrorAndKeepsInput() throws Exception {
        ((EditText) editor.findViewById(R.id.post_message)).setText("Not saved");
        // The session is revoked after typing, so the save fails on the server and the editor must
        // stay open with its text and without progress.
        Backend.revokeSession();
        save();
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertFalse(editor.isFinishing());
        assertFalse(visible(R.id.post_save_progress));
        assertEquals("Not saved", ((EditText) editor.findViewById(R.id.post_message)).getText().toString());
    }

    @Test
    public void upReturnsToMain() {
        // Up must finish the editor and start MainActivity as its parent.
        shadowOf(editor).clickMenuItem(android.R.id.home);
        assertTrue(editor.isFinishing());
        Intent up = shadowOf(editor).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
    }
}
