/*
 * Represents a feed post stored as a Parse "Post" object, with its author wrapped as a User and
 * its app taken from the shared ApplicationDTO. createPost stamps the time, author, app and source
 * for a new post, and flush writes everything back before a save. isLiked checks the current
 * user's likedPosts list. The time is kept in whole seconds and converted to milliseconds on read.
 */
package quadador.com.quadador.dto;

import android.support.annotation.Nullable;

import com.google.common.base.Objects;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public class Post extends DTO {

    public String message;
    @Nullable
    public String postImageUrl;
    public int postImageHeight;
    public int postImageWidth;
    public int commentsCount;
    /**
     * Seconds since the epoch, not milliseconds.
     */
    public int publishedAt;
    public User author;
    public ApplicationDTO app;
    public boolean hidden;
    public String source;

    public Post() {
        parseObject = new ParseObject("Post");
    }

    public Post(ParseObject parseObject) {
        super(parseObject);
        readParseObject();
    }

    /**
     * Needs ApplicationDTO.sharedInstance and a current user; source copies the app's identifier.
     */
    public static Post createPost() {
        Post result = new Post();
        // Milliseconds are divided by 1000 and narrowed to int, so 5,000 ms becomes 5.
        result.publishedAt = (int) (new Date().getTime() / 1000L);
        result.hidden = false;
        result.app = ApplicationDTO.sharedInstance;
        result.author = User.currentUser();
        result.source = result.app.appIdentifier;
        return result;
    }

    @Override
    protected void flush() {
        parseObject.put("message", message);
        if (postImageUrl != null) {
            parseObject.put("postImageUrl", postImageUrl);
        }
        parseObject.put("postImageHeight", postImageHeight);
        parseObject.put("postImageWidth", postImageWidth);
        parseObject.put("commentsCount", commentsCount);
        parseObject.put("publishedAt", publishedAt);
        // author and app must be non-null here, since their pointers are taken without a check.
        parseObject.put("author", author.asPointer());
        parseObject.put("app", app.asPointer());
        parseObject.put("hidden", hidden);
        parseObject.put("source", source);
    }

    @Override
    protected void readParseObject() {
        objectId = parseObject.getObjectId();
        message = parseObject.getString("message");
        postImageUrl = parseObject.getString("postImageUrl");
        postImageHeight = parseObject.getInt("postImageHeight");
        postImageWidth = parseObject.getInt("postImageWidth");
        commentsCount = parseObject.getInt("commentsCount");
        publishedAt = parseObject.getInt("publishedAt");
        author = new User(parseObject.getParseUser("author"));
        hidden = parseObject.getBoolean("hidden");
        source = parseObject.getString("source");
    }

    @Override
    public boolean equals(Object o) {
        // Compares content fields only, so two posts with different ids but the same text, image,
        // counts and time are equal.
        if (o != null && o.getClass().equals(getClass())) {
            Post other = (Post) o;
            return Objects.equal(this.message, other.message) &&
                    Objects.equal(this.postImageUrl, other.postImageUrl) &&
                    Objects.equal(this.postImageHeight, other.postImageHeight) &&
                    Objects.equal(this.postImageWidth, other.postImageWidth) &&
                    Objects.equal(this.commentsCount, other.commentsCount) &&
                    Objects.equal(this.publishedAt, other.publishedAt);

        } else {
            return false;
        }
    }

    /**
     * Hashes the same content fields equals compares, so equal posts hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(message, postImageUrl, postImageHeight, postImageWidth,
                commentsCount, publishedAt);
    }

    /**
     * Returns false when the user has no likedPosts list. Otherwise it tests whether this post's
     * objectId is in the list, which is where User.likePost adds it.
     */
    public boolean isLiked() {
        Collection<String> likes = User.currentUser().getLikedPosts();
        return likes != null && likes.contains(objectId);
    }

    public String getAuthorAvatarURL() {
        // Reads the author from the backing object's "author" pointer rather than from the author
        // field.
        return parseObject.getParseUser("author").getString("profilePicURL");
    }

    public String getAuthorName() {
        return parseObject.getParseUser("author").getString("name");
    }

    public List<ParseUser> getLikedUsers() {
        return parseObject.getList("likedUsers");
    }

    public Long getPublishedAt() {

        // The 1000L literal makes the product a long, so the multiplication cannot overflow int; 5
        // becomes 5000.
        return publishedAt * 1000L ;
    }
}
