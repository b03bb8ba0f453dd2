/*
 * Fetches, off the main thread, every Comment record whose post pointer matches postId, oldest
 * first, and returns them as Comment objects. A new query runs each time the loader is started,
 * since no earlier result is kept, and a Parse failure is logged and delivered as null.
 */
package quadador.com.quadador.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import quadador.com.quadador.dto.Comment;

import java.util.List;

public class CommentsLoader extends AsyncTaskLoader<List<Comment>>
{
    /**
     * Set by the two-argument constructor. The one-argument constructor leaves it null, so it must
     * be assigned before loading starts.
     */
    public String postId;

    public CommentsLoader(Context context)
    {
        super(context);
    }

    public CommentsLoader(Context context, String postId)
    {
        super(context);
        this.postId = postId;
    }

    @Override
    protected void onStartLoading()
    {
        // No result is cached to hand back instead, so every start runs the query again.
        forceLoad();
    }

    @Override
    public List<Comment> loadInBackground()
    {
        ParseQuery<ParseObject> q = new ParseQuery<>("Comment");
        q.orderByAscending("createdAt");
        q.whereEqualTo("post", ParseObject.createWithoutData("Post",postId));

        List<Comment> comments = null;
        try
        {
            List<ParseObject> objects = q.find();

            // Lists.transform returns a lazy view, so a Comment is built from its ParseObject each
            // time an element is read, not once here.
            comments = Lists.transform(objects, new Function<ParseObject, Comment>()
            {
                @Override
                public Comment apply(ParseObject input)
                {
                    return new Comment(input);
                }
            });
        } catch (ParseException e)
        {
            Log.e("PARSE", "exception during parse load", e);
        }

        return comments;
    }
}
