/*
 * Tests MainActivity's feed and its cards against the server. Each test points the app at a fresh
 * feed and logs out, then signs up its own user and saves posts with chosen publishedAt seconds,
 * which fixes their order. It then builds MainActivity and polls the count of the feed list. Cards
 * are reached by scrolling to a position and waiting for a bound holder. Pull-to-refresh is
 * triggered by calling SwipeRefreshLayout's private listener through reflection, and the tests
 * read the heart's tint and the likers stored on the server.
 */
package quadador.com.quadador;

import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import quadador.com.quadador.activities.FullPostActivity;
import quadador.com.quadador.activities.MainActivity;
import quadador.com.quadador.activities.ViewProfileActivity;
import quadador.com.quadador.dto.Post;
import quadador.com.quadador.dto.User;
import quadador.com.quadador.postcells.PostView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The feed of MainActivity and the like on its cards, against the server. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    MainActivity activity;
    RecyclerView feed;

    @Before
    public void setUp() {
        Backend.logOut();
        // A fresh application id keeps posts from other tests out of this feed.
        Backend.freshApp();
    }

    @After
    public void tearDown() {
        Backend.endActivities();
        Backend.logOut();
    }

    void start() throws Exception {
        activity = Backend.build(MainActivity.class).setup().get();
        feed = activity.findViewById(R.id.recyclerView);
        // Waits for the first load to put at least one card in the list.
        Backend.waitFor(() -> count() > 0);
    }

    int count() {
        return feed.getAdapter().getItemCount();
    }

    PostView cardAt(int position) throws Exception {
        feed.scrollToPosition(position);
        Backend.waitFor(() -> feed.findViewHolderForAdapterPosition(position) != null);
        // Items are PostView, and each card exposes the post it was filled with.
        return (PostView) feed.findViewHolderForAdapterPosition(position).itemView;
    }

    String messageAt(int position) throws Exception {
        return cardAt(position).post.message;
    }

    void pullToRefresh() throws Exception {
        // mListener is SwipeRefreshLayout's private OnRefreshListener field; calling it runs the
        // app's refresh without a touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipe_layout))).onRefresh();
    }

    int heartColor(PostView card) {
        ImageView heart = card.findViewById(R.id.post_like);
        // The heart's tint is read from its PorterDuffColorFilter, as an int color to compare with
        // the app's color resources.
        return ((PorterDuffColorFilter) heart.getColorFilter()).getColor();
    }

    List<ParseUser> likers(String postId) throws Exception {
        return Backend.load(postId).getLikedUsers();
    }

    @Test
    public void feedShowsNewestFirstPagesAndReloads() throws Exception {
        Backend.signUp("Feeder");
        long t = Backend.now();
        // publishedAt runs from t to t+21, so newest first, positions 0 to 19 hold "feed 21" down
        // to "feed 2".
        for (int i = 0; i < 22; i++) Backend.createPost("feed " + i, t + i);
        start();

        Backend.waitFor(() -> count() == 20);
        assertEquals("feed 21", messageAt(0));
        assertEquals("feed 2", messageAt(19));

        // The last two posts arrive as a second page, which takes the count past 20.
        Backend.waitFor(() -> count() > 20);
        assertEquals("feed 1", messageAt(20));
        assertEquals("feed 0", messageAt(21));

        Backend.createPost("fresh", t + 100);
        // A reload keeps only the first page: "fresh" and then "feed 21" down to "feed 3", 20
        // cards.
        pullToRefresh();
        Backend.waitFor(() -> "fresh".equals(messageAt(0)));
        assertEquals(20, count());
        assertEquals("feed 21", messageAt(1));
    }

    @Test
    public void reloadOfAShortFeedPutsNewPostsFirst() throws Exception {
        // A feed shorter than one page must still show new posts first after a reload.
        Backend.signUp("Short");
        long t = Backend.now();
        Backend.createPost("older", t);
        Backend.createPost("newer", t + 1);
        start();
        Backend.waitFor(() -> count() == 2);
        assertEquals("newer", messageAt(0));

        Backend.createPost("newest", t + 2);
        pullToRefresh();
        Backend.waitFor(() -> "newest".equals(messageAt(0)));
        // 3 cards: newest, newer, older.
        assertEquals(3, count());
        assertEquals("older", messageAt(2));
    }

    @Test
    public void revokedSessionAtStartLeavesFeedEmptyAndStopsSpinner() throws Exception {
        Backend.signUp("Revoked");
        Backend.createPost("unseen", Backend.now());
        // The session is revoked before MainActivity starts, so its first load fails.
        Backend.revokeSession();
        activity = Backend.build(MainActivity.class).setup().get();
        feed = activity.findViewById(R.id.recyclerView);
        // The feed fragment's loaders do the loading, so their end means the failed load has
        // finished.
        Backend.waitFor(() -> !activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_activity_fragment).getLoaderManager().hasRunningLoaders());
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_layout);
        // setRefreshing(true) stands in for the spinner that the pull gesture would show before
        // calling the listener.
        swipe.setRefreshing(true); // the pull gesture shows the spinner before it calls the listener
        pullToRefresh();
        // A failed refresh must still turn the spinner off, and the feed stays empty.
        Backend.waitFor(() -> !swipe.isRefreshing());
        assertEquals(0, count());
    }

    @Test
    public void heartTogglesLikeOnServer() throws Exception {
        Backend.signUp("Liker");
        String userId = ParseUser.getCurrentUser().getObjectId();
        Post post = Backend.createPost("likeable", Backend.now());
        start();
        PostView card = cardAt(0);
        assertEquals(post.getObjectId(), card.post.getObjectId());
        int accent = ContextCompat.getColor(activity, R.color.colorAccent);
        int disabled = ContextCompat.getColor(activity, R.color.colorDisabled);
        // A post that is not yet liked has the disabled tint.
        assertEquals(disabled, heartColor(card));

        card.findViewById(R.id.post_like).performClick();
        // The tint and the user's liked list change at once, while the server's likers catch up
        // later, hence the polling.
        assertEquals(accent, heartColor(card));
        assertTrue(User.currentUser().getLikedPosts().contains(post.getObjectId()));
        // likers can be null until the first like reaches the server, so null is checked before
        // the size.
        Backend.waitFor(() -> likers(post.getObjectId()) != null && likers(post.getObjectId()).size() == 1);
        assertEquals(userId, likers(post.getObjectId()).get(0).getObjectId());

        // The card is refilled from the server copy so that the counters show the like: "1 like"
        // ends in two spaces and shows no comment part.
        card.fillWith(Backend.load(post.getObjectId()));
        TextView counters = card.findViewById(R.id.post_counters);
        assertEquals(View.VISIBLE, counters.getVisibility());
        assertEquals("1 like  ", counters.getText().toString());

        card.findViewById(R.id.post_like).performClick();
        // The second click unlikes: the tint goes back and the server's list empties.
        assertEquals(disabled, heartColor(card));
        Backend.waitFor(() -> likers(post.getObjectId()).isEmpty());
    }

    @Test
    public void cardTapsOpenPostAndProfile() throws Exception {
        Backend.signUp("Tapper");
        Post post = Backend.createPost("tap me", Backend.now());
        start();
        PostView card = cardAt(0);
        String id = post.getObjectId();

        card.findViewById(R.id.post_view_message).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullPostActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getStringExtra("postID"));
        // The message opens the post with neither extra; the counters add "comments", and the
        // comment button adds both extras.
        assertFalse(intent.hasExtra("comments") || intent.hasExtra("startCommenting"));

        card.findViewById(R.id.post_counters).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(intent.hasExtra("comments"));
        assertFalse(intent.hasExtra("startCommenting"));

        card.findViewById(R.id.post_comment).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(id, intent.getStringExtra("postID"));
        assertTrue(intent.hasExtra("comments") && intent.hasExtra("startCommenting"));

        // Both the author name and the avatar open the author's profile.
        for (int view : new int[]{R.id.post_author_name, R.id.post_avatar}) {
            card.findViewById(view).performClick();
            intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(ViewProfileActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(ParseUser.getCurrentUser().getObjectId(), intent.getStringExtra("userID"));
        }
    }

    @Test
    public void cardFallsBackToAppAuthorHidesEmptyCountersAndSizesImage() throws Exception {
        // With an empty user name, the card falls back to the application's name, "Quadador".
        Backend.signUp("");
        activity = Backend.build(MainActivity.class).setup().get();
        // A card inflated on its own, outside any list, can be filled with any post.
        PostView card = (PostView) LayoutInflater.from(activity).inflate(R.layout.view_post, null);

        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the host's clock starts in 1970
        Post plain = Backend.createPost("plain", Backend.now());
        card.fillWith(Backend.load(plain.getObjectId()));
        assertEquals("Quadador", ((TextView) card.findViewById(R.id.post_author_name)).getText().toString());
        // Without likes or comments the counters are hidden, and without an image URL the image is
        // hidden.
        assertEquals(View.GONE, card.findViewById(R.id.post_counters).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.post_view_image).getVisibility());
        // A post from today shows a date starting with "today ".
        assertEquals("today ", ((TextView) card.findViewById(R.id.post_date_field)).getText().toString().substring(0, 6));

        Post pictured = Post.createPost();
        pictured.message = "";
        pictured.postImageUrl = "http://localhost:1337/none.jpg";
        pictured.postImageWidth = 500;
        pictured.postImageHeight = 250;
        pictured.commentsCount = 2;
        pictured.publishedAt = 1577880000; // 1 January 2020, noon UTC
        pictured.saveInBackground().waitForCompletion();
        card.fillWith(Backend.load(pictured.getObjectId()));
        // At a width of 1000 the 500 by 250 image gets 250 × 1000 / 500 = 500 as its height.
        card.updateImageHeight(1000);
        // With two comments and no likes the counters show only "2 comments".
        assertEquals("2 comments", ((TextView) card.findViewById(R.id.post_counters)).getText().toString());
        assertEquals(View.VISIBLE, card.findViewById(R.id.post_view_image).getVisibility());
        assertEquals(500, card.findViewById(R.id.post_view_image).getLayoutParams().height);
        // An older date shows day and month, "1 January" for the noon timestamp.
        assertEquals("1 January", ((TextView) card.findViewById(R.id.post_date_field)).getText().toString());
    }
}
