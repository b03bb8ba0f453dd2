/*
 * Tests FullPostActivity against the server, opening it the way a user would. setUp points the app
 * at a fresh feed, signs up a user, and saves one post with three comments, each save finishing
 * before the next. openFromCard then taps a view of the first card in MainActivity's feed and
 * builds FullPostActivity from the intent that the tap recorded. The list holds the post at
 * position 0 followed by its comments, so a full load is 4 rows. The tests cover the order of the
 * list, which entry point focuses the input, a sent comment appearing before its save, photo
 * comments from the camera, and undoing a failed save.
 */
package quadador.com.quadador;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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

import java.io.File;
import java.util.List;

import quadador.com.quadador.activities.FullPostActivity;
import quadador.com.quadador.activities.MainActivity;
import quadador.com.quadador.activities.ViewProfileActivity;
import quadador.com.quadador.dto.Comment;
import quadador.com.quadador.dto.Post;
import quadador.com.quadador.dto.User;
import quadador.com.quadador.postcells.PostView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A post opened from a feed card, its comments, and commenting, against the server. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {
    Post post;
    ActivityController<FullPostActivity> controller;
    FullPostActivity screen;
    RecyclerView list;

    @Before
    public void setUp() throws Exception {
        Backend.logOut();
        // A fresh application id leaves this test's post as the only card, at position 0.
        Backend.freshApp();
        Backend.signUp("Commenter");
        post = Backend.createPost("Discuss", Backend.now());
        for (String message : new String[]{"first", "second", "third"}) {
            Comment comment = Comment.createNew();
            comment.message = message;
            comment.setPostById(post.getObjectId());
            // Waiting for each save keeps createdAt in the order first, second, third, which the
            // ordering assertions rely on.
            comment.saveInBackground().waitForCompletion();
        }
    }

    @After
    public void tearDown() {
        Backend.endActivities();
        Backend.logOut();
    }

    /** Opens the post from its feed card by tapping the given view of the card. */
    void openFromCard(int view) throws Exception {
        MainActivity main = Backend.build(MainActivity.class).setup().get();
        RecyclerView feed = main.findViewById(R.id.recyclerView);
        // Waits until the first card is bound before tapping inside it.
        Backend.waitFor(() -> feed.findViewHolderForAdapterPosition(0) != null);
        feed.findViewHolderForAdapterPosition(0).itemView.findViewById(view).performClick();
        // The card only starts the activity; the shadow records the intent, and the screen is
        // built from it with its extras.
        Intent open = shadowOf(main).getNextStartedActivity();
        controller = Backend.build(FullPostActivity.class, open).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.recyclerView);
        // 4 rows: the post and the three saved comments.
        Backend.waitFor(() -> list.getAdapter().getItemCount() == 4);
    }

    View row(int position) throws Exception {
        // A row off screen has no view holder, so the list is scrolled and the test waits until
        // the row is bound.
        list.scrollToPosition(position);
        Backend.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    EditText input() {
        return screen.findViewById(R.id.full_post_comment);
    }

    List<ParseObject> savedComments() throws Exception {
        // Ascending createdAt puts the newest save at index 3.
        return ParseQuery.getQuery("Comment").whereEqualTo("postId", post.getObjectId()).orderByAscending("createdAt").find();
    }

    @Test
    public void openedPostShowsItsCommentsOldestFirst() throws Exception {
        // Opening through the counters shows the comments without focusing the input, unlike
        // opening through the comment button below.
        openFromCard(R.id.post_counters);
        assertEquals("Discuss", ((PostView) row(0)).post.message);
        assertEquals("first", text(row(1), R.id.comment_message));
        assertEquals("third", text(row(3), R.id.comment_message));
        assertEquals("Commenter", text(row(3), R.id.comment_author_name));
        // stackFromEnd anchors the list at its bottom, where the newest comments are.
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).getStackFromEnd());
        assertFalse(input().hasFocus());

        ImageView heart = row(0).findViewById(R.id.post_like);
        heart.performClick();
        int accent = ContextCompat.getColor(screen, R.color.colorAccent);
        assertEquals(accent, ((PorterDuffColorFilter) heart.getColorFilter()).getColor());
        // The like is on the current user right after the click, before any server round trip.
        assertTrue(User.currentUser().getLikedPosts().contains(post.getObjectId()));

        row(2).findViewById(R.id.comment_avatar).performClick();
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(ViewProfileActivity.class.getName(), profile.getComponent().getClassName());
        // A comment's avatar opens the profile of its author, here the current user, passed as
        // userID.
        assertEquals(ParseUser.getCurrentUser().getObjectId(), profile.getStringExtra("userID"));

        // The action bar's home item starts MainActivity.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownPostNeverEntersTheList() throws Exception {
        controller = Backend.build(FullPostActivity.class, new Intent().putExtra("postID", "noSuchPost")).create();
        screen = controller.get();
        RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.recyclerView)).getAdapter();
        int[] most = {0}; // a later empty comment list would hide a missing post that was added first
        // Each full data change records the largest count seen so far, so a row that appears and
        // later goes away still counts.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                most[0] = Math.max(most[0], adapter.getItemCount());
            }
        });
        // The rest of the lifecycle runs only after the observer is attached, so it sees every
        // change from then on.
        controller.start().postCreate(null).resume().visible();
        // Waits until no loader is running, so every load has reported to the adapter.
        Backend.waitFor(() -> !screen.getSupportLoaderManager().hasRunningLoaders());
        // 0 means no change ever showed a row for the unknown id.
        assertEquals(0, most[0]);
    }

    @Test
    public void sentCommentShowsAtOnceAndIsSavedAndCounted() throws Exception {
        openFromCard(R.id.post_comment);
        // Opening through the comment button focuses the input, and send stays disabled while the
        // input is empty.
        assertTrue(input().hasFocus());
        assertFalse(screen.findViewById(R.id.send_comment).isEnabled());
        input().setText("fourth");
        assertTrue(screen.findViewById(R.id.send_comment).isEnabled());

        screen.findViewById(R.id.send_comment).performClick();
        // The comment shows at once as a fifth row and the input is cleared, before the save
        // reaches the server.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("", input().getText().toString());
        assertFalse(screen.findViewById(R.id.send_comment).isEnabled());

        // Polls the server until the save lands as the fourth comment.
        Backend.waitFor(() -> savedComments().size() == 4);
        ParseObject saved = savedComments().get(3);
        assertEquals("fourth", saved.getString("message"));
        assertEquals("Commenter", saved.getString("username"));
        assertEquals(ParseUser.getCurrentUser().getObjectId(), saved.getParseUser("owner").getObjectId());
        assertEquals(post.getObjectId(), saved.getParseObject("post").getObjectId());
        // The post's comment count on the server also rises from 3 to 4.
        Backend.waitFor(() -> Backend.load(post.getObjectId()).commentsCount == 4);
    }

    @Test
    public void cameraPhotoCommentIsUploadedAndSaved() throws Exception {
        Pictures.installCamera();
        openFromCard(R.id.post_view_message);
        screen.findViewById(R.id.full_post_add_media).performClick();
        // Choosing entry 1 leads to a camera capture request, as the assertion below checks.
        Pictures.choose(1);
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test plays the camera, writing a 600 by 900 image to the file named in EXTRA_OUTPUT.
        Pictures.write(new File(output.getPath()), 600, 900);
        // The result goes to a recreated activity, so the capture must still be handled after a
        // configuration change.
        screen = controller.recreate().get();
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Send stays disabled until the photo is ready and becomes enabled on its own.
        assertFalse(screen.findViewById(R.id.send_comment).isEnabled());

        Backend.waitFor(() -> screen.findViewById(R.id.send_comment).isEnabled());
        screen.findViewById(R.id.send_comment).performClick();
        Backend.waitFor(() -> savedComments().size() == 4);
        ParseObject saved = savedComments().get(3);
        // The stored size is the 600 by 900 capture scaled by 0.8: the longer side goes from 900
        // to 720 and the shorter from 600 to 480.
        assertEquals(480, saved.getInt("commentImageWidth"));
        assertEquals(720, saved.getInt("commentImageHeight"));
        // The image URL points at the local server's files endpoint.
        assertTrue(saved.getString("commentImageUrl").startsWith("http://localhost:1337/parse/files/"));
    }

    @Test
    public void failedSaveShowsErrorPutsTextBackAndRemovesRow() throws Exception {
        openFromCard(R.id.post_counters);
        // With the session revoked the coming save fails, while the app still holds its token.
        Backend.revokeSession();
        input().setText("lost");
        screen.findViewById(R.id.send_comment).performClick();
        // The row is added at once, even though the save will fail.
        assertEquals(5, list.getAdapter().getItemCount());

        Backend.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("lost", input().getText().toString());
        // After the error dialog the text is back in the input, and the row is gone, leaving the
        // post and three comments.
        assertEquals(4, list.getAdapter().getItemCount());
    }
}
