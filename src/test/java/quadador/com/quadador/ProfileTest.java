/*
 * Tests ViewProfileActivity and OwnProfileActivity against the server. setUp signs up a user named
 * Viewed and saves a description, phone, Instagram and VK id, waiting for the save so that each
 * screen later fetches these values. Other users' profiles open from a userID extra, either built
 * by openProfile or taken from the intent a post's author name started; the own profile opens from
 * MainActivity's profile menu item or directly. The picture tests go through pickFromGallery or
 * the camera that Pictures.installCamera makes resolvable, and poll the server until profilePicURL
 * changes or an error dialog appears.
 */
package quadador.com.quadador;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import quadador.com.quadador.activities.FullPostActivity;
import quadador.com.quadador.activities.MainActivity;
import quadador.com.quadador.activities.OwnProfileActivity;
import quadador.com.quadador.activities.ViewProfileActivity;
import quadador.com.quadador.dto.Post;
import quadador.com.quadador.dto.User;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Another user's profile, and editing one's own, against the server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Set by openProfile or by a test directly; tap reads from it.
     */
    ViewProfileActivity profile;

    @Before
    public void setUp() throws Exception {
        Backend.logOut();
        Backend.signUp("Viewed");
        User user = User.currentUser();
        user.description = "About me";
        user.phone = "+7 900 123";
        user.instagramID = "insta";
        user.vkID = "vkid";
        // Waits, so the fields are on the server before any screen queries them.
        user.saveInBackground().waitForCompletion();
    }

    @After
    public void tearDown() {
        Backend.endActivities();
        Backend.logOut();
    }

    String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void openProfile(String userId) {
        Intent intent = new Intent().putExtra("userID", userId);
        profile = Backend.build(ViewProfileActivity.class, intent).setup().get();
    }

    /**
     * Clicks the view and returns the intent the click started, which Robolectric records without
     * launching.
     */
    Intent tap(int id) {
        profile.findViewById(id).performClick();
        return shadowOf(profile).getNextStartedActivity();
    }

    @Test
    public void postAuthorOpensTheirProfile() throws Exception {
        // Created while Viewed is logged in, so Viewed is its author.
        Post post = Backend.createPost("by Viewed", Backend.now());
        Intent open = new Intent().putExtra("postID", post.getObjectId());
        FullPostActivity screen = Backend.build(FullPostActivity.class, open).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // The list fills after a fetch, so the test waits until row 0 has a holder before clicking
        // its author name.
        Backend.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.post_author_name).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(ViewProfileActivity.class.getName(), intent.getComponent().getClassName());

        // Switches to a second user before opening the profile, so the screen shows someone else's
        // profile.
        Backend.logOut();
        Backend.signUp("Visitor");
        profile = Backend.build(ViewProfileActivity.class, intent).setup().get();
        // Fields fill after a fetch; once the name shows, the title and the other fields are
        // checked.
        Backend.waitFor(() -> "Viewed".equals(text(profile, R.id.view_profile_name)));
        assertEquals("Viewed", profile.getSupportActionBar().getTitle());
        assertEquals("About me", text(profile, R.id.view_profile_about));
        assertEquals("+7 900 123", text(profile, R.id.view_profile_phone));
        assertEquals("insta", text(profile, R.id.view_profile_instagram));
        assertEquals("vkid", text(profile, R.id.view_profile_vk));

        shadowOf(profile).clickMenuItem(android.R.id.home);
        assertTrue(profile.isFinishing());
    }

    @Test
    public void linksOpenDialerInstagramAndVk() throws Exception {
        // Any user id works with ViewProfileActivity, here the current one, whose VK id is awaited
        // as a sign that loading is done.
        openProfile(ParseUser.getCurrentUser().getObjectId());
        Backend.waitFor(() -> "vkid".equals(text(profile, R.id.view_profile_vk)));

        Intent dial = tap(R.id.view_profile_phone);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The phone goes into the tel: URI exactly as stored, spaces included.
        assertEquals("tel:+7 900 123", dial.getData().toString());
        // With no Instagram app installed, both social links open plain web URLs.
        assertEquals("http://vk.com/vkid", tap(R.id.view_profile_vk).getData().toString());
        assertEquals("http://instagram.com/insta", tap(R.id.view_profile_instagram).getData().toString());

        // Once the com.instagram.android package is installed, the Instagram link switches to the
        // _u path and is bound to that package.
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        shadowOf(profile.getPackageManager()).installPackage(instagram);
        Intent app = tap(R.id.view_profile_instagram);
        assertEquals("http://instagram.com/_u/insta", app.getData().toString());
        assertEquals("com.instagram.android", app.getPackage());
    }

    @Test
    public void unknownUserShowsError() throws Exception {
        // An id that matches no user leads to an error dialog and leaves the name empty.
        openProfile("noSuchUser");
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("", text(profile, R.id.view_profile_name));
    }

    @Test
    public void ownProfileEditsAreSavedOnStop() throws Exception {
        MainActivity main = Backend.build(MainActivity.class).setup().get();
        // The profile menu item on the feed must start OwnProfileActivity.
        shadowOf(main).clickMenuItem(R.id.action_profile);
        Intent open = shadowOf(main).getNextStartedActivity();
        ActivityController<OwnProfileActivity> controller = Backend.build(OwnProfileActivity.class, open).setup();
        OwnProfileActivity own = controller.get();
        assertEquals("Viewed", text(own, R.id.profile_name));
        assertEquals("About me", text(own, R.id.profile_about));
        assertEquals("insta", text(own, R.id.profile_instagram));

        ((EditText) own.findViewById(R.id.profile_name)).setText("  Renamed ");
        ((EditText) own.findViewById(R.id.profile_vk)).setText(" newvk ");
        ((EditText) own.findViewById(R.id.profile_phone)).setText(" 555 ");
        ((Switch) own.findViewById(R.id.profile_notify)).setChecked(true);
        // Edits are only typed, never submitted; stopping the screen must save them.
        controller.pause().stop();

        String id = ParseUser.getCurrentUser().getObjectId();
        // Polls until the trimmed name arrives; the VK id is trimmed too, while the phone keeps
        // its spaces, and the checked switch becomes pushEnabled.
        Backend.waitFor(() -> "Renamed".equals(ParseUser.getQuery().get(id).getString("name")));
        ParseUser saved = ParseUser.getQuery().get(id);
        assertEquals("newvk", saved.getString("vkID"));
        assertEquals(" 555 ", saved.getString("phone"));
        assertTrue(saved.getBoolean("pushEnabled"));

        // Started again before Up, which must lead to MainActivity.
        controller.start();
        shadowOf(own).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(own).getNextStartedActivity().getComponent().getClassName());
    }

    /** Change photo, then the gallery's item; the result comes back to the screen. */
    void pickFromGallery(OwnProfileActivity own, Intent picked) {
        own.findViewById(R.id.change_photo).performClick();
        Pictures.choose(0);
        // Delivers the picked intent against the gallery request that item 0 of the dialog
        // started.
        shadowOf(own).receiveResult(shadowOf(own).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
    }

    /** Native graphics, since only they decode a file that holds no picture to null. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void unreadablePictureOrFailedUploadKeepsProfilePicture() throws Exception {
        // The URL before any change; neither a bad file nor a failed upload may replace it.
        String before = User.currentUser().profilePicURL;
        OwnProfileActivity own = Backend.build(OwnProfileActivity.class).setup().get();
        // Pick a real 10 by 10 JPEG, then overwrite the file the provider hands out with text, so
        // decoding returns null.
        Intent unreadable = Pictures.pick(10, 10);
        Files.write(Paths.get(Pictures.picked), "not a picture".getBytes());
        pickFromGallery(own, unreadable);
        assertEquals(own.getString(R.string.unreadable_picture), Backend.dialogMessage());

        // A revoked session makes the next upload fail; the dialog is awaited by the word session
        // in its message.
        Backend.revokeSession();
        pickFromGallery(own, Pictures.pick(300, 300));
        Backend.waitFor(() -> Backend.dialogMessage().contains("session"));
        assertEquals(before, User.currentUser().profilePicURL);
    }

    @Test
    public void cameraPhotoTakenAcrossRecreationIsUploaded() throws Exception {
        // Registers Pictures as the media provider and makes an image-capture activity resolvable,
        // so the camera item can start it.
        Pictures.installCamera();
        ActivityController<OwnProfileActivity> controller = Backend.build(OwnProfileActivity.class).setup();
        controller.get().findViewById(R.id.change_photo).performClick();
        // Item 1 of the dialog is the camera.
        Pictures.choose(1);
        Intent camera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // The camera writes to the output URI set by the activity; writing a 300 by 300 JPEG there
        // stands for the photo.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Pictures.write(new File(output.getPath()), 300, 300);
        // The result reaches a recreated activity, so the output location must survive recreation
        // for the upload to find the file.
        shadowOf(controller.recreate().get()).receiveResult(camera, Activity.RESULT_OK, null);

        String id = ParseUser.getCurrentUser().getObjectId();
        Backend.waitFor(() -> ParseUser.getQuery().get(id).getString("profilePicURL").startsWith("http://localhost:1337/parse/files/"));
    }

    @Test
    public void changePhotoUploadsAndSetsProfilePicture() throws Exception {
        OwnProfileActivity own = Backend.build(OwnProfileActivity.class).setup().get();
        own.findViewById(R.id.change_photo).performClick();
        Pictures.choose(0);
        Intent gallery = shadowOf(own).getNextStartedActivityForResult().intent;
        // Item 0 must start a gallery pick; the 300 by 300 result must end up as a server file URL
        // on the user.
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(own).receiveResult(gallery, Activity.RESULT_OK, Pictures.pick(300, 300));

        String id = ParseUser.getCurrentUser().getObjectId();
        Backend.waitFor(() -> {
            String url = ParseUser.getQuery().get(id).getString("profilePicURL");
            return url.startsWith("http://localhost:1337/parse/files/");
        });
    }
}
