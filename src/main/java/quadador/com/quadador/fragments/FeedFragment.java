/*
 * Shows a scrolling feed of posts supplied by a loader and turns taps on each post into likes or
 * screen launches. onCreateView inflates the layout and finds the list and swipe container;
 * onActivityCreated then wires the adapter, a scroll listener that asks the loader for more posts,
 * and a pull-to-refresh that resets paging and reloads. Each batch the loader delivers reaches
 * onLoadFinished, which replaces or appends the adapter's posts and then stops the refresh
 * spinner. The layout manager's scroll position is saved and restored under the bundle key
 * "recycler".
 */
package quadador.com.quadador.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import quadador.com.quadador.QuadadorApplication;
import quadador.com.quadador.R;
import quadador.com.quadador.activities.FullPostActivity;
import quadador.com.quadador.activities.ViewProfileActivity;
import quadador.com.quadador.adapters.FeedAdapter;
import quadador.com.quadador.custom.OnLoadMoreRecyclerListener;
import quadador.com.quadador.dto.Post;
import quadador.com.quadador.dto.User;
import quadador.com.quadador.loaders.RecentPostsLoader;
import quadador.com.quadador.postcells.PostView;

import java.util.List;

public class FeedFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<Post>>, PostView.PostViewListener {
    RecyclerView recyclerView;
    RecyclerView.LayoutManager recLayoutManager;
    FeedAdapter recAdapter;
    RecentPostsLoader loader;
    SwipeRefreshLayout refreshLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_feed, container, false);
        // A negative dip value gives negative side padding, pulling the content 2dp outward on
        // each side; at density 3.0, -2dp becomes -6px.
        int padding = convertDip2Pixels(inflater.getContext(), -2);
        result.setPadding(padding,0,padding,0);

        recyclerView = (RecyclerView) result.findViewById(R.id.recyclerView);
        refreshLayout = (SwipeRefreshLayout) result.findViewById(R.id.swipe_layout);
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        recLayoutManager = lm;

        recAdapter = new FeedAdapter(getActivity());
        recAdapter.setPostViewListener(this);
        recyclerView.setLayoutManager(recLayoutManager);
        recyclerView.setAdapter(recAdapter);

        // The anonymous listener reads the loader field when it fires rather than when it is
        // created, so the assignment made below is what it uses.
        final OnLoadMoreRecyclerListener loadMoreRecyclerListener = new OnLoadMoreRecyclerListener(lm) {
            @Override
            public void onLoadMore(int current_page) {
                loader.loadMore();
            }
        };
        recyclerView.addOnScrollListener(loadMoreRecyclerListener);

        // The id 1 must match the id checked in onCreateLoader, which is what makes this cast
        // hold; initLoader hands back an existing loader for that id if the LoaderManager still
        // has one.
        loader = (RecentPostsLoader) getLoaderManager().initLoader(1, null, this);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting first restarts the listener's page counting, so scrolling after the
                // refresh loads from the start again.
                loadMoreRecyclerListener.reset();
                loader.reload();
            }
        });

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves only the layout manager's scroll state; onViewStateRestored reads it back under
        // the same key.
        outState.putParcelable("recycler", recLayoutManager.onSaveInstanceState());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if(savedInstanceState != null) {
            Parcelable recyclerState = savedInstanceState.getParcelable("recycler");
            // recLayoutManager is already set here because onActivityCreated runs before
            // onViewStateRestored in the fragment lifecycle.
            recLayoutManager.onRestoreInstanceState(recyclerState);
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Log.i(QuadadorApplication.TAG, "on create loader called");
        // Any id other than 1 yields null.
        if(id == 1) {
            return new RecentPostsLoader(getActivity());
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<List<Post>> loader, List<Post> data) {
        if(data == null) {
            // A failed query leaves the list as it is; the spinner still stops.
        } else if(((RecentPostsLoader)loader).isReloaded()) {
            recAdapter.reloadPosts(data);
        } else {
            recAdapter.appendPosts(data);
        }
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Converts density-independent pixels to pixels, truncating toward zero; at density 1.5, -2dp
     * gives -3.0, which becomes -3px.
     */
    public static int convertDip2Pixels( Context context, int dip )
    {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int px = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, dip, metrics );
        return px;
    }

    @Override
    public void onPostLikeButtonClicked(PostView postView, Post post) {
        // Toggles on the post's current liked flag and updates the view at once, without waiting
        // on likePost or unlikePost.
        if(post.isLiked()) {
            User.currentUser().unlikePost(post);
            postView.setLike(false);
        } else {
            User.currentUser().likePost(post);
            postView.setLike(true);
        }
    }

    @Override
    public void onPostCommentButtonClicked(PostView postView, Post post) {
        Intent fullPost = new Intent(getActivity(), FullPostActivity.class);
        fullPost.putExtra("postID", post.getObjectId());
        // The comment button opens the full post with comments shown and commenting started; the
        // message tap opens it plain, and the comments tap shows comments only.
        fullPost.putExtra("comments", true);
        fullPost.putExtra("startCommenting", true);
        startActivity(fullPost);
    }

    @Override
    public void onPostMessageClicked(PostView postView, Post post) {
        Intent fullPost = new Intent(getActivity(), FullPostActivity.class);
        fullPost.putExtra("postID", post.getObjectId());
        startActivity(fullPost);
    }

    @Override
    public void onPostCommentsClicked(PostView postView, Post post) {
        Intent fullPost = new Intent(getActivity(), FullPostActivity.class);
        fullPost.putExtra("postID", post.getObjectId());
        fullPost.putExtra("comments", true);
        startActivity(fullPost);
    }

    @Override
    public void onPostAuthorClicked(PostView postView, Post post) {
        Intent profile = new Intent(getActivity(), ViewProfileActivity.class);
        // The profile opened is the post author's, taken from the post's author field.
        profile.putExtra("userID", post.author.getObjectId());
        startActivity(profile);
    }
}
