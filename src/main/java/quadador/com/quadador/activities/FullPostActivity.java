/*
 * Shows one post followed by its comments, loaded by two loaders for the postID intent extra, and
 * lets the user send a comment with an optional photo. Sending adds the comment to the list at
 * once, starts a background save held in a static task and clears the input. If the save fails,
 * the handler shows an alert, restores the text and removes that comment from the list. The
 * pending comment goes into the saved instance state, and the static task is reattached on
 * recreation. The intent extras "comments" and "startCommenting" control bottom-anchored scrolling
 * and input focus.
 */
package quadador.com.quadador.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import bolts.Continuation;
import bolts.Task;

import com.google.common.base.Strings;

import quadador.com.quadador.R;
import quadador.com.quadador.adapters.PostCommentsAdapter;
import quadador.com.quadador.dialogs.Alert;
import quadador.com.quadador.dto.Comment;
import quadador.com.quadador.dto.Post;
import quadador.com.quadador.dto.User;
import quadador.com.quadador.dto.media.Photo;
import quadador.com.quadador.fragments.MediaUploadFragment;
import quadador.com.quadador.loaders.CommentsLoader;
import quadador.com.quadador.loaders.PostLoader;
import quadador.com.quadador.postcells.CommentView;
import quadador.com.quadador.postcells.PostView;

import java.util.List;

public class FullPostActivity extends AppCompatActivity implements PostView.PostViewListener, TextWatcher, CommentView.CommentViewListener, MediaUploadFragment.MediaUploadListener {

	/**
	 * Loader ids, each paired with its own callbacks class below.
	 */
	protected static int LOADER_POST = 0;
	protected static int LOADER_COMMENT = 1;
	RecyclerView recyclerView;
	Toolbar toolbar;
	String postId;
	LinearLayoutManager recyclerLayoutManager;
	PostCommentsAdapter recyclerAdapter;
	EditText comment;
	ImageButton send;
	ImageButton addMedia;
	MediaUploadFragment mediaUpload;
	InputMethodManager inputManager;
	/**
	 * The comment whose save is pending, already shown in the list; null when nothing is pending.
	 * It survives recreation through onSaveInstanceState.
	 */
	@Nullable
	Comment comment2save;

	/**
	 * Static so that an instance recreated mid-save can rejoin a save started by the previous
	 * instance.
	 */
	static Task<Void> saveCommentTask;
	/**
	 * Posts to the send button to reach the UI thread; onDestroy nulls send, so a destroyed
	 * instance ignores the result.
	 */
	Continuation<Void, Task<Void>> saveCommentHandler = new Continuation<Void, Task<Void>>() {
		public Task<Void> then(final Task<Void> task) throws Exception {
			if (send != null) {
				send.post(new Runnable() {
					@Override
					public void run() {
						handleSaveComment(task);
					}
				});
			}
			return task;
		}
	};

	/**
	 * Runs on both success and failure; either way the pending task and comment are cleared
	 * afterwards.
	 */
	protected void handleSaveComment(Task task) {
		if (task.isFaulted()) {
			Alert.error(this, task.getError().getMessage()).show();
			// Only the text is restored for a retry; the photo that was attached is not put back
			// into the upload fragment.
			comment.setText(comment2save != null ? comment2save.message : "");
			recyclerAdapter.removeComment(comment2save);
		}
		saveCommentTask = null;
		comment2save = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_post);

		postId = getIntent().getStringExtra("postID");

		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

		toolbar = (Toolbar) findViewById(R.id.full_post_toolbar);

		comment = (EditText) findViewById(R.id.full_post_comment);
		send = (ImageButton) findViewById(R.id.send_comment);
		addMedia = (ImageButton) findViewById(R.id.full_post_add_media);
		mediaUpload = (MediaUploadFragment) getSupportFragmentManager().findFragmentById(R.id.full_post_media_fragment);
		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		mediaUpload.setMediaUploadListener(this);

		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		comment.addTextChangedListener(this);

		recyclerLayoutManager = new LinearLayoutManager(this);
		// With "comments", the list is anchored to its bottom, and ContentChangeHandler scrolls to
		// the end whenever the data changes.
		if (getIntent().hasExtra("comments")) {
			recyclerLayoutManager.setStackFromEnd(true);
			recyclerLayoutManager.setReverseLayout(false);
		}

		if (getIntent().hasExtra("startCommenting")) {
			comment.requestFocus();
		}

		recyclerAdapter = new PostCommentsAdapter(this);
		recyclerAdapter.setPostViewListener(this);
		recyclerAdapter.setCommentViewListener(this);

		recyclerAdapter.registerAdapterDataObserver(new ContentChangeHandler());

		recyclerView.setLayoutManager(recyclerLayoutManager);
		recyclerView.setAdapter(recyclerAdapter);

		// Both loaders receive the intent extras, but their onCreateLoader methods ignore args and
		// read the postId field.
		getSupportLoaderManager().initLoader(LOADER_POST, getIntent().getExtras(), new PostLoaderManager());
		getSupportLoaderManager().initLoader(LOADER_COMMENT, getIntent().getExtras(), new CommentsLoaderManager());

