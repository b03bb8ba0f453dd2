/*
 * Models one post comment backed by a Parse "Comment" object, and can pass between Android
 * components as a Parcelable. createNew fills author details from the current user, and
 * setPostById links the comment to a post. DTO.saveInBackground runs flush before saving, and
 * readParseObject copies values back out when loading. Only the plain fields go into a Parcel.
 */
package quadador.com.quadador.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.parse.ParseObject;

import java.util.Date;
import java.util.Objects;

public class Comment extends DTO implements Parcelable {


    public String message;
    public String userpicUrl;
    public String username;
    public String commentImageUrl;
    public int commentImageWidth;
    public int commentImageHeight;
    public String authorID;
    public Date createdAt;

    public Comment() {
        parseObject = ParseObject.create("Comment");
    }

    /**
     * Loading requires an "owner" user pointer on the object, since readParseObject reads that
     * pointer's id.
     */
    public Comment(ParseObject parseObject) {
        this.parseObject = parseObject;
        readParseObject();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, and changing one side without
     * the other misaligns every later value. objectId, createdAt and the backing ParseObject are
     * not in the parcel, so they are null after unparceling.
     */
    protected Comment(Parcel in) {
        message = in.readString();
        userpicUrl = in.readString();
        username = in.readString();
        commentImageUrl = in.readString();
        commentImageWidth = in.readInt();
        commentImageHeight = in.readInt();
        authorID = in.readString();
    }


    public static Comment createNew() {
        Comment result = new Comment();
        // The owner pointer is set now, but authorID stays null until the object is read back.
        result.parseObject.put("owner", User.currentUser().asPointer());
        result.username = User.currentUser().name;
        result.userpicUrl = User.currentUser().profilePicURL;
        result.createdAt = new Date();
        return result;

    }

    @Override
    protected void flush() {
        parseObject.put("message", message);
        parseObject.put("userpicUrl", userpicUrl);
        parseObject.put("username", username);
        // A null image URL leaves the key untouched instead of writing it.
        if (commentImageUrl != null) {
            parseObject.put("commentImageUrl", commentImageUrl);
        }
        parseObject.put("commentImageWidth", commentImageWidth);
        parseObject.put("commentImageHeight", commentImageHeight);
    }

    @Override
    protected void readParseObject() {
        objectId = parseObject.getObjectId();
        message = parseObject.getString("message");
        userpicUrl = parseObject.getString("userpicUrl");
        username = parseObject.getString("username");
        commentImageUrl = parseObject.getString("commentImageUrl");
        commentImageHeight = parseObject.getInt("commentImageHeight");
        commentImageWidth = parseObject.getInt("commentImageWidth");
        authorID = parseObject.getParseUser("owner").getObjectId();
        createdAt = parseObject.getCreatedAt();
    }

    public void setPostById(String postId) {
        // Stores the post both as an unfetched Post pointer and as a plain id string.
        parseObject.put("post", ParseObject.createWithoutData("Post", postId));
        parseObject.put("postId", postId);
    }

    public static final Creator<Comment> CREATOR = new Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(message);
        parcel.writeString(userpicUrl);
        parcel.writeString(username);
        parcel.writeString(commentImageUrl);
        parcel.writeInt(commentImageWidth);
        parcel.writeInt(commentImageHeight);
        parcel.writeString(authorID);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        Comment other = (Comment) obj;
        // Compares objectId and every parceled field but not createdAt. hashCode below uses the
        // same set, so equal comments hash alike.
        return Objects.equals(objectId, other.objectId) &&
                Objects.equals(message, other.message) &&
                Objects.equals(userpicUrl, other.userpicUrl) &&
                Objects.equals(username, other.username) &&
                Objects.equals(commentImageUrl, other.commentImageUrl) &&
                Objects.equals(commentImageWidth, other.commentImageWidth) &&
                Objects.equals(authorID, other.authorID) &&
                Objects.equals(commentImageHeight, other.commentImageHeight);
    }

    @Override
    public int hashCode() {
        return Objects.hash(objectId, message, userpicUrl, username, commentImageUrl,
                commentImageWidth, commentImageHeight,authorID);
    }
}
