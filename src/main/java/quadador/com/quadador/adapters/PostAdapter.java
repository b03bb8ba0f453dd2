/*
 * Base class for the post list adapters. It measures the display width once, in the constructor,
 * and holds a nullable PostView listener that subclasses attach to each view they bind.
 * PostViewHolder wraps a single PostView.
 */
package quadador.com.quadador.adapters;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import quadador.com.quadador.postcells.PostView;

public abstract class PostAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

    @Nullable PostView.PostViewListener postViewListener;


    public static class PostViewHolder extends RecyclerView.ViewHolder {
        PostView view;
        public PostViewHolder(PostView itemView) {
            super(itemView);
            view = itemView;
        }
    }


    /**
     * Views that were already bound keep the old listener until they are bound again, for example
     * after notifyDataSetChanged.
     */
    public void setPostViewListener(PostView.PostViewListener listener) {
        this.postViewListener = listener;
    }

    /**
     * Width in pixels, set in the constructor; subclasses pass it to each view to size its image.
     */
    public double screenWidth = 0;
    public PostAdapter(Context context) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        this.screenWidth = displaymetrics.widthPixels;
    }
}
