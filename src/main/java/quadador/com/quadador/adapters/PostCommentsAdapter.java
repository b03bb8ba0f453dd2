/*
 * Shows one post followed by its comments in a single RecyclerView list. items holds the post, if
 * there is one, at index 0 and the comments after it. clearPost and clearComments each leave the
 * other part in place, so setPost and setComments work in either order. getItemViewType picks
 * TYPE_POST or TYPE_COMMENT from the item's class, onCreateViewHolder inflates the matching view,
 * and onBindViewHolder fills it, attaches its listener and sizes its image from the screen width.
 */
package quadador.com.quadador.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.google.common.collect.Lists;

import quadador.com.quadador.R;
import quadador.com.quadador.dto.Comment;
import quadador.com.quadador.dto.DTO;
import quadador.com.quadador.dto.Post;
import quadador.com.quadador.postcells.CommentView;
import quadador.com.quadador.postcells.PostView;

import java.util.List;

public class PostCommentsAdapter extends PostAdapter<RecyclerView.ViewHolder> {

    protected static final int TYPE_POST = 0;
    protected static final int TYPE_COMMENT = 1;

    CommentView.CommentViewListener commentViewListener;

    List<DTO> items = Lists.newArrayList();

    public void setCommentViewListener(CommentView.CommentViewListener listener) {
        this.commentViewListener = listener;
    }

    public static class CommentViewHolder extends RecyclerView.ViewHolder {
        CommentView view;
        public CommentViewHolder(CommentView itemView) {
            super(itemView);
            view = itemView;
        }
    }

    public PostCommentsAdapter(Context context) {
        super(context);
    }

    /**
     * Removes index 0 only if it is a Post; an empty list or a list of only comments is left
     * unchanged.
     */
    public void clearPost() {
        if (this.items.size() > 0) {
            DTO firstObject = items.get(0);
            if (firstObject instanceof Post) {
                this.items.remove(0);
            }
        }
    }
    /**
     * Keeps a leading post and drops everything else, so [post, c1, c2] becomes [post] and [c1,
     * c2] becomes [].
     */
    public void clearComments() {
        if (this.items.size() > 0) {
            DTO firstObject = items.get(0);
            items.clear();
            if (firstObject instanceof Post) {
                this.items.add(0,firstObject);
            }
        }
    }

    public void setPost(Post post) {
        clearPost();
        // Inserting at 0 puts the post before any comments already present.
        this.items.add(0, post);
        notifyDataSetChanged();
    }

    public void setComments(List<Comment> comments) {
        clearComments();
        this.items.addAll(comments);
        notifyDataSetChanged();
    }

    public void addComment(Comment comment) {
        // New comments go at the end, after the post and any existing comments.
        this.items.add(comment);
        notifyDataSetChanged();
    }

    public void removeComment(Comment comment) {
        // Removal uses equals; a comment that isn't in the list changes nothing, but the list is
        // still redrawn.
        this.items.remove(comment);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_POST) {
            PostView postView = (PostView) inf
                    .inflate(R.layout.view_post, parent, false);

            holder = new PostViewHolder(postView);
        } else if (viewType == TYPE_COMMENT) {
            CommentView commentView = (CommentView) inf.inflate(R.layout.view_comment, parent, false);
            holder = new CommentViewHolder(commentView);
        } else {
            // Only the two type constants returned by getItemViewType are accepted; any other
            // value throws.
            throw new RuntimeException("viewType is :shit: "+viewType);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's class reflects the view type, so a PostViewHolder is only ever bound to a
        // position that holds a Post.
        if (holder instanceof PostViewHolder) {
            PostViewHolder postViewHolder = (PostViewHolder) holder;
            postViewHolder.view.fillWith((Post) items.get(position));
            postViewHolder.view.setPostViewListener(postViewListener);
            postViewHolder.view.updateImageHeight(screenWidth);
        } else {
            CommentViewHolder commentViewHolder = (CommentViewHolder) holder;
            commentViewHolder.view.fillWith((Comment) items.get(position));
            commentViewHolder.view.setListener(commentViewListener);
            commentViewHolder.view.updateImageHeight(screenWidth);
        }
    }

    @Override
    public int getItemViewType(int position) {
        boolean post = items.get(position) instanceof Post;
        return (post) ? TYPE_POST : TYPE_COMMENT;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
