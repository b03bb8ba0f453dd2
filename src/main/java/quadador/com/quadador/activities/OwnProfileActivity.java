/*
 * Lets the signed-in user edit their own profile. onStart copies User.currentUser() into the
 * widgets, and onStop writes the edited values back and saves them in the background, so edits
 * persist whenever the screen leaves view. The change-photo button opens a media chooser whose
 * choice reaches onClick(DialogInterface, int), which starts either a gallery pick or a camera
 * capture into a new file. onActivityResult decodes the chosen image, shows it, re-encodes it as
 * JPEG and uploads it, then points the user's picture URL at the upload. cameraOutput links
 * launching the camera to handling its result, and it is kept across recreation through the saved
 * state.
 */
package quadador.com.quadador.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import quadador.com.quadador.R;
import quadador.com.quadador.dialogs.Alert;
import quadador.com.quadador.dto.User;
import quadador.com.quadador.dto.media.Photo;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class OwnProfileActivity extends AppCompatActivity implements DialogInterface.OnClickListener {
    EditText about;
    EditText phone;
    EditText instagram;
    EditText vk;
    Switch   notifyOnPosts;
    ImageView profilePic;
    EditText name;
    Button changeAvatarButton;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_own_profile);
        about = (EditText) findViewById(R.id.profile_about);
        phone = (EditText) findViewById(R.id.profile_phone);
        instagram = (EditText) findViewById(R.id.profile_instagram);
        vk = (EditText) findViewById(R.id.profile_vk);
        notifyOnPosts = (Switch) findViewById(R.id.profile_notify);
        profilePic = (ImageView) findViewById(R.id.profile_avatar);
        name = (EditText) findViewById(R.id.profile_name);
        changeAvatarButton = (Button) findViewById(R.id.change_photo);
        toolbar = (Toolbar) findViewById(R.id.profile_toolbar);
        setSupportActionBar(toolbar);
        // The camera may outlive this instance, so the file it writes into comes back from saved state.
        if (savedInstanceState != null) {
            cameraOutput = (File) savedInstanceState.getSerializable("cameraOutput");
        }

        changeAvatarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This activity is passed twice; because it implements
                // DialogInterface.OnClickListener, the chooser's items reach onClick below, where
                // 0 means gallery and 1 means camera.
                Alert.chooseMedia(OwnProfileActivity.this, OwnProfileActivity.this).show();
            }
        });

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, so the up arrow is enabled only when a bar exists;
        // pressing it is handled in onOptionsItemSelected.
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
    /**
     * Called from every onStart, so returning from the gallery, camera or another screen re-reads
     * the stored user values; Picasso fetches the picture URL asynchronously into the avatar view.
     */
    protected void updateUI() {
        User user = User.currentUser();
        this.name.setText(user.name);
        this.about.setText(user.description);
        this.phone.setText(user.phone);
        this.instagram.setText(user.instagramID);
        this.vk.setText(user.vkID);
        this.notifyOnPosts.setChecked(user.pushEnabled);

        Picasso picasso = Picasso.with(this);
        picasso.load(user.profilePicURL).into(profilePic);
    }

    /**
     * Every text field except phone is trimmed, so "  abc " is stored as "abc"; saveInBackground
     * keeps onStop from blocking on the network.
     */
    protected void flush() {
        User user = User.currentUser();
        user.name = this.name.getText().toString().trim();
        user.description = this.about.getText().toString().trim();
        user.phone = this.phone.getText().toString();
        user.instagramID = this.instagram.getText().toString().trim();
        user.vkID = this.vk.getText().toString().trim();
        user.pushEnabled = this.notifyOnPosts.isChecked();

        user.saveInBackground();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // cameraOutput may be null here; when it is set, the capture file's path survives if the
        // activity is recreated while the camera app is open.
        outState.putSerializable("cameraOutput", cameraOutput);
    }

    @Override
    protected void onStart() {
        super.onStart();
        updateUI();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs each time the screen stops being visible, including when the gallery or camera is
        // launched, so pending edits are saved before leaving.
        flush();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (android.R.id.home == item.getItemId()) {
            // The parent intent gets CLEAR_TOP and SINGLE_TOP, so an existing parent instance is
            // brought forward instead of a new one being stacked on top.
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            NavUtils.navigateUpTo(this, upIntent);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    /**
     * Request code for the camera capture; the gallery pick uses Alert.REQUEST_IMAGE_PICK. The two
     * must stay distinct because onActivityResult chooses the file source by them.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * Set in onClick just before the camera starts, read and cleared in onActivityResult; null
     * whenever no capture is pending.
     */
    File cameraOutput;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or capture is ignored, and the current picture stays unchanged.
        if (resultCode == RESULT_OK) {
            File file = null;
            if (requestCode == REQUEST_IMAGE_CAPTURE) {
                Photo.notifyAndroidAboutPhoto(this, cameraOutput);
                file = cameraOutput;
                // The capture file is consumed once; clearing it keeps a later saved state from
                // carrying an old path.
                cameraOutput = null;
            }
            if (requestCode == Alert.REQUEST_IMAGE_PICK) {
                // A gallery result carries a content URI in the intent data, which
                // Photo.getFileFromUri turns into a File that can be decoded.
                file = Photo.getFileFromUri(this, data.getData());
            }
            assert file != null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            // decodeFile returns null when the file can't be decoded as an image; the user then
            // sees an error and nothing is uploaded.
            if (bitmap == null) {
                Alert.error(this, getString(R.string.unreadable_picture)).show();
                return;
            }
            // The local bitmap is shown right away, before the upload finishes.
            profilePic.setImageBitmap(bitmap);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Every source is re-encoded as JPEG at quality 100, so a PNG from the gallery is
            // uploaded as JPEG bytes, which matches the MIME type given below.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            final ParseFile imageParse = new ParseFile(stream.toByteArray(), "image/jpg");
            // The image URL is only known once the upload finishes, so the user is saved inside
            // the callback. A failed upload keeps the old picture and shows its error.
            imageParse.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        // isFinishing stops an error dialog from being shown for an activity that
                        // is closing.
                        if (!isFinishing()) Alert.error(OwnProfileActivity.this, e.getMessage()).show();
                        return;
                    }
                    User user = User.currentUser();
                    user.profilePicURL = imageParse.getUrl();
                    user.saveInBackground();
                }
            });
        }
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the index of the tapped item; any value other than 0 or 1 does nothing.
        if (which == 0) {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, Alert.REQUEST_IMAGE_PICK);
        }
        if(which == 1) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // resolveActivity returns null when no app can take pictures; nothing is started then,
            // and cameraOutput is left as it was.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                cameraOutput = Photo.createImageFile();
                // EXTRA_OUTPUT makes the camera write the full image into cameraOutput instead of
                // returning only a small thumbnail in the result intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraOutput));
                takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }
}