		if (savedInstanceState != null) {
			if (saveCommentTask != null) {
				saveCommentTask.continueWith(saveCommentHandler);
			}

			// The freshly created adapter does not hold the unsaved comment, so it is restored
			// from the bundle and added again.
			if (savedInstanceState.containsKey("comment2save")) {
				comment2save = savedInstanceState.getParcelable("comment2save");
				recyclerAdapter.addComment(comment2save);
			}

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-checks the send button each time the screen returns to the foreground.
		validate();
	}

	@Override
	public void onMediaSelected() {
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

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (comment2save != null) {
			outState.putParcelable("comment2save", comment2save);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up builds the parent's intent with CLEAR_TOP and SINGLE_TOP, so an existing parent
		// activity in the task is brought forward instead of a new one being stacked.
		if (android.R.id.home == item.getItemId()) {
			Intent intent = NavUtils.getParentActivityIntent(this);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_SINGLE_TOP);
			NavUtils.navigateUpTo(this, intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onAddMediaClicked(View view) {
		mediaUpload.onAddMediaClicked();
	}

	@Override
	public void onPostAuthorClicked(PostView v, Post item) {
		Intent profile = new Intent(this, ViewProfileActivity.class);
		profile.putExtra("userID", item.author.getObjectId());
		startActivity(profile);
	}

	@Override
	public void onPostMessageClicked(PostView v, Post item) {
	}

	@Override
	public void onPostLikeButtonClicked(PostView v, Post item) {
		// Toggles from the post's current liked state and retints the heart at once.
		if (item.isLiked()) {
			User.currentUser().unlikePost(item);
			v.setLike(false);
		} else {
			User.currentUser().likePost(item);
			v.setLike(true);
		}
	}

	@Override
	public void onPostCommentButtonClicked(PostView v, Post item) {
	}

	@Override
	public void onPostCommentsClicked(PostView v, Post item) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		validate();
	}

	public void validate() {
		// Empty text counts as no text, but whitespace-only text counts as text. Unlike the post
		// screen, a save in progress does not disable sending.
		boolean hasText = !Strings.isNullOrEmpty(comment.getText().toString());
		boolean hasImage = mediaUpload.hasMedia();

		send.setEnabled(!mediaUpload.isUploading() &&
			(hasText || hasImage));
	}

	public void onSendClicked(View view) {
		comment2save = Comment.createNew();
		comment2save.message = comment.getText().toString();
		comment2save.setPostById(postId);
		// Here the photo is attached when getPhoto returns non-null, rather than by asking
		// hasMedia.
		Photo photo = mediaUpload.getPhoto();
		if (photo != null) {
			comment2save.commentImageUrl = photo.url;
			comment2save.commentImageHeight = photo.height;
			comment2save.commentImageWidth = photo.width;
		}
		// The same object is added to the list below, so on failure the handler can remove exactly
		// this comment.
		saveCommentTask = comment2save.saveInBackground();
		saveCommentTask.continueWith(saveCommentHandler);
		recyclerAdapter.addComment(comment2save);

		// Hides the keyboard using the clicked view's window token.
		inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		comment.setText("");
		// Clearing the text and the upload readies the form for the next comment; validate then
		// runs against the emptied input, and adding media is enabled again.
		mediaUpload.reset();

		validate();
		addMedia.setEnabled(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		send = null;
	}

	@Override
	public void onCommentAuthorClicked(CommentView view, Comment comment) {
		Intent profile = new Intent(this, ViewProfileActivity.class);
		// Comments carry the author id directly, while posts read it from their author object.
		profile.putExtra("userID", comment.authorID);
		startActivity(profile);
	}

	class CommentsLoaderManager implements LoaderManager.LoaderCallbacks<List<Comment>> {

		@Override
		public Loader<List<Comment>> onCreateLoader(int id, Bundle args) {
			return new CommentsLoader(FullPostActivity.this, postId);
		}

		@Override
		public void onLoadFinished(Loader<List<Comment>> loader, List<Comment> data) {
			// A failed query (null) leaves the list as it is.
			if (data != null) {
				recyclerAdapter.setComments(data);
			}
		}

		@Override
		public void onLoaderReset(Loader<List<Comment>> loader) {
		}
	}

	class PostLoaderManager implements LoaderManager.LoaderCallbacks<Post> {

		@Override
		public Loader<Post> onCreateLoader(int id, Bundle args) {
			return new PostLoader(FullPostActivity.this, postId);
		}

		@Override
		public void onLoadFinished(Loader<Post> loader, Post data) {
			// A failed get (null) leaves the list as it is.
			if (data != null) {
				recyclerAdapter.setPost(data);
			}
		}

		@Override
		public void onLoaderReset(Loader<Post> loader) {
		}
	}

	/**
	 * Reacts only to the coarse onChanged notification, not to item-range notifications. When
	 * opened with "comments", it requests a smooth scroll toward a position beyond any last item,
	 * which moves the list to its end.
	 */
	class ContentChangeHandler extends RecyclerView.AdapterDataObserver {
		@Override
		public void onChanged() {
			if (getIntent().hasExtra("comments")) {
				recyclerView.smoothScrollToPosition(Integer.MAX_VALUE);
			}
		}
	}

}
