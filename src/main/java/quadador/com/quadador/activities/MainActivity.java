/*
 * Entry screen that shows either the sign-in flow or the feed in a single container, chosen by
 * whether a user is logged in. When sign-in completes, the listener replaces the container with a
 * new feed, shows the add-post button and rebuilds the menu. The add-post button opens the post
 * composer. The menu exists only for a logged-in user, and its profile item opens the user's own
 * profile.
 */
package quadador.com.quadador.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import quadador.com.quadador.R;
import quadador.com.quadador.dto.User;
import quadador.com.quadador.fragments.FeedFragment;
import quadador.com.quadador.fragments.auth.AuthFragment;

public class MainActivity extends AppCompatActivity {

	/**
	 * Created on every onCreate, even when it is not shown, so its listener can be handed to a
	 * restored sign-in fragment.
	 */
	AuthFragment authFragment;
	FeedFragment feedFragment;
	FloatingActionButton add_post;
	Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_feed);
		setTitle(R.string.activity);

		toolbar = (Toolbar) findViewById(R.id.main_toolbar);
		setSupportActionBar(toolbar);

		// The isLogin flag is ignored. Any completion swaps in a fresh feed, shows the add button
		// and rebuilds the menu, which inflates only for a logged-in user.
		authFragment = AuthFragment.create(new AuthFragment.AuthFragmentListener() {
			@Override
			public void onAuthorizationComplete(boolean isLogin) {
				getSupportFragmentManager().beginTransaction()
					.replace(R.id.main_activity_fragment, new FeedFragment())
					.commit();

				add_post.setVisibility(View.VISIBLE);
				invalidateOptionsMenu();
			}
		});


		// Used only for the first-launch logged-in case; the sign-in completion path creates its
		// own feed.
		feedFragment = new FeedFragment();

		add_post = (FloatingActionButton) findViewById(R.id.main_add_btn);
		add_post.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary)));

		// Only on first creation. After recreation the fragment manager restores whichever
		// fragment was showing, and a restored auth fragment gets this instance's listener.
		Fragment shown = getSupportFragmentManager().findFragmentById(R.id.main_activity_fragment);
		if (savedInstanceState == null) {
			if (User.isLoggedIn()) {
				getSupportFragmentManager().beginTransaction()
					.replace(R.id.main_activity_fragment, feedFragment)
					.commit();
			} else {
				getSupportFragmentManager().beginTransaction()
					.replace(R.id.main_activity_fragment, authFragment)
					.commit();
			}
		} else if (shown instanceof AuthFragment) {
			((AuthFragment) shown).listener = authFragment.listener;
		}

		// Runs on every creation, including recreation, so the button always follows the current
		// login state.
		if (User.isLoggedIn()) {
			add_post.setVisibility(View.VISIBLE);
		} else {
			add_post.setVisibility(View.GONE);
		}
	}

	public void addPostClicked(View view) {
		Intent create = new Intent(this, CreatePostActivity.class);
		startActivity(create);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (User.isLoggedIn()) {
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.menu_main_activity, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the profile item is handled here; all other items fall through to the default
		// handling.
		switch (item.getItemId()) {
			case R.id.action_profile:
				Intent showProfile = new Intent(this, OwnProfileActivity.class);
				startActivity(showProfile);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
