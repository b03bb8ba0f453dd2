/*
 * Shows one photo's upload preview and keeps the upload state only in the visibility of its child
 * views. The children are looked up in onFinishInflate, so setMedia and the state methods need the
 * view to have been inflated from a layout holding those three ids. The state setters switch
 * visibility and tint, and isInErrorState and isUploading read that visibility back.
 */
package quadador.com.quadador.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import quadador.com.quadador.R;
import quadador.com.quadador.dto.media.Photo;

/**
 * Displays the preview of a photo upload.
 * The preview is half dimmed while uploading, fully darkened with an error label on failure,
 * and shown unfiltered once the upload succeeded.
 */
public class MediaUploadView extends RelativeLayout {

    public Photo media;

    TextView error;
    ImageView preview;
    ProgressBar progress;


    public MediaUploadView(Context context) {
        super(context);
    }

    public MediaUploadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaUploadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMedia(Photo photo) {
        media = photo;
        preview.setImageBitmap(photo.getPreview(getContext(), 80));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        progress = (ProgressBar)findViewById(R.id.upload_progress);
        preview=(ImageView)findViewById(R.id.upload_preview);
        error=(TextView)findViewById(R.id.upload_error);
    }

    public void uploadInProgress() {
        progress.setVisibility(VISIBLE);
        // Alpha 128 of 255 gives about half-opaque black over the image.
        preview.setColorFilter(Color.argb(128, 0, 0, 0));
        error.setVisibility(GONE);
    }

    public void uploadFailed() {
        progress.setVisibility(INVISIBLE);
        preview.setColorFilter(Color.argb(255, 0, 0, 0));
        error.setVisibility(VISIBLE);
    }

    public void uploadSucceeded() {
        error.setVisibility(GONE);
        progress.setVisibility(INVISIBLE);
        // Color.alpha(0) evaluates to 0, a fully transparent color, so the tint no longer darkens
        // the preview.
        preview.setColorFilter(Color.alpha(0));
    }


    /**
     * The result reflects whichever of the three state setters ran last; before any of them runs,
     * it reflects the visibility set by the layout.
     */
    public boolean isInErrorState () {
        return error.getVisibility() == VISIBLE;
    }

    public boolean isUploading () {
        return progress.getVisibility() == VISIBLE;
    }




}
