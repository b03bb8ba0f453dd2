/*
 * Screen for composing a post from text and an optional uploaded photo. Text edits and media
 * callbacks each call validate, which enables the Done menu item; Done builds a Post, starts a
 * background save and shows a spinner. The save task is kept in a static field, so when the
 * activity is recreated mid-save, onCreate attaches the new instance's handler to the same task.
 * The handler moves back to the UI thread through the message view and then either shows the error
 * or closes the screen.
 */
package quadador.com.quadador.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import bolts.Continuation;
import bolts.Task;

import com.google.common.base.Strings;

import quadador.com.quadador.R;
import quadador.com.quadador.dialogs.Alert;
import quadador.com.quadador.dto.Post;
import quadador.com.quadador.dto.media.Photo;
import quadador.com.quadador.fragments.MediaUploadFragment;

public class CreatePostActivity extends AppCompatActivity implements TextWatcher, MediaUploadFragment.MediaUploadListener {

	EditText message;
	ProgressBar saveProgress;
	MediaUploadFragment mediaUpload;
	ActionBar actionBar;

	ImageButton addMedia;

	@Nullable
	MenuItem done;

	/**
	 * Static so that it outlives the recreation of this activity while the save is still running.
	 */
	static Task<Void> saveTask;

	/**
	 * Runs on whatever thread completes the task, so it posts to the message view to reach the UI
	 * thread. onDestroy nulls message, so a destroyed instance drops the result.
	 */
	Continuation<Void, Task<Void>> saveTaskHandler = new Continuation<Void, Task<Void>>() {
		public Task<Void> then(final Task<Void> task) throws Exception {
			if (message != null) {
				message.post(new Runnable() {
					@Override
					public void run() {
						handleSave(task);
					}
				});
			}
			return task;
		}
	};

	private void handleSave(Task<Void> task) {
		setInProgress(false);

		if (task.isFaulted()) {
			Alert.error(this, task.getError().getMessage()).show();
		} else {
			finish();
		}
	}

	protected void savePost() {
		Post post = Post.createPost();

		post.message = message.getText().toString();

		// Photo fields are copied only when the upload fragment reports media; otherwise the post
		// is text only.
		if (mediaUpload.hasMedia()) {
			Photo photo = mediaUpload.getPhoto();
			post.postImageUrl = photo.url;
			post.postImageHeight = photo.height;
			post.postImageWidth = photo.width;
		}

		// The spinner is shown before the save starts because validate reads its visibility to
		// keep Done disabled during the save.
		setInProgress(true);

		saveTask = post.saveInBackground();
		saveTask.continueWith(saveTaskHandler);
	}

	protected void setInProgress(boolean inProgress) {
		saveProgress.setVisibility(inProgress ? View.VISIBLE : View.INVISIBLE);
		// done is null until the options menu exists, so calls made before that only toggle the
		// spinner.
		if (done != null) done.setEnabled(!inProgress);
	}

	/**
	 * Done is enabled only when no save or upload is running and there is text or an image. An empty
	 * message counts as no text, but whitespace-only text counts as text.
	 */
	protected void validate() {
		boolean hasText = !Strings.isNullOrEmpty(message.getText().toString());
		boolean hasImage = mediaUpload.hasMedia();

		if (done != null) {
			done.setEnabled(saveProgress.getVisibility() != View.VISIBLE && !mediaUpload.isUploading() &&
				(hasText || hasImage));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_post);

		message = (EditText) findViewById(R.id.post_message);
		saveProgress = (ProgressBar) findViewById(R.id.post_save_progress);

		addMedia = (ImageButton) findViewById(R.id.post_add_media);

		mediaUpload = (MediaUploadFragment) getSupportFragmentManager().findFragmentById(R.id.post_media_upload);
		mediaUpload.setMediaUploadListener(this);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.create_post);
		}

		message.addTextChangedListener(this);

		// Only on recreation: a pending static task gets this instance's spinner and handler. With
		// Bolts, continueWith on a task that has already finished still runs the handler, so the
		// new screen still closes or alerts.
		if (savedInstanceState != null) {
			if (saveTask != null) {
				setInProgress(true);
				saveTask.continueWith(saveTaskHandler);
			} else {
				setInProgress(false);
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing message makes this instance's handler skip any result that arrives after
		// destruction.
		message = null;
		// A closed screen lets go of its task, so a later screen's recreation does not pick it up.
		if (isFinishing()) saveTask = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu_create_post, menu);
		done = menu.findItem(R.id.action_done);
		// The menu is created after onCreate, so Done gets its first enabled state here.
		validate();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Identity check against the item stored in onCreateOptionsMenu; every other item returns
		// false.
		if (item == done) {
			savePost();
			return true;
		}
		return false;
	}

	public void addMediaClicked(View view) {
		mediaUpload.onAddMediaClicked();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s) {
		validate();
	}

	@Override
	public void onMediaSelected() {
		// Only one media item is allowed, so adding stays disabled until the fragment reports that
		// the media was removed.
		addMedia.setEnabled(false);
		validate();
	}

	@Override
	public void onMediaRemoved() {
		addMedia.setEnabled(true);
		validate();
	}

	@Override
	public void onMediaUploaded(Photo media) {
		validate();
	}

}
