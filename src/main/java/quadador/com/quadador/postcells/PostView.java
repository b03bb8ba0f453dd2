/*
 * A card that shows one Post: a header with author avatar, name and date, the message, the like
 * state, like and comment counters, and an optional image. fillWith runs the bind methods in turn
 * and keeps the post, so later clicks and updateImageHeight act on the post bound most recently.
 * When the author has no avatar or name, the application's own picture and name from
 * ApplicationDTO.sharedInstance are shown instead. Clicks on the like or comment button, message,
 * counters, avatar or name go to an optional listener along with the post.
 */
package quadador.com.quadador.postcells;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import quadador.com.quadador.R;
import quadador.com.quadador.dto.ApplicationDTO;
import quadador.com.quadador.dto.Post;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PostView extends CardView implements View.OnClickListener
{
    /**
     * Static and shared by every card, with the locale taken once when the class loads.
     */
    protected static SimpleDateFormat dayMonth = new SimpleDateFormat("d MMMM", Locale.getDefault());
    protected static SimpleDateFormat time     = new SimpleDateFormat("HH:mm", Locale.getDefault());

    /**
     * Clicks are dropped while no listener is set.
     */
    @Nullable
    PostViewListener listener;
    private TextView  counts;
    private TextView  date;
    private ImageView avatar;
    private TextView  authorName;
    private ImageView like;
    private ImageView comment;
    private ImageView image;
    private TextView  message;
    /**
     * Set by fillWith, and passed to every listener callback.
     */
    public Post post;

    public PostView(Context context)
    {
        super(context);
    }

    public PostView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PostView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setPostViewListener(PostViewListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onClick(View view)
    {
        // Each check compares against one child view. The avatar and the author name share a
        // callback, so both report an author click.
        if (listener != null)
        {
            if (like == view)
                listener.onPostLikeButtonClicked(this, post);

            if (comment == view)
                listener.onPostCommentButtonClicked(this, post);

            if (message == view)
                listener.onPostMessageClicked(this, post);

            if (counts == view)
                listener.onPostCommentsClicked(this, post);

            if (avatar == view || authorName == view)
                listener.onPostAuthorClicked(this, post);
        }
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // The child views exist only after inflation, so fillWith, setLike and updateImageHeight
        // need this to have run first.
        message = (TextView) findViewById(R.id.post_view_message);
        image = (ImageView) findViewById(R.id.post_view_image);
        date = (TextView) findViewById(R.id.post_date_field);
        counts = (TextView) findViewById(R.id.post_counters);
        avatar = (ImageView) findViewById(R.id.post_avatar);
        authorName = (TextView) findViewById(R.id.post_author_name);
        like = (ImageView) findViewById(R.id.post_like);
        comment = (ImageView) findViewById(R.id.post_comment);

        like.setOnClickListener(this);
        comment.setOnClickListener(this);
        message.setOnClickListener(this);
        comment.setOnClickListener(this);
        counts.setOnClickListener(this);
        avatar.setOnClickListener(this);
        authorName.setOnClickListener(this);
    }

    public void fillWith(Post post)
    {
        this.post = post;

        bindHeader(post);
        bindMessage(post);
        // Only the liked flag is passed, and setLike is public, so the like state can be changed
        // later without rebinding the whole post.
        setLike(post.isLiked());
        bindCounters(post);
        bindMedia(post);
    }

    public void setLike(boolean liked)
    {
        // Uses the accent color when liked and the disabled color otherwise. Nothing else about
        // the button changes.
        if (liked)
            like.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
        else
            like.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorDisabled));
    }

    protected void bindHeader(Post post)
    {
        bindDate(post);
        Picasso p = Picasso.with(getContext());
        String avatarURL = post.getAuthorAvatarURL();
        // Falls back to the application's picture, and below to its name, when the author's value
        // is null or empty.
        if (!Strings.isNullOrEmpty(avatarURL))
        {
            p.load(avatarURL).into(this.avatar);
        } else
        {
            p.load(ApplicationDTO.sharedInstance.profilePicUrl).into(this.avatar);
        }
        String name = post.getAuthorName();
        if (!Strings.isNullOrEmpty(name))
        { authorName.setText(name); } else
        { authorName.setText(ApplicationDTO.sharedInstance.name); }
    }

    protected Picasso bindMedia(Post post)
    {
        Picasso p = Picasso.with(getContext());

        if (!Strings.isNullOrEmpty(post.postImageUrl))
        {
            p.load(post.postImageUrl).into(image);
            image.setVisibility(View.VISIBLE);
        } else
        {
            image.setVisibility(View.GONE);
        }
        // The Picasso instance used here is returned, but fillWith ignores it.
        return p;
    }

    protected void bindCounters(Post post)
    {
        StringBuilder counters = new StringBuilder();
        List<ParseUser> liked = post.getLikedUsers();

        // A null or empty list of liked users counts as no likes and adds nothing.
        if (liked != null && !liked.isEmpty())
        {
            // getQuantityString picks the plural form for the count and also puts the count into
            // the text, which is why the size is passed twice. Two spaces separate the likes part
            // from the comments part.
            counters.append(
                getContext().getResources().getQuantityString(R.plurals.likes, liked.size(), liked.size()));
            counters.append("  ");
        }
        if (post.commentsCount != 0)
        {
            counters.append(
                getContext().getResources().getQuantityString(R.plurals.comment, post.commentsCount, post.commentsCount));
        }
        // With neither likes nor comments the builder stays empty and the counters line is hidden.
        // For example, 3 likes and 0 comments show only the likes part, followed by its two
        // spaces.
        counts.setVisibility(counters.length() > 0 ? VISIBLE : GONE);
        counts.setText(counters.toString());
    }

    protected void bindDate(Post post)
    {
        // getPublishedAt is read as milliseconds since the epoch. Posts from today show the time
        // inside R.string.today, and older ones show day and month with no year.
        Date date = new Date(post.getPublishedAt());
        if (DateUtils.isToday(date.getTime()))
        {
            String text = String.format(getContext().getString(R.string.today), time.format(date));
            this.date.setText(text);
        } else
        {
            this.date.setText(dayMonth.format(date));
        }
    }

    protected void bindMessage(Post post)
    {
        // Null or empty text hides the message with GONE so it takes no space.
        if (!Strings.isNullOrEmpty(post.message))
        {
            message.setVisibility(View.VISIBLE);
            message.setText(post.message);
        } else
        {
            message.setVisibility(View.GONE);
        }
    }

    public void updateImageHeight(double screenWidth)
    {
        // Applies only when a post is bound and its image size is known. The image is fitted to
        // the screen width and keeps its aspect ratio: a 540-wide image on a 1080 screen gives a
        // factor of 2.0, so a height of 300 becomes 600.
        if (post != null && post.postImageHeight > 0 && post.postImageWidth > 0)
        {
            double coeff = screenWidth / post.postImageWidth;
            int newHeight = (int) (post.postImageHeight * coeff);
            image.getLayoutParams().height = newHeight;
            image.getLayoutParams().width = (int) screenWidth;
            image.setMinimumHeight(newHeight);
        }
    }

    public interface PostViewListener
    {
        public void onPostLikeButtonClicked(PostView postView, Post post);

        public void onPostCommentButtonClicked(PostView postView, Post post);

        public void onPostMessageClicked(PostView postView, Post post);

        public void onPostAuthorClicked(PostView postView, Post post);

        public void onPostCommentsClicked(PostView postView, Post post);
    }
}
