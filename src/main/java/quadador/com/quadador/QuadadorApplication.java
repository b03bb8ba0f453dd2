/*
 * Starts the app process by registering crash and analytics reporting, then reading app.properties
 * from assets to set packageName and initialize Parse. It then loads application.json into the
 * shared ApplicationDTO and refreshes the signed-in user. The order matters: properties are read
 * before Parse is initialized, and Parse is initialized before the user check and fetch.
 */
package quadador.com.quadador;

import android.app.Application;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.parse.Parse;

import quadador.com.quadador.dto.ApplicationDTO;
import quadador.com.quadador.dto.User;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.json.JSONException;

public class QuadadorApplication extends Application {

	public static final String TAG = "DMB";

	public static String packageName;

	@Override
	public void onCreate() {
		super.onCreate();
		Fabric.with(this, new Crashlytics(), new Answers());
		Properties props = resolveProperties();
		// If app.properties is missing, resolveProperties returns an empty set, so this value and
		// both Parse keys below are null.
		packageName = props.getProperty("appID");

		Parse.initialize(this,
			props.getProperty("parseID"),
			props.getProperty("parseKey"));

		setupApplicationDTO();

		if (User.isLoggedIn()) {
			User.fetch();
		}
	}

	/**
	 * A missing or malformed application.json is only logged, and sharedInstance is then never
	 * assigned here.
	 */
	protected void setupApplicationDTO() {
		try {
			InputStream stream = getAssets().open("application.json");
			try {
				ApplicationDTO.sharedInstance = ApplicationDTO.fromJSONInputStream(stream);
			} finally {
				// The inner finally closes the asset stream even when parsing throws, and the
				// outer catches then log the failure.
				stream.close();
			}
		} catch(IOException e) {
			Log.e(TAG, "fatal error: no application.json file");
		} catch(JSONException e) {
			Log.e(TAG, "fatal error: application.json is not a valid json file");
		}
	}

	/**
	 * Never returns null: a missing file gives an empty Properties after the error is logged.
	 */
	protected Properties resolveProperties() {
		Properties properties = new Properties();
		try {
			InputStream stream = getAssets().open("app.properties");
			try {
				properties.load(stream);
			} finally {
				stream.close();
			}
		} catch(IOException e) {
			Log.e(TAG, "fatal error: no properties file");
		}
		return properties;
	}

}
