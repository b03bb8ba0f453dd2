package quadador.com.quadador.dto.media;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseFile;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * A picture attached to a post, a comment or a profile. Only url, width and height travel through
 * a Parcel; the bitmap stays with the instance that decoded it.
 */
public class Photo implements Parcelable {
    public String url;
    public int width;
    public int height;
    Bitmap bitmap;

    public Photo() {
    }

    protected Photo(Parcel in) {
        url = in.readString();
        width = in.readInt();
        height = in.readInt();
    }

    public static Photo initWith(Bitmap bitmap) {
        Photo result = new Photo();
        result.bitmap = bitmap;
        result.width = bitmap.getWidth();
        result.height = bitmap.getHeight();
        return result;
    }

    /**
     * The bitmap scaled so that its longer side is sizeDp density-independent pixels, or null
     * when this photo has no bitmap (for example after a restore from a Parcel).
     */
    public Bitmap getPreview(Context context, int sizeDp) {
        if (bitmap == null) {
            return null;
        }
        float scale = sizeDp * context.getResources().getDisplayMetrics().density / Math.max(width, height);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)), true);
    }

    /**
     * Saves the bitmap as a JPEG Parse file. The task completes with this photo, its url set, or
     * faults when the save fails.
     */
    public Task<Photo> uploadPhoto() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        final ParseFile file = new ParseFile("photo.jpg", stream.toByteArray(), "image/jpeg");
        return file.saveInBackground().onSuccess(new Continuation<Void, Photo>() {
            @Override
            public Photo then(Task<Void> task) throws Exception {
                url = file.getUrl();
                return Photo.this;
            }
        });
    }

    /**
     * A new, not yet existing file in the public Pictures folder, for the camera to write into.
     */
    public static File createImageFile() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
    }

    public static void notifyAndroidAboutPhoto(Context context, File file) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    /**
     * The file behind a picture picked from the gallery, read from the provider's data column.
     */
    public static File getFileFromUri(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        try {
            cursor.moveToFirst();
            return new File(cursor.getString(0));
        } finally {
            cursor.close();
        }
    }

    /**
     * Decodes the file so that its longer side is at most maxSize pixels, sampling it down while
     * decoding and scaling the rest. Null when the file can't be decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(Context context, File file, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int longer = Math.max(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        while (longer / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) {
            return null;
        }
        longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= maxSize) {
            return bitmap;
        }
        float scale = (float) maxSize / longer;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(url);
        parcel.writeInt(width);
        parcel.writeInt(height);
    }
}
