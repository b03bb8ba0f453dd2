/*
 * Wraps Parse users as Users and caches the current one in a static field. Sign-up and login clear
 * that cache, so the next currentUser call rebuilds it from whatever ParseUser the SDK then
 * reports. Likes are kept as a unique list of post ids on the user object and saved with
 * saveEventually. Profile edits go through flush and DTO.saveInBackground.
 */
package quadador.com.quadador.dto;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.google.common.collect.Lists;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class User extends DTO {
    /**
     * Cache filled lazily by currentUser.
     */
    static User instance;
    public String phone;
    public String name;
    public String appId;
    public String profilePicURL;
    public String description;
    public String instagramID;
    public String vkID;
    public boolean pushEnabled;

    public static boolean isLoggedIn() {
        // Requires both a current user and an authenticated session.
        return ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().isAuthenticated();
    }



    public static Task<Void> signUpInBackground(String login, String name, String passwd) {
        instance = null;
        ParseUser user = new ParseUser();
        user.setUsername(login);
        user.setPassword(passwd);
        user.put("name", name);
        // Reads ApplicationDTO.sharedInstance, which must already be set.
        user.put("appId", ApplicationDTO.sharedInstance.appIdentifier);
        // A new account gets one of nine fixed avatar URLs, chosen at random.
        user.put("profilePicURL", getRandomProfilePicUrl());
        return user.signUpInBackground();
    }


    public static Task<ParseUser> loginInBackground (String login, String passwd) {
        instance = null;
        return ParseUser.logInInBackground(login, passwd);
    }

    public static User currentUser() {
        if (instance == null) {
            // Wraps whatever ParseUser.getCurrentUser returns at this moment. A later account
            // change shows up only after the cache is cleared.
            instance = new User(ParseUser.getCurrentUser());
        }
        return instance;
    }

    /**
     * Leaves the backing object null.
     */
    public User() {}

    public void likePost(Post post) {
        // addUnique skips the id if it is already present, so liking twice keeps one entry.
        // saveEventually queues the save to run when the network allows.
        parseObject.addUnique("likedPosts", post.objectId);
        parseObject.saveEventually();
    }

    public void unlikePost(Post post) {
        // removeAll drops every copy of the id from the list.
        parseObject.removeAll("likedPosts", Lists.newArrayList(post.objectId));
        parseObject.saveEventually();
    }

    @Override
    protected void flush() {
        // The login name and password are not part of the flush.
        parseObject.put("name", name);
        parseObject.put("appId", appId);
        parseObject.put("profilePicURL", profilePicURL);
        parseObject.put("description", description);
        parseObject.put("instagramID", instagramID);
        parseObject.put("vkID", vkID);
        parseObject.put("phone", phone);
        parseObject.put("pushEnabled", pushEnabled);

    }

    @Override
    protected void readParseObject() {

        name = parseObject.getString("name");
        appId = parseObject.getString("appId");
        profilePicURL = parseObject.getString("profilePicURL");
        description = parseObject.getString("description");
        instagramID = parseObject.getString("instagramID");
        vkID = parseObject.getString("vkID");
        phone = parseObject.getString("phone");
        pushEnabled = parseObject.getBoolean("pushEnabled");
    }

    public User(ParseUser user) {
        parseObject = user;
        // objectId is set here because readParseObject does not set it.
        objectId = parseObject.getObjectId();
        readParseObject();
    }

    public List<String> getLikedPosts() {
        return parseObject.getList("likedPosts");
    }

    private static String getRandomProfilePicUrl() {

        ArrayList<String> profilePicUrls = new ArrayList<>(Arrays.asList("https://static.example/UserFoxPics/userFoxPic1.png",
                "https://static.example/UserFoxPics/userFoxPic2.png",
                "https://static.example/UserFoxPics/userFoxPic3.png",
                "https://static.example/UserFoxPics/userFoxPic4.png",
                "https://static.example/UserFoxPics/userFoxPic5.png",
                "https://static.example/UserFoxPics/userFoxPic6.png",
                "https://static.example/UserFoxPics/userFoxPic7.png",
                "https://static.example/UserFoxPics/userFoxPic8.png",
                "https://static.example/UserFoxPics/userFoxPic9.png"));
        Random generator  = new Random();
        // nextInt(9) yields 0 to 8, one index per URL in the list.
        int number = generator.nextInt(profilePicUrls.size());
        return profilePicUrls.get(number);
    }

    public static void fetch() {
        // Refreshes the backing object in the background, but the copied fields are not re-read
        // here.
        User.currentUser().parseObject.fetchInBackground();
    }

    public static Task<User> loadUserByID(String userID) {
        final TaskCompletionSource<User> tcs = new TaskCompletionSource<>();
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        // The returned task completes from this continuation with a User wrapping the fetched
        // ParseUser.
        query.getInBackground(userID).continueWith(new Continuation<ParseUser, Task<ParseUser>>() {
            @Override
            public Task<ParseUser> then(Task<ParseUser> parseUserTask) throws Exception {
                if (parseUserTask.isFaulted()) {
                    tcs.setError(parseUserTask.getError());
                }
                tcs.setResult(new User(parseUserTask.getResult()));
                return parseUserTask;
            }
        });
        return tcs.getTask();

    }
}
