package quadador.com.quadador;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * The system's part of Up, which Robolectric leaves out: navigateUpTo brings up the parent screen
 * and closes this one.
 */
@Implements(Activity.class)
public class NavigateUpShadow extends ShadowActivity {
    @RealObject
    Activity activity;

    @Implementation
    protected boolean navigateUpTo(Intent upIntent) {
        activity.startActivity(upIntent);
        activity.finish();
        return true;
    }
}
