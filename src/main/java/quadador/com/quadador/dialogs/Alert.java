/*
 * Builds two dialogs: an error notice that must be dismissed with its button, and a cancelable
 * picker between the gallery and the camera. Both are returned created but not shown, so the
 * caller decides when to call show.
 */
package quadador.com.quadador.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;

import quadador.com.quadador.R;

public class Alert {
    /**
     * Request codes kept distinct so a result callback can tell a camera capture from a gallery
     * pick.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 1;
    public static final int REQUEST_IMAGE_PICK = 2;
    public static AlertDialog error(Context ctx, String message) {
        return new AlertDialog.Builder(ctx).setTitle(R.string.error)
                .setMessage(message).setCancelable(false).setPositiveButton("Ok", null).create();
    }


    /**
     * The listener's which argument is the option's adapter position, following the add order
     * below: 0 is the gallery and 1 is taking a picture. Cancel has no listener and only
     * dismisses.
     */
    public static AlertDialog chooseMedia(final Activity ctx, final DialogInterface.OnClickListener clickListener) {

        final ArrayAdapter<String> options = new ArrayAdapter<>(ctx, R.layout.simple_dialog_option);
        options.add(ctx.getString(R.string.choose_from_gallery));
        options.add(ctx.getString(R.string.take_picture));

        return new AlertDialog.Builder(ctx).setTitle(R.string.choose_media).setCancelable(true)
                .setAdapter(options, clickListener).setNegativeButton(android.R.string.cancel, null)
                .create();
    }


}
