package quadador.com.quadador.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import bolts.Continuation;
import bolts.Task;

import quadador.com.quadador.R;
import quadador.com.quadador.dialogs.Alert;
import quadador.com.quadador.dto.media.Photo;
import quadador.com.quadador.views.MediaUploadView;

import java.io.File;

/**
 * Lets the user pick a photo from the gallery or the camera, shows a preview, uploads the photo at
 * once and reports each step to the listener.
 */
public class MediaUploadFragment extends Fragment implements DialogInterface.OnClickListener, View.OnClickListener {
    /*Request codes for the activities started from the media dialog*/
    static final int REQUEST_IMAGE_CAPTURE = 0x01;
    static final int REQUEST_IMAGE_PICK    = 0x02;

    /**
     * Used only for the storage permission request, not for activity results.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    /* Dialogs */
    AlertDialog mediaOptions;
    AlertDialog previewOptions;

    /*Represents camera file previously selected from dialog*/
    File cameraOutput;


    /*uploadTask stores value from photo.upload() asynchronous operation
    * Upon change of configuration MediaUploadFragment will be recreated,
    * Task will still run in background.
    * Upon recreating MediaUploadFragment we will set a 'listener' to capture
    * the result from our background operation.*/
    @Nullable
    static Task<Photo> uploadTask;

    @Nullable
    Photo      photo;
    MediaUploadView uploadPreview;

    @Nullable MediaUploadListener listener;

    public interface MediaUploadListener {
        public void onMediaUploaded(Photo photo);
        public void onMediaSelected();
        public void onMediaRemoved();
    }

    /**
     * Touches views, so it must run on the UI thread. Any task that is not faulted is treated as a
     * success, and its url goes to the photo held here, which after a restore is a parcelled copy.
     */
    protected void handleUploadTask(Task<Photo> task) {
        if(task.isFaulted()) {
            uploadPreview.uploadFailed();
        } else {
            if(photo != null) photo.url = task.getResult().url;
            uploadPreview.uploadSucceeded();
            if(listener != null) {
                listener.onMediaUploaded(task.getResult());
            }
        }
    }

    /**
     * The task is returned unchanged so later continuations see the same result. When the fragment
     * is hidden or has no listener, the result is dropped here; a recreated fragment reads the
     * task's state in onCreateView.
     */
    Continuation<Photo, Task<Photo>> uploadTaskHandler = new Continuation<Photo, Task<Photo>>() {
        @Override
        public Task<Photo> then(final Task<Photo> task) throws Exception {
            /*Process the result only while the fragment is visible and has a listener*/
            if(isVisible() && listener != null) {
                /*Process a tasks result on the UI thread,
                post guarantees to run on the UI thread*/
                uploadPreview.post(new Runnable() {
                    @Override
                    public void run() {
                        handleUploadTask(task);
                    }
                });
            }
            return task;
        }
    };

    /**
     * The listener must not be null here. If a photo is already held, for example after restore,
     * the new listener is told at once.
     */
    public void setMediaUploadListener(MediaUploadListener listener) {
        this.listener = listener;
        if(photo != null) {
            listener.onMediaSelected();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a recreated fragment reattaches to the static task. A fresh one leaves any earlier
        // task alone.
        if(savedInstanceState != null && uploadTask != null) {
            uploadTask.continueWith(uploadTaskHandler);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_media_upload, container, false);
        uploadPreview = (MediaUploadView) result.findViewById(R.id.post_media_upload);
        uploadPreview.setOnClickListener(this);

        /*if we are creating from saved state, attempt to restore previous state*/
        if(savedInstanceState != null) {
            /*if there is media to preview, set it*/
            photo = savedInstanceState.getParcelable("preview");
            /*the camera may outlive this instance, so the file it writes into comes back too*/
            cameraOutput = (File) savedInstanceState.getSerializable("cameraOutput");
            if (photo != null) {
                uploadPreview.setMedia(photo);
            } else {
                result.setVisibility(View.GONE);
            }

            /*if background task is running ... let view know*/
            if(uploadTask != null) {
                // Faulted must be checked before completed, because a faulted Bolts task also
                // counts as completed.
                if(uploadTask.isFaulted()) {
                    uploadPreview.uploadFailed();
                } else if(uploadTask.isCompleted()) {
                    if(photo != null) photo.url = uploadTask.getResult().url;
                    uploadPreview.uploadSucceeded();
                } else {
                    uploadPreview.uploadInProgress();
                }
            }
        } else {
            /*if activity is being created from clean, preview is not shown*/
            result.setVisibility(View.GONE);
        }

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The key is written only when a photo exists. On restore the missing key reads back as
        // null, which hides the preview.
        if(photo != null) {
            outState.putParcelable("preview", photo);
        }
        outState.putSerializable("cameraOutput", cameraOutput);
    }

    /*Android requires write permission to access files on disk*/
    private static String [] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public void onAddMediaClicked() {
        // The permission request is asynchronous. The media dialog is shown whether or not it is
        // granted.
        int permission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }

        mediaOptions = Alert.chooseMedia(getActivity(), this);
        mediaOptions.show();
    }

