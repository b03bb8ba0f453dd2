/*
 * Shows another user's profile as read-only text. onCreate reads "userID" from the launching
 * intent and starts User.loadUserByID. userLoadHandler posts the outcome back to the UI thread,
 * where it either stores the loaded user and fills the views or shows the error. Tapping the
 * phone, instagram or vk text opens the dialer, the Instagram app or a browser with the displayed
 * value.
 */
package quadador.com.quadador.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.squareup.picasso.Picasso;

import quadador.com.quadador.R;
import quadador.com.quadador.dialogs.Alert;
import quadador.com.quadador.dto.User;

public class ViewProfileActivity extends AppCompatActivity implements View.OnClickListener {
    ImageView avatar;
    TextView name;
    TextView about;
    TextView phone;
    TextView instagram;
    TextView vk;

    /**
     * Stays null until loading succeeds; updateUI does nothing before then.
     */
    @Nullable
    User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_profile);
        avatar = (ImageView) findViewById(R.id.view_profile_avatar);
        name = (TextView) findViewById(R.id.view_profile_name);
        about = (TextView) findViewById(R.id.view_profile_about);
        phone = (TextView) findViewById(R.id.view_profile_phone);
        instagram = (TextView) findViewById(R.id.view_profile_instagram);
        vk = (TextView) findViewById(R.id.view_profile_vk);

        // All three views share this activity as click listener, and onClick tells them apart by
        // reference.
        phone.setOnClickListener(this);
        instagram.setOnClickListener(this);
        vk.setOnClickListener(this);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        String userID = getIntent().getStringExtra("userID");
        // Loading is asynchronous; continueWith calls userLoadHandler once the task ends, whether
        // it succeeded or failed.
        User.loadUserByID(userID).continueWith(userLoadHandler);
    }

    protected void updateUI() {
        if (null != user) {
            name.setText(user.name);
            about.setText(user.description);
            phone.setText(user.phone);
            instagram.setText(user.instagramID);
            vk.setText(user.vkID);
            Picasso picasso = Picasso.with(this);
            picasso.load(user.profilePicURL).into(avatar);

            ActionBar actionBar = getSupportActionBar();
            if (null != actionBar) {
                actionBar.setTitle(user.name);
            }
        }
    }


    /**
     * The continuation may run on a background thread, so the UI work is posted to the avatar view
     * to run on the main thread. It returns the task unchanged, so any further continuation sees
     * the same result.
     */
    Continuation<User, Task<User>> userLoadHandler = new Continuation<User, Task<User>>() {
        @Override
        public Task<User> then(final Task<User> task) throws Exception {
            if (null != avatar) {
                avatar.post(new Runnable() {

                    @Override
                    public void run() {

                        if (task.isFaulted()) {
                            Alert.error(ViewProfileActivity.this, task.getError().getMessage()).show();
                        } else {
                            user = task.getResult();
                            updateUI();
                        }

                    }
                });
            }
            return task;
        }
    };


    @Override
    public void onClick(View v) {
        if (v == vk) {
            String uri = vk.getText().toString();
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://vk.com/" + uri
                    ));
            startActivity(intent);
        }
        if (v == instagram) {
            String instagramId = instagram.getText().toString();
            if (isAppInstalled("com.instagram.android")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "http://instagram.com/_u/" + instagramId
                ));
                intent.setPackage("com.instagram.android");
                startActivity(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "http://instagram.com/" + instagramId
                ));
                startActivity(intent);
            }
        }
        if (v == phone) {
            String number = phone.getText().toString();
            // ACTION_DIAL opens the dialer with the number filled in but doesn't place the call.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(
                    "tel:" + number
            ));
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (android.R.id.home == item.getItemId()) {
            // Up simply finishes this screen and returns to whatever opened it, instead of
            // navigating to a declared parent.
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public boolean isAppInstalled(String packageName) {
        boolean installed = false;
        try {
            // getApplicationInfo throws NameNotFoundException when the package isn't installed,
            // and that exception is the only signal used.
            getPackageManager().getApplicationInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }


}
