package quadador.com.quadador;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the other apps a photo comes from: the gallery's content provider, which hands
 * out the file of the picked picture, a camera that can be resolved, and the media scanner.
 */
public class Pictures extends ContentProvider {
    static String picked;

    /** Writes a JPEG of the given size into the file, as a camera would. */
    public static void write(File file, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) image.setRGB(x, height / 2, 0x3F51B5);
        ImageIO.write(image, "jpg", file);
    }

    /** A gallery result: the Uri of a new JPEG of the given size. */
    public static Intent pick(int width, int height) throws IOException {
        File file = File.createTempFile("picked", ".jpg");
        write(file, width, height);
        picked = file.getPath();
        Robolectric.buildContentProvider(Pictures.class).create("test.gallery");
        return new Intent().setData(Uri.parse("content://test.gallery/picture"));
    }

    /** A camera, and the media provider that scans the file it is to write (targets before 30). */
    public static void installCamera() {
        Robolectric.buildContentProvider(Pictures.class).create(MediaStore.AUTHORITY);
        ComponentName camera = new ComponentName("test.camera", "test.camera.Camera");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, filter);
    }

    /** Taps an item of the list dialog on screen. */
    public static void choose(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        cursor.addRow(new Object[]{picked});
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle scanned = new Bundle();
        scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
        return scanned;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