    @Nullable
    public Photo getPhoto() {
        return this.photo;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        /*Each dialog is dismissed before onClick even is called*/
        if(dialogInterface == mediaOptions) {
            /*Alert.chooseMedia's adapter 'options' maintains order that they are added to it (by call to .add())*/
            if (which == 0) {
                /*Intent to choose image from gallery.*/
                Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(gallery, REQUEST_IMAGE_PICK);
            }

            if (which == 1) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera is started only if some app can handle the capture. The photo is read
                // from cameraOutput, not from the returned intent.
                if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    cameraOutput = Photo.createImageFile();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraOutput));
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                }
            }
        }

        if(dialogInterface == previewOptions) {
            // The preview dialog has a single option, delete, at index 0.
            if(which == 0) {
                photo = null;
                if(getView() != null) {
                    getView().setVisibility(View.GONE);
                }

                if(listener != null) {
                    listener.onMediaRemoved();
                }
            }
        }
    }

    /**
     * Does nothing without a photo. The task is kept in the static field so a recreated fragment
     * can pick up its result.
     */
    protected void startUploading() {
        if(photo != null) {
            uploadPreview.uploadInProgress();
            uploadTask = photo.uploadPhoto();
            uploadTask.continueWith(uploadTaskHandler);
        }
    }

    /**
     * Clearing the static task stops a later recreation from reattaching to it. The listener is
     * not notified.
     */
    public void reset() {
        photo = null;
        uploadTask = null;
        if(getView() != null) {
            getView().setVisibility(View.GONE);
        }
    }

    public boolean hasMedia() {
        return this.photo != null;
    }

    public boolean isUploading() {
        // Reports false whenever the preview view is hidden or missing, whatever uploadPreview
        // reports.
        return getView() != null && getView().getVisibility() == View.VISIBLE && uploadPreview.isUploading();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The upload continuation and handleUploadTask both check for null, so no result reaches a
        // detached host.
        listener = null;
    }

    @Override
    public void onClick(View view) {
        if(view == uploadPreview) {
            // A tap on a failed preview retries the upload with the same photo. Otherwise the
            // delete dialog is shown.
            if(uploadPreview.isInErrorState()) {
                startUploading();
            } else {
                ArrayAdapter<String> options = new ArrayAdapter<>(getActivity(), R.layout.simple_dialog_option);
                options.add(getString(R.string.delete));

                previewOptions = new AlertDialog.Builder(getActivity())
                        .setCancelable(true)
                        .setTitle(R.string.upload_preview_actions)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setAdapter(options, this)
                        .create();
                previewOptions.show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks are ignored, and cameraOutput is kept.
        if (resultCode == Activity.RESULT_OK) {
            File picture = null;
            if(requestCode == REQUEST_IMAGE_CAPTURE) {
                Photo.notifyAndroidAboutPhoto(getActivity(), cameraOutput);

                picture = cameraOutput;
                // Cleared so each capture file is used only once.
                cameraOutput = null;
            }

            if(requestCode == REQUEST_IMAGE_PICK) {
                picture = Photo.getFileFromUri(getActivity(), data.getData());
            }

            assert(picture != null);
            Bitmap pictureBitmap = Photo.decodeSampledBitmapFromFile(getActivity(), picture, 720);
            if(pictureBitmap == null) {
                Alert.error(getActivity(), getString(R.string.unreadable_picture)).show();
                return;
            }
            photo = Photo.initWith(pictureBitmap);
            uploadPreview.setMedia(photo);
            // The upload starts right after selection, before the preview is shown and the
            // listener is told.
            startUploading();
            if(getView() != null) {
                getView().setVisibility(View.VISIBLE);
            }

            if(listener != null) {
                listener.onMediaSelected();
            }
        }
    }
}
