/*
 * Backs a RecyclerView feed in which each post is bound to an inflated PostView. reloadPosts
 * replaces the whole list, while appendPosts adds only posts not already present; both then redraw
 * every row. Binding fills the view, sizes its image from the screen width measured in PostAdapter
 * and attaches the shared listener.
 */
package quadador.com.quadador.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.google.common.collect.Lists;

import quadador.com.quadador.R;
import quadador.com.quadador.dto.Post;
import quadador.com.quadador.postcells.PostView;

import java.util.List;

public class FeedAdapter extends PostAdapter<PostAdapter.PostViewHolder> {

    List<Post> posts = Lists.newArrayList();

    public FeedAdapter(Context context) {
        super(context);
    }

    public void reloadPosts(List<Post> posts) {
        this.posts.clear();
        this.posts.addAll(posts);
        notifyDataSetChanged();
    }

    public void appendPosts(List<Post> posts) {
        for(Post post : posts) {
            // Duplicates are found with Post.equals; posts already shown keep their place, and
            // only new ones are added, in the given order.
            if (!this.posts.contains(post)) {
                this.posts.add(post);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PostView v = (PostView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_post, parent, false);
        return new PostViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PostViewHolder holder, int position) {
        Post post = posts.get(position);
        holder.view.fillWith(post);
        holder.view.updateImageHeight(screenWidth);
        // The listener can be null if none was set before binding.
        holder.view.setPostViewListener(postViewListener);
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }
}
