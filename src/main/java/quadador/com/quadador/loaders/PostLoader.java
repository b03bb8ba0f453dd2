/*
 * Fetches one Post by its object id in the background, with its author record included in the same
 * query, and wraps it in a Post. A failed fetch, such as an unknown id, is logged and yields null.
 */
package quadador.com.quadador.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import quadador.com.quadador.dto.Post;

public class PostLoader extends AsyncTaskLoader<Post>
{
    public String postID;

    public PostLoader(Context context, String postID)
    {
        super(context);
        this.postID = postID;
    }

    @Override
    protected void onStartLoading()
    {
        forceLoad();
    }

    @Override
    public Post loadInBackground()
    {
        ParseQuery<ParseObject> q = new ParseQuery<>("Post");
        // Makes the returned post carry its fetched author object rather than only a pointer to
        // it.
        q.include("author");

        Post post = null;
        try
        {
            post = new Post(q.get(postID));
        } catch (ParseException e)
        {
            Log.e("PARSE", "exception during parse load", e);
        }

        return post;
    }
}
