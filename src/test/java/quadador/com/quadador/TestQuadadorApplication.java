package quadador.com.quadador;

import android.Manifest;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric starts this instead of QuadadorApplication: it grants the manifest's network
 * permissions, as an install would, before the app's own start.
 */
public class TestQuadadorApplication extends QuadadorApplication {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        super.onCreate();
    }
}
