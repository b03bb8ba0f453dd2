/*
 * A row view that shows one Comment: author avatar and name, message, an optional attached image
 * and a date. The child views are looked up once inflation finishes, and fillWith then fills them.
 * Clicks on the avatar or author name go to an optional listener along with the bound comment.
 * updateImageHeight reads the size of the bound comment's image, so it has no effect until
 * fillWith has run.
 */
package quadador.com.quadador.postcells;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.squareup.picasso.Picasso;

import quadador.com.quadador.R;
import quadador.com.quadador.dto.Comment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommentView extends LinearLayout implements View.OnClickListener
{
    /**
     * Shared by every instance, with the locale fixed when the class loads. dayMonth formats dates
     * that are not today, and time formats today's.
     */
    protected static SimpleDateFormat dayMonth = new SimpleDateFormat("d MMMM", Locale.getDefault());
    protected static SimpleDateFormat time     = new SimpleDateFormat("HH:mm", Locale.getDefault());
    @Nullable
    CommentViewListener listener;
    private ImageView  avatar;
    private TextView   authorName;
    private Comment    comment;
    private TextView   message;
    private ImageView  image;
    private TextView   date;

    public CommentView(Context context)
    {
        super(context);
    }

    public CommentView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CommentView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(CommentViewListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // The child views exist only after inflation, so fillWith and updateImageHeight depend on
        // this having run.
        avatar = (ImageView) findViewById(R.id.comment_avatar);
        authorName = (TextView) findViewById(R.id.comment_author_name);
        message = (TextView) findViewById(R.id.comment_message);
        image = (ImageView) findViewById(R.id.comment_image);
        date = (TextView) findViewById(R.id.comment_date_field);
        authorName.setOnClickListener(this);
        avatar.setOnClickListener(this);
    }

    public void updateImageHeight(double screenWidth)
    {
        // Skipped when no comment is bound or either image dimension is zero, which leaves the
        // layout params unchanged.
        if (comment != null && comment.commentImageHeight > 0 && comment.commentImageWidth > 0)
        {
            // The height is scaled by the factor that fits the width to the screen: an 800x600
            // image on a 1080-wide screen gives 1080/800 = 1.35 and a height of 810.
            double coeff = screenWidth / comment.commentImageWidth;
            int newHeight = (int) (comment.commentImageHeight * coeff);
            image.getLayoutParams().height = newHeight;
            image.getLayoutParams().width = (int) screenWidth;
            image.setMinimumHeight(newHeight);
        }
    }

    public void fillWith(Comment comment)
    {
        this.comment = comment;
        Picasso picasso = Picasso.with(getContext());
        // Null or empty text hides the view with GONE so it takes no space. The attached image
        // below follows the same rule.
        if (!Strings.isNullOrEmpty(comment.message))
        {
            message.setText(comment.message);
            message.setVisibility(VISIBLE);
        } else
        {
            message.setVisibility(GONE);
        }
        authorName.setText(comment.username);
        fillDate(comment.createdAt);
        if (!Strings.isNullOrEmpty(comment.commentImageUrl))
        {
            picasso.load(comment.commentImageUrl).into(image);
            image.setVisibility(VISIBLE);
        } else
        {
            image.setVisibility(GONE);
        }
        // The avatar is loaded without the empty check that guards the attached image.
        picasso.load(comment.userpicUrl).into(avatar);
    }

    protected void fillDate(Date date)
    {
        // createdAt must not be null. Comments from today show only the time inside the
        // R.string.today format, and older ones show day and month with no year.
        if (DateUtils.isToday(date.getTime()))
        {
            String text = String.format(getContext().getString(R.string.today), time.format(date));
            this.date.setText(text);
        } else
        {
            this.date.setText(dayMonth.format(date));
        }
    }

    @Override
    public void onClick(View view)
    {
        if (listener != null)
        {
            // The avatar and the author name both report the same author click.
            if (view == avatar || view == authorName)
            {
                listener.onCommentAuthorClicked(this, comment);
            }
        }
    }

    public interface CommentViewListener
    {
        public void onCommentAuthorClicked(CommentView cell, Comment comment);
    }
}
