package quadador.com.quadador.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import quadador.com.quadador.QuadadorApplication;
import quadador.com.quadador.dto.ApplicationDTO;
import quadador.com.quadador.dto.Post;

import java.util.List;

/**
 * Pages through this app's posts, newest first, LIMIT at a time. Each delivered page moves the
 * skip offset forward.
 */
public class RecentPostsLoader extends AsyncTaskLoader<List<Post>>
{
    static int              LIMIT = 20;
    // number of posts delivered so far, used as the skip offset of the next page
    private int count = 0;
    // whether the last delivered page started at the newest post
    private boolean reloaded;

    public RecentPostsLoader(Context context)
    {
        super(context);
    }

    public boolean isReloaded()
    {
        // True when the last delivered page was the first one since the start or the last reload,
        // however many posts it held.
        return reloaded;
    }

    public void loadMore()
    {
        forceLoad();
    }

    public void reload()
    {
        // Reset the offset before loading, so the query starts again at the newest post.
        count = 0;
        forceLoad();
    }

    @Override
    protected void onStartLoading()
    {
        forceLoad();
    }

    @Override
    protected void onStopLoading()
    {
        cancelLoad();
    }

    @Override
    public List<Post> loadInBackground()
    {
        Log.i(QuadadorApplication.TAG, "load in background");
        ParseQuery<ParseObject> q = new ParseQuery<>("Post");
        q.whereEqualTo("app", ApplicationDTO.sharedInstance.asPointer());
        q.orderByDescending("publishedAt");
        q.include("author");
        // Skips the posts already delivered. After two full pages count is 40, so this loads posts
        // 41 to 60.
        q.setSkip(count);
        q.setLimit(LIMIT);

        List<Post> posts = null;
        try
        {
            posts = Lists.transform(q.find(), new Function<ParseObject, Post>()
            {
                @Override
                public Post apply(ParseObject input)
                {
                    return new Post(input);
                }
            });
        } catch (ParseException e)
        {
            Log.e("PARSE", "exception during parse load", e);
        }

        return posts;
    }

    @Override
    public void deliverResult(List<Post> data)
    {
        if (isStarted())
        {
            // Results that arrive while the loader is stopped are dropped without moving count, so
            // the same page is asked for again. A null result from a failed query also leaves
            // count unchanged.
            if (data != null) {
                reloaded = count == 0;
                count += data.size();
            }
            super.deliverResult(data);
        }
    }
}
